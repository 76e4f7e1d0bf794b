package com.bravetor.soar.optimizer.model.type;

/** An array type: its element type (a class or a primitive type) and its dimensions. */
public record ArrayType(ParameterType element, int dimensions) implements ParameterType, TypeSignature {
}
