package com.lanvivio.ratelimit;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Simple {@link RateLimiter} implementation that randomly decides whether a
 * request should be rate limited.
 */
public class RandomRateLimiter implements RateLimiter {
  private final Duration retryAfter;

  public RandomRateLimiter() {
    this(Duration.ofSeconds(1));
  }

  public RandomRateLimiter(Duration retryAfter) {
    this.retryAfter = retryAfter;
  }

  @Override
  public Result evaluate(RequestContext request) {
    // Each request has an independent even chance of being limited, and limited requests always
    // get the same configured retry hint, one second by default.
    boolean allow = ThreadLocalRandom.current().nextBoolean();
    return allow ? Result.permit() : Result.limit(retryAfter);
  }
}
