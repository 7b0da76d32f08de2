/*
 * Wraps a batch memory operation's outcome as a single results array of per-item entries. The
 * record does not copy the list, so the accessor hands back the same list the constructor
 * received.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

@OpenApiDescription("Response containing per-item results for a batch memories operation")
@OpenApiName("BatchMemoryResponse")
@OpenApiByFields(Visibility.PUBLIC)
public record BatchMemoryResponse(List<BatchMemoryResult> results) {

    @OpenApiDescription("Array of per-item results")
    @OpenApiRequired
    public List<BatchMemoryResult> results() {
        return results;
    }
}
