/*
 * Serves SystemService in process three times behind a LifecycleGrpcInterceptor. All three share
 * one ServerLifecycle but differ in exemptions: the health-check method only, the whole
 * SystemService, or the GetServerInfo method. Before the lifecycle reaches READY, only the stub
 * without a matching exemption is refused with UNAVAILABLE; after the transition it is served too.
 */
package com.lanvivio.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvivio.SystemServiceImpl;

import lanvivio.v1.System.GetServerInfoRequest;
import lanvivio.v1.SystemServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class LifecycleGrpcInterceptorTest {

  /**
   * Starts a uniquely named in-process server and channel, both on the direct executor so calls
   * run on the test thread. It registers their shutdowns in resources for the caller to close.
   */
  private static SystemServiceGrpc.SystemServiceBlockingStub serve(
      LifecycleGrpcInterceptor interceptor, List<AutoCloseable> resources) throws Exception {
    String name = InProcessServerBuilder.generateName();
    Server server =
        InProcessServerBuilder.forName(name)
            .directExecutor()
            .addService(
                ServerInterceptors.intercept(
                    new SystemServiceImpl(
                        Optional.of("1.2.3"), Optional.empty(), Optional.empty(), Optional.empty(), Map.of()),
                    interceptor))
            .build()
            .start();
    ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    resources.add(server::shutdownNow);
    resources.add(channel::shutdownNow);
    return SystemServiceGrpc.newBlockingStub(channel);
  }

  /** Not READY refuses (DRAINING takes the same branch: DrainJobTest); exempt methods and services pass. */
  @Test
  void refusesCallsUntilReadyExceptExemptMethodsAndServices() throws Exception {
    List<AutoCloseable> resources = new CopyOnWriteArrayList<>();
    ServerLifecycle lifecycle = new ServerLifecycle();
    // This interceptor exempts only the health check, which does not cover SystemService, so its
    // stub is the one refused before READY.
    var stub = serve(new LifecycleGrpcInterceptor(lifecycle, Set.of("grpc.health.v1.Health/Check"), Set.of()), resources);
    var byService = serve(new LifecycleGrpcInterceptor(lifecycle, Set.of(), Set.of("lanvivio.v1.SystemService")), resources);
    var byMethod =
        serve(new LifecycleGrpcInterceptor(lifecycle, Set.of("lanvivio.v1.SystemService/GetServerInfo"), Set.of()), resources);

    StatusRuntimeException refused =
        assertThrows(StatusRuntimeException.class, () -> stub.getServerInfo(GetServerInfoRequest.getDefaultInstance()));
    assertEquals(Status.Code.UNAVAILABLE, refused.getStatus().getCode());
    assertEquals("1.2.3", byService.getServerInfo(GetServerInfoRequest.getDefaultInstance()).getVersion());
    assertEquals("1.2.3", byMethod.getServerInfo(GetServerInfoRequest.getDefaultInstance()).getVersion());

    // All three interceptors were given the same lifecycle object, so this one transition changes
    // what each of them sees.
    lifecycle.transitionTo(ServerLifecycle.State.READY);
    assertEquals("1.2.3", stub.getServerInfo(GetServerInfoRequest.getDefaultInstance()).getVersion());
    for (AutoCloseable resource : resources) {
      resource.close();
    }
  }
}
