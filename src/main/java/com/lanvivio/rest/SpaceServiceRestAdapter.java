/*
 * Serves the space endpoints (create, get, list, update, delete) by turning each HTTP request into
 * a SpaceService gRPC request. Every handler follows the same path: it reads the JSON body or the
 * path and query values, then builds and validates the proto with SpaceRequestBuilder. It then
 * calls the stub through an interceptor that forwards the caller's API key and maps the proto
 * result to DTOs with RestMapper. Parse and validation failures end the request with 400 before
 * any gRPC call. A null result from GrpcErrorHandler.executeGrpcCall ends the handler without
 * writing anything further.
 */
package com.lanvivio.rest;

import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateSpaceRequest;
import com.lanvivio.rest.dto.ListSpacesRequest;
import com.lanvivio.rest.dto.ListSpacesResponse;
import com.lanvivio.rest.dto.Space;
import com.lanvivio.rest.dto.UpdateSpaceRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;

import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;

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
 * REST adapter for the SpaceService.
 * Translates REST API calls to gRPC service calls.
 */
public class SpaceServiceRestAdapter implements RestAdapter {

    /** Never changed; each call derives a stub carrying the caller's API key. */
    private final SpaceServiceGrpc.SpaceServiceBlockingStub spaceService;

    /**
     * Only the stub is stored. withInterceptors returns a new stub for each call, so concurrent
     * requests never change this one.
     */
    public SpaceServiceRestAdapter(SpaceServiceGrpc.SpaceServiceBlockingStub spaceService) {
        this.spaceService = spaceService;
    }

    @Override
    public void registerRoutes() {
        // Paths are relative to the enclosing builder block. The {id} segment is read with
        // pathParam("id") by the get, update and delete handlers.
        ApiBuilder.post("/v1/spaces", this::handleCreateSpace);
        ApiBuilder.get("/v1/spaces/{id}", this::handleGetSpace);
        ApiBuilder.get("/v1/spaces", this::handleListSpaces);
        ApiBuilder.put("/v1/spaces/{id}", this::handleUpdateSpace);
        ApiBuilder.delete("/v1/spaces/{id}", this::handleDeleteSpace);
    }

    /**
     * The annotation only documents the endpoint. The handler parses the body, validates it into a
     * proto, calls createSpace, and on success replies 201 with a Location header and the mapped
     * space.
     */
    @OpenApi(
        path = "/v1/spaces",
        methods = HttpMethod.POST,
        summary = "Create a new space",
        description = "Creates a space: a collection of memories vectorized by one or more embedders, " +
                     "with a default chunking configuration for its memories. " +
                     "Requires CREATE_SPACE_OWN permission (or CREATE_SPACE_ANY to set another ownerId).",
        operationId = "createSpace",
        tags = {"Spaces"},
        requestBody = @OpenApiRequestBody(
            description = "Space configuration",
            required = true,
            content = @OpenApiContent(from = CreateSpaceRequest.class)
        ),
        responses = {
            @OpenApiResponse(
                status = "201",
                description = "Successfully created space with Location header",
                content = @OpenApiContent(from = Space.class),
                headers = @OpenApiParam(
                    name = "Location",
                    description = "URL of the created space resource",
                    example = "/v1/spaces/550e8400-e29b-41d4-a716-446655440000"
                )
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - missing required fields or invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to create spaces"),
            @OpenApiResponse(status = "404", description = "Not found - a referenced embedder does not exist"),
            @OpenApiResponse(status = "409", description = "Conflict - a space with this ID already exists")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleCreateSpace(Context ctx) {
        Logger.info("REST CreateSpace request");

        CreateSpaceRequest requestDto;
        try {
            // The catch is broad, so any deserialization failure (malformed JSON, wrong field
            // types) becomes a 400 that carries the parser's message.
            requestDto = ctx.bodyAsClass(CreateSpaceRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        SpaceOuterClass.CreateSpaceRequest grpcRequest;
        try {
            // Field rules live in SpaceRequestBuilder. Its ValidationException is written as-is
            // through toJson, not through setError, so the body has that exception's own shape.
            grpcRequest = SpaceRequestBuilder.fromCreateDto(requestDto);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        // The stub and interceptor are created inside the lambda, so this request's header is read
        // for this call. The trailing string names the operation for GrpcErrorHandler.
        SpaceOuterClass.Space response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> spaceService.withInterceptors(attachApiKey(ctx)).createSpace(grpcRequest), "create space");
        // Null means no Space came back. The handler stops here so that it sets no status or body
        // of its own.
        if (response == null) return;

        // The Location path uses the id from the server's response, not anything the client sent.
        // The 16 id bytes are rendered to text by UuidUtil.bytesToHex.
        ctx.status(201)
           .header("Location", "/v1/spaces/" + UuidUtil.bytesToHex(response.getSpaceId().toByteArray()))
           .json(RestMapper.toSpaceResponse(response));
    }

    /**
     * Documents the get endpoint. The handler passes the path text to fromGetDto, which decides
     * whether the id format is acceptable, then replies with the mapped space.
     */
    @OpenApi(
        path = "/v1/spaces/{id}",
        methods = HttpMethod.GET,
        summary = "Get a space by ID",
        description = "Retrieves a space with its embedders and default chunking configuration. " +
                     "Requires READ_SPACE_OWN permission for spaces you own, a public-read space, or READ_SPACE_ANY.",
        operationId = "getSpace",
        tags = {"Spaces"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the space",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully retrieved space",
                content = @OpenApiContent(from = Space.class)),
            @OpenApiResponse(status = "400", description = "Invalid request - space ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to view this space"),
            @OpenApiResponse(status = "404", description = "Not found - space with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleGetSpace(Context ctx) {
        String spaceIdHex = ctx.pathParam("id");
        // The raw path text is logged before validation, so malformed ids also appear in the log.
        Logger.info("REST GetSpace request for ID: {}", spaceIdHex);

        SpaceOuterClass.GetSpaceRequest grpcRequest;
        try {
            grpcRequest = SpaceRequestBuilder.fromGetDto(spaceIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        SpaceOuterClass.Space response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> spaceService.withInterceptors(attachApiKey(ctx)).getSpace(grpcRequest), "get space");
        if (response == null) return;

        // No status is set, so Javalin's default 200 applies.
        ctx.json(RestMapper.toSpaceResponse(response));
    }

    /**
     * Documents the list endpoint. The handler collects label filters and typed query values,
     * rejects unparsable ones with 400, builds the proto through fromListDto, and returns the
     * mapped page plus its continuation token.
     */
    @OpenApi(
        path = "/v1/spaces",
        methods = HttpMethod.GET,
        summary = "List spaces",
        description = "Lists the spaces accessible to the caller, with optional filtering, sorting and pagination. " +
                     "Pass nextToken from a response to fetch the following page.",
        operationId = "listSpaces",
        tags = {"Spaces"},
        queryParams = {
            @OpenApiParam(name = "ownerId", description = "Filter spaces by owner ID",
                required = false, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
            @OpenApiParam(name = "label.*", description = "Filter by label value; repeatable " +
                "(e.g., ?label.environment=production&label.team=search)",
                required = false, type = String.class, example = "?label.environment=production"),
            @OpenApiParam(name = "nameFilter", description = "Filter spaces whose name contains this text",
                required = false, type = String.class, example = "docs"),
            @OpenApiParam(name = "maxResults", description = "Maximum number of spaces to return (0 to 1000)",
                required = false, type = Integer.class, example = "100"),
            @OpenApiParam(name = "nextToken", description = "Token from a previous response to fetch the next page",
                required = false, type = String.class),
            @OpenApiParam(name = "sortBy", description = "Sort field: created_time, name or updated_time",
                required = false, type = String.class, example = "created_time"),
            @OpenApiParam(name = "sortOrder", description = "Sort direction: ASCENDING or DESCENDING",
                required = false, type = String.class, example = "DESCENDING")
        },
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully retrieved spaces",
                content = @OpenApiContent(from = ListSpacesResponse.class)),
            @OpenApiResponse(status = "400", description = "Invalid request - invalid filter, paging or sort parameters"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to list spaces")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleListSpaces(Context ctx) {
        Logger.info("REST ListSpaces request");

        Map<String, String> labelSelectors = new HashMap<>();
        // Only keys starting with "label." count, with the prefix removed, and only the first
        // value of a repeated key is kept. For example, ?label.team=search&label.team=ads gives
        // {team=search}. A bare "label." key yields an empty selector name.
        ctx.queryParamMap().forEach((key, values) -> {
            if (key.startsWith("label.") && !values.isEmpty() && values.getFirst() != null) {
                labelSelectors.put(key.substring("label.".length()), values.getFirst());
            }
        });

        Integer maxResults = null;
        // The camelCase spelling is checked first, so ?maxResults=10&max_results=20 yields 10.
        // Trimming lets " 25 " parse. No range check happens here, so -5 parses and is passed on.
        String maxResultsParam = getQueryParam(ctx, "maxResults", "max_results");
        if (maxResultsParam != null) {
            try {
                maxResults = Integer.parseInt(maxResultsParam.trim());
            } catch (NumberFormatException e) {
                // The message echoes the raw, untrimmed parameter.
                setError(ctx, 400, "Invalid maxResults value: " + maxResultsParam);
                return;
            }
        }

        ListSpacesRequest.SortOrder sortOrder = null;
        String sortOrderParam = getQueryParam(ctx, "sortOrder", "sort_order");
        if (sortOrderParam != null) {
            try {
                // Matching against the enum names ignores case, so "descending" becomes
                // DESCENDING. Locale.ROOT keeps upper-casing independent of the server's default
                // locale. Other text, such as "desc", fails with 400.
                sortOrder = ListSpacesRequest.SortOrder.valueOf(sortOrderParam.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                setError(ctx, 400, "Invalid sortOrder value. Valid values are: ASCENDING, DESCENDING");
                return;
            }
        }

        SpaceOuterClass.ListSpacesRequest grpcRequest;
        try {
            // Absent parameters are passed as null, and the label map is empty when no label
            // filters were given. sortBy stays raw text here, unlike sortOrder, so any check on it
            // happens in the builder.
            grpcRequest = SpaceRequestBuilder.fromListDto(new ListSpacesRequest(
                getQueryParam(ctx, "ownerId", "owner_id"),
                labelSelectors,
                getQueryParam(ctx, "nameFilter", "name_filter"),
                maxResults,
                getQueryParam(ctx, "nextToken", "next_token"),
                getQueryParam(ctx, "sortBy", "sort_by"),
                sortOrder));
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        SpaceOuterClass.ListSpacesResponse response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> spaceService.withInterceptors(attachApiKey(ctx)).listSpaces(grpcRequest), "list spaces");
        if (response == null) return;

        // List items go through the same mapper as get and create, so each entry has the same
        // shape as a single-space response.
        List<Space> spaces = response.getSpacesList().stream().map(RestMapper::toSpaceResponse).toList();
        // hasNextToken separates an unset token from a set one. When it is unset the response
        // carries null, leaving the client no token to pass for a further page.
        ctx.json(new ListSpacesResponse(spaces, response.hasNextToken() ? response.getNextToken() : null));
    }

    /**
     * Documents the update endpoint. The handler parses the body, combines it with the path id in
     * fromUpdateDto, calls updateSpace, and returns the space the server sends back.
     */
    @OpenApi(
        path = "/v1/spaces/{id}",
        methods = HttpMethod.PUT,
        summary = "Update a space",
        description = "Updates a space's name, public-read flag or labels. All fields are optional - only specified fields " +
                     "are updated. replaceLabels and mergeLabels are mutually exclusive. " +
                     "Requires UPDATE_SPACE_OWN permission for spaces you own (or UPDATE_SPACE_ANY).",
        operationId = "updateSpace",
        tags = {"Spaces"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the space to update",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        requestBody = @OpenApiRequestBody(
            description = "Space fields to update",
            required = true,
            content = @OpenApiContent(from = UpdateSpaceRequest.class)
        ),
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully updated space",
                content = @OpenApiContent(from = Space.class)),
            @OpenApiResponse(status = "400", description = "Invalid request - invalid fields or label strategy conflict"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to update this space"),
            @OpenApiResponse(status = "404", description = "Not found - space with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleUpdateSpace(Context ctx) {
        String spaceIdHex = ctx.pathParam("id");
        Logger.info("REST UpdateSpace request for ID: {}", spaceIdHex);

        UpdateSpaceRequest requestDto;
        try {
            // The body is parsed before the id is checked. If both the body and the id are
            // malformed, the body error is the one reported.
            requestDto = ctx.bodyAsClass(UpdateSpaceRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        SpaceOuterClass.UpdateSpaceRequest grpcRequest;
        try {
            // The path id and the body fields are validated together here, so either one can cause
            // the 400.
            grpcRequest = SpaceRequestBuilder.fromUpdateDto(requestDto, spaceIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        SpaceOuterClass.Space response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> spaceService.withInterceptors(attachApiKey(ctx)).updateSpace(grpcRequest), "update space");
        if (response == null) return;

        // The reply reflects the server's stored state after the update, not the request body.
        ctx.json(RestMapper.toSpaceResponse(response));
    }

    /**
     * Documents the delete endpoint. The handler validates the path id, calls deleteSpace, and on
     * success replies 204 with no body.
     */
    @OpenApi(
        path = "/v1/spaces/{id}",
        methods = HttpMethod.DELETE,
        summary = "Delete a space",
        description = "Permanently deletes a space together with its memories, chunks and vectors. " +
                     "Requires DELETE_SPACE_OWN permission for spaces you own (or DELETE_SPACE_ANY).",
        operationId = "deleteSpace",
        tags = {"Spaces"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the space to delete",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        responses = {
            @OpenApiResponse(status = "204", description = "Space successfully deleted"),
            @OpenApiResponse(status = "400", description = "Invalid request - space ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to delete this space"),
            @OpenApiResponse(status = "404", description = "Not found - space with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleDeleteSpace(Context ctx) {
        String spaceIdHex = ctx.pathParam("id");
        Logger.info("REST DeleteSpace request for ID: {}", spaceIdHex);

        SpaceOuterClass.DeleteSpaceRequest grpcRequest;
        try {
            grpcRequest = SpaceRequestBuilder.fromDeleteDto(spaceIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        // The delete reply carries nothing used here. The lambda returns true so that success
        // gives a non-null value, distinct from the null returned on failure.
        Boolean success = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> {
                spaceService.withInterceptors(attachApiKey(ctx)).deleteSpace(grpcRequest);
                return true;
            }, "delete space");
        // 204 is set only when the call succeeded, and no body is written. On failure nothing is
        // set here.
        if (success != null && success) {
            ctx.status(204);
        }
    }
}
