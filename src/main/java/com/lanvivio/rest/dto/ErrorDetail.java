package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

/**
 * Structured error details for an individual batch operation result.
 */
@OpenApiDescription("Structured error details for an individual batch operation result")
@OpenApiName("ErrorDetail")
@OpenApiByFields(Visibility.PUBLIC)
public record ErrorDetail(
    @OpenApiDescription("Numeric error code (typically an HTTP or gRPC-derived status code)")
    @OpenApiExample("403")
    @OpenApiRequired
    Integer code,
    @OpenApiDescription("Human-readable error message")
    @OpenApiExample("Forbidden - insufficient permissions")
    @OpenApiRequired
    String message
) {}
