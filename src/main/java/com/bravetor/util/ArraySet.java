/*
 * An ArrayList whose add skips an element already present by equals and returns false; the check
 * is a linear scan.
 */
package com.bravetor.util;

import java.util.ArrayList;

/** A small set kept in an array list, compared with {@code equals}. */
public class ArraySet<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(T element) {
		return !contains(element) && super.add(element);
	}
}
