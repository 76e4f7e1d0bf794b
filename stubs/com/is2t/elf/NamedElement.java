// Stand-in for the ELF library: an element with a name, in a section or not.
package com.is2t.elf;

import SOAR2O.lang.annotation.Nullable;

/** An ELF element named by bytes. */
public interface NamedElement {

	byte[] getName();

	@Nullable
	Section getSection();
}
