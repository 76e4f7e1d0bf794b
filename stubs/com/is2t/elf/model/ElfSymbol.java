// Stand-in for the ELF library's symbol.
package com.is2t.elf.model;

import com.is2t.elf.Address;
import com.is2t.elf.NamedElement;
import com.is2t.elf.Section;

import SOAR2O.lang.annotation.Nullable;

/** A symbol: interned name, its section (null when undefined), offset and size. */
public class ElfSymbol extends TableEntry implements NamedElement {

	public static final int STT_FUNC = 2;
	public static final int STT_SECTION = 3;
	public static final int STT_FILE = 4;

	public final byte[] name;
	@Nullable
	public Section section;
	public int size;
	/** The ELF info byte: binding in the high nibble, type in the low one. */
	public final byte info;
	/** The section index when it names no section, such as the absolute index; else 0. */
	public int specialIndex;
	/** Whether the value has the Thumb bit of an ARM function, which is not part of its address. */
	public boolean thumb;

	public ElfSymbol(byte[] name, @Nullable Section section, int offset, int size, byte info) {
		this.name = name;
		this.section = section;
		this.offset = offset;
		this.size = size;
		this.info = info;
	}

	@Override
	public byte[] getName() {
		return name;
	}

	@Override
	@Nullable
	public Section getSection() {
		return section;
	}

	public int getLength() {
		return size;
	}

	public int getType() {
		return info & 0xF;
	}

	public boolean isGlobal() {
		return (info & 0xF0) != 0;
	}

	public Address getAddress() {
		Section section = this.section;
		int start = thumb ? offset & ~1 : offset;
		return section == null ? new Address(start) : section.getAddress().plus(start);
	}

	/** Unnamed, section and file symbols are not listed. */
	public boolean isExcluded() {
		return name.length == 0 || getType() == STT_SECTION || getType() == STT_FILE;
	}
}
