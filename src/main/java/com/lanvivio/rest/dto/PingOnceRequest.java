package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Request payload for a single ping probe.
 *
 * @see TargetType
 * @see PayloadType
 */
@OpenApiDescription("Request payload for a single ping probe")
@OpenApiName("PingOnceRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingOnceRequest.class)
public record PingOnceRequest(
    @OpenApiDescription("Target resource ID (UUID)")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Nullable String targetId,

    @OpenApiDescription("Optional hint for the target resource type")
    @OpenApiExample("EMBEDDER")
    @OpenApiNullable
    @Nullable TargetType targetTypeHint,

    @OpenApiDescription("Desired payload type (defaults to provider-specific value)")
    @OpenApiExample("TEXT")
    @OpenApiNullable
    @Nullable PayloadType payloadType,

    @OpenApiDescription("Explicit UTF-8 payload to send with the probe (mutually exclusive with payloadSizeBytes)")
    @OpenApiExample("ping")
    @OpenApiNullable
    @Nullable String payload,

    @OpenApiDescription("Synthetic payload size in bytes (mutually exclusive with payload)")
    @OpenApiExample("64")
    @OpenApiNullable
    @Nullable Integer payloadSizeBytes,

    @OpenApiDescription("Per-probe timeout in milliseconds (0 uses server default)")
    @OpenApiExample("5000")
    @OpenApiNullable
    @Nullable Integer timeoutMs
) {
}
