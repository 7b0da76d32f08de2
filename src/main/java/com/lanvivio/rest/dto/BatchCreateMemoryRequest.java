/*
 * Wraps a list of CreateMemoryRequest entries so that several memories are created in one call,
 * mirroring the protobuf BatchCreateMemoryRequest.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The schema name is set apart from the class name, so renaming the class leaves the API schema
 * name BatchMemoryCreationRequest unchanged.
 */
@OpenApiDescription("Request body for creating multiple memories in a single batch operation")
@OpenApiName("BatchMemoryCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.BatchCreateMemoryRequest.class)
public record BatchCreateMemoryRequest(
    @Nullable List<CreateMemoryRequest> requests
) {
  /**
   * The list is required in the schema but nullable in Java, and the record does not check it, so
   * code that reads it must handle both null and an empty list. The example shows two text/plain
   * entries in the same space.
   */
  @OpenApiDescription("Array of memory creation requests")
  @OpenApiExample(objects = {
      @OpenApiExampleProperty(objects = {
          @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
          @OpenApiExampleProperty(name = "originalContent", value = "First memory"),
          @OpenApiExampleProperty(name = "contentType", value = "text/plain")
      }),
      @OpenApiExampleProperty(objects = {
          @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
          @OpenApiExampleProperty(name = "originalContent", value = "Second memory"),
          @OpenApiExampleProperty(name = "contentType", value = "text/plain")
      })
  })
  @OpenApiRequired
  public @Nullable List<CreateMemoryRequest> requests() { return requests; }
}
