/*
 * Exposes embedder configurations over REST, turning each HTTP request into one blocking gRPC call
 * to the embedder service and mapping the proto reply through RestMapper. Create, list and update
 * build their gRPC requests through EmbedderRequestBuilder, and a ValidationException from it
 * becomes a 400 with that exception's JSON. Get and delete instead parse the path ID with
 * convertHexToUuidBytes and answer a bad ID through setError. Every call goes through
 * GrpcErrorHandler.executeGrpcCall on a per-request stub carrying the caller's key from
 * attachApiKey, and a null result ends the handler with no further writes. The base stub is the
 * only state shared across requests.
 */
package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateEmbedderRequest;
import com.lanvivio.rest.dto.EmbedderResponse;
import com.lanvivio.rest.dto.ListEmbeddersRequest;
import com.lanvivio.rest.dto.ListEmbeddersResponse;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.UpdateEmbedderRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;

import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tinylog.Logger;

/**
 * REST adapter for the EmbedderService.
 * Translates REST API calls to gRPC service calls.
 */
public class EmbedderServiceRestAdapter implements RestAdapter {

    /** Never changed; each call derives a stub carrying the caller's API key. */
    private final EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService;

    public EmbedderServiceRestAdapter(EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService) {
        this.embedderService = embedderService;
    }

    /**
     * ApiBuilder's static methods only work inside a Javalin routes block. GET /v1/embedders and
     * GET /v1/embedders/{id} are separate paths, so list and get never compete for a request.
     */
    @Override
    public void registerRoutes() {
        ApiBuilder.post("/v1/embedders", this::handleCreateEmbedder);
        ApiBuilder.get("/v1/embedders/{id}", this::handleGetEmbedder);
        ApiBuilder.get("/v1/embedders", this::handleListEmbedders);
        ApiBuilder.put("/v1/embedders/{id}", this::handleUpdateEmbedder);
        ApiBuilder.delete("/v1/embedders/{id}", this::handleDeleteEmbedder);
    }

    /**
     * The annotation only feeds the generated OpenAPI document; no permission described in it is
     * checked in this handler.
     */
    @OpenApi(
        path = "/v1/embedders",
        methods = HttpMethod.POST,
        summary = "Create a new embedder",
        description = "Creates an embedder configuration: a connection to an embedding provider used to vectorize " +
                     "the memories of the spaces that reference it. " +
                     "Returns HTTP 409 Conflict if an identical embedder already exists for the owner. " +
                     "Requires CREATE_EMBEDDER_OWN permission (or CREATE_EMBEDDER_ANY to set another ownerId).",
        operationId = "createEmbedder",
        tags = {"Embedders"},
        requestBody = @OpenApiRequestBody(
            description = "Embedder configuration details",
            required = true,
            content = @OpenApiContent(from = CreateEmbedderRequest.class)
        ),
        responses = {
            @OpenApiResponse(
                status = "201",
                description = "Successfully created embedder with Location header",
                content = @OpenApiContent(from = EmbedderResponse.class),
                headers = @OpenApiParam(
                    name = "Location",
                    description = "URL of the created embedder resource",
                    example = "/v1/embedders/550e8400-e29b-41d4-a716-446655440000"
                )
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - missing required fields or invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to create embedders"),
            @OpenApiResponse(status = "409", description = "Conflict - an identical embedder already exists")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleCreateEmbedder(Context ctx) {
        Logger.info("REST CreateEmbedder request");

        CreateEmbedderRequest requestDto;
        try {
            // An empty body is not given special treatment here, so any body that cannot be mapped
            // onto CreateEmbedderRequest gets a 400 carrying the parser's message.
            requestDto = ctx.bodyAsClass(CreateEmbedderRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        EmbedderOuterClass.CreateEmbedderRequest grpcRequest;
        try {
            // A ValidationException from fromDto is answered with the exception's own JSON before
            // any gRPC call is made.
            grpcRequest = EmbedderRequestBuilder.fromDto(requestDto);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        // withInterceptors gives a new stub for this request only, so the shared field never
        // carries a caller's key.
        EmbedderOuterClass.Embedder response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> embedderService.withInterceptors(attachApiKey(ctx)).createEmbedder(grpcRequest), "create embedder");
        // A null result means the call produced nothing, and the handler returns without touching
        // the response.
        if (response == null) return;

        // The Location path uses the embedder ID from the service's reply, rendered as hex by
        // UuidUtil.bytesToHex, and the body is the mapped embedder.
        ctx.status(201)
           .header("Location", "/v1/embedders/" + UuidUtil.bytesToHex(response.getEmbedderId().toByteArray()))
           .json(RestMapper.toEmbedderResponse(response));
    }

    @OpenApi(
        path = "/v1/embedders/{id}",
        methods = HttpMethod.GET,
        summary = "Get an embedder by ID",
        description = "Retrieves an embedder configuration. Credentials are never included in the response. " +
                     "Requires READ_EMBEDDER_OWN permission for embedders you own (or READ_EMBEDDER_ANY).",
        operationId = "getEmbedder",
        tags = {"Embedders"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the embedder",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully retrieved embedder",
                content = @OpenApiContent(from = EmbedderResponse.class)),
            @OpenApiResponse(status = "400", description = "Invalid request - embedder ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to view this embedder"),
            @OpenApiResponse(status = "404", description = "Not found - embedder with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleGetEmbedder(Context ctx) {
        String embedderIdHex = ctx.pathParam("id");
        Logger.info("REST GetEmbedder request for ID: {}", embedderIdHex);

        // The ID is parsed here rather than by a request builder. A bad ID therefore gets
        // setError's plain message instead of ValidationException JSON, and the service is never
        // called.
        StatusOr<ByteString> embedderIdOr = convertHexToUuidBytes(embedderIdHex);
        if (embedderIdOr.isNotOk()) {
            setError(ctx, 400, "Invalid embedder ID format");
            return;
        }
        EmbedderOuterClass.GetEmbedderRequest grpcRequest =
            EmbedderOuterClass.GetEmbedderRequest.newBuilder().setEmbedderId(embedderIdOr.getValue()).build();

        EmbedderOuterClass.Embedder response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> embedderService.withInterceptors(attachApiKey(ctx)).getEmbedder(grpcRequest), "get embedder");
        // A null result means the call produced nothing, and the handler returns without touching
        // the response.
        if (response == null) return;

        ctx.json(RestMapper.toEmbedderResponse(response));
    }

    @OpenApi(
        path = "/v1/embedders",
        methods = HttpMethod.GET,
        summary = "List embedders",
        description = "Lists the embedder configurations accessible to the caller, with optional filtering. " +
                     "Pagination is not supported - all matching results are returned. " +
                     "With LIST_EMBEDDER_OWN permission only your own embedders are shown; " +
                     "LIST_EMBEDDER_ANY allows filtering by any ownerId.",
        operationId = "listEmbedders",
        tags = {"Embedders"},
        queryParams = {
            @OpenApiParam(name = "ownerId", description = "Filter embedders by owner ID",
                required = false, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
            @OpenApiParam(name = "providerType", description = "Filter embedders by provider type (e.g., OPENAI, TEI, VLLM)",
                required = false, type = String.class, example = "OPENAI"),
            @OpenApiParam(name = "label.*", description = "Filter by label value; repeatable " +
                "(e.g., ?label.environment=production&label.team=nlp)",
                required = false, type = String.class, example = "?label.environment=production")
        },
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully retrieved embedders",
                content = @OpenApiContent(from = ListEmbeddersResponse.class)),
            @OpenApiResponse(status = "400", description = "Invalid request - invalid filter parameters"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to list embedders")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleListEmbedders(Context ctx) {
        Logger.info("REST ListEmbedders request");

        // Every query parameter named label.<key> goes into the selector map, keeping only the
        // first value of each. For example, ?label.team=nlp&label.team=ops&label.env=prod gives
        // {team=nlp, env=prod}. A bare label. with nothing after it yields an empty key, which is
        // passed on unchanged.
        Map<String, String> labelSelectors = new HashMap<>();
        ctx.queryParamMap().forEach((key, values) -> {
            if (key.startsWith("label.") && !values.isEmpty() && values.getFirst() != null) {
                labelSelectors.put(key.substring("label.".length()), values.getFirst());
            }
        });

        // Both the camelCase and snake_case names are handed to getQueryParam for each filter.
        String ownerId = getQueryParam(ctx, "ownerId", "owner_id");
        String providerTypeStr = getQueryParam(ctx, "providerType", "provider_type");
        ProviderType providerType = null;
        // A missing or empty providerType leaves providerType null, which means no provider
        // filter.
        if (!Strings.isNullOrEmpty(providerTypeStr)) {
            try {
                providerType = ProviderType.valueOf(providerTypeStr.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // An unknown name such as ?providerType=foo stops here with a 400, before the
                // builder or the service sees it.
                setError(ctx, 400, "Invalid providerType: " + providerTypeStr);
                return;
            }
        }

        EmbedderOuterClass.ListEmbeddersRequest grpcRequest;
        try {
            // ownerId reaches fromListDto as raw query text, and any ValidationException raised
            // while building the request becomes a 400.
            grpcRequest = EmbedderRequestBuilder.fromListDto(
                new ListEmbeddersRequest(ownerId, providerType, labelSelectors));
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        // The handler applies no filtering of its own beyond the request it sends.
        EmbedderOuterClass.ListEmbeddersResponse response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> embedderService.withInterceptors(attachApiKey(ctx)).listEmbedders(grpcRequest), "list embedders");
        if (response == null) return;

        // Every embedder in the reply is mapped and returned in one response, in the order the
        // service gave; there is no paging.
        List<EmbedderResponse> embedders = response.getEmbeddersList().stream()
            .map(RestMapper::toEmbedderResponse)
            .toList();
        ctx.json(new ListEmbeddersResponse(embedders));
    }

    @OpenApi(
        path = "/v1/embedders/{id}",
        methods = HttpMethod.PUT,
        summary = "Update an embedder",
        description = "Updates an embedder configuration. All fields are optional - only specified fields are updated. " +
                     "providerType, distributionType and ownerId cannot be changed. " +
                     "replaceLabels and mergeLabels are mutually exclusive. " +
                     "Requires UPDATE_EMBEDDER_OWN permission for embedders you own (or UPDATE_EMBEDDER_ANY).",
        operationId = "updateEmbedder",
        tags = {"Embedders"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the embedder to update",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        requestBody = @OpenApiRequestBody(
            description = "Embedder fields to update",
            required = true,
            content = @OpenApiContent(from = UpdateEmbedderRequest.class)
        ),
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully updated embedder",
                content = @OpenApiContent(from = EmbedderResponse.class)),
            @OpenApiResponse(status = "400", description = "Invalid request - invalid fields or label strategy conflict"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to update this embedder"),
            @OpenApiResponse(status = "404", description = "Not found - embedder with the specified ID does not exist"),
            @OpenApiResponse(status = "409", description = "Conflict - update would duplicate another embedder")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleUpdateEmbedder(Context ctx) {
        // The path ID stays as text and goes to fromUpdateDto with the body, unlike get and
        // delete, which parse the ID themselves first.
        String embedderIdHex = ctx.pathParam("id");
        Logger.info("REST UpdateEmbedder request for ID: {}", embedderIdHex);

        UpdateEmbedderRequest requestDto;
        try {
            // A body that cannot be mapped onto UpdateEmbedderRequest gets a 400 before the path
            // ID is examined at all.
            requestDto = ctx.bodyAsClass(UpdateEmbedderRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        EmbedderOuterClass.UpdateEmbedderRequest grpcRequest;
        try {
            grpcRequest = EmbedderRequestBuilder.fromUpdateDto(requestDto, embedderIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        // The service returns the updated embedder, which is sent back with Javalin's default 200
        // status.
        EmbedderOuterClass.Embedder response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> embedderService.withInterceptors(attachApiKey(ctx)).updateEmbedder(grpcRequest), "update embedder");
        if (response == null) return;

        ctx.json(RestMapper.toEmbedderResponse(response));
    }

    @OpenApi(
        path = "/v1/embedders/{id}",
        methods = HttpMethod.DELETE,
        summary = "Delete an embedder",
        description = "Permanently deletes an embedder configuration. " +
                     "Returns HTTP 409 Conflict while a space still uses the embedder. " +
                     "Requires DELETE_EMBEDDER_OWN permission for embedders you own (or DELETE_EMBEDDER_ANY).",
        operationId = "deleteEmbedder",
        tags = {"Embedders"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the embedder to delete",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        responses = {
            @OpenApiResponse(status = "204", description = "Embedder successfully deleted"),
            @OpenApiResponse(status = "400", description = "Invalid request - embedder ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to delete this embedder"),
            @OpenApiResponse(status = "404", description = "Not found - embedder with the specified ID does not exist"),
            @OpenApiResponse(status = "409", description = "Conflict - embedder is still used by a space")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleDeleteEmbedder(Context ctx) {
        String embedderIdHex = ctx.pathParam("id");
        Logger.info("REST DeleteEmbedder request for ID: {}", embedderIdHex);

        // ID parsing matches get: a bad ID ends with a 400 and no gRPC call.
        StatusOr<ByteString> embedderIdOr = convertHexToUuidBytes(embedderIdHex);
        if (embedderIdOr.isNotOk()) {
            setError(ctx, 400, "Invalid embedder ID format");
            return;
        }
        EmbedderOuterClass.DeleteEmbedderRequest grpcRequest =
            EmbedderOuterClass.DeleteEmbedderRequest.newBuilder().setEmbedderId(embedderIdOr.getValue()).build();

        Boolean success = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> {
                // The delete reply is ignored; returning true lets a non-null result mark success
                // for the handler.
                embedderService.withInterceptors(attachApiKey(ctx)).deleteEmbedder(grpcRequest);
                return true;
            }, "delete embedder");
        // success is only ever true or null. On null, no status is set here, and setting only the
        // status leaves the 204 body empty.
        if (success != null && success) {
            ctx.status(204);
        }
    }
}
