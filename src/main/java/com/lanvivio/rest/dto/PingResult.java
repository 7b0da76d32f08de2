package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Result from an individual ping probe.
 *
 * <p>Contains timing information, payload sizes, success status, and metadata
 * from a single round-trip measurement.</p>
 *
 * @see PingTiming
 * @see EndpointInfo
 */
@OpenApiDescription("Result from an individual ping probe")
@OpenApiName("PingResult")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingResult.class)
public record PingResult(
    @OpenApiDescription("Resolved endpoint metadata for the target")
    @OpenApiRequired
    EndpointInfo endpoint,

    @OpenApiDescription("Sequential probe number (1-based)")
    @OpenApiExample("1")
    @OpenApiRequired
    int seq,

    @OpenApiDescription("Payload bytes transmitted")
    @OpenApiExample("64")
    @OpenApiRequired
    int bytesSent,

    @OpenApiDescription("Payload bytes received")
    @OpenApiExample("64")
    @OpenApiRequired
    int bytesReceived,

    @OpenApiDescription("True when the provider responded successfully within the timeout")
    @OpenApiExample("true")
    @OpenApiRequired
    boolean ok,

    @OpenApiDescription("Provider HTTP status code or equivalent transport status")
    @OpenApiExample("200")
    @OpenApiRequired
    int httpStatus,

    @OpenApiDescription("Human-readable error message when ok=false")
    @OpenApiExample("Probe exceeded timeout of 5000 ms")
    @OpenApiNullable
    @Nullable String errorMessage,

    @OpenApiDescription("Observed round-trip latency in milliseconds")
    @OpenApiExample("123.4")
    @OpenApiRequired
    double rttMs,

    @OpenApiDescription("Raw timing data recorded on the server")
    @OpenApiRequired
    PingTiming timing,

    @OpenApiDescription("Additional provider metadata (request IDs, throttling signals, etc.)")
    @OpenApiExample("{\"request_id\":\"abc123\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @OpenApiNullable
    @Nullable Map<String,String> metadata
) {}
