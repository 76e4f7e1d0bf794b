/*
 * A LinkedHashMap: iteration follows first insertion, and putting an existing key again keeps its
 * place.
 */
package com.bravetor.util;

import java.util.LinkedHashMap;
import java.util.Set;

/** A map that keeps its keys in insertion order. */
public class ObjectMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public Set<K> keys() {
		return keySet();
	}
}
