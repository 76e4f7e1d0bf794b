// Stand-in for the VM's type layout rules.
package ist.microjvm.types;

/** How the VM lays out its types. */
public class TypeLayout {

	/** The most padding bytes placed before the types: they are word aligned. */
	public static int maxTypePadding() {
		return 4;
	}
}
