/*
 * Writes a C header with one #define for each method that keeps its own code, and names each macro
 * after the method's symbol as SymbolBytes encodes it. Each value is read from the symbol's offset
 * when write runs, so it reflects the link only if the symbols have been moved by then.
 */
package com.bravetor.soar.optimizer.source;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.output.CodeOutput;
import com.bravetor.soar.optimizer.output.SymbolBytes;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.bravetor.soar.util.NameUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;

/** A C header that defines the offset of each method's code from the area start. */
public class SourceOutput implements CodeOutput {

	private final AbstractSoarGenerator generator;
	private final MemoryLayout state;
	private final ElfBuilder builder;

	public SourceOutput(AbstractSoarGenerator generator, MemoryLayout state, LinkContext linkerSession) {
		this.generator = generator;
		this.state = state;
		this.builder = linkerSession.getBuilder();
	}

	@Override
	public String getExtension() {
		return ".h"; //$NON-NLS-1$
	}

	/** Writes one {@code #define} a method written with code of its own. */
	@Override
	public void write(OutputStreamWriter writer) throws IOException {
		for (MemoryRegion method : state.getMethods()) {
			if (!method.isIgnored()) {
				byte[] name = SymbolBytes.encode(method.getSymbol(), generator, builder);
				// Measured from the builder's start point: a symbol at 0x1a0 with the start at
				// 0x100 gives a value of 0xa0, in lower-case hex with no padding.
				int offset = method.getSymbol().offset - builder.getStartPoint().offset;
				writer.write("#define " + NameUtil.toName(name) + " 0x" + Integer.toHexString(offset) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}
}
