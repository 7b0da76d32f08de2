/*
 * Exposes the gRPC ping service over HTTP with two POST routes. One answers a single probe as
 * JSON; the other streams a session to the client as Server-Sent Events or newline-delimited JSON.
 * Both handlers parse the body into a DTO and convert it with PingRequestBuilder, answering 400 on
 * either failure before any gRPC call. The single probe uses the blocking stub through
 * GrpcErrorHandler. The stream uses an async stub on the same channel, sends one config message,
 * and holds an async request thread on a latch until the server stream ends. The static toEvent
 * and toDto methods map server messages into REST DTOs.
 */
package com.lanvivio.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.EndpointInfo;
import com.lanvivio.rest.dto.PingEvent;
import com.lanvivio.rest.dto.PingNotice;
import com.lanvivio.rest.dto.PingOnceRequest;
import com.lanvivio.rest.dto.PingResult;
import com.lanvivio.rest.dto.PingStreamRequest;
import com.lanvivio.rest.dto.PingSummary;
import com.lanvivio.rest.dto.PingTiming;
import com.lanvivio.rest.dto.TargetType;
import com.lanvivio.rest.http.StreamContentNegotiation;
import com.lanvivio.rest.validation.ValidationException;

import lanvivio.v1.Ping;
import lanvivio.v1.PingServiceGrpc;

import io.grpc.stub.StreamObserver;
import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Javalin-based REST adapter for PingService operations.
 */
public class PingServiceRestAdapter implements RestAdapter {

  /**
   * Blocking stub used for the single probe; its channel also backs the async stub.
   */
  private final PingServiceGrpc.PingServiceBlockingStub pingService;
  private final PingServiceGrpc.PingServiceStub pingServiceAsync;

  /**
   * Shared mapper for the streamed events, which are written straight to the servlet writer
   * instead of through ctx.json.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  public PingServiceRestAdapter(PingServiceGrpc.PingServiceBlockingStub pingService) {
    this.pingService = pingService;
    // The streaming ping call takes a StreamObserver, which the async stub provides, so one is
    // created on the blocking stub's channel.
    this.pingServiceAsync = PingServiceGrpc.newStub(pingService.getChannel());
  }

  @Override
  public void registerRoutes() {
    // The static ApiBuilder calls attach to the enclosing Javalin routes block, so this method
    // must run inside one.
    ApiBuilder.post("/v1/ping:stream", this::handlePingStream);
    ApiBuilder.post("/v1/ping:once", this::handlePingOnce);
  }

  /**
   * Entry point for the stream route. A body that fails to parse or validate gets a 400 here and
   * no stream is opened. A valid config goes to the private overload, which does the streaming.
   */
  @OpenApi(
      path = "/v1/ping:stream",
      methods = HttpMethod.POST,
      summary = "Stream ping probe results",
      description = "Opens a streaming ping session and returns per-probe results plus a terminal "
          + "summary. Supports SSE (text/event-stream) and NDJSON (application/x-ndjson) formats.",
      operationId = "pingStream",
      tags = "Ping",
      headers = {
          @OpenApiParam(name = "Accept",
              description = "Response format: 'text/event-stream' for Server-Sent Events or "
                  + "'application/x-ndjson' for newline-delimited JSON",
              required = false, type = String.class,
              example = "application/x-ndjson")
      },
      requestBody = @OpenApiRequestBody(
          description = "Ping stream configuration",
          required = true,
          content = {@OpenApiContent(from = PingStreamRequest.class)}
      ),
      responses = {
          @OpenApiResponse(status = "200", description = "Streaming ping results (SSE or NDJSON)",
              content = {
                  @OpenApiContent(mimeType = "text/event-stream",
                      from = PingEvent.class),
                  @OpenApiContent(mimeType = "application/x-ndjson",
                      from = PingEvent.class)
              }),
          @OpenApiResponse(status = "400", description = "Invalid request parameters"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions"),
          @OpenApiResponse(status = "404", description = "Target resource not found"),
          @OpenApiResponse(status = "412", description = "Precondition failed - target unavailable"),
          @OpenApiResponse(status = "429", description = "Rate limit exceeded"),
          @OpenApiResponse(status = "500", description = "Internal server error")
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handlePingStream(Context ctx) {
    Logger.info("REST Ping stream request");

    PingStreamRequest requestDto;
    try {
      requestDto = ctx.bodyAsClass(PingStreamRequest.class);
    } catch (Exception e) {
      // The parser's exception message is echoed to the client inside the error text.
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    Ping.PingConfig request;
    try {
      request = PingRequestBuilder.fromStreamDto(requestDto);
    } catch (ValidationException ve) {
      // Validation failures return the collected per-field errors as the JSON body, not in the
      // setError format.
      ctx.status(400).json(ve.toJson());
      return;
    }

    handlePingStream(ctx, request);
  }

  /**
   * Parses and validates like the stream route, then makes one blocking call with the caller's API
   * key attached and returns the mapped result as JSON.
   */
  @OpenApi(
      path = "/v1/ping:once",
      methods = HttpMethod.POST,
      summary = "Run a single ping probe",
      description = "Runs a single ping probe and returns the probe result.",
      operationId = "pingOnce",
      tags = "Ping",
      requestBody = @OpenApiRequestBody(
          description = "Single ping probe request",
          required = true,
          content = {@OpenApiContent(from = PingOnceRequest.class)}
      ),
      responses = {
          @OpenApiResponse(status = "200", description = "Ping probe result",
              content = @OpenApiContent(from = PingResult.class)),
          @OpenApiResponse(status = "400", description = "Invalid request parameters"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions"),
          @OpenApiResponse(status = "404", description = "Target resource not found"),
          @OpenApiResponse(status = "412", description = "Precondition failed - target unavailable"),
          @OpenApiResponse(status = "429", description = "Rate limit exceeded"),
          @OpenApiResponse(status = "500", description = "Internal server error")
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handlePingOnce(Context ctx) {
    Logger.info("REST PingOnce request");

    PingOnceRequest requestDto;
    try {
      requestDto = ctx.bodyAsClass(PingOnceRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    Ping.PingOnceRequest grpcRequest;
    try {
      grpcRequest = PingRequestBuilder.fromOnceDto(requestDto);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    Ping.PingResult response = GrpcErrorHandler.executeGrpcCall(ctx, () ->
        pingService.withInterceptors(attachApiKey(ctx)).pingOnce(grpcRequest),
        "ping once"
    );

    // A null result ends the handler without writing a body here.
    if (response == null) {
      return;
    }

    ctx.json(toDto(response));
  }

  /**
   * Runs the stream on Javalin's async path: the lambda waits on a latch while gRPC callbacks
   * write events. Whether anything has been written yet decides how a failure is reported.
   */
  private void handlePingStream(Context ctx, Ping.PingConfig request) {
    String acceptHeader = ctx.header("Accept");
    // The format is chosen once from the Accept header and used for the headers and for every
    // event.
    boolean useSSE = StreamContentNegotiation.clientWantsSse(acceptHeader);

    ctx.async(() -> {
      try {
        // A response that is already committed cannot carry the stream, so the task ends without
        // calling gRPC.
        if (ctx.res().isCommitted()) {
          Logger.warn("Response already committed, skipping streaming");
          return;
        }

        // The latch starts at one and is released by onError, onCompleted or a failed send, so
        // extra countDowns do no harm. errorRef keeps the last error seen, and responseRef becomes
        // non-null once headers are written.
        CountDownLatch completionLatch = new CountDownLatch(1);
        AtomicReference<@Nullable Exception> errorRef = new AtomicReference<>();
        AtomicReference<@Nullable HttpServletResponse> responseRef = new AtomicReference<>();

        // Headers are written once, on the first streamed message
        Runnable writeHeaders = () -> {
          // compareAndSet lets only the first message set the content type, the status and the SSE
          // headers. A stream that fails before any message leaves responseRef null, so the
          // failure can still be sent as an ordinary error response.
          if (responseRef.compareAndSet(null, ctx.res())) {
            if (useSSE) {
              ctx.contentType("text/event-stream; charset=utf-8");
              ctx.header("Cache-Control", "no-cache");
              ctx.header("Connection", "keep-alive");
            } else {
              ctx.contentType("application/x-ndjson; charset=utf-8");
            }
            ctx.status(200);
          }
        };

        StreamObserver<Ping.PingServerMessage> responseObserver =
            new StreamObserver<Ping.PingServerMessage>() {
              @Override
              public void onNext(Ping.PingServerMessage message) {
                try {
                  writeHeaders.run();

                  HttpServletResponse response = responseRef.get();
                  if (response == null) {
                    return;
                  }

                  PrintWriter writer = response.getWriter();

                  // Each server message becomes one PingEvent. In SSE it is an "item" event whose
                  // data line is the JSON followed by a blank line; in NDJSON it is one JSON
                  // object per line. Flushing after each event sends it to the client right away.
                  PingEvent eventDto = toEvent(message);
                  String jsonLine = objectMapper.writeValueAsString(eventDto);

                  if (useSSE) {
                    writer.write("event: item\n");
                    writer.write("data: " + jsonLine + "\n\n");
                  } else {
                    writer.write(jsonLine + "\n");
                  }
                  writer.flush();
                } catch (IOException e) {
                  Logger.error(e, "Error writing streaming response");
                  errorRef.set(e);
                  // Routing the write failure through onError records it and releases the latch,
                  // so the waiting request thread moves on.
                  onError(e);
                } catch (Exception e) {
                  Logger.error(e, "Error processing ping stream event");
                  errorRef.set(e);
                  onError(e);
                }
              }

              @Override
              public void onError(Throwable t) {
                Logger.error(t, "gRPC ping stream error");
                // Throwables that are not Exceptions are wrapped so that errorRef can hold them.
                if (t instanceof Exception exception) {
                  errorRef.set(exception);
                } else {
                  errorRef.set(new Exception(t));
                }
                completionLatch.countDown();
              }

              @Override
              public void onCompleted() {
                try {
                  HttpServletResponse response = responseRef.get();
                  // A stream that completed without any message has no headers or body written
                  // here, but the latch is still released.
                  if (response == null) {
                    Logger.warn("HttpServletResponse is unexpectedly null.");
                    completionLatch.countDown();
                    return;
                  }
                  PrintWriter writer = response.getWriter();
                  if (writer != null) {
                    // SSE clients get a final "close" event marking completion; NDJSON output
                    // simply ends.
                    if (useSSE) {
                      writer.write("event: close\n");
                      writer.write("data: {\"type\":\"completed\"}\n\n");
                    }
                    writer.flush();
                    // Closing the writer ends the HTTP body.
                    writer.close();
                  }
                } catch (Exception e) {
                  Logger.error(e, "Error closing ping streaming response");
                  errorRef.set(e);
                }
                completionLatch.countDown();
              }
            };

        // Opens the streaming RPC with the request's API key attached; server messages arrive on
        // responseObserver.
        StreamObserver<Ping.PingClientMessage> requestObserver =
            pingServiceAsync.withInterceptors(attachApiKey(ctx)).ping(responseObserver);

        try {
          // The whole config goes out as one client message, and the client side is half-closed
          // right away; nothing else is sent.
          Ping.PingClientMessage startMessage = Ping.PingClientMessage.newBuilder()
              .setConfig(request)
              .build();
          requestObserver.onNext(startMessage);
          requestObserver.onCompleted();
        } catch (Exception e) {
          Logger.error(e, "Error sending ping config to gRPC stream");
          errorRef.set(e);
          completionLatch.countDown();
        }

        // Blocks this async thread, with no timeout, until the stream completes or fails.
        completionLatch.await();

        Exception error = errorRef.get();
        if (error != null) {
          // An error becomes an HTTP error status only while nothing has been streamed. After the
          // first event the 200 headers are already out, so the error is only logged.
          if (responseRef.get() == null && !ctx.res().isCommitted()) {
            GrpcErrorHandler.handleGrpcException(ctx, error, "streaming ping");
          } else {
            Logger.error(error, "Error during ping streaming (response already committed)");
          }
        }

      } catch (Exception e) {
        if (!ctx.res().isCommitted()) {
          GrpcErrorHandler.handleGrpcException(ctx, e, "streaming ping");
        } else {
          Logger.error(e, "Unexpected error during ping streaming (response already committed)");
        }
      }
    });
  }

  /**
   * At most one of result, summary and notice is filled, following the message's oneof. A message
   * with no kind gives an event whose three parts are all null.
   */
  private static PingEvent toEvent(Ping.PingServerMessage message) {
    PingResult result = null;
    PingSummary summary = null;
    PingNotice notice = null;

    switch (message.getKindCase()) {
      case RESULT -> result = toDto(message.getResult());
      case SUMMARY -> summary = toDto(message.getSummary());
      case NOTICE -> notice = toDto(message.getNotice());
      case KIND_NOT_SET -> Logger.warn("Received PingServerMessage with no kind set");
      default -> {
      }
    }

    return new PingEvent(result, summary, notice);
  }

  /**
   * Proto3 strings and maps default to empty, so an empty error message or metadata map becomes
   * null in the JSON; a non-empty map is copied with Map.copyOf.
   */
  private static PingResult toDto(Ping.PingResult result) {
    return new PingResult(
        toDto(result.getEndpoint()),
        result.getSeq(),
        result.getBytesSent(),
        result.getBytesReceived(),
        result.getOk(),
        result.getHttpStatus(),
        result.getErrorMessage().isEmpty() ? null : result.getErrorMessage(),
        result.getRttMs(),
        toDto(result.getTiming()),
        result.getMetadataMap().isEmpty() ? null : Map.copyOf(result.getMetadataMap())
    );
  }

  /**
   * Applied limits follow the same empty-to-null rule, and the numeric fields are passed through
   * as the proto holds them.
   */
  private static PingSummary toDto(Ping.PingSummary summary) {
    return new PingSummary(
        toDto(summary.getEndpoint()),
        summary.getRequests(),
        summary.getResponses(),
        summary.getOk(),
        summary.getTimeouts(),
        summary.getErrors(),
        summary.getRttMinMs(),
        summary.getRttAvgMs(),
        summary.getRttP50Ms(),
        summary.getRttP90Ms(),
        summary.getRttP99Ms(),
        summary.getRttMaxMs(),
        summary.getRequestsPerSecond(),
        summary.getBytesPerSecond(),
        summary.getAppliedLimitsMap().isEmpty() ? null : Map.copyOf(summary.getAppliedLimitsMap())
    );
  }

  private static PingNotice toDto(Ping.PingNotice notice) {
    return new PingNotice(
        notice.getCode(),
        notice.getMessage(),
        notice.getDetailsMap().isEmpty() ? null : Map.copyOf(notice.getDetailsMap())
    );
  }

  /**
   * Copies the four Unix-nanosecond timestamps as they are; an unset timing message yields zeros.
   */
  private static PingTiming toDto(Ping.PingTiming timing) {
    return new PingTiming(
        timing.getClientSendTimeUnixNanos(),
        timing.getServerReceivedTimeUnixNanos(),
        timing.getServerSendTimeUnixNanos(),
        timing.getClientReceiveTimeUnixNanos()
    );
  }

  /**
   * The target id bytes are turned back into hex, the reverse of the conversion done on request
   * input.
   */
  private static EndpointInfo toDto(Ping.EndpointInfo endpoint) {
    return new EndpointInfo(
        TargetType.fromProtoTargetType(endpoint.getTargetType()),
        UuidUtil.bytesToHex(endpoint.getTargetId().toByteArray()),
        endpoint.getResolvedEndpoint(),
        endpoint.getProvider(),
        endpoint.getModelIdentifier()
    );
  }
}
