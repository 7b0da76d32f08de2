package com.lanvivio.rest.dto;

import lanvivio.v1.Apikey;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/** apiKeys is required, so a caller with no keys gets an empty list. */
@OpenApiDescription("Response containing the caller's API keys")
@OpenApiName("ListApiKeysResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Apikey.ListApiKeysResponse.class)
public record ListApiKeysResponse(
    @OpenApiRequired
    @OpenApiDescription("API key metadata")
    List<ApiKeyResponse> apiKeys
) {}
