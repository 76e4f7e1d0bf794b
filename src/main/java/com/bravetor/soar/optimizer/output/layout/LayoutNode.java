/*
 * Names a slice of the extracted bytes by a model and an offset, so a node can sit inside a
 * SectionLayout or inside another node, with the starts adding up. attach copies the slice to the
 * builder's current position and moves every symbol and relocation whose section offset falls
 * inside the slice.
 */
package com.bravetor.soar.optimizer.output.layout;

import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.Relocation;
import com.is2t.elf.model.TableEntry;

import java.util.Arrays;

/** A range of a layout model, at an offset in it, that is appended to the built area as one piece. */
public class LayoutNode implements LayoutModel {

	private final LayoutModel model;
	private final int offset;
	private final int size;

	private LayoutNode(LayoutModel model, int offset, int size) {
		this.model = model;
		this.offset = offset;
		this.size = size;
	}

	public static LayoutNode create(LayoutModel model, int offset, int size) {
		return new LayoutNode(model, offset, size);
	}

	/** Creates the node built after {@code previous}: nodes are built in the order they are chained. */
	public static LayoutNode create(LayoutModel model, int offset, int size, LayoutNode previous) {
		// previous is only checked to share the section layout; it is not stored.
		assert previous.getSectionLayout() == model.getSectionLayout();
		return new LayoutNode(model, offset, size);
	}

	@Override
	public int getStart() {
		return model.getStart() + offset;
	}

	@Override
	public SectionLayout getSectionLayout() {
		return model.getSectionLayout();
	}

	public int getSize() {
		return size;
	}

	/** Appends the bytes of the node; the symbols and relocations inside move with them. */
	public void attach(ElfBuilder builder) {
		SectionLayout layout = getSectionLayout();
		int start = getStart();
		// Read before the write, so the shift is where the bytes land minus where they were. With
		// the layout at 0x100, a node start of 0x40 and the builder at 0x20, the shift is -0x120,
		// and a symbol at 0x148 moves to 0x28.
		int shift = builder.position() - (layout.offset + start);
		builder.write(Arrays.copyOfRange(layout.bytes, start, start + size));
		for (TableEntry symbol : layout.symbols) {
			if (contains(layout, symbol)) {
				// Offsets change in place, so attaching the same node twice shifts its entries
				// twice.
				symbol.offset += shift;
				builder.addSymbol((ElfSymbol) symbol);
			}
		}
		for (TableEntry relocation : layout.relocations) {
			if (contains(layout, relocation)) {
				relocation.offset += shift;
				builder.addRelocation((Relocation) relocation);
			}
		}
	}

	private boolean contains(SectionLayout layout, TableEntry entry) {
		// Turns the section offset into an offset within this node. The range is half-open, so an
		// entry at the node's end belongs to the next node.
		int start = entry.offset - layout.offset - getStart();
		return start >= 0 && start < size;
	}
}
