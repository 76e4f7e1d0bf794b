/*
 * Maps a symbol name, byte by byte, onto the C identifier alphabet.
 */
package com.bravetor.soar.optimizer.output;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.bravetor.soar.optimizer.builder.BuildOptions;
import com.bravetor.soar.util.NameUtil;
import com.is2t.elf.model.ElfSymbol;

/** Encodes symbol names as C identifiers. */
public class SymbolBytes {

	/** Returns the name with '_' for each byte a C identifier cannot hold; the same array when it has none. */
	public static byte[] encode(ElfSymbol symbol, AbstractSoarGenerator context, BuildOptions options) {
		byte[] name = symbol.getName();
		NameUtil encoded = new NameUtil();
		boolean changed = false;
		for (int i = 0; i < name.length; i++) {
			byte b = name[i];
			// Letters and '_' are valid anywhere and digits only after the first byte, so 9a
			// becomes _a and M-p/A becomes M_p_A. Bytes above 127 are negative here, so they also
			// become '_'.
			boolean valid = b == '_' || (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (i > 0 && b >= '0' && b <= '9');
			encoded.append(valid ? b : (byte) '_');
			changed |= !valid;
		}
		// An unchanged name comes back as the same array; only a changed one goes through
		// encodeBuffer.
		return changed ? context.encodeBuffer(encoded) : name;
	}
}
