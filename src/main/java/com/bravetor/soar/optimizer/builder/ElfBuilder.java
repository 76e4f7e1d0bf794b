/*
 * Rebuilds the work-area section through a fixed order of calls. open takes the section's symbols
 * out of the object and its relocation table off the section, and append and write grow a private
 * copy of the section data. end installs the grown bytes as the section data. closeSections
 * returns the symbols and relocations that were taken, together with those added. Positions are
 * section offsets, so labels marked while appending can serve directly as symbol offsets.
 */
package com.bravetor.soar.optimizer.builder;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.Label;
import com.is2t.elf.model.ProgramSection;
import com.is2t.elf.model.Relocation;
import com.is2t.elf.model.SymbolTable;
import com.is2t.elf.model.TableEntry;

import SOAR2O.lang.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Builds the area of an image again. While it is open it holds the symbols and relocations of the
 * area's section, appends the laid out pieces after the bytes that precede the area, and gives all
 * back to the section when the sections are closed.
 */
public abstract class ElfBuilder implements BuildOptions {

	protected final AbstractSoarGenerator generator;
	protected final ElfFile elf;
	private final ProgramSection section;
	private final Label startPoint;
	private final Label endPoint;
	private final Label workAreaStart;
	private final Label tableStart;
	private final SymbolTables tables = new SymbolTables();
	private final ArrayList<ElfSymbol> addedSymbols = new ArrayList<>();
	private final ArrayList<Relocation> addedRelocations = new ArrayList<>();
	private boolean open;
	/** The built bytes of the section, opened on the first write. */
	@Nullable
	private byte[] buffer;
	private int length;

	protected ElfBuilder(AbstractSoarGenerator generator, ElfFile elf) {
		this.generator = generator;
		this.elf = elf;
		// The loader has checked that both symbols are there.
		ElfSymbol workArea = AbstractSoarGenerator.findSymbol(elf, WORK_AREA);
		ElfSymbol table = AbstractSoarGenerator.findSymbol(elf, TABLE);
		assert workArea != null && table != null;
		section = (ProgramSection) workArea.getSection();
		// workAreaStart and tableStart copy the offsets and sizes of the two symbols. startPoint
		// and endPoint are zero-sized labels at the work area's start and at the section's end as
		// it was when the builder was made.
		workAreaStart = new Label(workArea.name, section, workArea.offset, workArea.size);
		tableStart = new Label(table.name, section, table.offset, table.size);
		startPoint = new Label(workArea.name, section, workArea.offset, 0);
		endPoint = new Label(workArea.name, section, section.getSize(), 0);
	}

	public Label getStartPoint() {
		return startPoint;
	}

	public Label getEndPoint() {
		return endPoint;
	}

	public Label getWorkAreaStart() {
		return workAreaStart;
	}

	public Label getTableStart() {
		return tableStart;
	}

	public SymbolTables getSymbolTables(ProgramSection programSection) {
		assert programSection == section;
		return tables;
	}

	/** Takes the symbols and relocations of the area's section, in offset order. */
	public void open() {
		ArrayList<ElfSymbol> symbols = new ArrayList<>();
		// The predicate both selects and collects: add always returns true, so every symbol of
		// this section moves into the list and is removed from the object.
		elf.symbols.removeIf(symbol -> symbol.getSection() == section && symbols.add(symbol));
		// Sorting by offset gives SymbolTables the offset order it promises.
		symbols.sort(Comparator.comparingInt(symbol -> symbol.offset));
		tables.symtab = new SymbolTable(symbols.toArray(new TableEntry[0]));
		tables.rela = section.rela;
		// While the builder is open, the relocations live only in tables; the section has none
		// until closeSections puts them back.
		section.rela = null;
		open = true;
	}

	public boolean isOpen() {
		return open;
	}

	/** Returns the offset in the section of the next byte appended. */
	public int position() {
		// Before the first write, the next byte goes at the end of the original data, so appending
		// always follows what the section already holds.
		return buffer == null ? section.data.length : length;
	}

	/** Aligns, marks the label if given, then appends the bytes. */
	public void append(byte[] bytes, int alignment, @Nullable Label label) {
		align(alignment);
		if (label != null) {
			mark(label);
		}
		write(bytes);
	}

	/** Appends the bytes where the last ones end. */
	public void write(byte[] bytes) {
		byte[] buffer = this.buffer;
		if (buffer == null) {
			// The first write works on a copy of the section data, so the section itself stays
			// unchanged until end.
			length = section.data.length;
			buffer = section.data.clone();
		}
		if (length + bytes.length > buffer.length) {
			// The new capacity is twice the needed length, so repeated small writes such as
			// align's single bytes copy rarely. Example: a 100-byte buffer full to 100 bytes grows
			// to 216 bytes when 8 more are written.
			buffer = Arrays.copyOf(buffer, 2 * (length + bytes.length));
		}
		System.arraycopy(bytes, 0, buffer, length, bytes.length);
		length += bytes.length;
		this.buffer = buffer;
	}

	/** Pads with zeros up to the alignment. */
	public void align(int alignment) {
		// Pads one zero byte at a time. Example: at position 0x103 with alignment 4, one byte is
		// written; with alignment 1, nothing is written.
		while (!isAligned(alignment)) {
			write(new byte[1]);
		}
	}

	public boolean isAligned(int alignment) {
		return position() % alignment == 0;
	}

	public void mark(Label label) {
		label.offset = position();
	}

	public void setSize(Label label, int size) {
		label.size = size;
	}

	/** Overwrites the word at an offset already appended. */
	public void writeWord(int offset, int value) {
		byte[] buffer = this.buffer;
		// Only bytes already appended can be patched, and the word is stored low byte first.
		// Example: 0x12345678 is stored as 78 56 34 12.
		assert buffer != null && offset + 4 <= length;
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public void addSymbol(ElfSymbol symbol) {
		addedSymbols.add(symbol);
	}

	public void addRelocation(Relocation relocation) {
		addedRelocations.add(relocation);
	}

	/** Makes the appended bytes the data of the section. */
	public void end() {
		byte[] buffer = this.buffer;
		if (buffer != null) {
			// Trimmed to the length, which drops the spare capacity. If nothing was written, the
			// section keeps its data.
			section.data = Arrays.copyOf(buffer, length);
		}
	}

	/** Drops the buffer once the section holds the bytes. */
	public void release() {
		// After release, position falls back to the length of the section data, which end has
		// already set to the built length.
		buffer = null;
	}

	/** Gives the symbols and relocations back to the object and its section. */
	public void closeSections() {
		SymbolTable symtab = tables.symtab;
		assert symtab != null;
		// The symbols that were taken return after any the object gained in between, followed by
		// the added ones.
		for (TableEntry symbol : symtab.entries) {
			elf.symbols.add((ElfSymbol) symbol);
		}
		elf.symbols.addAll(addedSymbols);
		SymbolTable rela = tables.rela;
		if (rela != null) {
			// Added relocations go after the original ones. They are kept only when the section
			// had a relocation table at open.
			ArrayList<TableEntry> relocations = new ArrayList<>(Arrays.asList(rela.entries));
			relocations.addAll(addedRelocations);
			rela.entries = relocations.toArray(new TableEntry[0]);
			section.rela = rela;
		}
		open = false;
	}

	/** Sets the symbol of the result over the built area; adds it when the object has none. */
	@Override
	public void apply(BuildResult result) {
		String name = result.areaSymbol.toString();
		ElfSymbol symbol = AbstractSoarGenerator.findSymbol(elf, name);
		if (symbol == null) {
			// A new symbol starts at offset 0 with size 0 and is then placed below, as an existing
			// one would be.
			symbol = new ElfSymbol(generator.toBytes(name), section, 0, 0, (byte) 0x10);
			elf.symbols.add(symbol);
		}
		symbol.section = section;
		// The symbol takes startPoint's offset and size as the build left them. With no mark or
		// setSize, that is the work area's offset and a size of 0.
		symbol.offset = startPoint.offset;
		symbol.size = startPoint.size;
	}
}
