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
 * REST request DTO for deleting a reranker.
 *
 * <p>Mirrors the protobuf {@code DeleteRerankerRequest}.
 */
@OpenApiDescription("Request parameters for deleting a reranker by ID")
@OpenApiName("DeleteRerankerRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.DeleteRerankerRequest.class)
public record DeleteRerankerRequest(
        @OpenApiDescription("Unique identifier of the reranker to delete")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        @Nullable String rerankerId
) {}
