package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Every component is nullable; SpaceRequestBuilder.fromCreateDto enforces the required ones.
 */
@OpenApiDescription("Request body for creating a new space")
@OpenApiName("CreateSpaceRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.CreateSpaceRequest.class)
public record CreateSpaceRequest(
    @OpenApiRequired
    @OpenApiDescription("Name of the space")
    @OpenApiExample("Product documentation")
    @OpenApiStringValidation(minLength = "1", maxLength = "255")
    @Nullable String name,

    @OpenApiRequired
    @OpenApiDescription("Embedders that vectorize the memories of this space (at least one)")
    @Nullable List<SpaceEmbedderConfig> spaceEmbedders,

    @OpenApiNullable
    @OpenApiDescription("Whether any authenticated user may read the space")
    @OpenApiExample("false")
    @Nullable Boolean publicRead,

    @OpenApiNullable
    @OpenApiDescription("Optional owner ID. If not provided, derived from the authentication context.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    @Nullable String ownerId,

    @OpenApiNullable
    @OpenApiDescription("User-defined labels for categorization")
    @OpenApiExample("{\"environment\": \"production\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> labels,

    @OpenApiRequired
    @OpenApiDescription("Chunking applied to memories that do not specify their own")
    @Nullable ChunkingConfig defaultChunkingConfig,

    @OpenApiNullable
    @OpenApiDescription("Optional client-provided UUID. If not provided, the server generates one.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    @Nullable String spaceId
) {}
