/*
 * Applies a RateLimiter to each incoming gRPC call before its handler starts. It splits the full
 * method name into service and method. It reads the user bound under
 * AuthInterceptor.USER_CONTEXT_KEY in the current gRPC Context and asks the limiter for a verdict.
 * The user must be bound before this interceptor runs; otherwise the call is evaluated as
 * anonymous. Allowed calls go on to the next handler. Limited calls are closed with
 * RESOURCE_EXHAUSTED, plus a retry-after trailer in whole seconds when the verdict carries a wait.
 */
package com.lanvivio.ratelimit;

import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.User;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Objects;

import org.tinylog.Logger;

/**
 * Server interceptor that enforces rate limits and annotates responses with a
 * {@code retry-after} hint when limiting a request.
 */
public class RateLimitingInterceptor implements ServerInterceptor {
  /** Metadata key used when signaling retry guidance to clients. */
  public static final Metadata.Key<String> RETRY_AFTER_METADATA_KEY =
      Metadata.Key.of("retry-after", Metadata.ASCII_STRING_MARSHALLER);

  /** Canonical HTTP header name (case-insensitive). */
  public static final String RETRY_AFTER_HTTP_HEADER = "Retry-After";

  private final RateLimiter rateLimiter;

  public RateLimitingInterceptor(RateLimiter rateLimiter) {
    this.rateLimiter = Objects.requireNonNull(rateLimiter, "rateLimiter");
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call,
      Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    // pkg.Svc/Get splits into service pkg.Svc and method Get; a name without a slash becomes the
    // service, with an empty method.
    String fullMethodName = call.getMethodDescriptor().getFullMethodName();
    int slashIndex = fullMethodName.indexOf('/');
    String serviceName = slashIndex >= 0 ? fullMethodName.substring(0, slashIndex) : fullMethodName;
    String methodName = slashIndex >= 0 ? fullMethodName.substring(slashIndex + 1) : "";

    // Null when no user is bound in the current Context, and it is then passed to the limiter as
    // an anonymous request.
    User user = AuthInterceptor.USER_CONTEXT_KEY.get();
    RateLimiter.Result verdict = rateLimiter.evaluate(
        new RateLimiter.RequestContext(serviceName, methodName, user));

    if (!verdict.allowed()) {
      return reject(call, verdict, serviceName, methodName, user);
    }

    // The handler is started only for allowed calls, so a limited call never reaches service code.
    return next.startCall(call, headers);
  }

  private <ReqT, RespT> ServerCall.Listener<ReqT> reject(
      ServerCall<ReqT, RespT> call,
      RateLimiter.Result verdict,
      String serviceName,
      String methodName,
      User user) {
    Logger.warn(
        "Rate limit exceeded for {}.{}, user={}",
        serviceName,
        methodName,
        user != null ? user.getId() : "anonymous");

    Metadata trailers = new Metadata();
    verdict.retryAfterOptional().ifPresent(duration -> {
      // toSeconds truncates, and the minimum of 1 keeps the hint positive: 300 ms gives 0 and is
      // sent as 1, while 2.9 s is sent as 2.
      long seconds = Math.max(1, duration.toSeconds());
      trailers.put(RETRY_AFTER_METADATA_KEY, Long.toString(seconds));
    });

    // Closing the call with the trailers ends it at once; the empty listener returned next ignores
    // any messages the client still sends.
    call.close(Status.RESOURCE_EXHAUSTED.withDescription("Too many requests"), trailers);
    return new ServerCall.Listener<>() {};
  }
}
