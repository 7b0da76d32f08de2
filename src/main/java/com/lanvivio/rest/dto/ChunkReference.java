/*
 * Points from one retrieved chunk back to its memory: the result set that produced it, the chunk
 * data, the memory's position in the client's array, and a relevance score. Only resultSetId is
 * annotated nullable; the other three are boxed types with no marker, and nothing here checks
 * them. The 0.0–1.0 score range is stated only in the description.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Reference to a memory chunk with pointer to its parent memory")
@OpenApiName("ChunkReference")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference.class)
public record ChunkReference(@Nullable String resultSetId,
                              MemoryChunkResponse chunk,
                              Integer memoryIndex,
                              Double relevanceScore) {

    @OpenApiDescription("Result set ID that produced this chunk")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    public @Nullable String resultSetId() {
        return resultSetId;
    }

    @OpenApiDescription("The memory chunk data")
    @OpenApiRequired
    public MemoryChunkResponse chunk() {
        return chunk;
    }

    @OpenApiDescription("Index of the chunk's memory in the client's memories array")
    @OpenApiExample("2")
    @OpenApiRequired
    public Integer memoryIndex() {
        return memoryIndex;
    }

    @OpenApiDescription("Relevance score for this chunk (0.0 to 1.0)")
    @OpenApiExample("0.92")
    @OpenApiRequired
    public Double relevanceScore() {
        return relevanceScore;
    }
}
