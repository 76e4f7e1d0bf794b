package com.bravetor.soar.optimizer.model.type;

/** The signature of a type of the image: a class or an array. */
public interface TypeSignature {
}
