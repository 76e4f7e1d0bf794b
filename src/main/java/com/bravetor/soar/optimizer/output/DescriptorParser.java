/*
 * Turns descriptor bytes into FieldRef and MethodRef objects. end finds where one type descriptor
 * stops, and parse dispatches on its first byte: arrays and class names go to the generator, and
 * any other byte becomes a primitive through TypeTags. Method names are interned in the
 * generator's byte pool so that isSameMember can compare them by identity.
 */
package com.bravetor.soar.optimizer.output;

import com.bravetor.soar.optimizer.AbstractSoarGenerator;
import com.bravetor.soar.optimizer.model.type.ClassName;
import com.bravetor.soar.optimizer.model.type.FieldRef;
import com.bravetor.soar.optimizer.model.type.MethodRef;
import com.bravetor.soar.optimizer.model.type.ParameterType;
import com.bravetor.soar.optimizer.model.type.PrimitiveType;
import com.bravetor.soar.util.TypeTags;
import com.is2t.util.ByteArrays;

import java.util.ArrayList;

/** Creates member references from the parts of a descriptor symbol. */
public class DescriptorParser {

	private final AbstractSoarGenerator generator;

	public DescriptorParser(AbstractSoarGenerator generator) {
		this.generator = generator;
	}

	/** @param parameters the method name and its parameter descriptors, as {@code name(II)} */
	public MethodRef createMethodRef(ClassName className, byte[] parameters, byte[] returnType) {
		int open = ByteArrays.indexOf(parameters, 0, (byte) '(');
		ArrayList<ParameterType> types = new ArrayList<>();
		// Reads one descriptor at a time until ')'. For compute(I[[Ljava/lang/String;) it starts
		// after '(' at 'I' (INT); end then jumps over [[Ljava/lang/String; as one array type and
		// lands on ')'. An empty list () adds nothing.
		for (int i = open + 1; parameters[i] != ')'; i = end(parameters, i)) {
			types.add(parse(parameters, i));
		}
		// The name is the bytes before '(', and a return of 'V' gives a null return type.
		return new MethodRef(className, generator.getByteBuffers().intern(parameters, 0, open),
				types.toArray(new ParameterType[0]), returnType[0] == 'V' ? null : parse(returnType, 0));
	}

	public FieldRef createFieldRef(ClassName className, byte[] name, byte[] type) {
		// Unlike the method name, the field name is stored as given, so callers must pass the
		// pooled array for isSameMember to match.
		return new FieldRef(className, name, parse(type, 0));
	}

	/** Returns the end of the type descriptor that starts at {@code begin}. */
	private static int end(byte[] bytes, int begin) {
		int i = begin;
		while (bytes[i] == '[') {
			i++;
		}
		return bytes[i] == 'L' ? ByteArrays.indexOf(bytes, i, (byte) ';') + 1 : i + 1;
	}

	private ParameterType parse(byte[] bytes, int begin) {
		int end = end(bytes, begin);
		switch (bytes[begin]) {
		case '[':
			return generator.parseArrayType(bytes, begin, end);
		case 'L':
			// Drops the 'L' and the ';' so that only the class path is split.
			return generator.splitPath(bytes, begin + 1, end - 1);
		default:
			return PrimitiveType.of(TypeTags.fromDescriptor(bytes[begin]));
		}
	}
}
