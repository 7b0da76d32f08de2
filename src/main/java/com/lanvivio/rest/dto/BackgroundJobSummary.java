/*
 * Summarises the latest background job for a resource as a record that is serialized to JSON and
 * documented in OpenAPI. Five fields are non-null and marked required: jobId, jobType, status,
 * attempts and maxAttempts. The timing, lease and error fields are nullable and left out of JSON
 * when null. Timestamps are milliseconds since the epoch, and per-attempt detail lives in
 * BackgroundJobAttempt records that share the same jobId.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Summary of the most recent background job execution for a resource")
@OpenApiName("BackgroundJobSummary")
@OpenApiByFields(Visibility.PUBLIC)
public record BackgroundJobSummary(
    long jobId,
    String jobType,
    String status,
    int attempts,
    int maxAttempts,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Long runAt,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Long leaseUntil,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) String lockedBy,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) String lastError,
    @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) Long updatedAt
) {
  @OpenApiDescription("Database identifier of the background job")
  @OpenApiExample("42")
  @OpenApiRequired
  public long jobId() { return jobId; }

  @OpenApiDescription("Logical job type dispatched by the background job framework")
  @OpenApiExample("document_processor")
  @OpenApiRequired
  public String jobType() { return jobType; }

  /**
   * The status is a plain string rather than an enum, so values such as BACKGROUND_JOB_RUNNING
   * pass through unchecked.
   */
  @OpenApiDescription("Current status of the background job")
  @OpenApiExample("BACKGROUND_JOB_RUNNING")
  @OpenApiRequired
  public String status() { return status; }

  /**
   * Read against maxAttempts: in the example, 1 of 5 leaves four more attempts allowed.
   */
  @OpenApiDescription("Number of attempts started so far")
  @OpenApiExample("1")
  @OpenApiRequired
  public int attempts() { return attempts; }

  @OpenApiDescription("Maximum number of attempts allowed for this job")
  @OpenApiExample("5")
  @OpenApiRequired
  public int maxAttempts() { return maxAttempts; }

  @OpenApiDescription("Timestamp when the job becomes eligible to run (milliseconds since epoch)")
  @OpenApiExample("1714713600000")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Long runAt() { return runAt; }

  /**
   * In the examples, leaseUntil 1714713660000 is sixty seconds after runAt 1714713600000; null
   * means no lease is currently held.
   */
  @OpenApiDescription("Lease expiration timestamp if the job is currently running (milliseconds since epoch)")
  @OpenApiExample("1714713660000")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Long leaseUntil() { return leaseUntil; }

  /**
   * Pairs with leaseUntil: the worker named here holds the lease until that time.
   */
  @OpenApiDescription("Identifier of the worker currently holding the lease, if any")
  @OpenApiExample("worker-1")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable String lockedBy() { return lockedBy; }

  @OpenApiDescription("Most recent short error message if the job failed")
  @OpenApiExample("Transient network failure")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable String lastError() { return lastError; }

  /**
   * The example 1714713615000 is fifteen seconds after the example runAt; null is omitted from
   * JSON.
   */
  @OpenApiDescription("Timestamp when the job row was last updated (milliseconds since epoch)")
  @OpenApiExample("1714713615000")
  @OpenApiNullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Long updatedAt() { return updatedAt; }
}
