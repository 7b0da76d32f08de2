/*
 * Carries the optional filters for listing LLMs: owner, provider type and exact-match label pairs.
 * Every component is nullable.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The uuid format on ownerId and the example values only shape the published schema. The empty
 * record body checks nothing, so a request may hold any mix of null and set filters.
 */
@OpenApiDescription("Request parameters for listing LLMs with optional filtering")
@OpenApiName("ListLLMsRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.ListLLMsRequest.class)
public record ListLLMsRequest(
    @OpenApiDescription("Filter LLMs by owner ID")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @Nullable
    @OpenApiNullable
    @OpenApiStringValidation(format = "uuid")
    String ownerId,

    @OpenApiDescription("Filter LLMs by provider type")
    @OpenApiExample("OPENAI")
    @OpenApiNullable
    @Nullable LLMProviderType providerType,

    @OpenApiDescription("Filter by label values (key-value pairs for exact matches)")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"ai\"}")
    @OpenApiNullable
    @Nullable Map<String, String> labelSelectors
) {}
