/*
 * Exposes one gRPC service over HTTP through shared helpers that each REST handler uses: an
 * interceptor that forwards the caller's API key, a uniform JSON error body, query lookups that
 * accept both camelCase and snake_case spellings, and parsing of UUID text into proto bytes.
 * Implementations register their handlers in registerRoutes, which runs inside a route-builder
 * block. Each handler then calls these default methods for every request it serves.
 */
package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.google.protobuf.ByteString;

import io.grpc.ClientInterceptor;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.javalin.http.Context;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A REST adapter exposes one gRPC service over HTTP. RestAdapterFactory calls registerRoutes()
 * inside a Javalin ApiBuilder block, so implementations register their handlers with the static
 * ApiBuilder methods (get, post, ...). The default methods are the helpers every handler shares.
 */
public interface RestAdapter {

  /** Registers this adapter's routes; called inside RouterConfig.apiBuilder. */
  void registerRoutes();

  /**
   * Returns an interceptor that copies the request's x-api-key header into the metadata of the
   * in-process gRPC call, where AuthInterceptor reads it. Without a key the call goes out with no
   * key and the service side answers UNAUTHENTICATED (401 through GrpcErrorHandler).
   */
  default ClientInterceptor attachApiKey(Context ctx) {
    Metadata metadata = new Metadata();
    // The same header name on HTTP and in the gRPC metadata, as ProxyAuthenticationFilter reads it.
    String apiKey = ctx.header("x-api-key");
    // A missing, empty or whitespace-only header adds no metadata entry at all. A present key is
    // trimmed, so surrounding spaces never become part of the key.
    if (apiKey != null && !apiKey.isBlank()) {
      metadata.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), apiKey.trim());
    }
    // The interceptor wraps Metadata built from this request's header, so it is created per
    // request and must not be shared across requests.
    return MetadataUtils.newAttachHeadersInterceptor(metadata);
  }

  /** Writes the same error body as GrpcErrorHandler: {"error", "status", "timestamp"}. */
  default void setError(Context ctx, int httpStatus, String message) {
    // The timestamp is epoch milliseconds taken when the error is written, and the status field
    // repeats the HTTP status in the body.
    ctx.status(httpStatus).json(Map.of(
        "error", message,
        "status", httpStatus,
        "timestamp", System.currentTimeMillis()));
  }

  /** Returns the first non-blank value of the query parameter under either spelling, else null. */
  default @Nullable String getQueryParam(Context ctx, String camelName, String snakeName) {
    return firstNonBlankQueryParam(ctx, camelName, snakeName);
  }

  /** Returns the first non-blank value among the parameter name and its two aliases, else null. */
  default @Nullable String getQueryParamWithAliases(Context ctx, String name, String alias1, String alias2) {
    return firstNonBlankQueryParam(ctx, name, alias1, alias2);
  }

  /**
   * Names are tried in the order given, and the value is returned untrimmed. For example,
   * ?maxResults=&max_results=50 skips the blank first value and returns "50".
   */
  private static @Nullable String firstNonBlankQueryParam(Context ctx, String... names) {
    for (String name : names) {
      String value = ctx.queryParam(name);
      if (value != null && !value.isBlank()) {
        return value;
      }
    }
    return null;
  }

  /** Parses a UUID in the text form UuidUtil.hexToBytes accepts into its 16 proto bytes. */
  default StatusOr<ByteString> convertHexToUuidBytes(String uuidText) {
    StatusOr<byte[]> bytesOr = UuidUtil.hexToBytes(uuidText);
    // The failure status from UuidUtil is passed on unchanged, so the caller sees its original
    // code and message.
    if (bytesOr.isNotOk()) {
      return StatusOr.ofStatus(bytesOr.getStatus());
    }
    return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
  }
}
