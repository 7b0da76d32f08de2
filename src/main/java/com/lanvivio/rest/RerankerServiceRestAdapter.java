/*
 * Exposes reranker configuration CRUD over HTTP by turning Javalin requests into calls on a
 * blocking gRPC stub and turning the replies back into JSON DTOs. Each handler follows the same
 * pipeline: it reads path, query or body input, builds a protobuf request through
 * RerankerRequestBuilder, runs the stub call through GrpcErrorHandler.executeGrpcCall with the
 * caller's API key attached, then maps the protobuf result with RestMapper. A failure in any
 * earlier step writes a 400 and returns before the remote call is made. The only state is the stub
 * given to the constructor, and all five routes share it.
 */
package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateRerankerRequest;
import com.lanvivio.rest.dto.ListRerankersResponse;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.RerankerResponse;
import com.lanvivio.rest.dto.UpdateRerankerRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;

import lanvivio.v1.RerankerOuterClass;
import lanvivio.v1.RerankerServiceGrpc;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.tinylog.Logger;

/**
 * REST adapter for the RerankerService.
 * Translates REST API calls to gRPC service calls.
 */
public class RerankerServiceRestAdapter implements RestAdapter {
    
    /**
     * Shared by all five handlers. Each request derives its own stub with withInterceptors, which
     * in gRPC returns a new stub rather than changing this one, so one request's API key never
     * sticks to the base stub.
     */
    private final RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService;
    
    /**
     * Creates a new RerankerServiceRestAdapter with the given stub.
     * @param rerankerService The gRPC stub for communicating with the RerankerService
     */
    public RerankerServiceRestAdapter(RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService) {
        // The adapter keeps this one stub for its lifetime, and every route registered later calls
        // through it.
        this.rerankerService = rerankerService;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerRoutes() {
        // ApiBuilder's static methods add routes to the Javalin instance whose routes block is
        // being built, so registerRoutes has to be invoked from inside that configuration. The
        // collection path takes POST and the list GET, while the {id} path is shared by GET, PUT
        // and DELETE and told apart only by HTTP method.
        ApiBuilder.post("/v1/rerankers", this::handleCreateReranker);
        ApiBuilder.get("/v1/rerankers/{id}", this::handleGetReranker);
        ApiBuilder.get("/v1/rerankers", this::handleListRerankers);
        ApiBuilder.put("/v1/rerankers/{id}", this::handleUpdateReranker);
        ApiBuilder.delete("/v1/rerankers/{id}", this::handleDeleteReranker);
    }
    
    /**
     * This annotation only feeds the generated OpenAPI document. The defaults, duplicate detection
     * and permissions it describes are not applied in this class, which only parses, validates and
     * forwards the request.
     */
    @OpenApi(
        path = "/v1/rerankers",
        methods = HttpMethod.POST,
        summary = "Create a new reranker",
        description = "Creates a new reranker configuration for ranking search results. " +
                     "Rerankers represent connections to different reranking API services (like TEI, OpenAI, etc.) " +
                     "and include all the necessary configuration to use them for result ranking. " +
                     "DUPLICATE DETECTION: Returns HTTP 409 Conflict (ALREADY_EXISTS) if another reranker exists with identical " +
                     "{ownerId, providerType, endpointUrl, apiPath, modelIdentifier, credentialsFingerprint} after URL canonicalization. " +
                     "Uniqueness is enforced per-owner, allowing different users to have identical configurations. " +
                     "Credentials are hashed (SHA-256) for uniqueness while remaining encrypted. " +
                     "DEFAULTS: apiPath defaults to '/v2/rerank' for Cohere and '/rerank' for other providers if omitted; " +
                     "supportedModalities defaults to [TEXT] if omitted. " +
                     "Requires CREATE_RERANKER_OWN permission (or CREATE_RERANKER_ANY for admin users). " +
                     "This operation is NOT idempotent - each request creates a new reranker record.",
        operationId = "createReranker",
        tags = {"Rerankers"},
        requestBody = @OpenApiRequestBody(
            description = "Reranker configuration details",
            required = true,
            content = @OpenApiContent(
                from = CreateRerankerRequest.class,
                exampleObjects = {
                    @OpenApiExampleProperty(name = "displayName", value = "BGE Cross-Encoder Reranker"),
                    @OpenApiExampleProperty(name = "description", value = "BAAI BGE reranker for cross-encoder semantic ranking"),
                    @OpenApiExampleProperty(name = "providerType", value = "TEI"),
                    @OpenApiExampleProperty(name = "endpointUrl", value = "http://bge.reranker.example:8010"),
                    @OpenApiExampleProperty(name = "apiPath", value = "/rerank"),
                    @OpenApiExampleProperty(name = "modelIdentifier", value = "BAAI/bge-reranker-base"),
                    @OpenApiExampleProperty(name = "supportedModalities", raw = "[\"TEXT\"]"),
                    @OpenApiExampleProperty(name = "credentials", objects = {
                        @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                        @OpenApiExampleProperty(name = "apiKey", objects = {
                            @OpenApiExampleProperty(name = "inlineSecret", value = "sk-demo-api-key")
                        })
                    }),
                    @OpenApiExampleProperty(name = "labels", objects = {
                        @OpenApiExampleProperty(name = "environment", value = "production"),
                        @OpenApiExampleProperty(name = "team", value = "search")
                    })
                }
            )
        ),
        responses = {
            @OpenApiResponse(
                status = "201",
                description = "Successfully created reranker with Location header",
                content = @OpenApiContent(from = RerankerResponse.class),
                headers = @OpenApiParam(
                    name = "Location",
                    description = "URL of the created reranker resource",
                    example = "/v1/rerankers/550e8400-e29b-41d4-a716-446655440000"
                )
            ),
            @OpenApiResponse(
                status = "400", 
                description = "Invalid request - missing required fields or invalid format"
            ),
            @OpenApiResponse(
                status = "401", 
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403", 
                description = "Forbidden - insufficient permissions to create rerankers"
            ),
            @OpenApiResponse(
                status = "409",
                description = "Conflict - reranker already exists with identical ownerId, providerType, endpointUrl, apiPath, modelIdentifier, and credentialsFingerprint"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleCreateReranker(Context ctx) {
        // Logged before parsing, so a rejected body still leaves one entry, and no request content
        // is written to the log.
        Logger.info("REST CreateReranker request");
        
        // Declared outside the try so it is definitely assigned once the catch, which always
        // returns, has been passed.
        CreateRerankerRequest requestDto;
        try {
            // bodyAsClass deserializes with Javalin's configured JSON mapper. Every exception it
            // raises is caught, whether from malformed JSON or a type mismatch, so the client gets
            // a 400 instead of an unhandled exception.
            requestDto = ctx.bodyAsClass(CreateRerankerRequest.class);
        } catch (Exception e) {
            // The exception message is appended to a fixed prefix. A truncated body, for example,
            // yields "Invalid JSON request body: " followed by the parser's own wording.
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }
        
        RerankerOuterClass.CreateRerankerRequest grpcRequest;
        try {
            // Field-level checks happen in the builder. Its ValidationException carries a
            // structured body, written as-is with status 400, unlike the plain message used for
            // JSON errors above.
            grpcRequest = RerankerRequestBuilder.fromCreateDto(requestDto);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        
        // attachApiKey(ctx) is evaluated inside the lambda, so the interceptor is built only when
        // executeGrpcCall runs the supplier. ctx is passed as well, and the last argument is a
        // label naming the operation.
        RerankerOuterClass.Reranker response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> rerankerService.withInterceptors(attachApiKey(ctx)).createReranker(grpcRequest), "create reranker");
        
        // A null result means there is no reranker to return. The handler then stops without
        // writing a status or body of its own.
        if (response == null) return;
        
        // The ID is read from the gRPC reply and converted from bytes to hex, so that it matches
        // the {id} path segment that the GET, PUT and DELETE routes take.
        String rerankerIdHex = UuidUtil.bytesToHex(response.getRerankerId());
        // The same mapper is used by get, list and update, so every route returns rerankers in one
        // JSON shape.
        RerankerResponse responseDto = RestMapper.toRerankerResponse(response);
        
        // Replies with 201, a Location header pointing at the new resource and the full mapped
        // reranker as the body. For a reply ID that renders as hex H, the header is
        // "/v1/rerankers/H".
        ctx.status(201)
           .header("Location", "/v1/rerankers/" + rerankerIdHex)
           .json(responseDto);
    }
    
    /**
     * Documentation only. The 400 listed here can come from fromGetDto rejecting the path ID
     * below, and the other error codes are not produced in this method.
     */
    @OpenApi(
        path = "/v1/rerankers/{id}",
        methods = HttpMethod.GET,
        summary = "Get a reranker by ID",
        description = "Retrieves the details of a specific reranker configuration by its unique identifier. " +
                     "SECURITY NOTE: The credentials field is omitted from the response for security reasons. " +
                     "Requires READ_RERANKER_OWN permission for rerankers you own " +
                     "(or READ_RERANKER_ANY for admin users). " +
                     "This is a read-only operation with no side effects and is safe to retry.",
        operationId = "getReranker",
        tags = {"Rerankers"},
        pathParams = @OpenApiParam(
            name = "id", 
            description = "The unique identifier of the reranker to retrieve",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        responses = {
            @OpenApiResponse(
                status = "200", 
                description = "Successfully retrieved reranker",
                content = @OpenApiContent(from = RerankerResponse.class)
            ),
            @OpenApiResponse(
                status = "400", 
                description = "Invalid request - reranker ID in invalid format"
            ),
            @OpenApiResponse(
                status = "401", 
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403", 
                description = "Forbidden - insufficient permissions to view this reranker"
            ),
            @OpenApiResponse(
                status = "404", 
                description = "Not found - reranker with the specified ID does not exist"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleGetReranker(Context ctx) {
        // The raw path segment is passed on unchanged; parsing and format checks are left to
        // fromGetDto. A ValidationException from it becomes a 400 before any remote call.
        String rerankerIdHex = ctx.pathParam("id");
        // The ID is logged before validation, so malformed IDs also appear in the log.
        Logger.info("REST GetReranker request for ID: {}", rerankerIdHex);
        
        RerankerOuterClass.GetRerankerRequest grpcRequest;
        try {
            grpcRequest = RerankerRequestBuilder.fromGetDto(rerankerIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        
        // Same pattern as create: a per-request stub carrying the API-key interceptor, run through
        // executeGrpcCall together with ctx.
        RerankerOuterClass.Reranker response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> rerankerService.withInterceptors(attachApiKey(ctx)).getReranker(grpcRequest), "get reranker");
        
        // As in create, a null result means stop without writing anything here.
        if (response == null) return;
        
        RerankerResponse responseDto = RestMapper.toRerankerResponse(response);
        
        // No status is set, so Javalin's default of 200 applies, with the JSON body.
        ctx.json(responseDto);
    }
    
    /**
     * Documentation only. The label.* entry stands for any query key with that prefix, which
     * handleListRerankers collects by scanning the whole query map rather than reading a named
     * parameter.
     */
    @OpenApi(
        path = "/v1/rerankers",
        methods = HttpMethod.GET,
        summary = "List rerankers",
        description = "Retrieves a list of reranker configurations accessible to the caller, with optional filtering. " +
                     "IMPORTANT: Pagination is NOT supported - all matching results are returned. " +
                     "Results are ordered by created_at descending. " +
                     "SECURITY NOTE: credentials fields are omitted from all responses. " +
                     "PERMISSION-BASED FILTERING: With LIST_RERANKER_OWN permission, only your own rerankers are shown. " +
                     "With LIST_RERANKER_ANY permission, you can see all rerankers or filter by any ownerId. " +
                     "Specifying ownerId without LIST_RERANKER_ANY permission returns PERMISSION_DENIED.",
        operationId = "listRerankers",
        tags = {"Rerankers"},
        queryParams = {
            @OpenApiParam(
                name = "ownerId", 
                description = "Filter rerankers by owner ID. With LIST_RERANKER_ANY permission, " +
                            "omitting this shows all accessible rerankers; providing it filters by that owner. " +
                            "With LIST_RERANKER_OWN permission, only your own rerankers are shown " +
                            "regardless of this parameter (PERMISSION_DENIED if set to another user).",
                required = false, 
                type = String.class, 
                example = "550e8400-e29b-41d4-a716-446655440000"
            ),
            @OpenApiParam(
                name = "providerType", 
                description = "Filter rerankers by provider type (e.g., OPENAI, TEI, VLLM, etc.)",
                required = false, 
                type = String.class,
                example = "TEI"
            ),
            @OpenApiParam(
                name = "label.*", 
                description = "Filter by label value. Multiple label filters can be specified " +
                            "(e.g., ?label.environment=production&label.team=search)",
                required = false, 
                type = String.class,
                example = "?label.environment=production&label.team=search"
            )
        },
        responses = {
            @OpenApiResponse(
                status = "200", 
                description = "Successfully retrieved rerankers",
                content = @OpenApiContent(from = ListRerankersResponse.class)
            ),
            @OpenApiResponse(
                status = "400", 
                description = "Invalid request - invalid filter parameters or pagination token"
            ),
            @OpenApiResponse(
                status = "401", 
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403", 
                description = "Forbidden - insufficient permissions to list rerankers"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleListRerankers(Context ctx) {
        Logger.info("REST ListRerankers request");
        
        // A HashMap, so the label filters carry no ordering when they reach the builder.
        Map<String, String> labelSelectors = new HashMap<>();
        // queryParamMap gives every value per key. For
        // ?label.env=prod&label.env=dev&label.team=search, only the first value of each key is
        // kept, producing {env=prod, team=search}. Keys with an empty value list are skipped, and
        // a bare "label." key produces an empty label name.
        ctx.queryParamMap().forEach((key, values) -> {
            if (key.startsWith("label.") && !values.isEmpty()) {
                String labelKey = key.substring("label.".length());
                String value = values.getFirst();
                // Null values are skipped rather than stored, so the map handed on holds no null
                // values.
                if (value != null) {
                    labelSelectors.put(labelKey, value);
                }
            }
        });
        
        // Each filter is looked up under a camelCase name and a snake_case name; how the two are
        // combined is decided in getQueryParam.
        String ownerId = getQueryParam(ctx, "ownerId", "owner_id");
        String providerTypeStr = getQueryParam(ctx, "providerType", "provider_type");

        // Parse the optional provider type filter (case-insensitive)
        ProviderType providerType = null;
        // Null and "" are both treated as no filter, leaving providerType null.
        if (!Strings.isNullOrEmpty(providerTypeStr)) {
            try {
                // Upper-casing with Locale.ROOT keeps the match independent of the server's
                // default locale. Under a Turkish locale, plain toUpperCase would turn "tei" into
                // "TEİ" with a dotted capital, and valueOf would then reject it.
                providerType = ProviderType.valueOf(providerTypeStr.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // An unknown name makes valueOf throw IllegalArgumentException. The reply is 400
                // "Invalid providerType: " plus the text exactly as the client sent it, not the
                // upper-cased form.
                setError(ctx, 400, "Invalid providerType: " + providerTypeStr);
                return;
            }
        }

        RerankerOuterClass.ListRerankersRequest grpcRequest;
        try {
            // The builder receives null for an absent ownerId or providerType and a label map that
            // may be empty. Its ValidationException is reported as a structured 400.
            grpcRequest = RerankerRequestBuilder.fromListDto(
                    ownerId, providerType, labelSelectors);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        
        // Same call pattern as the other handlers, but it yields the whole list response instead
        // of a single reranker.
        RerankerOuterClass.ListRerankersResponse response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> rerankerService.withInterceptors(attachApiKey(ctx)).listRerankers(grpcRequest), "list rerankers");
        
        if (response == null) return;
        
        // Each protobuf reranker is mapped in the order the server returned it. An empty list from
        // the server yields an empty list handed to ListRerankersResponse.
        List<RerankerResponse> rerankerResponses = response.getRerankersList().stream()
            .map(RestMapper::toRerankerResponse)
            .collect(Collectors.toList());
        
        // Only the rerankers list is carried over from the gRPC response into the DTO.
        ListRerankersResponse responseDto = new ListRerankersResponse(
            rerankerResponses
        );
        
        // No status is set, so Javalin answers 200.
        ctx.json(responseDto);
    }
    
    /**
     * Documentation only. The partial-update and immutability rules it states are not checked
     * here; this method forwards the DTO and the path ID to fromUpdateDto.
     */
    @OpenApi(
        path = "/v1/rerankers/{id}",
        methods = HttpMethod.PUT,
        summary = "Update a reranker",
        description = "Updates an existing reranker configuration including display information, " +
                     "endpoint configuration, model parameters, credentials, and labels. All fields are optional - only specified fields " +
                     "will be updated. " +
                     "IMMUTABLE FIELDS: providerType and ownerId cannot be changed after creation. " +
                     "SUPPORTED_MODALITIES UPDATE: If the array contains ≥1 elements, it replaces the stored set; " +
                     "if empty or omitted, no change occurs. " +
                     "Returns ALREADY_EXISTS if update would create duplicate with same " +
                     "{ownerId, providerType, endpointUrl, apiPath, modelIdentifier, credentialsFingerprint} after URL canonicalization " +
                     "(HTTP 409 Conflict / ALREADY_EXISTS). " +
                     "Requires UPDATE_RERANKER_OWN permission for rerankers you own " +
                     "(or UPDATE_RERANKER_ANY for admin users). " +
                     "This operation is idempotent.",
        operationId = "updateReranker",
        tags = {"Rerankers"},
        pathParams = @OpenApiParam(
            name = "id", 
            description = "The unique identifier of the reranker to update",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        requestBody = @OpenApiRequestBody(
            description = "Updated reranker configuration details",
            required = true,
            content = @OpenApiContent(
                from = UpdateRerankerRequest.class,
                exampleObjects = {
                    @OpenApiExampleProperty(name = "displayName", value = "Updated Production BGE Reranker"),
                    @OpenApiExampleProperty(name = "description", value = "Updated BAAI BGE cross-encoder reranker with enhanced configuration for production use"),
                    @OpenApiExampleProperty(name = "endpointUrl", value = "http://bge.reranker.example:8010"),
                    @OpenApiExampleProperty(name = "apiPath", value = "/rerank"),
                    @OpenApiExampleProperty(name = "modelIdentifier", value = "BAAI/bge-reranker-large"),
                    @OpenApiExampleProperty(name = "supportedModalities", raw = "[\"TEXT\"]"),
                    @OpenApiExampleProperty(name = "credentials", objects = {
                        @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                        @OpenApiExampleProperty(name = "apiKey", objects = {
                            @OpenApiExampleProperty(name = "inlineSecret", value = "updated-api-key-here")
                        })
                    }),
                    @OpenApiExampleProperty(name = "version", value = "2.1.0"),
                    @OpenApiExampleProperty(name = "monitoringEndpoint", value = "https://monitoring.company.com/rerankers/status"),
                    @OpenApiExampleProperty(name = "replaceLabels", objects = {
                        @OpenApiExampleProperty(name = "environment", value = "production"),
                        @OpenApiExampleProperty(name = "team", value = "search-platform"),
                        @OpenApiExampleProperty(name = "cost-center", value = "ml-infrastructure")
                    })
                }
            )
        ),
        responses = {
            @OpenApiResponse(
                status = "200", 
                description = "Successfully updated reranker",
                content = @OpenApiContent(from = RerankerResponse.class)
            ),
            @OpenApiResponse(
                status = "400", 
                description = "Invalid request - invalid fields or label strategy conflict"
            ),
            @OpenApiResponse(
                status = "401", 
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403", 
                description = "Forbidden - insufficient permissions to update this reranker"
            ),
            @OpenApiResponse(
                status = "404", 
                description = "Not found - reranker with the specified ID does not exist"
            ),
            @OpenApiResponse(
                status = "409",
                description = "Conflict - update would create duplicate with same ownerId, providerType, endpointUrl, apiPath, modelIdentifier, and credentialsFingerprint after URL canonicalization"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleUpdateReranker(Context ctx) {
        // The target ID always comes from the path and is handed to the builder alongside the
        // body.
        String rerankerIdHex = ctx.pathParam("id");
        Logger.info("REST UpdateReranker request for ID: {}", rerankerIdHex);
        
        UpdateRerankerRequest requestDto;
        try {
            // Same broad catch as create. Any deserialization failure ends in 400 before the ID is
            // looked at, so a request with both a bad body and a bad ID reports the body error.
            requestDto = ctx.bodyAsClass(UpdateRerankerRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }
        
        RerankerOuterClass.UpdateRerankerRequest grpcRequest;
        try {
            // fromUpdateDto receives both the body and the path ID, so a ValidationException here
            // may concern either one; it goes out as a structured 400.
            grpcRequest = RerankerRequestBuilder.fromUpdateDto(requestDto, rerankerIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        
        // A per-request stub with the API-key interceptor, run through executeGrpcCall like the
        // other handlers.
        RerankerOuterClass.Reranker response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> rerankerService.withInterceptors(attachApiKey(ctx)).updateReranker(grpcRequest), "update reranker");
        
        // A null result ends the handler without writing anything further.
        if (response == null) return;
        
        RerankerResponse responseDto = RestMapper.toRerankerResponse(response);
        
        // The updated reranker is returned with Javalin's default 200.
        ctx.json(responseDto);
    }
    
    /**
     * Documentation only. The 204 is set by handleDeleteReranker itself once the stub call
     * returns.
     */
    @OpenApi(
        path = "/v1/rerankers/{id}",
        methods = HttpMethod.DELETE,
        summary = "Delete a reranker",
        description = "Permanently deletes a reranker configuration. This operation cannot be undone and " +
                     "immediately removes the reranker record from the database. " +
                     "SIDE EFFECTS: Invalidates any cached references to this reranker; " +
                     "does not affect historical usage data or audit logs. " +
                     "Requires DELETE_RERANKER_OWN permission for rerankers you own " +
                     "(or DELETE_RERANKER_ANY for admin users). " +
                     "This operation is safe to retry - may return NOT_FOUND if already deleted.",
        operationId = "deleteReranker",
        tags = {"Rerankers"},
        pathParams = @OpenApiParam(
            name = "id", 
            description = "The unique identifier of the reranker to delete",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        responses = {
            @OpenApiResponse(
                status = "204", 
                description = "Reranker successfully deleted"
            ),
            @OpenApiResponse(
                status = "400", 
                description = "Invalid request - reranker ID in invalid format"
            ),
            @OpenApiResponse(
                status = "401", 
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403", 
                description = "Forbidden - insufficient permissions to delete this reranker"
            ),
            @OpenApiResponse(
                status = "404", 
                description = "Not found - reranker with the specified ID does not exist"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleDeleteReranker(Context ctx) {
        String rerankerIdHex = ctx.pathParam("id");
        Logger.info("REST DeleteReranker request for ID: {}", rerankerIdHex);
        
        // The path ID is checked here by convertHexToUuidBytes before the builder sees it. A
        // not-ok status gives a 400 with the fixed message "Invalid reranker ID format" rather
        // than a structured validation body.
        StatusOr<ByteString> rerankerIdOr = convertHexToUuidBytes(rerankerIdHex);
        if (rerankerIdOr.isNotOk()) {
            setError(ctx, 400, "Invalid reranker ID format");
            return;
        }
        
        RerankerOuterClass.DeleteRerankerRequest grpcRequest;
        try {
            // The same hex string then also goes to fromDeleteDto, and a ValidationException from
            // it is reported as its structured 400 body.
            grpcRequest = RerankerRequestBuilder.fromDeleteDto(rerankerIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        
        // The delete call's reply is discarded. The lambda returns true once the call completes
        // without throwing, so a returned true means the delete call went through.
        Boolean success = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> {
                rerankerService.withInterceptors(attachApiKey(ctx)).deleteReranker(grpcRequest);
                return true;
            }, "delete reranker");
        
        // Boolean is boxed, so null is checked first to avoid a NullPointerException when
        // unboxing. On null nothing is written here; on true the reply is 204 with no body.
        if (success != null && success) {
            ctx.status(204);
        }
    }
}
