package com.lanvivio.embeddings.pipeline;

import com.lanvivio.common.status.Status;
import com.lanvivio.embeddings.pipeline.batching.BatchConstraint;

/**
 * Strategy used by the pipeline executor to interpret {@link Status} values and decide whether a
 * retry-with-smaller-batches strategy should be attempted. Implementations can inspect provider
 * specific payloads to infer the exact limit that was exceeded and return a populated
 * {@link BatchConstraint}.
 */
public interface BatchConstraintDetector {

  /**
   * Determine whether the supplied status represents a retryable constraint that callers should
   * attempt to relieve by shrinking their batch sizes.
   *
   * @param status status returned by the batch execution attempt.
   * @return {@code true} if the error is believed to be recoverable by resubmitting smaller
   *     batches; {@code false} otherwise.
   */
  boolean isRetryableConstraint(Status status);

  /**
   * Extract a strongly typed {@link BatchConstraint} describing the failure.
   *
   * @param status status returned by the batch execution attempt.
   * @return constraint describing the rejected limit.
   */
  BatchConstraint detectConstraint(Status status);

  /**
   * Convert a provider error into an {@link Exception} that can be passed to the batch strategy's
   * replanning logic.
   *
   * @param status status returned by the batch execution attempt.
   * @return exception instance the adaptive executor should feed into
   *     {@code Batcher#getBatches}.
   */
  Exception asBatchingException(Status status);
}
