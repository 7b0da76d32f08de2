package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Request payload for a streaming ping session.
 *
 * <p>Configures the parameters for a multi-probe ping stream, including
 * probe count, intervals, timeouts, and concurrency settings.</p>
 *
 * @see TargetType
 * @see PayloadType
 */
@OpenApiDescription("Request payload for a streaming ping session")
@OpenApiName("PingStreamRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingConfig.class)
public record PingStreamRequest(
    @OpenApiDescription("Target resource ID (UUID)")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Nullable String targetId,

    @OpenApiDescription("Optional hint for the target resource type")
    @OpenApiExample("EMBEDDER")
    @OpenApiNullable
    @Nullable TargetType targetTypeHint,

    @OpenApiDescription("Number of probes to run (0 uses server default)")
    @OpenApiExample("4")
    @OpenApiNullable
    @Nullable Integer count,

    @OpenApiDescription("Delay between probes in milliseconds (0 uses server default)")
    @OpenApiExample("1000")
    @OpenApiNullable
    @Nullable Integer intervalMs,

    @OpenApiDescription("Per-probe timeout in milliseconds (0 uses server default)")
    @OpenApiExample("5000")
    @OpenApiNullable
    @Nullable Integer timeoutMs,

    @OpenApiDescription("Desired payload type (defaults to provider-specific value)")
    @OpenApiExample("TEXT")
    @OpenApiNullable
    @Nullable PayloadType payloadType,

    @OpenApiDescription("Explicit UTF-8 payload to send with each probe (mutually exclusive with payloadSizeBytes)")
    @OpenApiExample("ping")
    @OpenApiNullable
    @Nullable String payload,

    @OpenApiDescription("Synthetic payload size in bytes (mutually exclusive with payload)")
    @OpenApiExample("64")
    @OpenApiNullable
    @Nullable Integer payloadSizeBytes,

    @OpenApiDescription("Maximum concurrent probes (defaults to 1)")
    @OpenApiExample("1")
    @OpenApiNullable
    @Nullable Integer maxInFlight,

    @OpenApiDescription("Add jitter to probe scheduling")
    @OpenApiExample("false")
    @OpenApiNullable
    @Nullable Boolean jitter,

    @OpenApiDescription("Optional labels to attach to the ping session")
    @OpenApiExample("{\"origin\":\"console\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @OpenApiNullable
    @Nullable Map<String,String> labels
) {}
