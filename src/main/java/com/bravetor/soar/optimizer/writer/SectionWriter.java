/*
 * Builds the method table in memory and writes it at the end. prepare reserves the slots in call
 * order, because the map keeps the order of first insertion and later puts only replace the value.
 * write and writeNop fill the slots between beginSection and endSection, and finish then writes
 * the words, 4 bytes each, from the offset of the table start symbol.
 */
package com.bravetor.soar.optimizer.writer;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.bravetor.soar.optimizer.model.LayoutSection;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.bravetor.util.ObjectMap;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;

import SOAR2O.lang.annotation.Nullable;

/** Fills the method table: one word a method, the offset of its code from the start point. */
public class SectionWriter {

	private final AbstractSoarGenerator generator;
	private final ElfBuilder builder;
	/** The word of each method, in the order of the table slots. */
	private final ObjectMap<MemoryRegion, Integer> words = new ObjectMap<>();
	/** The class whose methods are being written. */
	@Nullable
	private LayoutSection section;

	/**
	 * @param sharedObject the object being built
	 * @param state the layout of the object
	 */
	public SectionWriter(AbstractSoarGenerator generator, ElfFile sharedObject, MemoryLayout state, ElfBuilder builder,
			LinkContext linkerSession) {
		assert linkerSession.getBuilder() == builder && linkerSession.getState() == state;
		this.generator = generator;
		this.builder = builder;
	}

	/** Gives the method the next slot of the table. */
	public void prepare(MemoryRegion region) {
		// A method that was never prepared takes a slot at the end when write first puts it.
		words.put(region, 0);
	}

	public void beginSection(LayoutSection section) {
		this.section = section;
	}

	public void endSection(LayoutSection section) {
		assert this.section == section;
		this.section = null;
	}

	/** Stores the offset of the method's code; a merged method's symbol moves onto that code. */
	public void write(MemoryRegion region) {
		assert section != null;
		MemoryRegion target = generator.getLayout().getTarget(region);
		ElfSymbol code = target.getSymbol();
		// A method whose target is another region takes over the section, offset and size of the
		// target's symbol, and its symbol is added to the builder, so both names point at the same
		// code.
		if (target != region) {
			ElfSymbol symbol = region.getSymbol();
			symbol.section = code.section;
			symbol.offset = code.offset;
			symbol.size = code.size;
			builder.addSymbol(symbol);
		}
		// Code at 0x1c0 with the start point at 0x100 stores 0xc0.
		words.put(region, code.offset - builder.getStartPoint().offset);
	}

	/** Stores 0 for a method without code. */
	public void writeNop(MemoryRegion region) {
		assert section != null;
		words.put(region, 0);
	}

	/** Writes the table. */
	public void finish() {
		// The table must hold every word: 10 methods need 40 bytes in the table start symbol.
		assert words.size() * 4 <= builder.getTableStart().size;
		int slot = builder.getTableStart().offset;
		for (int word : words.values()) {
			builder.writeWord(slot, word);
			slot += 4;
		}
	}
}
