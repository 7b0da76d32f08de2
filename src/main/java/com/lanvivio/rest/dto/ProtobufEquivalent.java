package com.lanvivio.rest.dto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the protobuf message or enum that a REST DTO mirrors. It documents the pairing only; the
 * conversions themselves live in the request builders and RestMapper.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtobufEquivalent {
    /** The generated protobuf class this DTO corresponds to. */
    Class<?> value();
}
