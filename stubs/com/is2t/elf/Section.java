// Stand-in for the ELF library's section header.
package com.is2t.elf;

/** An ELF section: name, type, flags, address, size and alignment. */
public class Section {

	public final byte[] name;
	public final int type;
	public final int flags;
	public Address address;
	public int size;
	public final int alignment;

	public Section(byte[] name, int type, int flags, Address address, int size, int alignment) {
		this.name = name;
		this.type = type;
		this.flags = flags;
		this.address = address;
		this.size = size;
		this.alignment = alignment;
	}

	public byte[] getNameBytes() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getFlags() {
		return flags;
	}

	public Address getAddress() {
		return address;
	}

	public int getSize() {
		return size;
	}
}
