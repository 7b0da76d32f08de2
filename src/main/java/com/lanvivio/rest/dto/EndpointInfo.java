/*
 * Reports which resource a ping probed and how it was reached: the resource type and UUID, the
 * final URL the probe called, and the provider and model behind it. It is a plain record with no
 * logic; its annotations feed the OpenAPI schema and tag it with the protobuf EndpointInfo type.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

/**
 * All five components are schema-required and, unlike the request records here, carry no Nullable
 * marker, so code building a response should pass a value for each.
 */
@OpenApiDescription("Resolved endpoint metadata for ping responses")
@OpenApiName("PingEndpointInfo")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.EndpointInfo.class)
public record EndpointInfo(
        @OpenApiDescription("Resolved resource type")
        @OpenApiExample("EMBEDDER")
        @OpenApiRequired TargetType targetType,
        @OpenApiDescription("Target resource ID (UUID)")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired @OpenApiStringValidation(format = "uuid") String targetId,
        @OpenApiDescription("Fully resolved endpoint URL used for the probe")
        @OpenApiExample("https://api.openai.com/v1/embeddings")
        @OpenApiRequired String resolvedEndpoint,
        @OpenApiDescription("Provider name backing the resource")
        @OpenApiExample("OPENAI")
        @OpenApiRequired String provider,
        @OpenApiDescription("Provider-specific model identifier")
        @OpenApiExample("text-embedding-3-small")
        @OpenApiRequired String modelIdentifier
) {}
