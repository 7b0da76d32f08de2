/*
 * Holds the JSON body for fetching several memories in one call: the list of IDs plus two optional
 * Boolean switches that choose how much of each memory comes back. The explicit accessors exist to
 * carry the OpenAPI annotations, and the record adds no checks or defaults.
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

@OpenApiDescription("Request body for retrieving multiple memories by their IDs")
@OpenApiName("BatchMemoryRetrievalRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.BatchGetMemoryRequest.class)
public record BatchGetMemoryRequest(@Nullable List<@Nullable String> memoryIds,
                                     @Nullable Boolean includeContent,
                                     @Nullable Boolean includeProcessingHistory) {

    @OpenApiDescription("Array of memory IDs to retrieve")
    @OpenApiExample(objects = {
            @OpenApiExampleProperty("550e8400-e29b-41d4-a716-446655440000"),
            @OpenApiExampleProperty("550e8400-e29b-41d4-a716-446655440001")
    })
    @OpenApiRequired
    public @Nullable List<@Nullable String> memoryIds() {
        return memoryIds;
    }

    @OpenApiDescription("Whether to include the original content in the response")
    @OpenApiExample("false")
    @OpenApiNullable
    public @Nullable Boolean includeContent() {
        return includeContent;
    }

    @OpenApiDescription("Whether to include background job processing history for each memory")
    @OpenApiExample("false")
    @OpenApiNullable
    public @Nullable Boolean includeProcessingHistory() {
        return includeProcessingHistory;
    }
}
