package com.lanvivio.embeddings.pipeline;

import com.lanvivio.common.status.Status;

import java.time.Duration;

/**
 * Policy interface describing how the pipeline should retry embedding batches when the underlying
 * client returns a non-successful {@link Status}. Instances should remain side-effect free and
 * delegate any sleeping logic to the caller.
 */
public sealed interface RetryPolicy permits ExponentialBackoffRetryPolicy {

  int maxAttempts();

  /**
   * attempt is the 1-based number of the call that just failed.
   */
  boolean shouldRetry(Status status, int attempt);

  /**
   * This is the wait before the call that follows attempt.
   */
  Duration backoffDelay(int attempt);
}
