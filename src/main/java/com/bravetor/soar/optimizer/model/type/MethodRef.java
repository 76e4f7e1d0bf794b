/*
 * Adds parameter and return types to a method reference. isSameMember also requires equal
 * parameter arrays, element by element, and equal return types; two void returns (null) are equal
 * through Objects.equals.
 */
package com.bravetor.soar.optimizer.model.type;

import SOAR2O.lang.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

/** A reference to a method: its parameter types and its return type ({@code null} for void). */
public class MethodRef extends MemberRef {

	private final ParameterType[] parameters;
	@Nullable
	private final ParameterType returnType;

	public MethodRef(ClassName className, byte[] name, ParameterType[] parameters, @Nullable ParameterType returnType) {
		super(className, name);
		this.parameters = parameters;
		this.returnType = returnType;
	}

	@Override
	public boolean isSameMember(MemberRef other) {
		return super.isSameMember(other) && Arrays.equals(parameters, ((MethodRef) other).parameters)
				&& Objects.equals(returnType, ((MethodRef) other).returnType);
	}
}
