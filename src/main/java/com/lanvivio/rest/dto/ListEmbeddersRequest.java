package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * If ownerId is omitted, the listing falls back to the caller's permissions.
 */
@OpenApiDescription("Request parameters for listing embedders with optional filtering")
@OpenApiName("ListEmbeddersRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.ListEmbeddersRequest.class)
public record ListEmbeddersRequest(
    @OpenApiDescription("Filter embedders by owner ID. If not provided, shows embedders based on permissions.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiNullable
    @OpenApiStringValidation(format = "uuid")
    @Nullable String ownerId,

    @OpenApiDescription("Filter embedders by provider type")
    @OpenApiExample("OPENAI")
    @OpenApiNullable
    @Nullable ProviderType providerType,

    @OpenApiDescription("Filter by label key-value pairs. Multiple label filters can be specified.")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"nlp\"}")
    @OpenApiNullable
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> labelSelectors
) {}
