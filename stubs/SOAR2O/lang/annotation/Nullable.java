// Stand-in for the nullness annotation library: marks what may be null.
package SOAR2O.lang.annotation;

/** The annotated element may be {@code null}. */
public @interface Nullable {
}
