/*
 * Reads the lifecycle state on each incoming call and either hands the call to the next handler or
 * closes it at once with UNAVAILABLE, naming the state that was seen.
 */
package com.lanvivio.lifecycle;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Objects;
import java.util.Set;

/**
 * Rejects calls with UNAVAILABLE while the server is not READY, except for the exempt methods
 * (full names, "service/method") and services.
 */
public class LifecycleGrpcInterceptor implements ServerInterceptor {
  private final ServerLifecycle lifecycle;
  private final Set<String> exemptFullMethods;
  private final Set<String> exemptServices;

  public LifecycleGrpcInterceptor(
      ServerLifecycle lifecycle, Set<String> exemptFullMethods, Set<String> exemptServices) {
    this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
    // Immutable copies, so later changes to the caller's sets have no effect; a null element
    // throws.
    this.exemptFullMethods = Set.copyOf(exemptFullMethods);
    this.exemptServices = Set.copyOf(exemptServices);
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call,
      Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    ServerLifecycle.State state = lifecycle.getState();
    if (state != ServerLifecycle.State.READY) {
      String fullMethodName = call.getMethodDescriptor().getFullMethodName();
      // getServiceName is null when the full name has no '/', and then only the method set can
      // exempt the call.
      String serviceName = call.getMethodDescriptor().getServiceName();
      if (!exemptFullMethods.contains(fullMethodName)
          && (serviceName == null || !exemptServices.contains(serviceName))) {
        call.close(Status.UNAVAILABLE.withDescription("Server is " + state), new Metadata());
        // The call is already closed and next is never started, so an empty listener ignores
        // whatever the client still sends.
        return new ServerCall.Listener<>() {};
      }
    }
    return next.startCall(call, headers);
  }
}
