/*
 * Carries the optional filters for listing rerankers: owner, provider type and label key-value
 * pairs. Every component is nullable, and @ProtobufEquivalent pairs the record with the protobuf
 * ListRerankersRequest message.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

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
 * providerType uses ProviderType here, not the LLMProviderType of the LLM list request. The schema
 * caps labelSelectors at 20 entries, given as the string "20", but the empty record body enforces
 * neither this cap nor the uuid format on ownerId.
 */
@OpenApiDescription("Request parameters for listing rerankers with optional filtering")
@OpenApiName("ListRerankersRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.ListRerankersRequest.class)
public record ListRerankersRequest(
    @OpenApiDescription("Filter rerankers by owner ID. If not provided, shows rerankers based on permissions.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiNullable
    @Nullable
    @OpenApiStringValidation(format = "uuid")
    String ownerId,

    @OpenApiDescription("Filter rerankers by provider type (OPENAI, VLLM, TEI)")
    @OpenApiExample("TEI")
    @OpenApiNullable
    @Nullable ProviderType providerType,

    @OpenApiDescription("Filter by label key-value pairs. Multiple label filters can be specified.")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"search\"}")
    @OpenApiNullable
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> labelSelectors
) {}
