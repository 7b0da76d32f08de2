package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/** A retrieved result that can be either a Memory or MemoryChunk. */
@OpenApiDescription("A retrieved result that can be either a Memory or MemoryChunk")
@OpenApiName("RetrievedItem")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.class)
public record RetrievedItem(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Complete memory object (if retrieved)")
    @OpenApiNullable
    @Nullable MemoryResponse memory,
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Reference to a memory chunk (if retrieved)")
    @OpenApiNullable
    @Nullable ChunkReference chunk
) {}
