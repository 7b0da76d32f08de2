/*
 * Exposes the memory gRPC service over HTTP. The non-streaming handlers turn path, query, JSON or
 * multipart input into a protobuf request, call the blocking stub, and map the reply back to JSON
 * with an HTTP status. Bad input is answered with 400 before any call is made. A null return from
 * GrpcErrorHandler.executeGrpcCall means the error response is already written, so handlers just
 * return. The content route adds Range, HEAD, ETag and Digest handling over a memory's inline
 * bytes, and both retrieve routes share one streaming path that writes Server-Sent Events or
 * NDJSON while an async task waits on a latch.
 */
package com.lanvivio.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.BatchCreateMemoryRequest;
import com.lanvivio.rest.dto.BatchDeleteMemoryRequest;
import com.lanvivio.rest.dto.BatchGetMemoryRequest;
import com.lanvivio.rest.dto.BatchMemoryResponse;
import com.lanvivio.rest.dto.CreateMemoryRequest;
import com.lanvivio.rest.dto.ListMemoriesResponse;
import com.lanvivio.rest.dto.MemoryResponse;
import com.lanvivio.rest.dto.RetrieveMemoryEvent;
import com.lanvivio.rest.dto.RetrieveMemoryRequest;
import com.lanvivio.rest.http.ByteRangeHelper;
import com.lanvivio.rest.http.StreamContentNegotiation;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Value;

import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryServiceGrpc;

import io.grpc.stub.StreamObserver;
import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.UploadedFile;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiContentProperty;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * REST adapter for MemoryService gRPC service.
 * Provides REST endpoints for memory operations.
 */
public class MemoryServiceRestAdapter implements RestAdapter {

  /**
   * Blocking stub used for every unary call. Each call decorates it with the interceptors from
   * attachApiKey(ctx) instead of storing a decorated stub, because those interceptors are built
   * from the current request's context.
   */
  private final MemoryServiceGrpc.MemoryServiceBlockingStub memoryService;
  /**
   * Asynchronous stub on the same channel as the blocking one. Only the streaming retrieve path
   * needs it, because there responses arrive through a StreamObserver callback rather than as a
   * return value.
   */
  private final MemoryServiceGrpc.MemoryServiceStub memoryServiceAsync;
  /**
   * Shared by all requests for two jobs: pretty-printing the misrouted-retrieve error and
   * serialising each streamed event. It is never reconfigured after construction, so one instance
   * serves concurrent requests.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Form field that holds the JSON of a single create request in multipart uploads. The same
   * constant names the part in the OpenAPI annotation, so the docs and the parsing use one name.
   */
  private static final String MULTIPART_REQUEST_FIELD = "request";
  /**
   * Form field that holds the requests JSON for multipart batch creation. See
   * parseMultipartRequests for the two shapes it accepts.
   */
  private static final String MULTIPART_REQUESTS_FIELD = "requests";

  /**
   * Creates a new MemoryServiceRestAdapter with the given gRPC service stub.
   *
   * @param memoryService the synchronous gRPC service stub
   */
  public MemoryServiceRestAdapter(MemoryServiceGrpc.MemoryServiceBlockingStub memoryService) {
    this.memoryService = memoryService;
    // The async stub is built from the blocking stub's channel, so both share one connection. Call
    // options or interceptors set on the blocking stub itself are not carried over, because
    // newStub starts from the bare channel.
    this.memoryServiceAsync = MemoryServiceGrpc.newStub(memoryService.getChannel());
  }

  /**
   * Registers REST routes for memory operations. HEAD on the content route shares the GET
   * handler, which answers it with headers only.
   */
  @Override
  public void registerRoutes() {
    ApiBuilder.post("/v1/memories", this::handleCreateMemory);
    ApiBuilder.get("/v1/memories/{id}", this::handleGetMemory);
    ApiBuilder.get("/v1/memories/{id}/content", this::handleGetMemoryContent);
    ApiBuilder.head("/v1/memories/{id}/content", this::handleGetMemoryContent);
    ApiBuilder.get("/v1/spaces/{spaceId}/memories", this::handleListMemories);
    ApiBuilder.delete("/v1/memories/{id}", this::handleDeleteMemory);
    // The batch and retrieve routes put a colon suffix on the collection path. A request to
    // /v1/memories/retrieve (with a slash) therefore matches the GET {id} route instead, which
    // handleGetMemory detects and answers with a hint.
    ApiBuilder.post("/v1/memories:batchCreate", this::handleBatchCreateMemory);
    ApiBuilder.post("/v1/memories:batchGet", this::handleBatchGetMemory);
    ApiBuilder.post("/v1/memories:batchDelete", this::handleBatchDeleteMemory);
    ApiBuilder.get("/v1/memories:retrieve", this::handleRetrieveMemory);
    ApiBuilder.post("/v1/memories:retrieve", this::handleRetrieveMemoryAdvanced);
  }

  /**
   * Handle POST /v1/memories
   */
  @OpenApi(
      path = "/v1/memories",
      methods = HttpMethod.POST,
      summary = "Create a new memory",
      description = "Creates a new memory in a specified space and starts asynchronous processing. " +
          "The memory begins in PENDING status while a background job performs chunking and embedding generation. " +
          "IMPORTANT: This operation is NOT idempotent - each request creates a new memory record. " +
          "Returns INVALID_ARGUMENT if space_id, original_content, or content_type is missing or invalid. " +
          "Returns NOT_FOUND if the specified space does not exist. " +
          "Requires CREATE_MEMORY_OWN permission for spaces you own (or CREATE_MEMORY_ANY for admin users to create in any space). " +
          "Side effects include creating the memory record, generating a unique UUID, and enqueuing a background processing job.",
      operationId = "createMemory",
      tags = {"Memories"},
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
      requestBody = @OpenApiRequestBody(
          description = "Memory creation details. Accepts application/json or multipart/form-data with a JSON request part and a file part.",
          required = true,
          content = {
              @OpenApiContent(
                  from = CreateMemoryRequest.class,
                  exampleObjects = {
                      @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
                      @OpenApiExampleProperty(name = "originalContent",
                                             value = "This is the content to be stored and processed as a memory."),
                      @OpenApiExampleProperty(name = "contentType", value = "text/plain"),
                      @OpenApiExampleProperty(name = "metadata", objects = {
                          @OpenApiExampleProperty(name = "source", value = "document"),
                          @OpenApiExampleProperty(name = "author", value = "John Doe"),
                          @OpenApiExampleProperty(name = "tags", raw = "[\"important\", \"research\"]")
                      }),
                      @OpenApiExampleProperty(name = "chunkingConfig", objects = {
                          @OpenApiExampleProperty(name = "recursive", objects = {
                              @OpenApiExampleProperty(name = "chunkSize", value = "500"),
                              @OpenApiExampleProperty(name = "chunkOverlap", value = "50"),
                              @OpenApiExampleProperty(name = "separators", raw = "[\"\\n\\n\", \"\\n\", \".\"]"),
                              @OpenApiExampleProperty(name = "keepStrategy", value = "KEEP_END"),
                              @OpenApiExampleProperty(name = "separatorIsRegex", value = "false"),
                              @OpenApiExampleProperty(name = "lengthMeasurement", value = "CHARACTER_COUNT")
                          })
                      })
                  }
              ),
              @OpenApiContent(
                  mimeType = "multipart/form-data",
                  properties = {
                      @OpenApiContentProperty(name = MULTIPART_REQUEST_FIELD, from = CreateMemoryRequest.class),
                      @OpenApiContentProperty(name = "file", type = "string", format = "binary")
                  }
              )
          }
      ),
      responses = {
          @OpenApiResponse(
              status = "201",
              description = "Successfully created memory",
              content = @OpenApiContent(from = MemoryResponse.class),
              headers = @OpenApiParam(name = "Location", type = String.class, description = "URI of the created memory resource",
                                     example = "/v1/memories/550e8400-e29b-41d4-a716-446655440000")
          ),
          @OpenApiResponse(status = "400", description = "Invalid request - missing required fields or invalid format"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to create memories")
      }
  )
  public void handleCreateMemory(Context ctx) {
    Logger.info("REST CreateMemory request.");

    // Multipart bodies take a separate path, because there the content comes from an uploaded file
    // part rather than from the JSON body.
    if (ctx.isMultipartFormData()) {
      handleCreateMemoryMultipart(ctx);
      return;
    }

    // Parse request with proper error handling
    CreateMemoryRequest request;
    try {
      // Any binding failure, whether malformed JSON or a type mismatch, becomes a 400 whose
      // message includes the parser's own text.
      request = ctx.bodyAsClass(CreateMemoryRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    // Build gRPC request
    MemoryOuterClass.CreateMemoryRequest grpcRequest;
    try {
      // fromDto validates and converts in one step. Its ValidationException carries per-field
      // errors, and toJson renders them as the 400 body.
      grpcRequest = MemoryRequestBuilder.fromDto(request);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // Call gRPC service - may throw an exception
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).createMemory(grpcRequest),
        "create memory");
    // executeGrpcCall returns null only after writing the error status and body itself. Returning
    // here keeps that response from being overwritten.
    if (response == null) {
      return;
    }

    // Build response with Location header
    String memoryIdHex = UuidUtil.bytesToHex(response.getMemoryId().toByteArray());

    // 201 plus Location marks a newly created resource. The body has the same MemoryResponse shape
    // that GET returns.
    ctx.status(201)
        .header("Location", "/v1/memories/" + memoryIdHex)
        .json(RestMapper.toMemoryResponse(response));
  }

  private void handleCreateMemoryMultipart(Context ctx) {
    // The JSON text part is read by name. A missing or whitespace-only part is rejected before any
    // parsing is tried.
    String requestJson = ctx.formParam(MULTIPART_REQUEST_FIELD);
    if (requestJson == null || requestJson.trim().isEmpty()) {
      setError(ctx, 400, "Missing multipart field: " + MULTIPART_REQUEST_FIELD);
      return;
    }

    CreateMemoryRequest request;
    try {
      // Parsed with the context's JSON mapper, the same one bodyAsClass uses on the JSON path, so
      // both content types bind the DTO the same way.
      request = ctx.jsonMapper().fromJsonString(requestJson, CreateMemoryRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request part: " + e.getMessage());
      return;
    }

    // Errors are collected instead of returned one at a time, so the client gets every file
    // problem in a single 400 response.
    ValidationErrors errors = new ValidationErrors();
    List<UploadedFile> allFiles = ctx.uploadedFiles();
    if (allFiles.isEmpty()) {
      errors.add("file", "File part is required");
    }

    // File selection works as follows. With one part and no fileField, that part is used. With
    // fileField "doc", exactly one part named "doc" must exist. Two parts without fileField, or a
    // repeated "doc" part, give 400.
    String fileField = normalizeFileField(request.fileField());
    UploadedFile file = null;
    if (!allFiles.isEmpty()) {
      if (fileField != null) {
        List<UploadedFile> files = ctx.uploadedFiles(fileField);
        if (files.isEmpty()) {
          errors.add("request.fileField", "No file part named '" + fileField + "'");
        } else if (files.size() > 1) {
          errors.add("request.fileField", "Multiple files provided for '" + fileField + "'");
        } else {
          file = files.get(0);
        }
        // Even when the named field resolves to one file, any other part in the form still fails
        // the request. For example, parts "doc" and "extra" with fileField "doc" add a "file"
        // error.
        if (allFiles.size() > 1) {
          errors.add("file", "Only one file part is allowed for single memory creation");
        }
      } else if (allFiles.size() == 1) {
        file = allFiles.get(0);
      } else {
        errors.add("request.fileField", "fileField is required when multiple files are uploaded");
      }
    }

    try {
      // A ValidationException is thrown here when any error was recorded above. It is caught only
      // to render it as a 400 JSON body.
      errors.throwIfPresent();
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // Every branch above that leaves file null also records an error, so this point is reached
    // only if those checks change. It answers 500 rather than 400.
    if (file == null) {
      setError(ctx, 500, "Missing file part");
      return;
    }

    final byte[] contentBytes;
    try {
      // The whole part is read into memory, because fromDtoWithBinary takes the content as a byte
      // array.
      contentBytes = readUploadedFile(file);
    } catch (IOException e) {
      setError(ctx, 500, "Failed to read uploaded file: " + e.getMessage());
      return;
    }

    // A blank or whitespace-only upload filename becomes null, so the builder sees either a
    // trimmed name or none.
    final String filename = normalizeFilename(file.filename());
    final String fallbackContentType = file.contentType();
    MemoryOuterClass.CreateMemoryRequest grpcRequest;
    try {
      // The DTO, the raw bytes, the part's declared content type and the filename go to the
      // builder together. Its validation failures still produce a 400 with per-field errors.
      grpcRequest = MemoryRequestBuilder.fromDtoWithBinary(request, contentBytes, fallbackContentType, filename);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // From here on the multipart path matches the JSON path: the same gRPC call, the same null
    // check, and the same 201 response with Location.
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).createMemory(grpcRequest),
        "create memory");
    if (response == null) {
      return;
    }

    String memoryIdHex = UuidUtil.bytesToHex(response.getMemoryId().toByteArray());
    ctx.status(201)
        .header("Location", "/v1/memories/" + memoryIdHex)
        .json(RestMapper.toMemoryResponse(response));
  }

  /**
   * Handle GET /v1/memories/{id}
   */
  @OpenApi(
      path = "/v1/memories/{id}",
      methods = HttpMethod.GET,
      summary = "Get a memory by ID",
      description = "Retrieves a single memory by its ID. " +
          "PERMISSION CLARIFICATION: With READ_MEMORY_OWN permission, access is granted if you own the parent space OR if the parent space is public (public_read=true). " +
          "With READ_MEMORY_ANY permission, you can access any memory regardless of ownership. " +
          "This is a read-only operation with no side effects and is safe to retry. " +
          "Returns NOT_FOUND if the memory or its parent space does not exist.",
      operationId = "getMemory",
      tags = {"Memories"},
      pathParams = @OpenApiParam(
          name = "id",
          description = "The unique identifier of the memory to retrieve",
          required = true,
          type = String.class,
          example = "550e8400-e29b-41d4-a716-446655440000"
      ),
      queryParams = {
          @OpenApiParam(
              name = "includeContent",
              description = "Whether to include the original content in the response (defaults to false)",
              required = false,
              type = Boolean.class,
              example = "false"
          ),
          @OpenApiParam(
              name = "includeProcessingHistory",
              description = "Whether to include background job processing history in the response (defaults to false)",
              required = false,
              type = Boolean.class,
              example = "false"
          )
      },
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Successfully retrieved memory",
              content = @OpenApiContent(from = MemoryResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - memory ID in invalid format"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to view this memory"
          ),
          @OpenApiResponse(
              status = "404",
              description = "Not found - memory with the specified ID does not exist"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleGetMemory(Context ctx) {
    String memoryIdHex = ctx.pathParam("id");
    Logger.info("REST GetMemory request for ID: {}", memoryIdHex);

    // Convert hex memory ID to bytes with error handling
    StatusOr<ByteString> memoryIdOr = convertHexToUuidBytes(memoryIdHex);
    // The id must convert from its hex form into UUID bytes. Any other text ends the request with
    // 400 before the service is called.
    if (memoryIdOr.isNotOk()) {
      // Check if user used endpoint with slash instead of colon (common mistake)
      if ("retrieve".equals(memoryIdHex)) {
        Map<String, Object> errorDetails = new LinkedHashMap<>();
        errorDetails.put("error", "Incorrect endpoint - did you mean to use /v1/memories:retrieve?");
        errorDetails.put("hint", "Note the colon (:) instead of slash (/) in the URL");
        Map<String, String> examples = new LinkedHashMap<>();
        examples.put("GET", "GET /v1/memories:retrieve?message=your+query&spaceIds=uuid");
        examples.put("POST", "POST /v1/memories:retrieve with JSON body");
        errorDetails.put("examples", examples);

        ctx.status(400);
        try {
          // The pretty-printed JSON is set as the raw result with a JSON content type. If
          // serialisation throws, ctx.json sends the same map through Javalin's own mapper
          // instead.
          ctx.result(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(errorDetails));
          ctx.contentType("application/json");
        } catch (Exception e) {
          ctx.json(errorDetails); // Fallback to default if pretty print fails
        }
        return;
      }
      setError(ctx, 400, "Invalid memory ID format");
      return;
    }

    // Each flag is looked up under both camelCase and snake_case names. Boolean.parseBoolean is
    // true only for "true" in any letter case, so an absent flag, "1" or "yes" all mean false.
    boolean includeContent = Boolean.parseBoolean(getQueryParam(ctx, "includeContent", "include_content"));
    boolean includeProcessingHistory = Boolean.parseBoolean(getQueryParam(ctx, "includeProcessingHistory", "include_processing_history"));

    // Call gRPC service - may throw an exception
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).getMemory(
            MemoryOuterClass.GetMemoryRequest.newBuilder()
                .setMemoryId(memoryIdOr.getValue())
                .setIncludeContent(includeContent)
                .setIncludeProcessingHistory(includeProcessingHistory)
                .build()
        ),
        "get memory");
    if (response == null) {
      return;
    }
    ctx.json(RestMapper.toMemoryResponse(response));
  }

  /**
   * Handle GET /v1/memories/{id}/content
   */
  @OpenApi(
      path = "/v1/memories/{id}/content",
      methods = HttpMethod.GET,
      summary = "Download memory content",
      description = "Streams the original binary payload for a memory. The response uses the memory's stored content type when available. Returns 404 when the memory does not have inline content; clients can check originalContentRef from the metadata endpoint to locate external content.",
      operationId = "getMemoryContent",
      tags = {"Memories"},
      pathParams = @OpenApiParam(
          name = "id",
          description = "The unique identifier of the memory to download",
          required = true,
          type = String.class,
          example = "550e8400-e29b-41d4-a716-446655440000"
      ),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Memory content streamed successfully",
              content = {
                  @OpenApiContent(mimeType = "application/octet-stream")
              }
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - memory ID in invalid format"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to view this memory"
          ),
          @OpenApiResponse(
              status = "404",
              description = "Not found - memory has no inline content or does not exist"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleGetMemoryContent(Context ctx) {
    String memoryIdHex = ctx.pathParam("id");
    Logger.info("REST GetMemoryContent request for ID: {}", memoryIdHex);

    StatusOr<ByteString> memoryIdOr = convertHexToUuidBytes(memoryIdHex);
    if (memoryIdOr.isNotOk()) {
      setError(ctx, 400, "Invalid memory ID format");
      return;
    }

    // Content is always requested and processing history never, because this route needs only the
    // bytes and their metadata.
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).getMemory(
            MemoryOuterClass.GetMemoryRequest.newBuilder()
                .setMemoryId(memoryIdOr.getValue())
                .setIncludeContent(true)
                .setIncludeProcessingHistory(false)
                .build()
        ),
        "get memory content");
    if (response == null) {
      return;
    }

    // An absent or zero-length inline payload falls through to the 404 branches below. An empty
    // memory is therefore never served as an empty 200.
    if (response.hasOriginalContent() && !response.getOriginalContent().isEmpty()) {
      ByteString originalContent = response.getOriginalContent();
      String contentType = response.getContentType();
      // A blank stored type falls back to application/octet-stream, so the response always carries
      // a Content-Type.
      if (contentType.isBlank()) {
        contentType = "application/octet-stream";
      }
      // Lengths and ranges are computed from the bytes actually returned, not from the declared
      // originalContentLength. A mismatch is only logged. For example, declared 2048 with 2000
      // bytes held logs a warning and serves Content-Length 2000.
      long actualLength = originalContent.size();
      long totalLength = actualLength;
      if (response.hasOriginalContentLength() && response.getOriginalContentLength() >= 0) {
        long declaredLength = response.getOriginalContentLength();
        if (declaredLength != actualLength) {
          Logger.warn("Memory {} returned mismatched content length metadata (declared={}, actual={})",
              memoryIdHex, declaredLength, actualLength);
        }
      }

      ByteRangeHelper.ByteRange byteRange = null;
      boolean rangeRequested;
      try {
        // An empty Optional means the whole content is served. An InvalidRangeException means the
        // Range header was rejected.
        byteRange = ByteRangeHelper.parse(ctx.header("Range"), totalLength).orElse(null);
        rangeRequested = byteRange != null;
      } catch (ByteRangeHelper.InvalidRangeException e) {
        ctx.header("Content-Range", "bytes */" + totalLength);
        String message = e.getMessage() == null ? "Invalid Range header" : e.getMessage();
        setError(ctx, 416, message);
        return;
      }

      boolean partial = rangeRequested;

      ctx.contentType(contentType);
      // A ranged reply advertises only the slice length; a full reply advertises the total byte
      // count.
      long contentLength = byteRange != null ? byteRange.length() : totalLength;
      ctx.header("Content-Length", String.valueOf(contentLength));

      String filename = extractFilenameFromMetadata(response);
      if (filename != null) {
        // The filename goes inside double quotes. extractFilenameFromMetadata has already removed
        // quotes and line breaks, which would otherwise end the quoted value or the header line.
        ctx.header("Content-Disposition", "attachment; filename=\"" + filename + "\"");
      }

      // The stored SHA-256, in hex, becomes the ETag on both full and partial replies, because it
      // identifies the whole content. Digest, the base64 of the same hash, is added only when the
      // body is the whole content, because the hash does not describe a slice.
      if (response.hasOriginalContentSha256()) {
        byte[] digestBytes = response.getOriginalContentSha256().toByteArray();
        String hexDigest = HexFormat.of().formatHex(digestBytes);
        ctx.header("ETag", "\"" + hexDigest + "\"");
        if (!partial) {
          ctx.header("Digest", "sha-256=" + Base64.getEncoder().encodeToString(digestBytes));
        }
      }

      // Content-Range is formatted by the range object against the total length.
      if (byteRange != null) {
        ctx.header("Content-Range", byteRange.toContentRange(totalLength));
      }

      // HEAD reaches this handler through the shared route. Headers and status are already set at
      // this point, so returning sends exactly what GET would, minus the body.
      boolean isHead = ctx.method() == HandlerType.HEAD;
      ctx.status(partial ? 206 : 200);
      if (isHead) {
        return;
      }

      // ByteString.substring takes an exclusive end, hence endInclusive + 1. For example, start 10
      // and end 19 give substring(10, 20), which is 10 bytes. toIntExact converts the long offsets
      // to the int indexes substring needs, and throws rather than truncating.
      ByteString contentToWrite = originalContent;
      if (byteRange != null) {
        contentToWrite = originalContent.substring(
            Math.toIntExact(byteRange.startInclusive()),
            Math.toIntExact(byteRange.endInclusive()) + 1
        );
      }
      // The bytes are handed over as an InputStream result, which Javalin writes out after the
      // handler returns.
      ctx.result(contentToWrite.newInput());
      return;
    }

    // Without inline bytes the memory may point to external storage. Both outcomes are 404, but
    // the message includes originalContentRef when it is set and non-blank, so the client knows
    // where to fetch it.
    String originalContentRef = response.getOriginalContentRef();
    if (response.hasOriginalContentRef() && !originalContentRef.isBlank()) {
      setError(ctx, 404,
          "Memory content stored externally. Retrieve it from originalContentRef: " + originalContentRef);
    } else {
      setError(ctx, 404, "Memory has no inline content to download");
    }
  }

  /**
   * Accepts the requests part in two shapes: an object such as {"requests":[...]} bound as
   * BatchCreateMemoryRequest, or a bare array such as [{...},{...}]. The first character after
   * trimming decides which. Parse errors propagate to the caller, which answers 400, and a null
   * result is refused there like an empty list.
   */
  private static @Nullable List<CreateMemoryRequest> parseMultipartRequests(Context ctx, String requestsJson) {
    String trimmed = requestsJson.trim();
    if (trimmed.startsWith("{")) {
      BatchCreateMemoryRequest batch = ctx.jsonMapper()
          .fromJsonString(trimmed, BatchCreateMemoryRequest.class);
      return batch == null ? null : batch.requests();
    }

    // TypeReference keeps the generic element type that List.class would lose, so each element
    // binds as CreateMemoryRequest rather than as a map.
    Type listType = new TypeReference<List<CreateMemoryRequest>>() {}.getType();
    List<CreateMemoryRequest> requests = ctx.jsonMapper().fromJsonString(trimmed, listType);
    return requests;
  }

  /**
   * Trims the requested field name and maps blank to null, so "   " behaves like an omitted
   * fileField and " doc " becomes "doc".
   */
  private static @Nullable String normalizeFileField(@Nullable String fileField) {
    if (fileField == null) {
      return null;
    }
    String trimmed = fileField.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Applies the same trimming to upload filenames: "  report.pdf " becomes "report.pdf" and "   "
   * becomes null.
   */
  private static @Nullable String normalizeFilename(@Nullable String filename) {
    if (filename == null) {
      return null;
    }
    String trimmed = filename.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Reads the entire part into a byte array and closes the stream through try-with-resources. A
   * null part is raised as an IOException, so callers handle it together with read failures.
   */
  private static byte[] readUploadedFile(@Nullable UploadedFile file) throws IOException {
    if (file == null) {
      throw new IOException("Missing file part");
    }
    try (InputStream stream = file.content()) {
      return stream.readAllBytes();
    }
  }

  /**
   * Uses the "filename" metadata entry only when it holds a non-blank string. Other value kinds,
   * such as numbers or lists, are ignored.
   */
  private static @Nullable String extractFilenameFromMetadata(MemoryOuterClass.Memory memory) {
    if (!memory.hasMetadata()) {
      return null;
    }
    Value value = memory.getMetadata().getFieldsOrDefault("filename", null);
    if (value == null || value.getKindCase() != Value.KindCase.STRING_VALUE) {
      return null;
    }
    String raw = value.getStringValue();
    if (raw.isBlank()) {
      return null;
    }
    // Carriage returns, line feeds and double quotes are deleted, then the rest is trimmed. For
    // example, a"b followed by CR LF and .txt becomes ab.txt, and a value made only of those
    // characters yields null.
    String sanitized = raw.replaceAll("[\\r\\n\"]", "").trim();
    return sanitized.isEmpty() ? null : sanitized;
  }

  /**
   * Handle GET /v1/spaces/{spaceId}/memories
   */
  @OpenApi(
      path = "/v1/spaces/{spaceId}/memories",
      methods = HttpMethod.GET,
      summary = "List memories in a space",
      description = "Lists all memories within a given space. Pagination is supported via maxResults and " +
          "nextToken (opaque). nextToken is a URL-safe Base64 string without padding; do not parse or construct it. " +
          "This is a read-only operation with no side effects and is safe to retry. " +
          "Requires LIST_MEMORY_OWN or LIST_MEMORY_ANY permission. " +
          "Returns NOT_FOUND if the specified space does not exist.",
      operationId = "listMemories",
      tags = {"Memories"},
      pathParams = @OpenApiParam(
          name = "spaceId",
          description = "The unique identifier of the space containing the memories",
          required = true,
          type = String.class,
          example = "550e8400-e29b-41d4-a716-446655440000"
      ),
      queryParams = {
          @OpenApiParam(
              name = "includeContent",
              description = "Whether to include the original content in the response (defaults to false)",
              required = false,
              type = Boolean.class,
              example = "false"
          ),
          @OpenApiParam(
              name = "statusFilter",
              description = "Filter memories by processing status (PENDING, PROCESSING, COMPLETED, FAILED)",
              required = false,
              type = String.class,
              example = "COMPLETED"
          ),
          @OpenApiParam(
              name = "maxResults",
              description = "Maximum number of results per page (defaults to 50, clamped to [1, 500]).",
              required = false,
              type = Integer.class,
              example = "100"
          ),
          @OpenApiParam(
              name = "nextToken",
              description = "Opaque pagination token for the next page. URL-safe Base64 without padding; do not parse or construct it.",
              required = false,
              type = String.class,
              example = "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9..."
          ),
          @OpenApiParam(
              name = "sortBy",
              description = "Field to sort by (e.g., 'created_at')",
              required = false,
              type = String.class,
              example = "created_at"
          ),
          @OpenApiParam(
              name = "sortOrder",
              description = "Sort direction (ASCENDING or DESCENDING)",
              required = false,
              type = String.class,
              example = "DESCENDING"
          )
      },
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Successfully retrieved memories",
              content = @OpenApiContent(from = ListMemoriesResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - space ID in invalid format"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to list memories in this space"
          ),
          @OpenApiResponse(
              status = "404",
              description = "Not found - space with the specified ID does not exist"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleListMemories(Context ctx) {
    String spaceIdHex = ctx.pathParam("spaceId");
    Logger.info("REST ListMemories request for space ID: {}", spaceIdHex);

    // Convert hex space ID to bytes with error handling
    StatusOr<ByteString> spaceIdOr = convertHexToUuidBytes(spaceIdHex);
    // A space id that does not convert from hex stops the request with 400 before any parameters
    // are read.
    if (spaceIdOr.isNotOk()) {
      setError(ctx, 400, "Invalid space ID format");
      return;
    }

    // Build gRPC request with optional parameters
    var requestBuilder = MemoryOuterClass.ListMemoriesRequest.newBuilder()
        .setSpaceId(spaceIdOr.getValue());

    // Handle optional parameters
    String includeContentParam = getQueryParam(ctx, "includeContent", "include_content");
    // Each optional parameter is set only when present. An omitted one leaves its protobuf field
    // unset instead of sending false, zero or an empty string.
    if (includeContentParam != null) {
      requestBuilder.setIncludeContent(Boolean.parseBoolean(includeContentParam));
    }

    String includeHistoryParam = getQueryParam(ctx, "includeProcessingHistory",
        "include_processing_history");
    if (includeHistoryParam != null) {
      requestBuilder.setIncludeProcessingHistory(Boolean.parseBoolean(includeHistoryParam));
    }

    String statusFilterParam = getQueryParam(ctx, "statusFilter", "status_filter");
    if (statusFilterParam != null && !statusFilterParam.trim().isEmpty()) {
      // valueOf needs the exact, case-sensitive constant name after trimming. "COMPLETED" passes,
      // while "completed" is rejected with 400.
      try {
        MemoryOuterClass.ProcessingStatus status = MemoryOuterClass.ProcessingStatus.valueOf(
            statusFilterParam.trim());
        requestBuilder.setStatusFilter(status);
      } catch (IllegalArgumentException e) {
        setError(ctx, 400,
            "Invalid statusFilter value. Valid values are: PENDING, PROCESSING, COMPLETED, FAILED");
        return;
      }
    }

    String maxResultsParam = getQueryParam(ctx, "maxResults", "max_results");
    if (maxResultsParam != null && !maxResultsParam.trim().isEmpty()) {
      try {
        // Only a lower bound is checked here. "0" and "-5" give 400, and non-numeric or
        // out-of-int-range text fails parseInt and also gives 400. Large positive values pass
        // through unchanged.
        int maxResults = Integer.parseInt(maxResultsParam.trim());
        if (maxResults <= 0) {
          setError(ctx, 400, "maxResults must be a positive integer");
          return;
        }
        requestBuilder.setMaxResults(maxResults);
      } catch (NumberFormatException e) {
        setError(ctx, 400,
            "Invalid maxResults format. Must be a positive integer");
        return;
      }
    }

    String nextTokenParam = getQueryParam(ctx, "nextToken", "next_token");
    if (nextTokenParam != null && !nextTokenParam.trim().isEmpty()) {
      // The token is forwarded as an opaque trimmed string. This layer never decodes it.
      requestBuilder.setNextToken(nextTokenParam.trim());
    }

    String sortByParam = getQueryParam(ctx, "sortBy", "sort_by");
    if (sortByParam != null && !sortByParam.trim().isEmpty()) {
      // sortBy is forwarded as given, without being checked against field names here.
      requestBuilder.setSortBy(sortByParam.trim());
    }

    String sortOrderParam = getQueryParam(ctx, "sortOrder", "sort_order");
    if (sortOrderParam != null && !sortOrderParam.trim().isEmpty()) {
      try {
        // Follows the same exact-name rule as statusFilter: "DESCENDING" is accepted and
        // "descending" is rejected.
        Common.SortOrder sortOrder = Common.SortOrder
            .valueOf(sortOrderParam.trim());
        requestBuilder.setSortOrder(sortOrder);
      } catch (IllegalArgumentException e) {
        setError(ctx, 400,
            "Invalid sortOrder value. Valid values are: ASCENDING, DESCENDING");
        return;
      }
    }

    MemoryOuterClass.ListMemoriesResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx))
            .listMemories(requestBuilder.build()),
        "list memories");
    if (grpcResponse == null) {
      return;
    }

    // Convert to REST response DTO
    List<MemoryResponse> memories = grpcResponse.getMemoriesList().stream()
        .map(RestMapper::toMemoryResponse)
        .toList();

    // hasNextToken separates an absent token from a set one. When it is absent, null is passed to
    // the DTO.
    String nextToken = grpcResponse.hasNextToken() ? grpcResponse.getNextToken() : null;
    ListMemoriesResponse restResponse = new ListMemoriesResponse(memories, nextToken);
    ctx.json(restResponse);
  }

  /**
   * Handle DELETE /v1/memories/{id}
   */
  @OpenApi(
      path = "/v1/memories/{id}",
      methods = HttpMethod.DELETE,
      summary = "Delete a memory",
      description = "Permanently deletes a memory and its associated chunks. " +
          "This operation cannot be undone and immediately removes the memory record from the database. " +
          "IDEMPOTENCY: This operation is safe to retry - may return NOT_FOUND if the memory was already deleted or never existed. " +
          "Requires DELETE_MEMORY_OWN permission for memories in spaces you own (or DELETE_MEMORY_ANY for admin users to delete any memory). " +
          "Side effects include permanent removal of the memory record and all associated chunk data.",
      operationId = "deleteMemory",
      tags = {"Memories"},
      pathParams = @OpenApiParam(
          name = "id",
          description = "The unique identifier of the memory to delete",
          required = true,
          type = String.class,
          example = "550e8400-e29b-41d4-a716-446655440000"
      ),
      responses = {
          @OpenApiResponse(
              status = "204",
              description = "Memory successfully deleted"
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - memory ID in invalid format"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to delete this memory"
          ),
          @OpenApiResponse(
              status = "404",
              description = "Not found - memory with the specified ID does not exist"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleDeleteMemory(Context ctx) {
    String memoryIdHex = ctx.pathParam("id");
    Logger.info("REST DeleteMemory request for ID: {}", memoryIdHex);

    // Convert hex memory ID to bytes with error handling
    StatusOr<ByteString> memoryIdOr = convertHexToUuidBytes(memoryIdHex);
    if (memoryIdOr.isNotOk()) {
      // An unparseable id is rejected before any delete call, so a malformed id cannot reach the
      // service.
      setError(ctx, 400, "Invalid memory ID format");
      return;
    }

    // Call gRPC service - may throw an exception
    Boolean deleted = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> {
          memoryService.withInterceptors(attachApiKey(ctx)).deleteMemory(
              MemoryOuterClass.DeleteMemoryRequest.newBuilder()
                  .setMemoryId(memoryIdOr.getValue())
                  .build()
          );
          // The deleteMemory result is not used; true marks success, since the wrapper returns
          // null after it has written an error response.
          return true;
        },
        "delete memory");
    // Success gives 204 with no body. The service's delete reply carries nothing this route
    // returns.
    if (deleted != null) {
      ctx.status(204);
    }
  }

  /**
   * Handle POST /v1/memories:batchCreate
   */
  @OpenApi(
      path = "/v1/memories:batchCreate",
      methods = HttpMethod.POST,
      summary = "Create multiple memories in a batch",
      description = "Creates multiple memories in a single operation, with individual success/failure results.",
      operationId = "batchCreateMemory",
      tags = {"Memories"},
      requestBody = @OpenApiRequestBody(
          description = "Batch memory creation details. Accepts application/json or multipart/form-data with a requests part "
              + "and one file part per request.",
          required = true,
          content = {
              @OpenApiContent(from = BatchCreateMemoryRequest.class),
              @OpenApiContent(
                  mimeType = "multipart/form-data",
                  properties = {
                      @OpenApiContentProperty(name = MULTIPART_REQUESTS_FIELD, from = CreateMemoryRequest.class,
                          isArray = true),
                      @OpenApiContentProperty(name = "file", type = "string", format = "binary")
                  }
              )
          }
      ),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Results of batch memory creation operation",
              content = @OpenApiContent(from = BatchMemoryResponse.class)
          ),
          @OpenApiResponse(
              status = "207",
              description = "Multi-Status - partial success in batch operation",
              content = @OpenApiContent(from = BatchMemoryResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - issues with one or more requests"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to create memories"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleBatchCreateMemory(Context ctx) {
    Logger.info("REST BatchCreateMemory request");

    // As with single creation, multipart bodies switch to a path where each request's bytes come
    // from a file part.
    if (ctx.isMultipartFormData()) {
      handleBatchCreateMemoryMultipart(ctx);
      return;
    }

    // Parse request with error handling
    BatchCreateMemoryRequest batchRequest;
    try {
      batchRequest = ctx.bodyAsClass(BatchCreateMemoryRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    // Build batch gRPC request
    MemoryOuterClass.BatchCreateMemoryRequest grpcRequest;
    try {
      // A validation failure in fromBatchDto rejects the whole batch with 400 before anything is
      // sent, so no partial batch reaches the service from this step.
      grpcRequest = MemoryRequestBuilder.fromBatchDto(batchRequest);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // Call gRPC service - may throw an exception
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).batchCreateMemory(grpcRequest),
        "batch create memory");
    if (response == null) {
      return;
    }

    // Build unified response
    List<Map<String, Object>> resultMaps = new ArrayList<>();
    // One entry is emitted per service result, in the service's order. Each is either success with
    // the mapped memory or failure with the status code and message. A result holding neither
    // becomes a synthetic code-500 failure, so the list length still matches the result count.
    for (MemoryOuterClass.MemoryOrStatus result : response.getResultsList()) {
      if (result.hasMemory()) {
        resultMaps.add(Map.of(
            "success", true,
            "memory", RestMapper.toMemoryResponse(result.getMemory())
        ));
      } else if (result.hasStatus()) {
        resultMaps.add(Map.of(
            "success", false,
            "error", Map.of(
                "code", result.getStatus().getCode(),
                "message", result.getStatus().getMessage()
            )
        ));
      } else {
        // This case should ideally not happen if the oneof is properly populated
        resultMaps.add(Map.of(
            "success", false,
            "error", Map.of(
                "code", 500,
                "message", "Unknown result type"
            )
        ));
      }
    }

    // Per-item failures appear only inside results. The HTTP status is not changed to reflect
    // them.
    ctx.json(Map.of("results", resultMaps));
  }

  private void handleBatchCreateMemoryMultipart(Context ctx) {
    String requestsJson = ctx.formParam(MULTIPART_REQUESTS_FIELD);
    if (requestsJson == null || requestsJson.trim().isEmpty()) {
      setError(ctx, 400, "Missing multipart field: " + MULTIPART_REQUESTS_FIELD);
      return;
    }

    List<CreateMemoryRequest> requests;
    try {
      requests = parseMultipartRequests(ctx, requestsJson);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON requests part: " + e.getMessage());
      return;
    }
    // Both null and an empty list are refused, because there is nothing to create.
    if (requests == null || requests.isEmpty()) {
      setError(ctx, 400, "Requests array cannot be null or empty");
      return;
    }

    ValidationErrors errors = new ValidationErrors();
    // The first pass checks the form as a whole. It counts every uploaded part and flags any field
    // name carrying more than one file, for example two files both named "doc".
    Map<String, List<UploadedFile>> fileMap = ctx.uploadedFileMap();
    int totalFiles = 0;
    for (Map.Entry<String, List<UploadedFile>> entry : fileMap.entrySet()) {
      List<UploadedFile> files = entry.getValue();
      totalFiles += files.size();
      if (files.size() > 1) {
        errors.add("files", "Multiple files provided for field '" + entry.getKey() + "'");
      }
    }
    // An empty form is reported directly, in addition to whatever per-request errors the loop
    // below adds.
    if (totalFiles == 0) {
      errors.add("files", "At least one file part is required");
    }

    // A single request with a single file may omit fileField
    boolean allowImplicit = requests.size() == 1 && totalFiles == 1;
    // When implicit use is allowed, the single field present in the form supplies the file. For
    // example, one request without fileField plus one part named "upload" resolves to "upload".
    String implicitField = allowImplicit && !fileMap.isEmpty() ? fileMap.keySet().iterator().next() : null;

    UploadedFile[] filesByIndex = new UploadedFile[requests.size()];
    Set<String> usedFields = new HashSet<>();
    // The second pass maps each request index to exactly one part. A request is skipped after its
    // first error, so each index reports at most one file problem.
    for (int i = 0; i < requests.size(); i++) {
      CreateMemoryRequest request = requests.get(i);
      if (request == null) {
        errors.add("requests[" + i + "]", "Request cannot be null");
        continue;
      }

      String fileField = normalizeFileField(request.fileField());
      if (fileField == null) {
        // Outside the implicit case every request must name its part, even when the counts of
        // requests and files happen to match.
        if (!allowImplicit) {
          errors.add("requests[" + i + "].fileField", "fileField is required when multiple files are uploaded");
          continue;
        }
        fileField = implicitField;
      }

      List<UploadedFile> files = fileMap.get(fileField);
      if (files == null || files.isEmpty()) {
        errors.add("requests[" + i + "].fileField", "No file part named '" + fileField + "'");
        continue;
      }
      if (files.size() > 1) {
        errors.add("requests[" + i + "].fileField", "Multiple files provided for '" + fileField + "'");
        continue;
      }
      // Set.add returns false for a repeat. If requests 0 and 1 both name "a", request 1 gets the
      // "already used" error, so one part backs at most one memory.
      if (!usedFields.add(fileField)) {
        errors.add("requests[" + i + "].fileField", "File part '" + fileField + "' is already used by another request");
        continue;
      }
      filesByIndex[i] = files.get(0);
    }

    // All structural errors from both passes are returned together, before any file content is
    // read.
    try {
      errors.throwIfPresent();
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // Conversion errors are collected per item and prefixed with the index, so a "spaceId" error
    // on the third request becomes "requests[2].spaceId". Valid items are still built, but any
    // error stops the whole batch before the call.
    ValidationErrors itemErrors = new ValidationErrors();
    MemoryOuterClass.BatchCreateMemoryRequest.Builder batchBuilder =
        MemoryOuterClass.BatchCreateMemoryRequest.newBuilder();
    for (int i = 0; i < requests.size(); i++) {
      CreateMemoryRequest request = requests.get(i);
      UploadedFile file = filesByIndex[i];
      // Every index left null by the second pass recorded an error there, so this 500 is reached
      // only if those checks change.
      if (file == null) {
        setError(ctx, 500, "Missing file part for request index " + i);
        return;
      }

      byte[] contentBytes;
      try {
        // Each file is read fully into memory, so the whole batch's content is held at once until
        // the request is built and sent. A read failure aborts the whole batch with 500.
        contentBytes = readUploadedFile(file);
      } catch (IOException e) {
        setError(ctx, 500, "Failed to read uploaded file: " + e.getMessage());
        return;
      }

      String filename = normalizeFilename(file.filename());
      String fallbackContentType = file.contentType();
      try {
        MemoryOuterClass.CreateMemoryRequest grpcRequest =
            MemoryRequestBuilder.fromDtoWithBinary(request, contentBytes, fallbackContentType, filename);
        batchBuilder.addRequests(grpcRequest);
      } catch (ValidationException ve) {
        for (ValidationException.ValidationError error : ve.getErrors()) {
          itemErrors.add("requests[" + i + "]." + error.field(), error.message());
        }
      }
    }

    try {
      itemErrors.throwIfPresent();
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // One call sends every converted item. Items were appended by index, so their order matches
    // the requests array.
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).batchCreateMemory(batchBuilder.build()),
        "batch create memory");
    if (response == null) {
      return;
    }

    // Results are mapped exactly as in the JSON batch path.
    List<Map<String, Object>> resultMaps = new ArrayList<>();
    for (MemoryOuterClass.MemoryOrStatus result : response.getResultsList()) {
      if (result.hasMemory()) {
        resultMaps.add(Map.of(
            "success", true,
            "memory", RestMapper.toMemoryResponse(result.getMemory())
        ));
      } else if (result.hasStatus()) {
        resultMaps.add(Map.of(
            "success", false,
            "error", Map.of(
                "code", result.getStatus().getCode(),
                "message", result.getStatus().getMessage()
            )
        ));
      } else {
        resultMaps.add(Map.of(
            "success", false,
            "error", Map.of(
                "code", 500,
                "message", "Unknown result type"
            )
        ));
      }
    }

    ctx.json(Map.of("results", resultMaps));
  }

  /**
   * Handle POST /v1/memories:batchGet
   */
  @OpenApi(
      path = "/v1/memories:batchGet",
      methods = HttpMethod.POST,
      summary = "Get multiple memories by ID",
      description = "Retrieves multiple memories in a single operation, with individual success/failure results.",
      operationId = "batchGetMemory",
      tags = {"Memories"},
      requestBody = @OpenApiRequestBody(
          description = "Batch memory retrieval details",
          required = true,
          content = @OpenApiContent(from = BatchGetMemoryRequest.class)
      ),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Results of batch memory retrieval operation",
              content = @OpenApiContent(from = BatchMemoryResponse.class)
          ),
          @OpenApiResponse(
              status = "207",
              description = "Multi-Status - partial success in batch operation",
              content = @OpenApiContent(from = BatchMemoryResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - issues with one or more memory IDs"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to access one or more memories"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleBatchGetMemory(Context ctx) {
    Logger.info("REST BatchGetMemory request");

    // Parse request with error handling
    BatchGetMemoryRequest batchRequest;
    try {
      batchRequest = ctx.bodyAsClass(BatchGetMemoryRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    // Build batch gRPC request
    MemoryOuterClass.BatchGetMemoryRequest grpcRequest;
    try {
      // fromBatchGetDto converts the ids. Any failure rejects the whole batch with 400 before the
      // service is called.
      grpcRequest = MemoryRequestBuilder.fromBatchGetDto(batchRequest);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // Call gRPC service - may throw an exception
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).batchGetMemory(grpcRequest),
        "batch get memory");
    if (response == null) {
      return;
    }

    // Build unified response
    List<Map<String, Object>> resultMaps = new ArrayList<>();
    // A missing memoryIds list is treated as empty, so the count comparison below still works.
    List<@Nullable String> originalIds = batchRequest.memoryIds();
    if (originalIds == null) {
      originalIds = List.of();
    }

    // Check if results count matches request count
    if (response.getResultsCount() == originalIds.size()) {
      // Normal case - match each result with its request ID
      for (int i = 0; i < originalIds.size(); i++) {
        var result = response.getResults(i);
        if (result.hasMemory()) {
          resultMaps.add(Map.of(
              "success", true,
              "memory", RestMapper.toMemoryResponse(result.getMemory())
          ));
        } else if (result.hasStatus()) {
          resultMaps.add(Map.of(
              "success", false,
              "memoryId", originalIds.get(i),
              "error", Map.of(
                  "code", result.getStatus().getCode(),
                  "message", result.getStatus().getMessage()
              )
          ));
        } else {
          resultMaps.add(Map.of(
              "success", false,
              "memoryId", originalIds.get(i),
              "error", Map.of(
                  "code", 500,
                  "message", "Unknown result type"
              )
          ));
        }
      }
    } else {
      // When the counts differ, position no longer identifies the request. Failures are then
      // reported without a memoryId, and results holding neither a memory nor a status are left
      // out.
      Logger.warn("Results count {} does not match request count {}",
          response.getResultsCount(), originalIds.size());
      // Fall back to processing results as they come
      for (var result : response.getResultsList()) {
        if (result.hasMemory()) {
          resultMaps.add(Map.of(
              "success", true,
              "memory", RestMapper.toMemoryResponse(result.getMemory())
          ));
        } else if (result.hasStatus()) {
          resultMaps.add(Map.of(
              "success", false,
              "error", Map.of(
                  "code", result.getStatus().getCode(),
                  "message", result.getStatus().getMessage()
              )
          ));
        }
      }
    }

    ctx.json(Map.of("results", resultMaps));
  }

  /**
   * Handle POST /v1/memories:batchDelete
   */
  @OpenApi(
      path = "/v1/memories:batchDelete",
      methods = HttpMethod.POST,
      summary = "Delete multiple memories by ID",
      description = "Deletes multiple memories in a single operation, with success/failure results for each ID.",
      operationId = "batchDeleteMemory",
      tags = {"Memories"},
      requestBody = @OpenApiRequestBody(
          description = "Batch memory deletion details",
          required = true,
          content = @OpenApiContent(from = BatchDeleteMemoryRequest.class)
      ),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Results of batch memory deletion operation",
              content = @OpenApiContent(from = BatchMemoryResponse.class)
          ),
          @OpenApiResponse(
              status = "207",
              description = "Multi-Status - partial success in batch operation",
              content = @OpenApiContent(from = BatchMemoryResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - issues with one or more memory IDs"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to delete one or more memories"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleBatchDeleteMemory(Context ctx) {
    Logger.info("REST BatchDeleteMemory request");

    // Parse request with error handling
    BatchDeleteMemoryRequest batchRequest;
    try {
      batchRequest = ctx.bodyAsClass(BatchDeleteMemoryRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    // Build batch gRPC request
    MemoryOuterClass.BatchDeleteMemoryRequest grpcRequest;
    try {
      // As with the other batch routes, a builder validation failure rejects the whole request
      // before the service is called.
      grpcRequest = MemoryRequestBuilder.fromBatchDeleteDto(batchRequest);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // Call gRPC service - may throw an exception
    var response = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> memoryService.withInterceptors(attachApiKey(ctx)).batchDeleteMemory(grpcRequest),
        "batch delete memory");
    if (response == null) {
      return;
    }

    // Build unified response
    List<Map<String, Object>> resultMaps = new ArrayList<>();
    for (var result : response.getResultsList()) {
      // A HashMap is used because the error key is added only for failures.
      Map<String, Object> resultMap = new HashMap<>();
      resultMap.put("success", result.getSuccess());
      // The id comes from the service's own result rather than from the request list, so entries
      // stay correct whatever order they arrive in.
      resultMap.put("memoryId", UuidUtil.bytesToHex(result.getMemoryId().toByteArray()));
      
      if (!result.getSuccess()) {
        resultMap.put("error", Map.of(
            "code", result.getError().getCode(),
            "message", result.getError().getMessage()
        ));
      }
      
      resultMaps.add(resultMap);
    }

    ctx.json(Map.of("results", resultMaps));
  }

  /**
   * Handle GET /v1/memories:retrieve
   */
  @OpenApi(
      path = "/v1/memories:retrieve",
      methods = HttpMethod.GET,
      summary = "Stream semantic memory retrieval",
      description = "Streams semantic retrieval results based on query and context. Supports SSE (text/event-stream) and NDJSON (application/x-ndjson) formats.",
      operationId = "retrieveMemory",
      tags = {"Memories"},
      queryParams = {
          @OpenApiParam(
              name = "message",
              description = "Primary query/message for semantic search",
              required = true,
              type = String.class,
              example = "How do I implement vector search?"
          ),
          @OpenApiParam(
              name = "spaceIds",
              description = "Comma-separated list of space UUIDs to search within",
              required = false,
              type = String.class,
              example = "550e8400-e29b-41d4-a716-446655440000,550e8400-e29b-41d4-a716-446655440001"
          ),
          @OpenApiParam(
              name = "filter",
              description = "Optional filter expression applied to every space ID supplied via the query parameter. "
                  + "Use the POST variant if you need distinct filters per space.",
              required = false,
              type = String.class,
              example = "CAST(val('$.effectiveDate') AS DATE) >= CAST('2024-10-01' AS DATE)"
          ),
          @OpenApiParam(
              name = "requestedSize",
              description = "Maximum number of memories to retrieve",
              required = false,
              type = Integer.class,
              example = "10"
          ),
          @OpenApiParam(
              name = "fetchMemory",
              description = "Whether to fetch memory definitions (defaults to true)",
              required = false,
              type = Boolean.class,
              example = "true"
          ),
          @OpenApiParam(
              name = "fetchMemoryContent",
              description = "Whether to fetch original content for memories (defaults to false)",
              required = false,
              type = Boolean.class,
              example = "false"
          ),
          @OpenApiParam(
              name = "postProcessorRerankerId",
              description = "UUID of reranker to use for ChatPostProcessor (enables post-processing). Legacy alias: pp_reranker_id.",
              required = false,
              type = String.class,
              example = "550e8400-e29b-41d4-a716-446655440000"
          ),
          @OpenApiParam(
              name = "postProcessorLlmId",
              description = "UUID of LLM to use for ChatPostProcessor generation. Legacy alias: pp_llm_id.",
              required = false,
              type = String.class,
              example = "550e8400-e29b-41d4-a716-446655440001"
          ),
          @OpenApiParam(
              name = "postProcessorRelevanceThreshold",
              description = "Minimum relevance score for ChatPostProcessor (default: 0.5). Legacy alias: pp_relevance_threshold.",
              required = false,
              type = Double.class,
              example = "0.5"
          ),
          @OpenApiParam(
              name = "postProcessorLlmTemp",
              description = "LLM temperature for ChatPostProcessor generation (default: 0.3). Legacy alias: pp_llm_temp.",
              required = false,
              type = Double.class,
              example = "0.3"
          ),
          @OpenApiParam(
              name = "postProcessorMaxResults",
              description = "Maximum results for ChatPostProcessor (default: 10). Legacy alias: pp_max_results.",
              required = false,
              type = Integer.class,
              example = "10"
          ),
          @OpenApiParam(
              name = "postProcessorChronologicalResort",
              description = "Whether ChatPostProcessor should resort by creation time (default: true). Legacy alias: pp_chronological_resort.",
              required = false,
              type = Boolean.class,
              example = "true"
          )
      },
      headers = {
          @OpenApiParam(
              name = "Accept",
              description = "Response format: 'text/event-stream' for Server-Sent Events or 'application/x-ndjson' for newline-delimited JSON",
              required = false,
              type = String.class,
              example = "application/x-ndjson"
          )
      },
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Streaming memory retrieval results (supports both SSE and NDJSON formats)",
              content = {
                  @OpenApiContent(mimeType = "text/event-stream", from = RetrieveMemoryEvent.class),
                  @OpenApiContent(mimeType = "application/x-ndjson", from = RetrieveMemoryEvent.class)
              }
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - missing or invalid parameters"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to retrieve memories"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleRetrieveMemory(Context ctx) {
    Logger.info("REST RetrieveMemory streaming request");

    MemoryOuterClass.RetrieveMemoryRequest request;
    try {
      // Query values are gathered as raw strings, mostly under both camelCase and snake_case
      // names; parsing and validation are left to fromQueryParams. Each post-processor setting is
      // looked up under three names: the full camelCase name plus two short pp forms.
      request = RetrieveMemoryRequestBuilder.fromQueryParams(
          new RetrieveMemoryRequestBuilder.QueryParams(
              ctx.queryParam("message"),
              getQueryParam(ctx, "spaceIds", "space_ids"),
              ctx.queryParam("filter"),
              getQueryParam(ctx, "requestedSize", "requested_size"),
              getQueryParam(ctx, "fetchMemory", "fetch_memory"),
              getQueryParam(ctx, "fetchMemoryContent", "fetch_memory_content"),
              getQueryParamWithAliases(ctx, "postProcessorRerankerId", "ppRerankerId", "pp_reranker_id"),
              getQueryParamWithAliases(ctx, "postProcessorLlmId", "ppLlmId", "pp_llm_id"),
              getQueryParamWithAliases(ctx, "postProcessorRelevanceThreshold", "ppRelevanceThreshold", "pp_relevance_threshold"),
              getQueryParamWithAliases(ctx, "postProcessorLlmTemp", "ppLlmTemp", "pp_llm_temp"),
              getQueryParamWithAliases(ctx, "postProcessorMaxResults", "ppMaxResults", "pp_max_results"),
              getQueryParamWithAliases(ctx, "postProcessorChronologicalResort", "ppChronologicalResort", "pp_chronological_resort")
          )
      );
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // Both retrieve routes end here with the same converter. They differ only in how the protobuf
    // request is built.
    handleRetrieveMemoryStream(ctx, request, RestMapper::toDto);
  }

  /**
   * Handles POST /v1/memories:retrieve with advanced JSON configuration support.
   * Supports context items and embedder weight overrides.
   *
   * @param ctx Javalin context for the request
   */
  @OpenApi(
      path = "/v1/memories:retrieve",
      methods = HttpMethod.POST,
      summary = "Advanced semantic memory retrieval with JSON",
      description = "Streams semantic retrieval results with full feature support including context items and embedder weight overrides. Supports SSE (text/event-stream) and NDJSON (application/x-ndjson) formats.",
      operationId = "retrieveMemoryAdvanced",
      tags = {"Memories"},
      requestBody = @OpenApiRequestBody(
          content = @OpenApiContent(from = RetrieveMemoryRequest.class),
          required = true,
          description = "Request body with query, context, and space configurations"
      ),
      headers = {
          @OpenApiParam(
              name = "Accept",
              description = "Response format: 'text/event-stream' for Server-Sent Events or 'application/x-ndjson' for newline-delimited JSON",
              required = false,
              type = String.class,
              example = "application/x-ndjson"
          )
      },
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Successfully started streaming retrieval results",
              content = {
                  @OpenApiContent(mimeType = "text/event-stream", from = RetrieveMemoryEvent.class),
                  @OpenApiContent(mimeType = "application/x-ndjson", from = RetrieveMemoryEvent.class)
              }
          ),
          @OpenApiResponse(
              status = "400",
              description = "Bad request - invalid query parameters or request body"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to retrieve memories"
          )
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleRetrieveMemoryAdvanced(Context ctx) {
    Logger.info("REST RetrieveMemory (POST) streaming request");

    RetrieveMemoryRequest requestDto;
    try {
      requestDto = ctx.bodyAsClass(RetrieveMemoryRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    MemoryOuterClass.RetrieveMemoryRequest request;
    try {
      // fromDto maps the JSON body, which can carry per-space settings the query form cannot
      // express. Its ValidationException becomes a 400 JSON body.
      request = RetrieveMemoryRequestBuilder.fromDto(requestDto);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    handleRetrieveMemoryStream(ctx, request, RestMapper::toDto);
  }

  /**
   * Shared streaming handler for retrieve memory endpoints.
   * @param ctx Javalin HTTP context
   * @param request the gRPC retrieve memory request
   * @param eventConverter converter for RetrieveMemoryEvent to DTO
   */
  private void handleRetrieveMemoryStream(
      Context ctx,
      MemoryOuterClass.RetrieveMemoryRequest request,
      Function<MemoryOuterClass.RetrieveMemoryEvent, Object> eventConverter) {
    // Determine response format
    String acceptHeader = ctx.header("Accept");
    // The Accept header fixes the framing once for the whole stream. When StreamContentNegotiation
    // finds no request for SSE, NDJSON is used.
    boolean useSSE = StreamContentNegotiation.clientWantsSse(acceptHeader);

    // Stream asynchronously; the writer is flushed and closed in the onCompleted callback from gRPC.
    ctx.async(() -> {
      // The async task keeps the HTTP exchange open until it finishes. That is why it blocks on
      // the latch below instead of returning right after starting the call.
      try {
        // Safety check - don't attempt to stream if response already started
        if (ctx.res().isCommitted()) {
          Logger.warn("Response already committed, skipping streaming");
          return;
        }

        // Released by onError or onCompleted. countDown on a latch already at zero does nothing,
        // so both callbacks firing is harmless.
        CountDownLatch completionLatch = new CountDownLatch(1);
        // Holds the most recent failure from any callback. It is read only after the latch opens.
        AtomicReference<@Nullable Exception> errorRef = new AtomicReference<>();
        // Stays null until the first event arrives, so it doubles as a flag that headers were
        // sent. The code after the wait uses it to choose between a proper error response and a
        // log entry.
        AtomicReference<@Nullable HttpServletResponse> responseRef = new AtomicReference<>();

        // Headers are written once, on the first streamed event
        Runnable writeHeaders = () -> {
          // compareAndSet succeeds only once, so the content type, SSE cache headers and status
          // 200 are set on the first event and never again.
          if (responseRef.compareAndSet(null, ctx.res())) {
            if (useSSE) {
              ctx.contentType("text/event-stream; charset=utf-8");
              ctx.header("Cache-Control", "no-cache");
              ctx.header("Connection", "keep-alive");
            } else {
              ctx.contentType("application/x-ndjson; charset=utf-8");
            }
            // Status and headers must be set before the first write and flush, which commits the
            // response.
            ctx.status(200);
          }
        };

        StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver =
            new StreamObserver<MemoryOuterClass.RetrieveMemoryEvent>() {
              @Override
              public void onNext(MemoryOuterClass.RetrieveMemoryEvent event) {
                try {
                  // Headers are written lazily. A call that fails before any event can therefore
                  // still be answered with an error status instead of an empty 200 stream.
                  writeHeaders.run();

                  HttpServletResponse response = responseRef.get();
                  // writeHeaders has already set the reference, so this guard does not trigger in
                  // normal flow.
                  if (response == null) {
                    return;
                  }
                  PrintWriter writer = response.getWriter();

                  // Each event is converted and serialised without indentation. The resulting JSON
                  // holds no raw line breaks, as both an NDJSON line and a single SSE data line
                  // require.
                  Object eventDto = eventConverter.apply(event);
                  String jsonLine = objectMapper.writeValueAsString(eventDto);

                  // For an event serialised as {"x":1}, SSE sends "event: item", then "data:
                  // {"x":1}", then a blank line that ends the event.
                  if (useSSE) {
                    // SSE format: "event: item\ndata: {...}\n\n"
                    writer.write("event: item\n");
                    writer.write("data: " + jsonLine + "\n\n");
                  } else {
                    // NDJSON format: "{...}\n"
                    writer.write(jsonLine + "\n");
                  }
                  // Flushing after every event pushes each result to the client as soon as it
                  // arrives. After the first flush the status can no longer change.
                  writer.flush();
                } catch (IOException e) {
                  Logger.error(e, "Error writing streaming response");
                  errorRef.set(e);
                  // A write or conversion failure is routed through onError, so the latch opens
                  // and the waiting task can finish.
                  onError(e);
                } catch (Exception e) {
                  Logger.error(e, "Error processing streaming event");
                  errorRef.set(e);
                  onError(e);
                }
              }

              @Override
              public void onError(Throwable t) {
                Logger.error(t, "gRPC streaming error");
                // Throwables that are not Exceptions, such as Errors, are wrapped so errorRef
                // holds a single type.
                if (t instanceof Exception) {
                  errorRef.set((Exception) t);
                } else {
                  errorRef.set(new Exception(t));
                }
                // Releasing the latch here ends the wait. The stream is not closed in this
                // callback; the code after the wait decides what the client sees.
                completionLatch.countDown();
              }

              @Override
              public void onCompleted() {
                try {
                  HttpServletResponse response = responseRef.get();
                  // A stream that completes without any event never set headers, so nothing is
                  // written here. The task then returns with no body and whatever status the
                  // context already holds.
                  if (response == null) {
                    Logger.warn("HttpServletResponse is unexpectedly null.");
                    completionLatch.countDown();
                    return;
                  }
                  PrintWriter writer = response.getWriter();
                  if (writer != null) {
                    if (useSSE) {
                      // Send a close event for SSE
                      writer.write("event: close\n");
                      // Only SSE gets a closing event with a completed marker. NDJSON simply ends
                      // when the writer closes.
                      writer.write("data: {\"type\":\"completed\"}\n\n");
                    }
                    writer.flush();
                    // Closing the writer ends the HTTP body for the client.
                    writer.close();
                  }
                } catch (Exception e) {
                  Logger.error(e, "Error closing streaming response");
                  errorRef.set(e);
                }
                // The count-down sits after the try, so the waiting task is released even when
                // flushing or closing failed.
                completionLatch.countDown();
              }
            };

        // Start the gRPC streaming call
        memoryServiceAsync.withInterceptors(attachApiKey(ctx)).retrieveMemory(request, responseObserver);

        // Wait for completion
        completionLatch.await();

        // Only handle errors if no response was sent yet
        Exception error = errorRef.get();
        // Reached once the latch opens after the streaming call. The call returns at once and its
        // events arrive on gRPC threads through the observer, so any error found here came from
        // onNext, onError or onCompleted.
        if (error != null) {
          // If no event was ever written and nothing is committed, the failure becomes a normal
          // error response through handleGrpcException, as when a call is rejected before its
          // first event. Once an event was flushed the 200 is fixed, so the error is only logged.
          if (responseRef.get() == null && !ctx.res().isCommitted()) {
            // No response sent yet, we can still return an error
            GrpcErrorHandler.handleGrpcException(ctx, error, "streaming memory retrieval");
          } else {
            // Response already started, just log the error
            Logger.error(error, "Error during streaming (response already committed)");
          }
        }
      } catch (Exception e) {
        // Covers failures outside the callbacks, including an interrupted wait on the latch. The
        // same committed check chooses between an error response and a log entry.
        if (!ctx.res().isCommitted()) {
          GrpcErrorHandler.handleGrpcException(ctx, e, "streaming memory retrieval");
        } else {
          Logger.error(e, "Unexpected error during streaming (response already committed)");
        }
      }
    });
  }
}
