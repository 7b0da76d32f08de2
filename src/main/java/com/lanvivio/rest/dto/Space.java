package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** A space: a named collection of memories with its embedders and default chunking. */
@OpenApiDescription("A space holding memories, with its embedders and default chunking configuration")
@OpenApiName("Space")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.Space.class)
public record Space(
    @OpenApiRequired
    @OpenApiDescription("Unique identifier of the space")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String spaceId,

    @OpenApiRequired
    @OpenApiDescription("Name of the space")
    @OpenApiExample("Product documentation")
    String name,

    @OpenApiRequired
    @OpenApiDescription("User-defined labels for categorization")
    @OpenApiExample("{\"environment\": \"production\"}")
    Map<String, String> labels,

    @OpenApiRequired
    @OpenApiDescription("Embedders attached to the space")
    List<SpaceEmbedder> spaceEmbedders,

    @OpenApiRequired
    @OpenApiDescription("Creation timestamp (milliseconds since epoch)")
    @OpenApiExample("1617293472000")
    Long createdAt,

    @OpenApiRequired
    @OpenApiDescription("Last update timestamp (milliseconds since epoch)")
    @OpenApiExample("1617293472000")
    Long updatedAt,

    @OpenApiRequired
    @OpenApiDescription("Owner ID of the space")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String ownerId,

    @OpenApiRequired
    @OpenApiDescription("ID of the user who created the space")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String createdById,

    @OpenApiRequired
    @OpenApiDescription("ID of the user who last updated the space")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String updatedById,

    @OpenApiRequired
    @OpenApiDescription("Whether any authenticated user may read the space")
    @OpenApiExample("false")
    boolean publicRead,

    @OpenApiNullable
    @OpenApiDescription("Chunking applied to memories that do not specify their own")
    @Nullable ChunkingConfig defaultChunkingConfig
) {}
