// Stand-in for the symbol name type of the VM model library.
package SOAR2O.model.symbol;

/** The name of a symbol that the VM defines. */
public class SymbolName {
	private final String name;

	public SymbolName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
