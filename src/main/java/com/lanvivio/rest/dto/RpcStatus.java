package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.rpc.Status;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;

import org.jspecify.annotations.Nullable;

/** Status payload for per-page OCR failures. */
@OpenApiDescription("Status payload for per-page OCR errors.")
@OpenApiName("RpcStatus")
@ProtobufEquivalent(Status.class)
public record RpcStatus(
    @OpenApiRequired
    @OpenApiDescription("gRPC status code as defined by google.rpc.Code")
    @OpenApiExample("13")
    int code,
    
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Human-readable error message")
    @OpenApiExample("OCR request failed for page 3")
    @Nullable String message
) {}
