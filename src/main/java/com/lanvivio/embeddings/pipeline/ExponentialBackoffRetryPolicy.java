/*
 * Immutable retry policy: shouldRetry allows another attempt while the attempt number is below
 * maxAttempts and the status passes the predicate, and backoffDelay doubles initialDelay for each
 * attempt, up to maxDelay.
 */
package com.lanvivio.embeddings.pipeline;

import com.lanvivio.common.status.Status;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Exponential backoff policy with configurable initial and maximum delays. Attempts start at 1 and
 * the delay doubles with each additional failure until the configured cap is reached.
 */
public record ExponentialBackoffRetryPolicy(
    int maxAttempts,
    Duration initialDelay,
    Duration maxDelay,
    Predicate<Status> retryCondition)
    implements RetryPolicy {

  public ExponentialBackoffRetryPolicy {
    if (maxAttempts < 1) {
      throw new IllegalArgumentException("maxAttempts must be at least 1");
    }
    Objects.requireNonNull(initialDelay, "initialDelay");
    Objects.requireNonNull(maxDelay, "maxDelay");
    Objects.requireNonNull(retryCondition, "retryCondition");
  }

  @Override
  public boolean shouldRetry(final Status status, final int attempt) {
    Objects.requireNonNull(status, "status");
    // Attempt number maxAttempts is the last one, so no retry is allowed from it.
    if (attempt >= this.maxAttempts) {
      return false;
    }
    return this.retryCondition.test(status);
  }

  @Override
  public Duration backoffDelay(final int attempt) {
    if (attempt <= 0) {
      return Duration.ZERO;
    }
    // Attempt 1 waits initialDelay, and each later attempt doubles it: a 100 ms start gives 100,
    // 200 and 400 ms, each capped at maxDelay.
    final long multiplier = 1L << (attempt - 1);
    final long computedMillis = this.initialDelay.toMillis() * multiplier;
    final long cappedMillis = Math.min(computedMillis, this.maxDelay.toMillis());
    return Duration.ofMillis(cappedMillis);
  }
}
