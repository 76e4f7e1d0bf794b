// Stand-in for the VM's symbol names: the segment bases and the start of the types.
package ist.microjvm;

import SOAR2O.model.symbol.SymbolName;

/** Symbols that the VM image defines. */
public class VmSymbols {
	public static final SymbolName FIRST_SEGMENT_BASE = new SymbolName("__icetea___6text_6soar_6S1$$Base"); //$NON-NLS-1$
	public static final SymbolName SECOND_SEGMENT_BASE = new SymbolName("__icetea___6text_6soar_6S2$$Base"); //$NON-NLS-1$
	public static final SymbolName THIRD_SEGMENT_BASE = new SymbolName("__icetea___6text_6soar_6S3$$Base"); //$NON-NLS-1$
	public static final SymbolName FOURTH_SEGMENT_BASE = new SymbolName("__icetea___6text_6soar_6S4$$Base"); //$NON-NLS-1$
	public static final SymbolName FIFTH_SEGMENT_BASE = new SymbolName("__icetea___6text_6soar_6S5$$Base"); //$NON-NLS-1$
	public static final SymbolName SIXTH_SEGMENT_BASE = new SymbolName("__icetea___6text_6soar_6S6$$Base"); //$NON-NLS-1$
	public static final SymbolName START_SYMBOL = new SymbolName("__icetea___6text_6soar_6types$$Base"); //$NON-NLS-1$
}
