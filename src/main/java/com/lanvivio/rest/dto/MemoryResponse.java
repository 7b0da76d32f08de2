package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;
import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

/**
 * Memory object containing stored content and metadata.
 */
@OpenApiDescription("Memory object containing stored content and metadata")
@OpenApiName("Memory")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.Memory.class)
public record MemoryResponse(
    @OpenApiDescription("Unique identifier of the memory")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String memoryId,

    @OpenApiDescription("ID of the space containing this memory")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440001")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String spaceId,

    @OpenApiDescription("Original content (only included if requested)")
    @OpenApiExample("VGhpcyBpcyBiYXNlNjQgYmluYXJ5Lg==")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(
        description = "Original binary content, Base-64 encoded",
        type = "string",
        format = "byte",
        nullable = true
    )
    byte @Nullable [] originalContent,

    @OpenApiDescription("Size in bytes of the inline original content")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Long originalContentLength,

    @OpenApiDescription("SHA-256 digest of the inline original content, hex encoded")
    @OpenApiExample("9f2c8c5a9d740eb56d...")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String originalContentSha256,

    @OpenApiDescription("Reference to external content location")
    @OpenApiExample("s3://my-bucket/document.pdf")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String originalContentRef,

    @OpenApiDescription("MIME type of the content")
    @OpenApiExample("text/plain")
    @OpenApiRequired
    String contentType,

    @OpenApiDescription("Processing status of the memory")
    @OpenApiExample("COMPLETED")
    @OpenApiRequired
    String processingStatus,

    @OpenApiDescription("Additional metadata for the memory")
    @OpenApiExample("{\"source\": \"document\", \"author\": \"John Doe\"}")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Object metadata,

    @OpenApiDescription("Timestamp when the memory was created (milliseconds since epoch)")
    @OpenApiExample("1672531200000")
    @OpenApiRequired
    Long createdAt,

    @OpenApiDescription("Timestamp when the memory was last updated (milliseconds since epoch)")
    @OpenApiExample("1672531200000")
    @OpenApiRequired
    Long updatedAt,

    @OpenApiDescription("ID of the user who created this memory")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440002")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String createdById,

    @OpenApiDescription("ID of the user who last updated this memory")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440002")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String updatedById,

    @OpenApiDescription("Chunking strategy used for this memory")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable ChunkingConfig chunkingConfig,

    @OpenApiDescription("Background job processing history associated with this memory")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable ProcessingHistory processingHistory
) {}
