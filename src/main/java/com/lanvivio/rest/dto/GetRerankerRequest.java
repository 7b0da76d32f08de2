/*
 * Holds the one input needed to fetch a reranker, its UUID, documented for the OpenAPI schema and
 * tagged with the matching protobuf request type.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * The id is schema-required with uuid format, but the Java type is nullable and unchecked here, so
 * handlers must validate it themselves.
 */
@OpenApiDescription("Request parameters for retrieving a reranker by ID")
@OpenApiName("GetRerankerRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.GetRerankerRequest.class)
public record GetRerankerRequest(
        @OpenApiDescription("Unique identifier of the reranker to retrieve")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        @Nullable String rerankerId) {}
