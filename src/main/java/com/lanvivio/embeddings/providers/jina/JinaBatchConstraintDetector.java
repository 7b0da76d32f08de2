/*
 * Turns a failure Status into batching decisions for the adaptive pipeline. Each method takes the
 * HTTP code from the Status cause, when that cause is an ApiException, and hands it with the
 * status message to BatchConstraints or BatchErrorException.
 */
package com.lanvivio.embeddings.providers.jina;

import ai.melteria.jina4j.client.ApiException;

import com.lanvivio.common.status.Status;
import com.lanvivio.embeddings.pipeline.BatchConstraintDetector;
import com.lanvivio.embeddings.pipeline.batching.BatchConstraint;
import com.lanvivio.embeddings.pipeline.batching.BatchConstraints;
import com.lanvivio.embeddings.pipeline.batching.BatchErrorException;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class JinaBatchConstraintDetector implements BatchConstraintDetector {

  @Override
  public boolean isRetryableConstraint(Status status) {
    Objects.requireNonNull(status, "status");
    @Nullable Integer httpStatus = httpStatusFrom(status);
    return BatchConstraints.isRetryableConstraintError(httpStatus, status.getMessage());
  }

  @Override
  public BatchConstraint detectConstraint(Status status) {
    Objects.requireNonNull(status, "status");
    @Nullable Integer httpStatus = httpStatusFrom(status);
    return BatchConstraints.fromError(httpStatus, status.getMessage());
  }

  @Override
  public Exception asBatchingException(Status status) {
    Objects.requireNonNull(status, "status");
    return new BatchErrorException(httpStatusFrom(status), status.getMessage());
  }

  /**
   * Returns null when the cause is absent or is any other throwable, so only the message is left
   * to classify. JinaBatchTransport keeps the ApiException as cause for exactly this lookup.
   */
  private static @Nullable Integer httpStatusFrom(Status status) {
    @Nullable Throwable cause = status.getCause();
    if (cause instanceof ApiException apiException) {
      return apiException.getCode();
    }
    return null;
  }
}
