/*
 * Adds the field type to a member reference and to isSameMember, whose cast is reached only after
 * the super check has proved that other is a FieldRef too.
 */
package com.bravetor.soar.optimizer.model.type;

/** A reference to a field and its type. */
public class FieldRef extends MemberRef {

	private final ParameterType type;

	public FieldRef(ClassName className, byte[] name, ParameterType type) {
		super(className, name);
		this.type = type;
	}

	@Override
	public boolean isSameMember(MemberRef other) {
		return super.isSameMember(other) && type.equals(((FieldRef) other).type);
	}
}
