// Stand-in for the ELF library's reader: reads ELF32 little-endian objects only.
package com.is2t.elf.reader;

import com.bravetor.util.ByteArrayPool;
import com.is2t.elf.Address;
import com.is2t.elf.Section;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.ProgramSection;
import com.is2t.elf.model.Relocation;
import com.is2t.elf.model.SymbolTable;
import com.is2t.elf.model.TableEntry;
import com.is2t.util.ByteArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** Reads the sections, symbols and relocations of an ELF32 little-endian file. */
public class ElfReader {

	private static final int SHT_SYMTAB = 2;
	private static final int SHT_RELA = 4;
	private static final int SHT_NOBITS = 8;
	private static final int SHT_REL = 9;

	private final ByteArrayPool pool;
	private byte[] content = new byte[0];
	private int shoff;

	public ElfReader(ByteArrayPool pool) {
		this.pool = pool;
	}

	public ElfFile read(String name, byte[] content) throws ElfFormatException {
		this.content = content;
		if (content.length < 6 || content[0] != 0x7F || content[1] != 'E' || content[2] != 'L' || content[3] != 'F'
				|| content[4] != 1 || content[5] != 1) {
			throw new ElfFormatException("not an ELF32 little-endian object"); //$NON-NLS-1$
		}
		ElfFile elf = new ElfFile();
		elf.type = u(16, 2);
		elf.machine = u(18, 2);
		elf.flags = u(36, 4);
		shoff = u(32, 4);
		int shnum = u(48, 2);
		int shstrtab = sh(u(50, 2), 4);

		// sections
		Section[] kept = new Section[shnum];
		int symtab = -1;
		for (int i = 0; i < shnum; i++) {
			int type = sh(i, 1);
			if (type == SHT_SYMTAB) {
				symtab = i;
			}
			boolean dropped = switch (type) {
			case 0, 2, 3, 4, 5, 6, 9, 11 -> true;
			default -> type >= 0x60000000 && type <= 0x6FFFFFFF;
			};
			if (dropped) {
				continue;
			}
			byte[] sectionName = string(shstrtab, sh(i, 0));
			Address address = new Address(sh(i, 3) & 0xFFFFFFFFL);
			int offset = sh(i, 4);
			int size = sh(i, 5);
			if (type == SHT_NOBITS) {
				kept[i] = new Section(sectionName, type, sh(i, 2), address, size, sh(i, 8));
			} else {
				check(offset, size);
				byte[] data = Arrays.copyOfRange(content, offset, offset + size);
				kept[i] = new ProgramSection(sectionName, type, sh(i, 2), address, data, sh(i, 8));
			}
			elf.sections.add(kept[i]);
		}

		// symbols
		ElfSymbol[] symbols = new ElfSymbol[0];
		if (symtab >= 0) {
			int table = sh(symtab, 4);
			check(table, sh(symtab, 5));
			symbols = new ElfSymbol[sh(symtab, 5) / 16];
			int strtab = sh(sh(symtab, 6), 4);
			for (int i = 1; i < symbols.length; i++) {
				int entry = table + i * 16;
				int index = u(entry + 14, 2);
				Section section = index < shnum ? kept[index] : null;
				int offset = u(entry + 4, 4);
				if (elf.type != 1 && section != null) {
					offset -= section.address.intValue();
				}
				ElfSymbol symbol = new ElfSymbol(string(strtab, u(entry, 4)), section, offset, u(entry + 8, 4),
						(byte) u(entry + 12, 1));
				if (index >= 0xFF00) {
					symbol.specialIndex = index;
				}
				symbol.thumb = elf.machine == 40 && symbol.getType() == ElfSymbol.STT_FUNC && (offset & 1) != 0;
				symbols[i] = symbol;
				elf.symbols.add(symbol);
			}
		}

		// relocations
		for (int i = 0; i < shnum; i++) {
			int type = sh(i, 1);
			int target = sh(i, 7);
			if ((type != SHT_REL && type != SHT_RELA) || target < 0 || target >= shnum
					|| !(kept[target] instanceof ProgramSection section)) {
				continue;
			}
			int entrySize = type == SHT_RELA ? 12 : 8;
			int table = sh(i, 4);
			check(table, sh(i, 5));
			ArrayList<Relocation> relocations = new ArrayList<>();
			for (int entry = table, end = table + sh(i, 5) / entrySize * entrySize; entry < end; entry += entrySize) {
				int info = u(entry + 4, 4);
				int symbolIndex = info >>> 8;
				ElfSymbol symbol = symbolIndex < symbols.length ? symbols[symbolIndex] : null;
				if (symbol != null) {
					int offset = u(entry, 4) - (elf.type != 1 ? section.address.intValue() : 0);
					relocations.add(new Relocation(offset, info & 0xFF, symbol, type == SHT_RELA ? u(entry + 8, 4) : 0));
				}
			}
			relocations.sort(Comparator.comparingInt(relocation -> relocation.offset));
			section.rela = new SymbolTable(relocations.toArray(new TableEntry[0]));
			section.withAddends = type == SHT_RELA;
		}
		return elf;
	}

	/** Returns the field {@code field} (a 4-byte word) of section header {@code index}. */
	private int sh(int index, int field) throws ElfFormatException {
		return u(shoff + (long) index * 40 + field * 4, 4);
	}

	/** Returns the NUL-terminated string at {@code offset} of the string table at {@code table}, interned. */
	private byte[] string(int table, int offset) throws ElfFormatException {
		long start = (table & 0xFFFFFFFFL) + (offset & 0xFFFFFFFFL);
		check(start, 1);
		int end = ByteArrays.indexOf(content, (int) start, (byte) 0);
		check(end, 0);
		return pool.intern(content, (int) start, end);
	}

	/** Reads the little-endian number of {@code size} bytes at {@code offset}. */
	private int u(long offset, int size) throws ElfFormatException {
		check(offset, size);
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = value << 8 | (content[(int) offset + i] & 0xFF);
		}
		return value;
	}

	/** Checks that the {@code length} bytes at {@code offset} lie in the content. */
	private void check(long offset, long length) throws ElfFormatException {
		if (offset < 0 || length < 0 || offset + length > content.length) {
			throw new ElfFormatException("the file is cut short"); //$NON-NLS-1$
		}
	}
}
