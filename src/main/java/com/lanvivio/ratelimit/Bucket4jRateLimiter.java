/*
 * Limits requests with Bucket4j token buckets. A provider function picks the bucket for each
 * request. A request with no bucket always passes; otherwise one token is taken. When no token is
 * left, the time until refill becomes the retry hint.
 */
package com.lanvivio.ratelimit;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.ConsumptionProbe;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * {@link RateLimiter} implementation backed by Bucket4j token buckets.
 */
public class Bucket4jRateLimiter implements RateLimiter {
  private final Function<RequestContext, @Nullable Bucket> bucketProvider;

  public Bucket4jRateLimiter(Function<RequestContext, @Nullable Bucket> bucketProvider) {
    this.bucketProvider = Objects.requireNonNull(bucketProvider, "bucketProvider");
  }

  @Override
  public Result evaluate(RequestContext request) {
    // A null bucket means no limit covers this request, so it is permitted without consuming
    // anything.
    @Nullable Bucket bucket = bucketProvider.apply(request);
    if (bucket == null) {
      return Result.permit();
    }

    // Each request costs exactly one token from the selected bucket.
    ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1L);
    if (probe.isConsumed()) {
      return Result.permit();
    }

    long nanosToWait = probe.getNanosToWaitForRefill();
    // A negative wait gives a verdict with no retry hint rather than a negative Duration.
    @Nullable Duration retryAfter = nanosToWait >= 0 ? Duration.ofNanos(nanosToWait) : null;
    return Result.limit(retryAfter);
  }
}
