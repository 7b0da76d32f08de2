/*
 * Holds an API key's metadata in JSON form. fromProto fills the record from a proto ApiKey: byte
 * IDs become hex strings, the status enum becomes its constant name, and timestamps become epoch
 * milliseconds. The two optional times stay null when the proto leaves them unset.
 */
package com.lanvivio.rest.dto;

import com.lanvivio.db.util.UuidUtil;
import com.google.protobuf.util.Timestamps;

import lanvivio.v1.Apikey;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** API key metadata. The secret itself is never part of it; only its prefix is. */
@OpenApiDescription("API key metadata (the secret is returned only once, at creation)")
@OpenApiName("ApiKeyResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Apikey.ApiKey.class)
public record ApiKeyResponse(
    @OpenApiRequired
    @OpenApiDescription("Unique identifier of the API key")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String apiKeyId,

    @OpenApiRequired
    @OpenApiDescription("ID of the user the key belongs to")
    @OpenApiStringValidation(format = "uuid")
    String userId,

    @OpenApiRequired
    @OpenApiDescription("First characters of the key, to recognise it")
    String keyPrefix,

    @OpenApiRequired
    @OpenApiDescription("Status of the key: ACTIVE or INACTIVE")
    @OpenApiExample("ACTIVE")
    String status,

    @OpenApiRequired
    @OpenApiDescription("User-defined labels")
    Map<String, String> labels,

    @OpenApiNullable
    @OpenApiDescription("Expiration time (milliseconds since epoch); absent when the key does not expire")
    @Nullable Long expiresAt,

    @OpenApiNullable
    @OpenApiDescription("Last use (milliseconds since epoch); absent when never used")
    @Nullable Long lastUsedAt,

    @OpenApiRequired
    @OpenApiDescription("Creation timestamp (milliseconds since epoch)")
    Long createdAt,

    @OpenApiRequired
    @OpenApiDescription("Last update timestamp (milliseconds since epoch)")
    Long updatedAt
) {

    /**
     * IDs are hex-encoded from their raw bytes with UuidUtil.bytesToHex. expiresAt and lastUsedAt
     * are checked with has… first, because reading an unset message field returns the default
     * Timestamp, which would convert to 0 instead of null. createdAt and updatedAt skip that
     * check, so an unset one becomes 0. An unknown status value yields the proto constant name
     * UNRECOGNIZED.
     */
    public static ApiKeyResponse fromProto(Apikey.ApiKey apiKey) {
        return new ApiKeyResponse(
            UuidUtil.bytesToHex(apiKey.getApiKeyId().toByteArray()),
            UuidUtil.bytesToHex(apiKey.getUserId().toByteArray()),
            apiKey.getKeyPrefix(),
            apiKey.getStatus().name(),
            apiKey.getLabelsMap(),
            apiKey.hasExpiresAt() ? Timestamps.toMillis(apiKey.getExpiresAt()) : null,
            apiKey.hasLastUsedAt() ? Timestamps.toMillis(apiKey.getLastUsedAt()) : null,
            Timestamps.toMillis(apiKey.getCreatedAt()),
            Timestamps.toMillis(apiKey.getUpdatedAt()));
    }
}
