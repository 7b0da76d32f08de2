/*
 * Looks up the caller's API key once per call and either closes the call right away or continues
 * it with the user bound in a gRPC Context. Contexts.interceptCall makes that context current
 * while the call's listener callbacks run, which is what lets handlers read USER_CONTEXT_KEY
 * during the call.
 */
package com.lanvivio.security;

import com.lanvivio.common.status.StatusOr;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Optional;

import javax.sql.DataSource;

import org.tinylog.Logger;

/**
 * Server interceptor that authenticates each call by the API key in its {@code x-api-key}
 * metadata and exposes the resulting {@link User} under {@link #USER_CONTEXT_KEY}.
 *
 * <p>A missing or unknown key closes the call with UNAUTHENTICATED; a failed lookup closes it with
 * INTERNAL, the same split {@code ProxyAuthenticationFilter} makes with 401 and 500.
 */
public class AuthInterceptor implements ServerInterceptor {
  /** The authenticated user of the current call; null when the call is not authenticated. */
  public static final Context.Key<User> USER_CONTEXT_KEY = Context.key("lanvivio-user");

  private static final Metadata.Key<String> API_KEY_METADATA_KEY =
      Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER);

  private final ApiKeyAuthenticationService authenticationService;

  public AuthInterceptor(DataSource dataSource) {
    this.authenticationService = new ApiKeyAuthenticationService(dataSource);
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call,
      Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    String fullMethodName = call.getMethodDescriptor().getFullMethodName();
    String apiKey = headers.get(API_KEY_METADATA_KEY);
    // An absent header becomes an empty string, so the service always gets a non-null key; the
    // call is rejected only when the service reports no user for it.
    StatusOr<Optional<User>> userOr = authenticationService.authenticate(apiKey == null ? "" : apiKey);

    if (!userOr.isOk()) {
      Logger.error(
          "Authentication failed due to backend error for {}: {}",
          fullMethodName,
          userOr.getStatus().getMessage());
      // The client only ever sees the fixed description; the backend message goes to the log
      // alone.
      call.close(Status.INTERNAL.withDescription("Authentication error"), new Metadata());
      // The closed call gets a listener that ignores every callback, so next is never invoked and
      // no handler for the method starts.
      return new ServerCall.Listener<>() {};
    }

    Optional<User> userOpt = userOr.getValue();
    if (userOpt.isEmpty()) {
      Logger.warn("Unauthenticated call (missing/invalid API key) to {}", fullMethodName);
      call.close(Status.UNAUTHENTICATED.withDescription("Authentication required"), new Metadata());
      return new ServerCall.Listener<>() {};
    }

    // Built from the current context, so values set by earlier interceptors stay visible next to
    // the user.
    Context context = Context.current().withValue(USER_CONTEXT_KEY, userOpt.get());
    return Contexts.interceptCall(context, call, headers, next);
  }
}
