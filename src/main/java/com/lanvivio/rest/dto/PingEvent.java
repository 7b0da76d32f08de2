package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Streaming event from a ping session.
 *
 * <p>Represents one of the server-to-client messages in the PingStream protocol,
 * carrying a result, summary, or notice.</p>
 *
 * @see PingResult
 * @see PingSummary
 * @see PingNotice
 */
@OpenApiDescription("Streaming event from a ping session")
@OpenApiName("PingEvent")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingServerMessage.class)
public record PingEvent(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Probe result event")
    @OpenApiNullable
    @Nullable PingResult result,

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Summary emitted at session completion")
    @OpenApiNullable
    @Nullable PingSummary summary,

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OpenApiDescription("Non-fatal notice emitted during session")
    @OpenApiNullable
    @Nullable PingNotice notice
) {}
