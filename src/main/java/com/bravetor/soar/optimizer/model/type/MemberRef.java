/*
 * The base of field and method references: a class name and a member name that comes from the byte
 * pool.
 */
package com.bravetor.soar.optimizer.model.type;

/** A reference to a member of a class: the class name and the interned member name. */
public abstract class MemberRef {

	protected final ClassName className;
	protected final byte[] name;

	protected MemberRef(ClassName className, byte[] name) {
		this.className = className;
		this.name = name;
	}

	public ClassName getClassName() {
		return className;
	}

	/** Whether both references name the same member, in whatever class. */
	public boolean isSameMember(MemberRef other) {
		// Compares the names by identity, which holds only for arrays interned in one pool. The
		// class name is not compared, so the same member reached through another class still
		// matches.
		return other.getClass() == getClass() && other.name == name;
	}

	@Override
	public String toString() {
		return className + "." + new String(name); //$NON-NLS-1$
	}
}
