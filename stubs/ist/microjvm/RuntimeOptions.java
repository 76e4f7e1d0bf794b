// Stand-in for the VM's runtime options: read from system properties.
package ist.microjvm;

/** The options the VM build runs with. */
public class RuntimeOptions {

	/** The object builder to use: system property {@code soar-o.builder.kind}, 0 by default. */
	public int getBuilderKind() {
		return Integer.getInteger("soar-o.builder.kind", 0); //$NON-NLS-1$
	}
}
