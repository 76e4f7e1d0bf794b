/*
 * Names the two symbols that bound the rebuilt area, the work area and the method table that
 * follows it. It also declares the types that builders and later stages exchange. SymbolTables
 * carries a section's symbols and relocations while a builder holds them, and BuildResult names
 * the symbol that apply places over the built area.
 */
package com.bravetor.soar.optimizer.builder;

import com.is2t.elf.model.SymbolTable;

import SOAR2O.lang.annotation.Nullable;
import SOAR2O.model.symbol.SymbolName;

/** What a builder offers to the stages that shape the built object. */
public interface BuildOptions {

	/** The symbol at the start of the area; its size is the work area's. */
	String WORK_AREA = "soar.workarea"; //$NON-NLS-1$
	/** The symbol of the method table that follows the work area, one word per method. */
	String TABLE = "soar.table"; //$NON-NLS-1$
	/** The bytes that end the built area. */
	byte[] TRAILER = { 'S', 'O', 'A', 'R' };

	/** The symbols and relocations of a section, in offset order. */
	class SymbolTables {
		@Nullable
		public SymbolTable symtab;
		@Nullable
		public SymbolTable rela;
	}

	/** Names the symbol that covers the built area. */
	class BuildResult {
		public final SymbolName areaSymbol;

		public BuildResult(SymbolName areaSymbol) {
			this.areaSymbol = areaSymbol;
		}
	}

	void apply(BuildResult result);
}
