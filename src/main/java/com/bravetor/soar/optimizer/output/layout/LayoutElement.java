/*
 * One unit that build appends to the builder, either code or field data.
 */
package com.bravetor.soar.optimizer.output.layout;

import com.bravetor.soar.optimizer.builder.ElfBuilder;

/** A block laid out in the built area. */
public interface LayoutElement {

	void build(ElfBuilder builder);
}
