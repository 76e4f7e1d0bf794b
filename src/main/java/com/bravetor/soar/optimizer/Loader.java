/*
 * Reads an ELF object's symbols into a MemoryLayout through two calls that must run in order.
 * populate registers every class from its type-signature symbols and attaches methods and fields
 * to their classes. It also checks that super types and interfaces exist, and cuts the part of the
 * work-area section after the method table into data and code blocks. process then reads each
 * method's bytes and relocations to classify its body, using the layout that populate kept in
 * state. Missing symbols and classes are reported to the generator's error handler under the file
 * name, not thrown, so loading goes on past them.
 */
package com.bravetor.soar.optimizer;

import com.bravetor.soar.optimizer.builder.BuildOptions;
import com.bravetor.soar.optimizer.model.FieldRegion;
import com.bravetor.soar.optimizer.model.LayoutSection;
import com.bravetor.soar.optimizer.model.MemoryEntry;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.model.StaticFieldRegion;
import com.bravetor.soar.optimizer.model.block.BlockEntry;
import com.bravetor.soar.optimizer.model.block.CodeBlock;
import com.bravetor.soar.optimizer.model.block.DataBlock;
import com.bravetor.soar.optimizer.model.type.ClassName;
import com.is2t.elf.Section;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.ProgramSection;
import com.is2t.elf.model.Relocation;
import com.is2t.elf.model.SymbolTable;
import com.is2t.elf.model.TableEntry;
import com.is2t.util.ByteReader;

import SOAR2O.lang.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Builds the memory layout of an image from its descriptor symbols. */
public class Loader {

	private final AbstractSoarGenerator generator;
	private final String fileName;
	private final ElfFile object;
	/** The layout that {@code populate} built, that {@code process} completes. */
	@Nullable
	private MemoryLayout state;

	public Loader(AbstractSoarGenerator generator, String fileName, ElfFile object) {
		this.generator = generator;
		this.fileName = fileName;
		this.object = object;
	}

	/** Builds the classes, their methods and fields, and the blocks of the area; reports what is missing. */
	public void populate(MemoryLayout state) {
		this.state = state;
		// Both symbols are looked up even if one is missing, so each absence is reported. Blocks
		// are built only when both are present.
		ElfSymbol area = find(BuildOptions.WORK_AREA);
		ElfSymbol table = find(BuildOptions.TABLE);
		// All classes are registered in a full first pass, so the member pass below finds an owner
		// whatever the symbol order.
		for (ElfSymbol symbol : object.symbols) {
			if (symbol.getSection() != null && AbstractSoarGenerator.isTypeSignature(symbol)
					&& generator.toSignature(symbol) instanceof ClassName) {
				state.addSection(createClass(symbol));
			}
		}
		// Collects members whose symbols lie in the area's section past the end of the method
		// table and have a non-zero size; only these become blocks.
		ArrayList<MemoryRegion> inArea = new ArrayList<>();
		for (ElfSymbol symbol : object.symbols) {
			MemoryRegion member = createMember(symbol);
			if (member == null) {
				continue;
			}
			// A member whose class has no type-signature symbol is reported and kept out of both
			// the layout and the blocks.
			LayoutSection owner = state.getSection(member.getReference().getClassName());
			if (owner == null) {
				reportMissing("class " + member.getReference().getClassName()); //$NON-NLS-1$
				continue;
			}
			owner.add(member);
			// Example: with the table at offset 0x40 and size 0x10, a member symbol of the same
			// section at 0x50 or later qualifies, and one at 0x4C does not.
			if (area != null && table != null && symbol.getSection() == area.getSection()
					&& symbol.offset >= table.offset + table.size && symbol.size > 0) {
				inArea.add(member);
			}
		}
		// Super types and interfaces are only checked, not loaded, and a missing one is reported
		// once per class that names it. The super name may be null, hence the null test.
		for (LayoutSection section : state.getSections()) {
			ArrayList<ClassName> supers = new ArrayList<>(Arrays.asList(section.getInterfaces()));
			supers.add(section.getSuperName());
			for (ClassName name : supers) {
				if (name != null && state.getSection(name) == null) {
					reportMissing("class " + name); //$NON-NLS-1$
				}
			}
		}
		if (area != null && table != null) {
			addBlocks(state, inArea, table.offset + table.size);
		}
	}

	@Nullable
	private ElfSymbol find(String name) {
		ElfSymbol symbol = AbstractSoarGenerator.findSymbol(object, name);
		// A symbol outside a program section counts as missing, since its bytes cannot be read
		// from a section's data.
		if (symbol == null || !(symbol.getSection() instanceof ProgramSection)) {
			reportMissing("symbol " + name); //$NON-NLS-1$
			return null;
		}
		return symbol;
	}

	private void reportMissing(String name) {
		generator.getErrorHandler().report(fileName, new ErrorFactory().missingValue(name));
	}

	/** A class symbol holds a flags word (bit 0: interface), then relocations to its super type and interfaces. */
	private LayoutSection createClass(ElfSymbol symbol) {
		ProgramSection section = (ProgramSection) symbol.getSection();
		assert section != null;
		ClassName superName = null;
		ArrayList<ClassName> interfaces = new ArrayList<>();
		for (TableEntry entry : relocations(section)) {
			// at is the relocation's offset inside the class symbol. Word 0 is the flags word, so
			// offsets from 4 up to the symbol size are the type references.
			int at = entry.offset - symbol.offset;
			if (at >= 4 && at < symbol.size) {
				ClassName name = generator.toClassName(((Relocation) entry).symbol);
				// The relocation at offset 4 is the super type; any later one, for example at 8 or
				// 12, is an interface, kept in relocation order.
				if (at == 4) {
					superName = name;
				} else {
					interfaces.add(name);
				}
			}
		}
		// Reads the 4-byte flags word at the symbol's offset; bit 0 set marks an interface.
		boolean isInterface = (ByteReader.readLong(section.data, symbol.offset, 4, true) & 1) != 0;
		return new LayoutSection(generator.toClassName(symbol), superName, interfaces.toArray(new ClassName[0]), isInterface);
	}

	@Nullable
	private MemoryRegion createMember(ElfSymbol symbol) {
		// The first matching signature kind wins. Any other symbol, such as a class symbol, gives
		// null, and populate skips it.
		if (AbstractSoarGenerator.isMethodSignature(symbol)) {
			return new MemoryRegion(generator.toMethodRef(symbol), symbol);
		} else if (AbstractSoarGenerator.isVirtualSignature(symbol)) {
			return new MemoryEntry(generator.toMethodRef(symbol), symbol);
		} else if (AbstractSoarGenerator.isStaticSignature(symbol)) {
			return new StaticFieldRegion(generator.toFieldRef(symbol), symbol);
		} else if (AbstractSoarGenerator.isInstanceSignature(symbol)) {
			return new FieldRegion(generator.toFieldRef(symbol), symbol);
		}
		return null;
	}

	/**
	 * Makes a data block of each field and a code block of each method, in address order. A code block
	 * starts with the whole 16-byte units between the end of the previous block and the code.
	 */
	private void addBlocks(MemoryLayout state, ArrayList<MemoryRegion> members, int tableEnd) {
		// Sorting by code start lets the loop measure each gap from the end of the previous
		// member.
		members.sort(Comparator.comparingInt(Loader::codeStart));
		// end starts at the table end, so the first code block can take in the gap just after the
		// table.
		int end = tableEnd;
		for (MemoryRegion member : members) {
			int start = codeStart(member);
			ElfSymbol symbol = member.getSymbol();
			if (member instanceof FieldRegion) {
				state.getBlocks().add(new DataBlock(start, symbol.size));
			} else {
				// Worked example: the previous member ends at 0x100 and the code starts at 0x134.
				// The gap of 52 bytes gives 3 units, so blockStart is 0x104, and the 4 bytes left
				// over stay outside any block. The unit count is stored on the member so that
				// process can skip these leading bytes.
				int units = (start - end) / 16;
				member.getOffset().units = units;
				int blockStart = start - 16 * units;
				int blockEnd = start + symbol.size;
				ArrayList<BlockEntry> entries = new ArrayList<>();
				// Symbols of the same section and relocations whose offsets fall in the range from
				// blockStart up to blockEnd become entries, with offsets relative to blockStart.
				addEntries(entries, object.symbols, symbol.getSection(), blockStart, blockEnd);
				addEntries(entries, relocations(symbol.getSection()), symbol.getSection(), blockStart, blockEnd);
				CodeBlock block = new CodeBlock(member, blockStart, blockEnd - blockStart, entries.toArray(new BlockEntry[0]));
				member.block = block;
				state.getBlocks().add(block);
			}
			// A field also moves end forward, so the gap before the next code block is measured
			// from that field's end.
			end = start + symbol.size;
		}
	}

	/** Adds the symbols of the section, or its relocations, that stand inside a block. */
	private static void addEntries(ArrayList<BlockEntry> entries, List<? extends TableEntry> elements,
			@Nullable Section section, int blockStart, int blockEnd) {
		for (TableEntry element : elements) {
			boolean isSymbol = element instanceof ElfSymbol;
			// Relocations are not checked for their section because they come from this section's
			// own table. Symbols are filtered, since the object's symbol list spans all sections.
			if ((!isSymbol || ((ElfSymbol) element).getSection() == section) && element.offset >= blockStart
					&& element.offset < blockEnd) {
				// A relocation is counted as one 4-byte word, while a symbol keeps its own size.
				entries.add(new BlockEntry(element, element.offset - blockStart, isSymbol ? ((ElfSymbol) element).size : 4));
			}
		}
	}

	private static List<TableEntry> relocations(@Nullable Section section) {
		SymbolTable rela = section instanceof ProgramSection ? ((ProgramSection) section).rela : null;
		// A null section, or one without a relocation table, gives an empty list, so callers
		// iterate without further checks.
		return rela == null ? List.of() : Arrays.asList(rela.entries);
	}

	/** Returns where the code or data of a member starts: the value of a Thumb function has bit 0 set. */
	private static int codeStart(MemoryRegion member) {
		ElfSymbol symbol = member.getSymbol();
		// Example: a Thumb symbol whose value is 0x235 has its code starting at 0x234.
		return symbol.thumb ? symbol.offset & ~1 : symbol.offset;
	}

	/**
	 * Works out the body shape of each method with code: empty when its code is that of
	 * {@code java/lang/Object.<init>} without relocation, a direct subcall when it is one word with one
	 * relocation to a method; and the relocation at the first word of each virtual method.
	 */
	public void process(ElfFile sharedObject) {
		// Copied into a local so the asserted non-null value covers the rest of the method.
		// process needs populate to have run on this same object first.
		MemoryLayout state = this.state;
		assert state != null && sharedObject == object;
		MemoryRegion init = state.getMethod(generator.createInitMethodRef());
		// With no <init> method, or one without a block, emptyCode stays null. Arrays.equals with
		// a non-null code array is then false, so no method is marked empty.
		byte[] emptyCode = init == null || init.block == null ? null : code(init);
		for (MemoryRegion method : state.getMethods()) {
			CodeBlock block = method.block;
			if (block == null) {
				continue;
			}
			ArrayList<Relocation> relocations = new ArrayList<>();
			for (BlockEntry entry : block.getEntries()) {
				// Only relocations at or after the code start count; those in the leading 16-byte
				// units belong to the gap. Example: with 3 units, entries at block offsets below
				// 48 are skipped.
				if (entry.element instanceof Relocation && entry.getOffset() >= method.getOffset().getUnitCount() << 4) {
					relocations.add((Relocation) entry.element);
				}
			}
			byte[] code = code(method);
			if (relocations.isEmpty() && Arrays.equals(code, emptyCode)) {
				method.shape = MemoryRegion.BodyShape.EMPTY;
			} else if (code.length == 4 && relocations.size() == 1 && (AbstractSoarGenerator.isMethodSignature(relocations.get(0).symbol)
					|| AbstractSoarGenerator.isVirtualSignature(relocations.get(0).symbol))) {
				method.shape = new MemoryRegion.DirectSubcall(generator.toMethodRef(relocations.get(0).symbol));
			}
			// The kind is recorded only for a virtual method whose first counted relocation sits
			// exactly at its code start.
			if (method instanceof MemoryEntry && !relocations.isEmpty() && relocations.get(0).offset == codeStart(method)) {
				((MemoryEntry) method).relocation = new MemoryEntry.Relocation(relocations.get(0).type);
			}
		}
	}

	private byte[] code(MemoryRegion method) {
		ElfSymbol symbol = method.getSymbol();
		ProgramSection section = (ProgramSection) symbol.getSection();
		assert section != null;
		int start = codeStart(method);
		// The copy covers the symbol's size from the even start, so for Thumb code the bit-0
		// offset is not carried into the range.
		return Arrays.copyOfRange(section.data, start, start + symbol.size);
	}
}
