/*
 * Returns one page of memories from a space, with an optional token for fetching the next page.
 * The record has no logic; its annotations describe the schema, and @ProtobufEquivalent pairs it
 * with the protobuf ListMemoriesResponse message.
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
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The schema is published as MemoryListResponse, not under the record's own name, so clients see
 * that name. The memories example is a nested object built from four properties. nextToken is
 * nullable, and its example is an opaque string.
 */
@OpenApiDescription("Response containing a list of memories within a space")
@OpenApiName("MemoryListResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.ListMemoriesResponse.class)
public record ListMemoriesResponse(
    @OpenApiDescription("Array of memories in the space")
    @OpenApiExample(objects = @OpenApiExampleProperty(objects = {
        @OpenApiExampleProperty(name = "memoryId", value = "550e8400-e29b-41d4-a716-446655440000"),
        @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440001"),
        @OpenApiExampleProperty(name = "contentType", value = "text/plain"),
        @OpenApiExampleProperty(name = "processingStatus", value = "COMPLETED")
    }))
    @OpenApiRequired
    List<MemoryResponse> memories,
    
    @OpenApiDescription("Token for retrieving the next page of results")
    @OpenApiExample("eyJvZmZzZXQiOjEwLCJsaW1pdCI6MTB9")
    @OpenApiNullable
    @Nullable String nextToken
) {}
