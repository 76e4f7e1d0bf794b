/*
 * Holds a class's name, super type, interfaces and interface flag as Loader read them, along with
 * the members added to it. add files each member in members, and also in entries when it is a
 * MemoryEntry, or in regions when it is neither that nor a FieldRegion. Lookups scan members in
 * the order they were added.
 */
package com.bravetor.soar.optimizer.model;

import com.bravetor.soar.optimizer.model.type.ClassName;
import com.bravetor.soar.optimizer.model.type.FieldRef;
import com.bravetor.soar.optimizer.model.type.MemberRef;
import com.bravetor.soar.optimizer.model.type.MethodRef;

import SOAR2O.lang.annotation.Nullable;

import java.util.ArrayList;

/** A class or an interface of the image, with its members. */
public class LayoutSection {

	private final ClassName name;
	@Nullable
	private final ClassName superName;
	private final ClassName[] interfaces;
	private final boolean isInterface;
	private final ArrayList<MemoryRegion> members = new ArrayList<>();
	private final ArrayList<MemoryEntry> entries = new ArrayList<>();
	private final ArrayList<MemoryRegion> regions = new ArrayList<>();

	public LayoutSection(ClassName name, @Nullable ClassName superName, ClassName[] interfaces, boolean isInterface) {
		this.name = name;
		this.superName = superName;
		this.interfaces = interfaces;
		this.isInterface = isInterface;
	}

	/** Adds a method or a field. */
	public void add(MemoryRegion member) {
		members.add(member);
		// MemoryEntry is tested first. Any member that is neither a MemoryEntry nor a FieldRegion
		// lands in regions, and fields appear only in members.
		if (member instanceof MemoryEntry) {
			entries.add((MemoryEntry) member);
		} else if (!(member instanceof FieldRegion)) {
			regions.add(member);
		}
	}

	public ClassName getName() {
		return name;
	}

	@Nullable
	public ClassName getSuperName() {
		return superName;
	}

	public ClassName[] getInterfaces() {
		return interfaces;
	}

	public boolean isClass() {
		return !isInterface;
	}

	public boolean isInterface() {
		return isInterface;
	}

	/** Returns the method or field that the class declares under the reference's name and type. */
	@Nullable
	private MemoryRegion getMember(MemberRef reference) {
		// A linear scan in which the first member whose reference matches by isSameMember wins, so
		// with duplicates the earliest one added is returned.
		for (MemoryRegion member : members) {
			if (member.getReference().isSameMember(reference)) {
				return member;
			}
		}
		return null;
	}

	@Nullable
	public MemoryRegion getMethod(MethodRef method) {
		return getMember(method);
	}

	@Nullable
	public FieldRegion getField(FieldRef field) {
		return (FieldRegion) getMember(field);
	}

	/** Returns the virtual methods. */
	public MemoryEntry[] getEntries() {
		// Each call returns a fresh array, so changing it does not change the class.
		return entries.toArray(new MemoryEntry[0]);
	}

	/** Returns the statically bound methods. */
	public MemoryRegion[] getRegions() {
		return regions.toArray(new MemoryRegion[0]);
	}
}
