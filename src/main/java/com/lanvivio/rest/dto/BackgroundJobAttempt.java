/*
 * Describes one execution attempt of a background job for JSON responses and the OpenAPI schema.
 * The record holds no logic. The identifiers and the progress counter are primitives and are
 * always serialized, while every other component is nullable and is dropped from JSON through
 * NON_NULL when absent. All timestamps are milliseconds since the epoch, so the example startedAt
 * 1714713605000 and finishedAt 1714713612000 are seven seconds apart, with progressUpdatedAt
 * 1714713609000 between them.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Telemetry captured for a single execution attempt of a background job")
@OpenApiName("BackgroundJobAttempt")
@OpenApiByFields(Visibility.PUBLIC)
public record BackgroundJobAttempt(
    long attemptId,
    long jobId,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Long startedAt,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Long finishedAt,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Boolean ok,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) String workerId,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) String statusMessage,
    long progressCurrent,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Long progressTotal,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) String progressUnit,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Long progressUpdatedAt,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) String errorMessage,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) String errorStacktrace
) {
  @OpenApiDescription("Identifier of the attempt")
  @OpenApiExample("101")
  public long attemptId() { return attemptId; }

  /**
   * A job can have several attempts, because BackgroundJobSummary counts attempts up to
   * maxAttempts, so jobId is not unique across attempt records.
   */
  @OpenApiDescription("Identifier of the job that owns this attempt")
  @OpenApiExample("42")
  public long jobId() { return jobId; }

  @OpenApiDescription("Attempt start timestamp (milliseconds since epoch)")
  @OpenApiExample("1714713605000")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Long startedAt() { return startedAt; }

  @OpenApiDescription("Attempt completion timestamp (milliseconds since epoch)")
  @OpenApiExample("1714713612000")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Long finishedAt() { return finishedAt; }

  /**
   * There are three states: null while the attempt is still running, true on success and false on
   * failure. Because null is omitted from JSON, a client must read a missing ok as an unfinished
   * attempt.
   */
  @OpenApiDescription("Indicates whether the attempt succeeded (null if still running)")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Boolean ok() { return ok; }

  @OpenApiDescription("Identifier of the worker processing the attempt")
  @OpenApiExample("worker-1")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable String workerId() { return workerId; }

  @OpenApiDescription("Latest status message reported by the worker")
  @OpenApiExample("Uploading chunk 3/10")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable String statusMessage() { return statusMessage; }

  /**
   * This value cannot be null, so having no progress yet must be shown as 0; with the examples, 3
   * of 10 chunks means the attempt is 30 percent done.
   */
  @OpenApiDescription("Current progress counter value")
  @OpenApiExample("3")
  public long progressCurrent() { return progressCurrent; }

  /**
   * Null when the total is unknown, so a client that computes a ratio must check it first, since
   * progressCurrent alone is always present.
   */
  @OpenApiDescription("Total progress target when known")
  @OpenApiExample("10")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Long progressTotal() { return progressTotal; }

  @OpenApiDescription("Unit label associated with the progress counters")
  @OpenApiExample("chunks")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable String progressUnit() { return progressUnit; }

  @OpenApiDescription("Timestamp when progress was last updated (milliseconds since epoch)")
  @OpenApiExample("1714713609000")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Long progressUpdatedAt() { return progressUpdatedAt; }

  @OpenApiDescription("Short error message recorded when the attempt failed")
  @OpenApiExample("S3 upload timed out")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable String errorMessage() { return errorMessage; }

  /**
   * Complements the short errorMessage; according to their descriptions, both are recorded only
   * when the attempt failed.
   */
  @OpenApiDescription("Stack trace captured when the attempt failed, if available")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable String errorStacktrace() { return errorStacktrace; }
}
