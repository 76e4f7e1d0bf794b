// Stand-in for the ELF library's writer: writes ELF32 little-endian objects.
package com.is2t.elf.writer;

import com.bravetor.util.ByteArrayPool;
import com.is2t.elf.Section;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.ProgramSection;
import com.is2t.elf.model.Relocation;
import com.is2t.elf.model.SymbolTable;
import com.is2t.elf.model.TableEntry;
import com.is2t.product.error.ErrorHandler;

import SOAR2O.lang.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

/** Writes an {@link ElfFile} as an ELF32 little-endian object with its symbol and relocation tables. */
public class ElfWriter {

	/** A section header with the bytes it has in the file, or null when it has none. */
	private record Header(int name, int type, int flags, int address, @Nullable byte[] data, int size, int link,
			int info, int alignment, int entrySize) {
	}

	private final ErrorHandler errorHandler;
	private boolean temporarySymbolNames;
	private boolean stringMergeDisabled;
	private int fileType = 1;

	public ElfWriter(ByteArrayPool pool, ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setTemporarySymbolNames(boolean temporarySymbolNames) {
		this.temporarySymbolNames = temporarySymbolNames;
	}

	public void setStringMergeDisabled(boolean stringMergeDisabled) {
		this.stringMergeDisabled = stringMergeDisabled;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void write(ElfFile elf, OutputStream out) throws IOException {
		ArrayList<Header> headers = new ArrayList<>();
		headers.add(new Header(0, 0, 0, 0, null, 0, 0, 0, 0, 0));
		ByteArrayOutputStream shstrtab = new ByteArrayOutputStream();
		HashMap<ByteBuffer, Integer> sectionNames = new HashMap<>();
		shstrtab.write(0);
		IdentityHashMap<Section, Integer> sectionIndexes = new IdentityHashMap<>();
		for (Section section : elf.sections) {
			sectionIndexes.put(section, headers.size());
			byte[] data = section.type != 8 && section instanceof ProgramSection program ? program.data : null;
			headers.add(new Header(string(shstrtab, sectionNames, true, section.name), section.type, section.flags,
					section.address.intValue(), data, section.getSize(), 0, 0, Math.max(1, section.alignment), 0));
		}

		// symbols: locals first
		ArrayList<ElfSymbol> symbols = new ArrayList<>(elf.symbols);
		symbols.sort(Comparator.comparing(ElfSymbol::isGlobal));
		int firstGlobal = (int) symbols.stream().filter(symbol -> !symbol.isGlobal()).count() + 1;
		IdentityHashMap<ElfSymbol, Integer> symbolIndexes = new IdentityHashMap<>();
		ByteArrayOutputStream symtab = new ByteArrayOutputStream();
		ByteArrayOutputStream strtab = new ByteArrayOutputStream();
		HashMap<ByteBuffer, Integer> strings = new HashMap<>();
		strtab.write(0);
		put(symtab, 0, 16);
		for (ElfSymbol symbol : symbols) {
			symbolIndexes.put(symbol, symbolIndexes.size() + 1);
			boolean named = temporarySymbolNames || symbol.isGlobal() || symbol.getType() == ElfSymbol.STT_SECTION
					|| symbol.getType() == ElfSymbol.STT_FILE;
			put(symtab, named ? string(strtab, strings, !stringMergeDisabled, symbol.name) : 0, 4);
			put(symtab, symbol.offset, 4);
			put(symtab, symbol.size, 4);
			put(symtab, symbol.info, 1);
			put(symtab, 0, 1);
			Section section = symbol.section;
			put(symtab, section == null ? symbol.specialIndex : sectionIndexes.getOrDefault(section, 0), 2);
		}

		// relocations
		int symtabIndex = headers.size()
				+ (int) elf.sections.stream().filter(s -> s instanceof ProgramSection p && p.rela != null).count();
		for (Section section : elf.sections) {
			SymbolTable rela = section instanceof ProgramSection program ? program.rela : null;
			if (rela == null) {
				continue;
			}
			boolean withAddends = ((ProgramSection) section).withAddends;
			ByteArrayOutputStream table = new ByteArrayOutputStream();
			for (TableEntry entry : rela.entries) {
				Relocation relocation = (Relocation) entry;
				Integer symbolIndex = symbolIndexes.get(relocation.symbol);
				if (symbolIndex == null) {
					errorHandler.report(new IllegalStateException("relocation against a symbol that is not in the object: " //$NON-NLS-1$
							+ new String(relocation.symbol.name)));
					symbolIndex = 0;
				}
				put(table, relocation.offset, 4);
				put(table, symbolIndex << 8 | (relocation.type & 0xFF), 4);
				if (withAddends) {
					put(table, relocation.addend, 4);
				}
			}
			byte[] prefix = (withAddends ? ".rela" : ".rel").getBytes(); //$NON-NLS-1$ //$NON-NLS-2$
			byte[] name = Arrays.copyOf(prefix, prefix.length + section.name.length);
			System.arraycopy(section.name, 0, name, prefix.length, section.name.length);
			headers.add(new Header(string(shstrtab, sectionNames, true, name), withAddends ? 4 : 9, 0x40, 0,
					table.toByteArray(), table.size(), symtabIndex, sectionIndexes.get(section), 4, withAddends ? 12 : 8));
		}
		int name = string(shstrtab, sectionNames, true, ".symtab".getBytes()); //$NON-NLS-1$
		headers.add(new Header(name, 2, 0, 0, symtab.toByteArray(), symtab.size(), symtabIndex + 1, firstGlobal, 4, 16));
		name = string(shstrtab, sectionNames, true, ".strtab".getBytes()); //$NON-NLS-1$
		headers.add(new Header(name, 3, 0, 0, strtab.toByteArray(), strtab.size(), 0, 0, 1, 0));
		name = string(shstrtab, sectionNames, true, ".shstrtab".getBytes()); //$NON-NLS-1$
		headers.add(new Header(name, 3, 0, 0, shstrtab.toByteArray(), shstrtab.size(), 0, 0, 1, 0));

		// file: ELF header (written last), section data, section header table
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[52]);
		int[] offsets = new int[headers.size()];
		for (int i = 1; i < headers.size(); i++) {
			Header header = headers.get(i);
			byte[] data = header.data;
			while (data != null && file.size() % header.alignment != 0) {
				file.write(0);
			}
			offsets[i] = file.size();
			if (data != null) {
				file.write(data);
			}
		}
		while (file.size() % 4 != 0) {
			file.write(0);
		}
		int sectionHeaders = file.size();
		for (int i = 0; i < headers.size(); i++) {
			Header h = headers.get(i);
			int[] fields = { h.name, h.type, h.flags, h.address, offsets[i], h.size, h.link, h.info, h.alignment,
					h.entrySize };
			for (int field : fields) {
				put(file, field, 4);
			}
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(new byte[] { 0x7F, 'E', 'L', 'F', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		int[][] fields = { { fileType, 2 }, { elf.machine, 2 }, { 1, 4 }, { 0, 4 }, { 0, 4 }, { sectionHeaders, 4 },
				{ elf.flags, 4 }, { 52, 2 }, { 0, 2 }, { 0, 2 }, { 40, 2 }, { headers.size(), 2 }, { headers.size() - 1, 2 } };
		for (int[] field : fields) {
			put(header, field[0], field[1]);
		}
		byte[] bytes = file.toByteArray();
		System.arraycopy(header.toByteArray(), 0, bytes, 0, 52);
		out.write(bytes);
	}

	/** Returns the offset of {@code name} in {@code table}, added unless merged with an equal one. */
	private static int string(ByteArrayOutputStream table, HashMap<ByteBuffer, Integer> offsets, boolean merge,
			byte[] name) {
		Integer offset = name.length == 0 ? Integer.valueOf(0) : merge ? offsets.get(ByteBuffer.wrap(name)) : null;
		if (offset == null) {
			offset = table.size();
			offsets.put(ByteBuffer.wrap(name), offset);
			table.writeBytes(name);
			table.write(0);
		}
		return offset;
	}

	/** Writes the {@code size} low bytes of {@code value}, little-endian. */
	private static void put(ByteArrayOutputStream out, int value, int size) {
		for (int i = 0; i < size; i++) {
			out.write(value >>> (i * 8));
		}
	}
}
