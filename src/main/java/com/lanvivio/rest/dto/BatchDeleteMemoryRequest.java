/*
 * Carries the JSON body for deleting several memories at once as a single nullable list of ID
 * strings. The accessor is declared explicitly only so the OpenAPI annotations have somewhere to
 * sit. The record is marked with ProtobufEquivalent, pointing at the matching batch-delete
 * message.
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

@OpenApiDescription("Request body for deleting multiple memories by their IDs")
@OpenApiName("BatchMemoryDeletionRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.BatchDeleteMemoryRequest.class)
public record BatchDeleteMemoryRequest(@Nullable List<@Nullable String> memoryIds) {

    @OpenApiDescription("Array of memory IDs to delete")
    @OpenApiExample(objects = {
            @OpenApiExampleProperty("550e8400-e29b-41d4-a716-446655440000"),
            @OpenApiExampleProperty("550e8400-e29b-41d4-a716-446655440001")
    })
    @OpenApiRequired
    public @Nullable List<@Nullable String> memoryIds() {
        return memoryIds;
    }
}
