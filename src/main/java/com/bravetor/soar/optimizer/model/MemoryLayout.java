/*
 * Maps class names to their LayoutSection and keeps the list of blocks. Loader fills both, and
 * Layout and later stages read and prune them. Methods are gathered across the classes on each
 * call, so the lists reflect the classes at that moment.
 */
package com.bravetor.soar.optimizer.model;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.bravetor.soar.optimizer.model.block.Block;
import com.bravetor.soar.optimizer.model.type.ClassName;
import com.bravetor.soar.optimizer.model.type.MethodRef;
import com.bravetor.util.ObjectMap;

import SOAR2O.lang.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

/** The classes of an image and the blocks of its area. */
public class MemoryLayout {

	private final ObjectMap<ClassName, LayoutSection> sections = new ObjectMap<>();
	private final ArrayList<Block> blocks = new ArrayList<>();

	public void addSection(LayoutSection section) {
		sections.put(section.getName(), section);
	}

	public LayoutSection[] getSections() {
		return sections.values().toArray(new LayoutSection[0]);
	}

	public LayoutSection getSection(ClassName name) {
		return sections.get(name);
	}

	/** Returns the virtual and statically bound methods of all classes. */
	public ArrayList<MemoryRegion> getMethods() {
		// Within each class, virtual methods come before statically bound ones, and fields are
		// never included.
		ArrayList<MemoryRegion> methods = new ArrayList<>();
		for (LayoutSection section : sections.values()) {
			methods.addAll(Arrays.asList(section.getEntries()));
			methods.addAll(Arrays.asList(section.getRegions()));
		}
		return methods;
	}

	/** Returns the method declared by the class that the reference names. */
	@Nullable
	public MemoryRegion getMethod(MethodRef method) {
		// Only the named class is searched, and an unknown class gives null. resolveMethod, by
		// contrast, also looks through inherited types.
		LayoutSection section = sections.get(method.getClassName());
		return section == null ? null : section.getMethod(method);
	}

	/** Returns the method that the reference resolves to, through the inheritance. */
	@Nullable
	public MemoryRegion resolveMethod(MethodRef method) {
		return AbstractSoarGenerator.findMethod(this, getSection(method.getClassName()), method);
	}

	/** Returns the blocks, in address order. */
	public ArrayList<Block> getBlocks() {
		// The live list is returned, so callers such as Loader.addBlocks and Layout.compute add
		// and remove blocks in place.
		return blocks;
	}
}
