/*
 * Pairs a new key's metadata, converted through ApiKeyResponse.fromProto, with the raw secret
 * copied unchanged from the gRPC reply.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Apikey;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

/** The new key's metadata plus the secret, which the server returns this one time only. */
@OpenApiDescription("A newly created API key; rawApiKey is shown only in this response")
@OpenApiName("CreateApiKeyResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Apikey.CreateApiKeyResponse.class)
public record CreateApiKeyResponse(
    @OpenApiRequired
    @OpenApiDescription("Metadata of the new key")
    ApiKeyResponse apiKey,

    @OpenApiRequired
    @OpenApiDescription("The secret to send in the x-api-key header; it cannot be retrieved again")
    String rawApiKey
) {

    /**
     * The proto field is named apiKeyMetadata, while the record component is apiKey. rawApiKey is
     * passed through as is, so an empty proto string stays empty rather than becoming null.
     */
    public static CreateApiKeyResponse fromProto(Apikey.CreateApiKeyResponse response) {
        return new CreateApiKeyResponse(
            ApiKeyResponse.fromProto(response.getApiKeyMetadata()), response.getRawApiKey());
    }
}
