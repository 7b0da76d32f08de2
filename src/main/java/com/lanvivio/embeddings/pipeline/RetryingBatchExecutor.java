/*
 * Wraps another batch executor and repeats the same call until it succeeds, the policy declines a
 * retry or the policy's attempt limit is reached. Between tries it sleeps the policy's backoff
 * delay on the calling thread. A failure returns the delegate's last result, and an interrupted
 * sleep becomes a CANCELLED status.
 */
package com.lanvivio.embeddings.pipeline;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.vector.DenseFloat32Vector;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Wrapper around a {@link BatchEmbeddingExecutor} that honours a {@link RetryPolicy} before
 * surfacing a failure status.
 */
public final class RetryingBatchExecutor implements BatchEmbeddingExecutor {

  private final BatchEmbeddingExecutor delegate;
  private final RetryPolicy policy;

  /**
   * Construct the retrying wrapper.
   *
   * @param delegate executor responsible for performing the embedding call.
   * @param policy retry behaviour that determines attempts and backoff delays.
   */
  public RetryingBatchExecutor(final BatchEmbeddingExecutor delegate, final RetryPolicy policy) {
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    this.policy = Objects.requireNonNull(policy, "policy");
  }

  @Override
  public StatusOr<List<DenseFloat32Vector>> embedBatch(final List<String> texts) {
    Objects.requireNonNull(texts, "texts");
    // Numbers attempts from 1, the same numbering the policy uses for shouldRetry and
    // backoffDelay.
    for (int attempt = 1; attempt <= this.policy.maxAttempts(); attempt++) {
      final StatusOr<List<DenseFloat32Vector>> result = this.delegate.embedBatch(texts);
      if (result.isOk()) {
        return result;
      }

      final Status status = result.getStatus();
      final boolean shouldRetry = this.policy.shouldRetry(status, attempt);
      if (!shouldRetry) {
        return result;
      }

      // Stops on the final attempt even if the policy would still allow a retry, so no delay is
      // slept after the last call.
      if (attempt >= this.policy.maxAttempts()) {
        return result;
      }

      final Duration delay = this.policy.backoffDelay(attempt);
      // A zero or negative delay retries at once without sleeping.
      if (!delay.isZero() && !delay.isNegative()) {
        try {
          Thread.sleep(delay.toMillis());
        } catch (final InterruptedException interrupted) {
          // Restores the interrupt flag, so callers further up the stack can still see the
          // interruption.
          Thread.currentThread().interrupt();
          return StatusOr.ofStatus(
              Status.of(
                  StatusCode.CANCELLED,
                  "Interrupted while waiting to retry embedding batch",
                  interrupted));
        }
      }
    }

    // Reached only when the loop runs no attempt, that is, when maxAttempts is below 1.
    return StatusOr.ofStatus(
        Status.internal("Retry policy exhausted without producing a result"));
  }
}
