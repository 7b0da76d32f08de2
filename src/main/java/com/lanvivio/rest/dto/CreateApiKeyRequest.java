package com.lanvivio.rest.dto;

import lanvivio.v1.Apikey;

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
 * All components are optional; an empty body creates a key with no labels and no expiry.
 */
@OpenApiDescription("Request body for creating a new API key for the calling user")
@OpenApiName("CreateApiKeyRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Apikey.CreateApiKeyRequest.class)
public record CreateApiKeyRequest(
    @OpenApiNullable
    @OpenApiDescription("User-defined labels for categorization")
    @OpenApiExample("{\"purpose\": \"ci\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> labels,

    @OpenApiNullable
    @OpenApiDescription("Expiration time (milliseconds since epoch); omit for a key that does not expire")
    @OpenApiExample("1893456000000")
    @Nullable Long expiresAt,

    @OpenApiNullable
    @OpenApiDescription("Optional client-provided UUID for the key. If not provided, the server generates one.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    @Nullable String apiKeyId
) {}
