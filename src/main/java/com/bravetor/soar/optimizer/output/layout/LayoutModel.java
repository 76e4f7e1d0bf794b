/*
 * The base that nodes measure their start from; the section layout itself starts at 0.
 */
package com.bravetor.soar.optimizer.output.layout;

/** A range of the extracted area that nodes are laid out in. */
public interface LayoutModel {

	/** Returns the offset of the range in the extracted bytes. */
	int getStart();

	SectionLayout getSectionLayout();
}
