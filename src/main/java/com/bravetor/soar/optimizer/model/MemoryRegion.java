/*
 * Models one method of the loaded image: its member reference, its ELF symbol, the shape of its
 * body, the block of its own code and the block its link points to. The loader fills block, shape
 * and the header offset, and later steps set link.target. isIgnored compares the two blocks to
 * tell whether the method's own code stays in the output. Native and abstract are read from the
 * symbol alone: a symbol with no section, or one with a section and a size of zero.
 */
package com.bravetor.soar.optimizer.model;

import com.bravetor.soar.optimizer.model.block.CodeBlock;
import com.bravetor.soar.optimizer.model.type.MemberRef;
import com.bravetor.soar.optimizer.model.type.MethodRef;
import com.is2t.elf.model.ElfSymbol;

import SOAR2O.lang.annotation.Nullable;

/** A statically bound method of a class, named by its symbol; the base of the other members. */
public class MemoryRegion {

	/** The kinds of method bodies that a call can skip or follow. */
	public enum Kind {
		EMPTY, NONE, DIRECT_SUBCALL_NO_ARGS
	}

	/** The shape of a method body, as the loader found it. */
	public static class BodyShape {
		public static final BodyShape EMPTY = new BodyShape(Kind.EMPTY);
		public static final BodyShape NONE = new BodyShape(Kind.NONE);

		private final Kind kind;

		protected BodyShape(Kind kind) {
			this.kind = kind;
		}

		public Kind getKind() {
			return kind;
		}
	}

	/** A body that only jumps to another method, passing its arguments on. */
	public static class DirectSubcall extends BodyShape {
		private final MethodRef target;

		public DirectSubcall(MethodRef target) {
			super(Kind.DIRECT_SUBCALL_NO_ARGS);
			this.target = target;
		}

		public MethodRef getTarget() {
			return target;
		}
	}

	/** The code block that a method runs after the link. */
	public static class Link {
		@Nullable
		public CodeBlock target;
	}

	/** Where the symbol stands in its block: after a header of whole 16-byte units. */
	public static class Offset {
		/**
		 * Counts 16-byte units: a count of 1 puts the method symbol 16 bytes into its block, which
		 * is what units << 4 gives.
		 */
		public int units;

		public int getUnitCount() {
			return units;
		}
	}

	private final MemberRef reference;
	private final ElfSymbol symbol;
	private final Link link = new Link();
	private final Offset offset = new Offset();
	/** The block of the method's own code, if it has code. */
	@Nullable
	public CodeBlock block;
	public BodyShape shape = BodyShape.NONE;

	public MemoryRegion(MemberRef reference, ElfSymbol symbol) {
		this.reference = reference;
		this.symbol = symbol;
	}

	public MemberRef getReference() {
		return reference;
	}

	public ElfSymbol getSymbol() {
		return symbol;
	}

	public Link getLink() {
		return link;
	}

	public Offset getOffset() {
		return offset;
	}

	public BodyShape getBodyShape() {
		return shape;
	}

	public boolean isStatic() {
		return true;
	}

	/** A native method is not defined in the image. */
	public boolean isNative() {
		return symbol.getSection() == null;
	}

	/** An abstract method is defined with no code. */
	public boolean isAbstract() {
		// isNative is checked first, so a symbol with no section is never abstract, even when its
		// size is 0.
		return !isNative() && symbol.size == 0;
	}

	/** Whether the method has no block of its own in the output. */
	public boolean isIgnored() {
		// True when there is no own block, or when link.target is null or is another block.
		return block == null || link.target != block;
	}
}
