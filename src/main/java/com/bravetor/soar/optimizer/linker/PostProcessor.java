/*
 * Depends on the targets that Layout.compute recorded, so it runs after compute and before
 * Layout.release. It maps the symbol of each method that resolves to another method onto that
 * other method's symbol. It then rewrites every relocation, in every program section, whose symbol
 * is a key of that map, and leaves the rest as they are.
 */
package com.bravetor.soar.optimizer.linker;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.bravetor.soar.optimizer.support.SymbolKey;
import com.bravetor.util.ObjectMap;
import com.is2t.elf.Section;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.ProgramSection;
import com.is2t.elf.model.Relocation;
import com.is2t.elf.model.SymbolTable;
import com.is2t.elf.model.TableEntry;

/** Points the relocations at merged methods at the code that runs in their place. */
public class PostProcessor {

	private final AbstractSoarGenerator generator;
	private final MemoryLayout state;
	private final ElfFile object;

	/** @param linkerSession the link that merged the methods */
	public PostProcessor(AbstractSoarGenerator generator, LinkContext linkerSession, MemoryLayout state, ElfFile object) {
		assert linkerSession.getState() == state;
		this.generator = generator;
		this.state = state;
		this.object = object;
	}

	public void run() {
		ObjectMap<SymbolKey, ElfSymbol> targets = new ObjectMap<>();
		for (MemoryRegion method : state.getMethods()) {
			MemoryRegion target = generator.getLayout().getTarget(method);
			if (target != method) {
				// Methods that resolve to themselves are left out, so relocations to them keep
				// their symbol.
				targets.put(new SymbolKey(method.getSymbol()), target.getSymbol());
			}
		}
		for (Section section : object.sections) {
			SymbolTable rela = section instanceof ProgramSection ? ((ProgramSection) section).rela : null;
			if (rela != null) {
				for (TableEntry entry : rela.entries) {
					Relocation relocation = (Relocation) entry;
					// Example: if method A resolves to method B, a relocation to A's symbol now
					// names B's symbol. The lookup is done once, so the new symbol is not looked
					// up again.
					relocation.symbol = targets.getOrDefault(new SymbolKey(relocation.symbol), relocation.symbol);
				}
			}
		}
	}
}
