/*
 * Chooses per call, by full method name, between passing the call straight to the next handler and
 * delegating to the API-key interceptor. The allowed path puts no user in the context, so handlers
 * of those methods read USER_CONTEXT_KEY as null.
 */
package com.lanvivio.security;

import com.lanvivio.MethodAuthorizer;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.Objects;

/**
 * Lets the methods the {@link MethodAuthorizer} allows through without an API key, and
 * authenticates every other call through the wrapped {@link AuthInterceptor}.
 */
public class ConditionalAuthInterceptor implements ServerInterceptor {
  private final MethodAuthorizer methodAuthorizer;
  private final AuthInterceptor authInterceptor;

  public ConditionalAuthInterceptor(MethodAuthorizer methodAuthorizer, AuthInterceptor authInterceptor) {
    this.methodAuthorizer = Objects.requireNonNull(methodAuthorizer, "methodAuthorizer");
    this.authInterceptor = Objects.requireNonNull(authInterceptor, "authInterceptor");
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call,
      Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    // Full method names have the form package.Service/Method, so the authorizer can decide per
    // method rather than per service.
    if (methodAuthorizer.isMethodAllowed(call.getMethodDescriptor().getFullMethodName())) {
      return next.startCall(call, headers);
    }
    return authInterceptor.interceptCall(call, headers, next);
  }
}
