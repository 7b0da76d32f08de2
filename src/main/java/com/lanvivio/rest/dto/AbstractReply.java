/*
 * Carries one generated reply for a memory retrieval as a record that is serialized to JSON and
 * documented in OpenAPI, and is tied through @ProtobufEquivalent to the protobuf AbstractReply
 * nested in RetrieveMemoryEvent.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Generated abstractive reply with relevance information")
@OpenApiName("AbstractReply")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.AbstractReply.class)
public record AbstractReply(
    String text,
    Double relevanceScore,
    @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable String resultSetId
) {
  /**
   * The accessors are written out only to carry schema annotations; each returns its component
   * unchanged, so it behaves like the implicit record accessor.
   */
  @OpenApiDescription("Generated abstractive reply text")
  @OpenApiExample("Based on the retrieved memories, the recommended approach is to use vector similarity search combined with keyword filtering for optimal results.")
  @OpenApiRequired
  public String text() { return text; }

  /**
   * This is a boxed Double, and the record does not check the documented 0.0 to 1.0 range, so any
   * value or null is passed through.
   */
  @OpenApiDescription("Relevance score for this reply (0.0 to 1.0)")
  @OpenApiExample("0.85")
  @OpenApiRequired
  public Double relevanceScore() { return relevanceScore; }

  /**
   * Null means the reply is linked to no result set, and Jackson then leaves the property out
   * instead of writing null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @OpenApiDescription("Optional result set ID linking this abstract to a specific result set")
  @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
  @OpenApiNullable
  public @Nullable String resultSetId() { return resultSetId; }
}
