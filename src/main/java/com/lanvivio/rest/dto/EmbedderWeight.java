/*
 * Carries one retrieval weight for one embedder, pairing an embedder UUID with a signed
 * multiplier. The record holds no logic; its annotations only shape the generated OpenAPI schema
 * and tag it with the matching protobuf EmbedderWeight type.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Both components are required in the schema yet typed as nullable, so code reading a request body
 * must still check each one for null before using it.
 */
@OpenApiDescription("Per-embedder weight override for retrieval operations.")
@OpenApiName("EmbedderWeight")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.EmbedderWeight.class)
public record EmbedderWeight(
    @OpenApiDescription("The unique identifier for the embedder.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Nullable String embedderId,

    @OpenApiDescription("The weight to apply to this embedder's results. Can be positive, negative, or zero.")
    @OpenApiExample("1.5")
    @OpenApiRequired
    @Nullable Double weight
) {}
