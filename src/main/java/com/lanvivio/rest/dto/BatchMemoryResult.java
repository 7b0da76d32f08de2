/*
 * Describes one item's outcome inside a batch response: a required success flag plus three
 * optional parts, the ID, the memory and the error. Jackson leaves each optional part out of the
 * JSON entirely when it is null, rather than writing null. The record itself does not tie success
 * to whether memory or error is present; the caller decides which parts to fill.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Individual item result for a batch memories operation")
@OpenApiName("BatchMemoryResult")
@OpenApiByFields(Visibility.PUBLIC)
public record BatchMemoryResult(Boolean success,
                                 @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable String memoryId,
                                 @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable MemoryResponse memory,
                                 @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable ErrorDetail error) {

    @OpenApiDescription("Whether this individual operation succeeded")
    @OpenApiExample("true")
    @OpenApiRequired
    public Boolean success() {
        return success;
    }

    @OpenApiDescription("Memory ID associated with this result (present for batchGet errors and batchDelete results)")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiNullable
    @OpenApiStringValidation(format = "uuid")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public @Nullable String memoryId() {
        return memoryId;
    }

    @OpenApiDescription("Created or retrieved memory (present when the operation returns a memory on success)")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public @Nullable MemoryResponse memory() {
        return memory;
    }

    @OpenApiDescription("Error details when success is false")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public @Nullable ErrorDetail error() {
        return error;
    }
}
