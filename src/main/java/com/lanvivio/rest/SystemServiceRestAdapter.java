/*
 * Serves one unauthenticated GET route that fetches server build metadata over a blocking gRPC
 * call and returns it as JSON. registerRoutes binds the path to handleGetServerInfo, which sends a
 * default request through GrpcErrorHandler.executeGrpcCall and maps the protobuf reply to a
 * SystemInfoResponse. The mapping turns blank git strings, an unset build time and an empty
 * capability map into nulls.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.SystemInfoResponse;
import com.google.protobuf.Timestamp;

import lanvivio.v1.SystemServiceGrpc;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;

import java.time.Instant;
import java.util.Map;

import org.tinylog.Logger;

/**
 * REST adapter for {@code SystemService} providing unauthenticated server metadata.
 */
public final class SystemServiceRestAdapter implements RestAdapter {

  /**
   * Set only in the constructor and reused by every request.
   */
  private final SystemServiceGrpc.SystemServiceBlockingStub systemService;

  /** Creates a new adapter backed by the provided blocking stub. */
  public SystemServiceRestAdapter(final SystemServiceGrpc.SystemServiceBlockingStub systemService) {
    this.systemService = systemService;
  }

  @Override
  public void registerRoutes() {
    // ApiBuilder.get only works while Javalin is collecting routes for an ApiBuilder block, so
    // registerRoutes must be called from inside one.
    ApiBuilder.get("/v1/system/info", this::handleGetServerInfo);
  }

  @OpenApi(
      path = "/v1/system/info",
      methods = HttpMethod.GET,
      summary = "Retrieve server build metadata",
      description =
          "Returns the server's advertised semantic version, git metadata, build timestamp, "
              + "and optional capability flags. The endpoint is intentionally unauthenticated so "
              + "bootstrap tooling can call it before API keys exist.",
      operationId = "getSystemInfo",
      tags = {"System"},
      responses = {
        @OpenApiResponse(
            status = "200",
            description = "Server build metadata",
            content = @OpenApiContent(from = SystemInfoResponse.class)),
        @OpenApiResponse(status = "500", description = "Internal server error")
      },
      security = {})
  public void handleGetServerInfo(final Context ctx) {
    Logger.debug("REST request: GET /v1/system/info");

    final lanvivio.v1.System.GetServerInfoRequest request =
        lanvivio.v1.System.GetServerInfoRequest.getDefaultInstance();
    final lanvivio.v1.System.GetServerInfoResponse response =
        GrpcErrorHandler.executeGrpcCall(
            ctx, () -> systemService.getServerInfo(request), "get system info");
    // A null result means executeGrpcCall did not yield a reply, so no JSON body is written here.
    if (response == null) {
      return;
    }

    final SystemInfoResponse payload = toDto(response);
    ctx.json(payload);
  }

  private static SystemInfoResponse toDto(final lanvivio.v1.System.GetServerInfoResponse response) {
    // isBlank treats both "" and whitespace-only text such as " " as absent, so either becomes
    // null.
    final String gitCommit = response.getGitCommit().isBlank() ? null : response.getGitCommit();
    final String gitDescribe = response.getGitDescribe().isBlank() ? null : response.getGitDescribe();
    // hasBuildTime separates an unset field from a timestamp at the epoch, which getBuildTime
    // alone would not.
    final Instant buildTime = response.hasBuildTime() ? toInstant(response.getBuildTime()) : null;
    final Map<String, String> capabilities =
        response.getCapabilitiesMap().isEmpty() ? null : response.getCapabilitiesMap();

    // Version, major, minor, patch and dirty pass through unchanged, so unset fields show their
    // protobuf defaults: "", 0 or false.
    return new SystemInfoResponse(
        response.getVersion(),
        response.getMajor(),
        response.getMinor(),
        response.getPatch(),
        response.getDirty(),
        gitCommit,
        gitDescribe,
        buildTime,
        capabilities);
  }

  private static Instant toInstant(final Timestamp timestamp) {
    // Nanos add to seconds, so seconds 10 with nanos 500000000 gives 10.5 seconds after the epoch.
    return Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos());
  }
}
