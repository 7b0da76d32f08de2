package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

/**
 * Timing information captured during a ping probe.
 *
 * <p>Timestamps are in Unix epoch nanoseconds (UTC).</p>
 */
@OpenApiDescription("Timing information captured during a ping probe")
@OpenApiName("PingTiming")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingTiming.class)
public record PingTiming(
    @OpenApiDescription("Client send time (Unix epoch nanoseconds)")
    @OpenApiExample("1712082300123456789")
    @OpenApiRequired
    long clientSendTimeUnixNanos,

    @OpenApiDescription("Server received time (Unix epoch nanoseconds)")
    @OpenApiExample("1712082301123456789")
    @OpenApiRequired
    long serverReceivedTimeUnixNanos,

    @OpenApiDescription("Server send time (Unix epoch nanoseconds)")
    @OpenApiExample("1712082302123456789")
    @OpenApiRequired
    long serverSendTimeUnixNanos,

    @OpenApiDescription("Client receive time (Unix epoch nanoseconds)")
    @OpenApiExample("1712082303123456789")
    @OpenApiRequired
    long clientReceiveTimeUnixNanos
) {}
