/*
 * Content kinds an embedder supports. RestMapper looks constants up by name, so each name must
 * keep matching its database string.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

/**
 * The constant names match EnumConverters.modalityToDbString, which RestMapper feeds to valueOf.
 */
@OpenApiDescription("Content modalities")
@OpenApiName("Modality")
@ProtobufEquivalent(Common.Modality.class)
public enum Modality {
    TEXT,
    IMAGE,
    AUDIO,
    VIDEO
}
