/*
 * A stage gets the layout, link context and linked ELF object through initialize, and each symbol
 * of that object through registerSymbol.
 */
package com.bravetor.soar.optimizer.map;

import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;

/** A stage that runs on the linked object and is told each of its symbols. */
public interface MapStage {

	void initialize(MemoryLayout layout, LinkContext linkContext, ElfFile elf);

	void registerSymbol(ElfSymbol symbol);
}
