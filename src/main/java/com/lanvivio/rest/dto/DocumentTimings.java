/*
 * Carries the timing totals of one OCR request in milliseconds as an immutable record. Its
 * annotations describe the OpenAPI schema, and it names the protobuf Ocr.DocumentTimings as its
 * equivalent.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

/**
 * The fields are primitive longs, so none can be null. Each sum adds per-page values, which lets
 * it exceed wallTimeMs when pages overlap in time. The examples show this: sumQueueWaitMs is
 * 3959255 against a wallTimeMs of 14324.
 */
@OpenApiName("DocumentTimings")
@OpenApiDescription("Aggregate timing statistics for an OCR request.")
@ProtobufEquivalent(Ocr.DocumentTimings.class)
public record DocumentTimings(
        @OpenApiDescription("End-to-end request time (ms)")
        @OpenApiExample("14324")
        @OpenApiRequired
        long wallTimeMs,

        @OpenApiDescription("Sum of per-page queue wait times (ms)")
        @OpenApiExample("3959255")
        @OpenApiRequired
        long sumQueueWaitMs,

        @OpenApiDescription("Sum of per-page render times (ms)")
        @OpenApiExample("14005")
        @OpenApiRequired
        long sumRenderMs,

        @OpenApiDescription("Sum of per-page OCR times (ms)")
        @OpenApiExample("50987")
        @OpenApiRequired
        long sumOcrMs,

        @OpenApiDescription("Sum of per-page total times (ms)")
        @OpenApiExample("4024248")
        @OpenApiRequired
        long sumPageTotalMs
) {}
