package com.lanvivio.ratelimit;

import com.lanvivio.security.User;

import java.time.Duration;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Decides whether a request should be rate limited.
 *
 * <p>Implementations receive minimal request context and return a verdict.
 */
public interface RateLimiter {
  /**
   * Evaluate whether the given request should be allowed to proceed.
   *
   * @param request request metadata such as gRPC service/method and user
   * @return verdict describing whether the request is allowed and when to retry
   */
  Result evaluate(RequestContext request);

  /**
   * Simple request context tuple. The user is null for anonymous requests.
   */
  record RequestContext(
      String serviceName,
      String methodName,
      @Nullable User user
  ) {
    /**
     * Joins with "/", e.g. "pkg.Svc/Get", the same gRPC full-name form that
     * RateLimitingInterceptor splits.
     */
    public String fullMethodName() {
      return serviceName + "/" + methodName;
    }
  }

  /**
   * Rate limiter verdict.
   *
   * @param allowed true when the request may proceed
   * @param retryAfter recommended wait time before retrying if {@code allowed} is false
   */
  record Result(boolean allowed, @Nullable Duration retryAfter) {
    public static Result permit() {
      return new Result(true, null);
    }

    /**
     * A null duration limits the request without giving any retry hint.
     */
    public static Result limit(@Nullable Duration retryAfter) {
      return new Result(false, retryAfter);
    }

    /**
     * Empty for every permit and for limits created without a duration.
     */
    public Optional<Duration> retryAfterOptional() {
      return Optional.ofNullable(retryAfter);
    }
  }
}
