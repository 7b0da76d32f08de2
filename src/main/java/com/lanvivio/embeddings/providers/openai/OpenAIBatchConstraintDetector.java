/*
 * Answers the pipeline's batch-constraint questions for OpenAI failures. Each method pulls the
 * HTTP status code from the Status cause and passes it, with the status message, to
 * BatchConstraints or into a BatchErrorException.
 */
package com.lanvivio.embeddings.providers.openai;

import com.lanvivio.common.status.Status;
import com.lanvivio.embeddings.pipeline.BatchConstraintDetector;
import com.lanvivio.embeddings.pipeline.batching.BatchConstraint;
import com.lanvivio.embeddings.pipeline.batching.BatchConstraints;
import com.lanvivio.embeddings.pipeline.batching.BatchErrorException;
import com.openai.errors.OpenAIServiceException;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class OpenAIBatchConstraintDetector implements BatchConstraintDetector {

  @Override
  public boolean isRetryableConstraint(Status status) {
    Objects.requireNonNull(status, "status");
    Integer httpStatus = httpStatusFrom(status);
    return BatchConstraints.isRetryableConstraintError(httpStatus, status.getMessage());
  }

  @Override
  public BatchConstraint detectConstraint(Status status) {
    Objects.requireNonNull(status, "status");
    Integer httpStatus = httpStatusFrom(status);
    return BatchConstraints.fromError(httpStatus, status.getMessage());
  }

  @Override
  public Exception asBatchingException(Status status) {
    Objects.requireNonNull(status, "status");
    return new BatchErrorException(httpStatusFrom(status), status.getMessage());
  }

  /**
   * Only an OpenAIServiceException cause yields a code; any other or missing cause gives null,
   * leaving just the message. OpenAIBatchTransport attaches the SDK exception as cause on its
   * Status.of paths.
   */
  private static @Nullable Integer httpStatusFrom(Status status) {
    Throwable cause = status.getCause();
    if (cause instanceof OpenAIServiceException serviceException) {
      return serviceException.statusCode();
    }
    return null;
  }
}
