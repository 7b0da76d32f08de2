/*
 * Dense and sparse embedding kinds for REST and OpenAPI. Renaming a constant changes both the
 * published JSON spelling and the name lookup that RestMapper relies on.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

/**
 * The constant names are the proto names without the DISTRIBUTION_TYPE_ prefix; RestMapper relies
 * on that when it maps an embedder back.
 */
@OpenApiDescription("Embedding distribution types")
@OpenApiName("DistributionType")
@ProtobufEquivalent(EmbedderOuterClass.DistributionType.class)
public enum DistributionType {
    DENSE,
    SPARSE
}
