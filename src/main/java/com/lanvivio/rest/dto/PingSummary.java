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
 * Summary emitted at the end of a ping session.
 *
 * <p>Contains aggregated statistics including success counts, latency percentiles,
 * and throughput metrics.</p>
 *
 * @see EndpointInfo
 */
@OpenApiDescription("Summary emitted at the end of a ping session")
@OpenApiName("PingSummary")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingSummary.class)
public record PingSummary(
    @OpenApiDescription("Endpoint metadata copied from the final probe")
    @OpenApiRequired
    EndpointInfo endpoint,

    @OpenApiDescription("Total number of probes scheduled")
    @OpenApiExample("4")
    @OpenApiRequired
    int requests,

    @OpenApiDescription("Number of responses received (including timeouts/errors)")
    @OpenApiExample("4")
    @OpenApiRequired
    int responses,

    @OpenApiDescription("Count of probes that succeeded")
    @OpenApiExample("3")
    @OpenApiRequired
    int ok,

    @OpenApiDescription("Count of probes that exceeded the timeout")
    @OpenApiExample("1")
    @OpenApiRequired
    int timeouts,

    @OpenApiDescription("Count of probes that failed for other reasons")
    @OpenApiExample("0")
    @OpenApiRequired
    int errors,

    @OpenApiDescription("Minimum observed round-trip latency (ms)")
    @OpenApiExample("98.2")
    @OpenApiRequired
    double rttMinMs,

    @OpenApiDescription("Average observed round-trip latency (ms)")
    @OpenApiExample("110.5")
    @OpenApiRequired
    double rttAvgMs,

    @OpenApiDescription("Median (p50) round-trip latency (ms)")
    @OpenApiExample("105.3")
    @OpenApiRequired
    double rttP50Ms,

    @OpenApiDescription("90th percentile round-trip latency (ms)")
    @OpenApiExample("130.7")
    @OpenApiRequired
    double rttP90Ms,

    @OpenApiDescription("99th percentile round-trip latency (ms)")
    @OpenApiExample("145.9")
    @OpenApiRequired
    double rttP99Ms,

    @OpenApiDescription("Maximum observed round-trip latency (ms)")
    @OpenApiExample("150.2")
    @OpenApiRequired
    double rttMaxMs,

    @OpenApiDescription("Effective request throughput across the session")
    @OpenApiExample("3.9")
    @OpenApiRequired
    double requestsPerSecond,

    @OpenApiDescription("Aggregate bytes per second (send + receive)")
    @OpenApiExample("512.0")
    @OpenApiRequired
    double bytesPerSecond,

    @OpenApiDescription("Resource limits applied by the server")
    @OpenApiExample("{\"max_count\":\"20\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @OpenApiNullable
    @Nullable Map<String,String> appliedLimits
) {}
