package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Processing history aggregated per memory. */
@OpenApiDescription("Background job execution history associated with a memory")
@OpenApiName("ProcessingHistory")
@OpenApiByFields(Visibility.PUBLIC)
public record ProcessingHistory(
        @OpenApiDescription("Summary of the most recent background job")
        @OpenApiNullable
        @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) BackgroundJobSummary latestJob,
        @OpenApiDescription("Attempt-level telemetry captured for the latest job")
        @OpenApiNullable
        @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) List<BackgroundJobAttempt> attempts) {}
