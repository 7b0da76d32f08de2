/*
 * JSON form of the bootstrap reply, built from the gRPC message by fromProto.
 */
package com.lanvivio.rest.dto;

import com.lanvivio.db.util.UuidUtil;

import lanvivio.v1.UserOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/** Outcome of the bootstrap: the first user's ID and root API key. */
@OpenApiDescription("Result of initializing the system: the root user's ID and API key, returned only on the first call")
@OpenApiName("InitializeSystemResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(UserOuterClass.InitializeSystemResponse.class)
public record InitializeSystemResponse(
    @OpenApiRequired
    @OpenApiDescription("Human-readable outcome")
    String message,

    @OpenApiNullable
    @OpenApiDescription("The root user's API key, shown only once")
    @Nullable String rootApiKey,

    @OpenApiNullable
    @OpenApiDescription("ID of the root user")
    @Nullable String userId
) {

    /**
     * Proto3 strings and bytes default to empty, so an empty value is treated as absent. An empty
     * root key or user ID becomes null in JSON instead of an empty string. For example, a reply
     * carrying only a message yields (message, null, null). A non-empty user ID is rendered as hex
     * through UuidUtil.bytesToHex.
     */
    public static InitializeSystemResponse fromProto(UserOuterClass.InitializeSystemResponse response) {
        return new InitializeSystemResponse(
            response.getMessage(),
            response.getRootApiKey().isEmpty() ? null : response.getRootApiKey(),
            response.getUserId().isEmpty() ? null : UuidUtil.bytesToHex(response.getUserId().toByteArray()));
    }
}
