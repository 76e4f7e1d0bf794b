package com.bravetor.soar.optimizer.model.type;

/** The type of a method parameter, a return value or a field. */
public interface ParameterType {
}
