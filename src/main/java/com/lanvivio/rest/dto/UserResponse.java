/*
 * Carries the user data returned by the REST API, paired through ProtobufEquivalent with the
 * protobuf User message. Every component is nullable in Java, yet the schema marks all of them
 * required except username. Producers therefore need to fill those fields for the response to
 * match its documentation. Timestamps are boxed Long values counting milliseconds since the epoch,
 * so a missing value can be null rather than zero.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.UserOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * User information response.
 */
@OpenApiDescription("User information response")
@OpenApiName("UserResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(UserOuterClass.User.class)
public record UserResponse(
        @Nullable String userId,
        @Nullable String email,
        @Nullable String displayName,
        @Nullable String username,
        @Nullable Long createdAt,
        @Nullable Long updatedAt) {

    /**
     * The schema declares this value in uuid string format, but the record accepts any string or
     * null.
     */
    @Override
    @OpenApiRequired
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiDescription("The unique identifier of the user")
    @OpenApiStringValidation(format = "uuid")
    public @Nullable String userId() {
        return userId;
    }

    @Override
    @OpenApiRequired
    @OpenApiExample("user@example.com")
    @OpenApiDescription("The user's email address")
    public @Nullable String email() {
        return email;
    }

    @Override
    @OpenApiRequired
    @OpenApiExample("John Doe")
    @OpenApiDescription("The user's display name")
    public @Nullable String displayName() {
        return displayName;
    }

    /**
     * This is the only accessor without OpenApiRequired, so clients may receive a response with no
     * username.
     */
    @Override
    @OpenApiExample("johndoe")
    @OpenApiDescription("The user's username (optional)")
    public @Nullable String username() {
        return username;
    }

    /**
     * The example 1620000000000 is read as milliseconds, not seconds, since the epoch.
     */
    @Override
    @OpenApiRequired
    @OpenApiExample("1620000000000")
    @OpenApiDescription("Timestamp when the user was created (milliseconds since epoch)")
    public @Nullable Long createdAt() {
        return createdAt;
    }

    @Override
    @OpenApiRequired
    @OpenApiExample("1620100000000")
    @OpenApiDescription("Timestamp when the user was last updated (milliseconds since epoch)")
    public @Nullable Long updatedAt() {
        return updatedAt;
    }

}
