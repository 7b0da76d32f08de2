/*
 * Holds the JSON body of a memory-creation call as an immutable record. Its annotations drive the
 * OpenAPI schema and name the protobuf CreateMemoryRequest as its equivalent. Every component is
 * declared @Nullable, including spaceId and contentType, which the schema marks required. The
 * record itself checks nothing, so required fields and the choice between originalContent,
 * originalContentB64 and originalContentRef must be enforced by whichever code consumes it.
 * metadata is typed as a plain Object, so any JSON shape deserializes into it; the limit of 50
 * properties is only declared in the schema. The extra constructor lets callers that know nothing
 * of multipart uploads build a request without naming a file part.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Request body for creating a new memory with proper OpenAPI schema support.
 *
 * <p>Content is given either as plain text ({@code originalContent}), as base64-encoded data
 * ({@code originalContentB64}) or as a reference ({@code originalContentRef}). In batch multipart
 * requests with multiple files, {@code fileField} names the file part bound to this memory.
 *
 * <p><strong>Chunking:</strong> Override the space-level chunking configuration for this specific memory.
 */
@OpenApiDescription("Request body for creating a new Memory. A Memory represents content stored in a space.")
@OpenApiName("MemoryCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.CreateMemoryRequest.class)
public record CreateMemoryRequest (
  @OpenApiDescription("Optional client-provided UUID for the memory. If omitted, the server generates one. Returns ALREADY_EXISTS if the ID is already in use.")
  @OpenApiExample("f47ac10b-58cc-4372-a567-0e02b2c3d479")
  @OpenApiNullable
  @OpenApiStringValidation(format = "uuid")
  @Nullable String memoryId,

  @OpenApiDescription("ID of the space where this memory will be stored")
  @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
  @OpenApiRequired
  @OpenApiStringValidation(format = "uuid")
  @Nullable String spaceId,

  @OpenApiDescription("Original content as plain text (use either this or originalContentB64)")
  @OpenApiExample("This is the text content to be stored as a memory.")
  @OpenApiNullable
  @Nullable String originalContent,

  @OpenApiDescription("Original content as base64-encoded binary data (use either this or originalContent)")
  @OpenApiExample("VGhpcyBpcyBiYXNlNjQgZW5jb2RlZCBjb250ZW50")
  @OpenApiNullable
  @Nullable String originalContentB64,

  @OpenApiDescription("Reference to external content location")
  @OpenApiExample("s3://my-bucket/document.pdf")
  @OpenApiNullable
  @Nullable String originalContentRef,

  @OpenApiDescription("MIME type of the content")
  @OpenApiExample("text/plain")
  @OpenApiRequired
  @Nullable String contentType,

  @OpenApiDescription("Additional metadata for the memory")
  @OpenApiExample("""
      {
        "source": "document",
        "author": "John Doe",
        "tags": ["important"]
      }
    """)
  @OpenApiObjectValidation(maxProperties = "50")
  @OpenApiNullable
  @Nullable Object metadata,

  @OpenApiDescription("Chunking strategy for this memory (if not provided, uses space default)")
  @OpenApiNullable
  @Nullable ChunkingConfig chunkingConfig,

  @OpenApiDescription("Optional multipart file field name to bind binary content; required when multiple files are uploaded in a batch multipart request.")
  @OpenApiNullable
  @Nullable String fileField) {
  
  /**
   * Convenience constructor without fileField parameter.
   */
  public CreateMemoryRequest(
      @Nullable String memoryId,
      @Nullable String spaceId,
      @Nullable String originalContent,
      @Nullable String originalContentB64,
      @Nullable String originalContentRef,
      @Nullable String contentType,
      @Nullable Object metadata,
      @Nullable ChunkingConfig chunkingConfig) {
    // Delegates to the canonical constructor and fixes fileField to null, so a request built this
    // way is bound to no multipart file part. The field's own description says a part name is
    // needed only when a batch multipart request uploads several files, so this form fits
    // single-file or non-multipart use. All other arguments pass through unchanged, and nulls are
    // kept as nulls.
    this(memoryId, spaceId, originalContent, originalContentB64, originalContentRef, contentType, metadata, chunkingConfig, null);
  }
}
