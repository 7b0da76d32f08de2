package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/** Streaming event from memory retrieval operation. */
@OpenApiDescription("Streaming event from memory retrieval operation")
@OpenApiName("RetrieveMemoryEvent")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.class)
public record RetrieveMemoryEvent(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Result set boundary marker (BEGIN/END)")
    @OpenApiNullable
    @Nullable ResultSetBoundary resultSetBoundary,
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Generated abstractive reply")
    @OpenApiNullable
    @Nullable AbstractReply abstractReply,
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("A retrieved memory or chunk")
    @OpenApiNullable
    @Nullable RetrievedItem retrievedItem,
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Memory object to add to client's memories array")
    @OpenApiNullable
    @Nullable MemoryResponse memoryDefinition,
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Warning or non-fatal status with granular codes (operation continues)")
    @OpenApiNullable
    @Nullable LanviVioStatus status
) {}
