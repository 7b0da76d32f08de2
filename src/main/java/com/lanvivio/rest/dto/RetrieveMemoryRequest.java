/*
 * Carries one semantic retrieval query, meaning a message, optional context items, the spaces to
 * search, a result size, fetch flags and an optional post-processor, as an immutable record. The
 * OpenAPI annotations only shape the generated schema, and @ProtobufEquivalent pairs the record
 * with the protobuf retrieval request. The record itself checks nothing: the message length limits
 * and the rule that fetchMemoryContent needs fetchMemory=true are stated only in annotations and
 * descriptions, so any checks must happen wherever requests are handled. Callers that need only a
 * query and target spaces can use the two-argument constructor, which fills in the remaining
 * components.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Request body for semantic memory retrieval with optional embedder weight overrides. */
@OpenApiDescription("Request body for semantic memory retrieval with optional embedder weight overrides.")
@OpenApiName("RetrieveMemoryRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.class)
public record RetrieveMemoryRequest(
    @OpenApiRequired
    @OpenApiDescription("Primary query/message for semantic search.")
    @OpenApiExample("How do I implement vector search?")
    @OpenApiStringValidation(minLength = "1", maxLength = "10000")
    @Nullable String message,
    
    @OpenApiNullable
    @OpenApiDescription("Optional context items (text or binary) to provide additional context for the search.")
    @OpenApiExample(objects = {
        @OpenApiExampleProperty(
            objects = @OpenApiExampleProperty(name = "text", value = "Focus on implementation details")
        ),
        @OpenApiExampleProperty(
            objects = @OpenApiExampleProperty(
                name = "binary",
                objects = {
                    @OpenApiExampleProperty(name = "contentType", value = "image/png"),
                    @OpenApiExampleProperty(name = "data", value = "base64data...")
                }
            )
        )
    })
    @Nullable List<ContextItem> context,
    
    @OpenApiRequired
    @OpenApiDescription("List of spaces to search with optional per-embedder weight overrides.")
    @OpenApiExample(objects = @OpenApiExampleProperty(
        objects = {
            @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
            @OpenApiExampleProperty(
                name = "embedderWeights",
                raw = "[{\"embedderId\": \"550e8400-e29b-41d4-a716-446655440001\", \"weight\": 1.5}]"
            ),
            @OpenApiExampleProperty(
                name = "filter",
                value = "lower(CAST(val('$.primaryLocation.city') AS TEXT)) = 'manila'"
            )
        }
    ))
    @Nullable List<SpaceKey> spaceKeys,
    
    @OpenApiNullable
    @OpenApiDescription("Maximum number of memories to retrieve.")
    @OpenApiExample("10")
    @Nullable Integer requestedSize,
    
    @OpenApiNullable
    @OpenApiDescription("Whether to include full Memory objects in the response.")
    @OpenApiExample("true")
    @Nullable Boolean fetchMemory,
    
    @OpenApiNullable
    @OpenApiDescription("Whether to include memory content in the response. Requires fetchMemory=true.")
    @OpenApiExample("false")
    @Nullable Boolean fetchMemoryContent,
    
    @OpenApiNullable
    @OpenApiDescription("Optional post-processor configuration to transform retrieval results.")
    @OpenApiExample(objects = {
        @OpenApiExampleProperty(name = "name", value = "ChatPostProcessor"),
        @OpenApiExampleProperty(
            name = "config",
            objects = {
                @OpenApiExampleProperty(name = "model", value = "gpt-4"),
                @OpenApiExampleProperty(name = "temperature", value = "0.7")
            }
        )
    })
    @Nullable PostProcessor postProcessor
) {
  // Shortcut for the common case that delegates to the canonical constructor, so records built
  // either way compare and serialize the same. Neither argument is checked, so a null message or
  // spaceKeys passes straight into the record.
  public RetrieveMemoryRequest(String message, List<SpaceKey> spaceKeys) {
    // Arguments follow the record component order, and context gets an empty, immutable list
    // rather than null. For example, new RetrieveMemoryRequest("q", keys) yields context [], while
    // requestedSize, fetchMemory, fetchMemoryContent and postProcessor stay null. Adding to the
    // returned context list throws UnsupportedOperationException.
    this(message, Collections.emptyList(), spaceKeys, null, null, null, null);
  }
}
