/*
 * Serves LLM configuration records over HTTP by turning each REST call into a call on a blocking
 * gRPC LLM service stub. Every handler takes the same path: it reads path, query or JSON body
 * input from the Javalin Context and turns it into a protobuf request, either directly or through
 * LLMRequestBuilder. It then calls the stub under the interceptors from attachApiKey(ctx) and maps
 * the protobuf reply to a DTO with RestMapper. Bad input ends the request with a 400 before any
 * gRPC call, and a null result from GrpcErrorHandler.executeGrpcCall ends a handler before it
 * writes a success response. The stub field is the only state, and the handlers only read it.
 */
package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateLLMRequest;
import com.lanvivio.rest.dto.CreateLLMResponse;
import com.lanvivio.rest.dto.LanviVioStatus;
import com.lanvivio.rest.dto.LLMProviderType;
import com.lanvivio.rest.dto.LLMResponse;
import com.lanvivio.rest.dto.ListLLMsRequest;
import com.lanvivio.rest.dto.ListLLMsResponse;
import com.lanvivio.rest.dto.UpdateLLMRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;

import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.Llm;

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
 * Holds no per-request state, so one instance can serve concurrent requests. gRPC stubs are
 * thread-safe, and each call works on its own stub derived with withInterceptors.
 */
public class LLMServiceRestAdapter implements RestAdapter {
    /**
     * Base stub shared by every handler. It is never called directly. Each request copies it with
     * withInterceptors, which returns a new stub and leaves this one unchanged, so interceptors
     * built for one caller's context never carry over to another request.
     */
    private final LLMServiceGrpc.LLMServiceBlockingStub llmService;

    /**
     * Stores the stub as given, with no null check. A null stub is not caught here and would only
     * show up when a handler first calls withInterceptors on it.
     */
    public LLMServiceRestAdapter(LLMServiceGrpc.LLMServiceBlockingStub llmService) {
        this.llmService = llmService;
    }

    @Override
    public void registerRoutes() {
        // ApiBuilder's static verbs add routes to the routes scope that is being built, so this
        // method has to run inside a Javalin routes block; Javalin rejects these calls anywhere
        // else. The collection path and the {id} path are separate routes, so GET /v1/llms lists
        // while GET /v1/llms/{id} fetches one record. The {id} segment is read back with
        // pathParam("id") in the get, update and delete handlers.
        ApiBuilder.post("/v1/llms", this::handleCreateLLM);
        ApiBuilder.get("/v1/llms/{id}", this::handleGetLLM);
        ApiBuilder.get("/v1/llms", this::handleListLLMs);
        ApiBuilder.put("/v1/llms/{id}", this::handleUpdateLLM);
        ApiBuilder.delete("/v1/llms/{id}", this::handleDeleteLLM);
    }

    /**
     * POST /v1/llms - Creates a new LLM.
     */
    @OpenApi(
        path = "/v1/llms",
        methods = HttpMethod.POST,
        summary = "Create a new LLM",
        description = "Creates a new LLM configuration for text generation services. LLMs represent " +
            "connections to different language model API services (like OpenAI, vLLM, etc.) and " +
            "include all the necessary configuration to use them for text generation. " +
            "DUPLICATE DETECTION: Returns HTTP 409 Conflict (ALREADY_EXISTS) if another LLM exists " +
            "with identical {ownerId, providerType, endpointUrl, apiPath, modelIdentifier, " +
            "credentialsFingerprint} after URL canonicalization. Uniqueness is enforced per-owner. " +
            "Credentials are hashed (SHA-256) for uniqueness while remaining encrypted. " +
            "The apiPath field defaults to '/chat/completions' if omitted. " +
            "Requires CREATE_LLM_OWN permission (or CREATE_LLM_ANY for admin users).",
        operationId = "createLLM",
        tags = {"LLMs"},
        requestBody = @OpenApiRequestBody(
            description = "LLM configuration details",
            required = true,
            content = @OpenApiContent(
                from = CreateLLMRequest.class,
                exampleObjects = {
                    @OpenApiExampleProperty(name = "displayName", value = "GPT-4 Turbo"),
                    @OpenApiExampleProperty(name = "description", value = "OpenAI's GPT-4 Turbo model for chat completions"),
                    @OpenApiExampleProperty(name = "providerType", value = "OPENAI"),
                    @OpenApiExampleProperty(name = "endpointUrl", value = "https://api.openai.com/v1"),
                    @OpenApiExampleProperty(name = "apiPath", value = "/chat/completions"),
                    @OpenApiExampleProperty(name = "modelIdentifier", value = "gpt-4-turbo-preview"),
                    @OpenApiExampleProperty(name = "supportedModalities", raw = "[\"TEXT\"]"),
                    @OpenApiExampleProperty(name = "credentials", objects = {
                        @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                        @OpenApiExampleProperty(name = "apiKey", objects = {
                            @OpenApiExampleProperty(name = "inlineSecret", value = "sk-your-api-key-here")
                        })
                    }),
                    @OpenApiExampleProperty(name = "capabilities", objects = {
                        @OpenApiExampleProperty(name = "supportsChat", value = "true"),
                        @OpenApiExampleProperty(name = "supportsCompletion", value = "true"),
                        @OpenApiExampleProperty(name = "supportsFunctionCalling", value = "true"),
                        @OpenApiExampleProperty(name = "supportsSystemMessages", value = "true"),
                        @OpenApiExampleProperty(name = "supportsStreaming", value = "true"),
                        @OpenApiExampleProperty(name = "supportsSamplingParameters", value = "true")
                    }),
                    @OpenApiExampleProperty(name = "defaultSamplingParams", objects = {
                        @OpenApiExampleProperty(name = "maxTokens", value = "2048"),
                        @OpenApiExampleProperty(name = "temperature", value = "0.7"),
                        @OpenApiExampleProperty(name = "topP", value = "0.9")
                    }),
                    @OpenApiExampleProperty(name = "maxContextLength", value = "32768"),
                    @OpenApiExampleProperty(name = "labels", objects = {
                        @OpenApiExampleProperty(name = "environment", value = "production"),
                        @OpenApiExampleProperty(name = "team", value = "ai")
                    })
                }
            )
        ),
        responses = {
            @OpenApiResponse(
                status = "201",
                description = "Successfully created LLM with status information",
                content = @OpenApiContent(from = CreateLLMResponse.class),
                headers = @OpenApiParam(
                    name = "Location",
                    description = "URL of the created LLM resource",
                    type = String.class,
                    example = "/v1/llms/550e8400-e29b-41d4-a716-446655440000"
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
                description = "Forbidden - insufficient permissions to create LLMs"
            ),
            @OpenApiResponse(
                status = "409",
                description = "Conflict - LLM already exists with identical ownerId, providerType, endpointUrl, apiPath, modelIdentifier, and credentialsFingerprint"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleCreateLLM(Context ctx) {
        // Create runs in three guarded stages, and a failure at any stage ends the request. JSON
        // binding fails with 400 plus the exception message. LLMRequestBuilder validation fails
        // with 400 plus the ValidationException's own JSON body, a different shape from
        // setError's. The gRPC call comes last. The order matters: fromCreateDto needs a bound
        // DTO, and the service is reached only after both local checks pass.
        Logger.info("REST CreateLLM request.");
        // Deserialize JSON into DTO
        CreateLLMRequest requestDto;
        try {
            // The catch takes any exception from bodyAsClass, so a malformed body and a field of
            // the wrong type become the same 400, with the underlying message appended to the
            // text.
            requestDto = ctx.bodyAsClass(CreateLLMRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }
        // Build gRPC request
        Llm.CreateLLMRequest grpcRequest;
        try {
            // Field rules are enforced inside fromCreateDto. Its ValidationException is serialized
            // as the response body, so clients get that structured error instead of the plain
            // message setError writes.
            grpcRequest = LLMRequestBuilder.fromCreateDto(requestDto);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        // Call gRPC service
        Llm.CreateLLMResponse createResponse = GrpcErrorHandler.executeGrpcCall(
                ctx,
                () -> llmService.withInterceptors(attachApiKey(ctx)).createLLM(grpcRequest),
                "create LLM"
        );
        // A null reply means executeGrpcCall produced no response value. The handler returns at
        // once so that no 201 status, Location header or body is written over what executeGrpcCall
        // left on ctx.
        if (createResponse == null) return;
        // Map gRPC response to DTO
        LLMResponse llmResponseDto = RestMapper.toLLMResponse(createResponse.getLlm());
        // Map statuses
        List<LanviVioStatus> statuses = List.of();
        // Besides the LLM, the reply can carry a list of status entries. Each entry becomes a
        // LanviVioStatus of the code's enum constant name (its identifier, not a number) and its
        // message. With no entries, the List.of() default stays in place, so CreateLLMResponse
        // always gets a non-null, immutable list.
        if (!createResponse.getStatusesList().isEmpty()) {
            statuses = createResponse.getStatusesList().stream()
                .map(protoStatus -> new LanviVioStatus(
                    protoStatus.getCode().name(),
                    protoStatus.getMessage()
                ))
                .toList();
        }
        // Build response DTO
        CreateLLMResponse responseDto = new CreateLLMResponse(llmResponseDto, statuses);
        // Return with Location header
        String llmIdHex = UuidUtil.bytesToHex(createResponse.getLlm().getLlmId().toByteArray());
        // The Location path is /v1/llms/ plus the id taken from the service's reply and rendered
        // by UuidUtil.bytesToHex. It comes from the reply, not the request, because the id only
        // exists after creation. The status is 201 rather than Javalin's default 200.
        ctx.status(201)
           .header("Location", "/v1/llms/" + llmIdHex)
           .json(responseDto);
    }

    /**
     * GET /v1/llms/{id} - Retrieves an LLM by ID.
     */
    @OpenApi(
        path = "/v1/llms/{id}",
        methods = HttpMethod.GET,
        summary = "Get an LLM by ID",
        description = "Retrieves the details of a specific LLM configuration by its unique identifier. " +
            "Requires READ_LLM_OWN permission for LLMs you own (or READ_LLM_ANY for admin users " +
            "to view any user's LLMs). This is a read-only operation with no side effects.",
        operationId = "getLLM",
        tags = {"LLMs"},
        pathParams = @OpenApiParam(
            name = "id",
            description = "The unique identifier of the LLM to retrieve",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Successfully retrieved LLM",
                content = @OpenApiContent(from = LLMResponse.class)
            ),
            @OpenApiResponse(
                status = "400",
                description = "Invalid request - LLM ID in invalid format"
            ),
            @OpenApiResponse(
                status = "401",
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403",
                description = "Forbidden - insufficient permissions to view this LLM"
            ),
            @OpenApiResponse(
                status = "404",
                description = "Not found - LLM with the specified ID does not exist"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleGetLLM(Context ctx) {
        // The raw {id} is logged before it is checked, so malformed ids also appear in the log.
        String llmIdHex = ctx.pathParam("id");
        Logger.info("REST GetLLM request for ID: {}", llmIdHex);
        // Convert hex to bytes for gRPC
        StatusOr<ByteString> llmIdOr = convertHexToUuidBytes(llmIdHex);
        // When convertHexToUuidBytes rejects the id, the client gets a fixed 400 message that does
        // not include the conversion's own status detail. The service is never called for such
        // ids.
        if (llmIdOr.isNotOk()) {
            setError(ctx, 400, "Invalid LLM ID format");
            return;
        }
        // Build gRPC request
        Llm.GetLLMRequest request = Llm.GetLLMRequest.newBuilder()
            .setLlmId(llmIdOr.getValue())
            .build();
        // Call gRPC service
        Llm.LLM response = GrpcErrorHandler.executeGrpcCall(
                ctx,
                () -> llmService.withInterceptors(attachApiKey(ctx)).getLLM(request),
                "get LLM"
        );
        // Null means the gRPC call produced no LLM, and the handler stops without writing a body
        // of its own.
        if (response == null) return;
        // Map response to DTO
        LLMResponse responseDto = RestMapper.toLLMResponse(response);
        // Only the body is set here, so the response keeps Javalin's default 200 status.
        ctx.json(responseDto);
    }

    /**
     * GET /v1/llms - Lists LLMs accessible to the caller, with optional filtering.
     */
    @OpenApi(
        path = "/v1/llms",
        methods = HttpMethod.GET,
        summary = "List LLMs",
        description = "Retrieves a list of LLM configurations accessible to the caller, with optional filtering. " +
            "PERMISSION-BASED FILTERING: With LIST_LLM_OWN permission, you can only see your " +
            "own LLMs (ownerId filter is ignored if set to another user). With LIST_LLM_ANY " +
            "permission, you can see all LLMs or filter by any ownerId. This is a read-only operation " +
            "with no side effects.",
        operationId = "listLLMs",
        tags = {"LLMs"},
        queryParams = {
            @OpenApiParam(
                name = "ownerId",
                description = "Filter LLMs by owner ID. With LIST_LLM_ANY permission, omitting this shows " +
                    "all accessible LLMs; providing it filters by that owner. With LIST_LLM_OWN " +
                    "permission, only your own LLMs are shown regardless of this parameter.",
                required = false,
                type = String.class,
                example = "550e8400-e29b-41d4-a716-446655440000"
            ),
            @OpenApiParam(
                name = "providerType",
                description = "Filter LLMs by provider type (e.g., OPENAI, VLLM, OLLAMA, etc.)",
                required = false,
                type = String.class,
                example = "OPENAI"
            ),
            @OpenApiParam(
                name = "label.*",
                description = "Filter by label value. Multiple label filters can be specified " +
                    "(e.g., ?label.environment=production&label.team=ai)",
                required = false,
                type = String.class,
                example = "?label.environment=production&label.team=ai"
            )
        },
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Successfully retrieved LLMs",
                content = @OpenApiContent(from = ListLLMsResponse.class)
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
                description = "Forbidden - insufficient permissions to list LLMs"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleListLLMs(Context ctx) {
        // The listing filter is built from three query sources: every label.* parameter, ownerId
        // and providerType. These go into a ListLLMsRequest DTO, which LLMRequestBuilder then
        // checks and converts.
        Logger.info("REST ListLLMs request.");
        // Extract label selectors from query parameters
        Map<String, String> labelSelectors = new HashMap<>();
        // Each parameter named label.<key> becomes one selector keyed by the text after the
        // prefix. For example, ?label.environment=production&label.team=ai yields
        // {environment=production, team=ai}. Only the first value of a repeated parameter counts,
        // so label.team=a&label.team=b filters on team=a. Parameters without the prefix are
        // skipped in this loop.
        ctx.queryParamMap().forEach((key, values) -> {
            if (key.startsWith("label.") && !values.isEmpty()) {
                String labelKey = key.substring("label.".length());
                String value = values.get(0);
                // A null first value is skipped rather than stored, so the selector map never
                // holds null values.
                if (value != null) {
                    labelSelectors.put(labelKey, value);
                }
            }
        });
        // Extract query parameters
        String ownerId = getQueryParam(ctx, "ownerId", "owner_id");
        // Both filters are looked up under a camelCase and a snake_case name: ownerId/owner_id and
        // providerType/provider_type. ownerId is forwarded as a plain string, with no format check
        // in this method, while providerType is converted to the enum below.
        String providerTypeStr = getQueryParam(ctx, "providerType", "provider_type");
        // Parse provider type
        LLMProviderType providerType = null;
        // An absent or empty providerType leaves providerType null, which means no provider filter
        // in the DTO. Otherwise the value is upper-cased with Locale.ROOT, so "openai" and
        // "OpenAI" both become OPENAI whatever the server's default locale. Some locales
        // upper-case letters such as i differently, and the ROOT locale keeps that from affecting
        // the match.
        if (!Strings.isNullOrEmpty(providerTypeStr)) {
            try {
                providerType = LLMProviderType.valueOf(providerTypeStr.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                Logger.warn("Invalid providerType parameter: {}", providerTypeStr);
                setError(ctx, 400, "Invalid providerType: " + providerTypeStr);
                return;
            }
        }
        // Create request DTO
        ListLLMsRequest requestDto = new ListLLMsRequest(ownerId, providerType, labelSelectors);
        // Build gRPC request
        Llm.ListLLMsRequest grpcRequest;
        try {
            // fromListDto can still reject the assembled filters. Its ValidationException body is
            // returned as-is with status 400.
            grpcRequest = LLMRequestBuilder.fromListDto(requestDto);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        // Call gRPC service
        Llm.ListLLMsResponse response = GrpcErrorHandler.executeGrpcCall(
                ctx,
                () -> llmService.withInterceptors(attachApiKey(ctx)).listLLMs(grpcRequest),
                "list LLMs"
        );
        // Null means the gRPC call produced no response, so the handler stops before mapping
        // anything.
        if (response == null) return;
        // Map response to DTO
        List<LLMResponse> llms = response.getLlmsList().stream()
            .map(RestMapper::toLLMResponse)
            .collect(Collectors.toList());
        // Each protobuf LLM in the reply is mapped in order with RestMapper.toLLMResponse. A reply
        // with no LLMs yields an empty llms list with status 200, not an error.
        ListLLMsResponse responseDto = new ListLLMsResponse(llms);
        ctx.json(responseDto);
    }

    /**
     * PUT /v1/llms/{id} - Updates an LLM.
     */
    @OpenApi(
        path = "/v1/llms/{id}",
        methods = HttpMethod.PUT,
        summary = "Update an LLM",
        description = "Updates an existing LLM configuration including display information, " +
            "endpoint configuration, model parameters, credentials, and labels. " +
            "All fields are optional - only specified fields will be updated. " +
            "IMPORTANT: providerType is IMMUTABLE after creation and cannot be changed. " +
            "Requires UPDATE_LLM_OWN permission for LLMs you own (or UPDATE_LLM_ANY for admin users).",
        operationId = "updateLLM",
        tags = {"LLMs"},
        pathParams = @OpenApiParam(
            name = "id",
            description = "The unique identifier of the LLM to update",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        requestBody = @OpenApiRequestBody(
            description = "LLM update details",
            required = true,
            content = @OpenApiContent(
                from = UpdateLLMRequest.class,
                exampleObjects = {
                    @OpenApiExampleProperty(name = "displayName", value = "Updated GPT-4 Turbo"),
                    @OpenApiExampleProperty(name = "description", value = "Updated OpenAI GPT-4 Turbo with enhanced configuration for production use"),
                    @OpenApiExampleProperty(name = "endpointUrl", value = "https://api.openai.com/v1"),
                    @OpenApiExampleProperty(name = "apiPath", value = "/chat/completions"),
                    @OpenApiExampleProperty(name = "modelIdentifier", value = "gpt-4-turbo-preview"),
                    @OpenApiExampleProperty(name = "supportedModalities", raw = "[\"TEXT\"]"),
                    @OpenApiExampleProperty(name = "credentials", objects = {
                        @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                        @OpenApiExampleProperty(name = "apiKey", objects = {
                            @OpenApiExampleProperty(name = "inlineSecret", value = "sk-updated-api-key-here")
                        })
                    }),
                    @OpenApiExampleProperty(name = "capabilities", objects = {
                        @OpenApiExampleProperty(name = "supportsChat", value = "true"),
                        @OpenApiExampleProperty(name = "supportsCompletion", value = "true"),
                        @OpenApiExampleProperty(name = "supportsFunctionCalling", value = "true"),
                        @OpenApiExampleProperty(name = "supportsSystemMessages", value = "true"),
                        @OpenApiExampleProperty(name = "supportsStreaming", value = "true"),
                        @OpenApiExampleProperty(name = "supportsSamplingParameters", value = "true")
                    }),
                    @OpenApiExampleProperty(name = "version", value = "2.0.1"),
                    @OpenApiExampleProperty(name = "monitoringEndpoint", value = "https://monitoring.company.com/llms/status"),
                    @OpenApiExampleProperty(name = "replaceLabels", objects = {
                        @OpenApiExampleProperty(name = "environment", value = "production"),
                        @OpenApiExampleProperty(name = "team", value = "ml-platform"),
                        @OpenApiExampleProperty(name = "cost-center", value = "ai-infrastructure")
                    })
                }
            )
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Successfully updated LLM",
                content = @OpenApiContent(from = LLMResponse.class)
            ),
            @OpenApiResponse(
                status = "400",
                description = "Invalid request - ID format or update parameters invalid"
            ),
            @OpenApiResponse(
                status = "401",
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403",
                description = "Forbidden - insufficient permissions to update this LLM"
            ),
            @OpenApiResponse(
                status = "404",
                description = "Not found - LLM with the specified ID does not exist"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleUpdateLLM(Context ctx) {
        // Update reads the raw id and the JSON body. Unlike get and delete, this handler does not
        // convert the id itself; it passes the string to LLMRequestBuilder.fromUpdateDto together
        // with the bound DTO.
        String llmIdHex = ctx.pathParam("id");
        Logger.info("REST UpdateLLM request for ID: {}", llmIdHex);
        // Deserialize JSON into DTO
        UpdateLLMRequest requestDto;
        try {
            // The same broad catch as in create applies, so any binding failure becomes a 400 with
            // the exception message appended.
            requestDto = ctx.bodyAsClass(UpdateLLMRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }
        // Build gRPC request
        Llm.UpdateLLMRequest grpcRequest;
        try {
            // Binding comes first, so a malformed body is reported before the id is used at all;
            // the id is only logged above. Any ValidationException raised while building the
            // update is returned as its own JSON body with status 400.
            grpcRequest = LLMRequestBuilder.fromUpdateDto(requestDto, llmIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }
        // Call gRPC service
        Llm.LLM response = GrpcErrorHandler.executeGrpcCall(
                ctx,
                () -> llmService.withInterceptors(attachApiKey(ctx)).updateLLM(grpcRequest),
                "update LLM"
        );
        // Null means the update call produced no LLM, and the handler stops without writing a
        // success body.
        if (response == null) return;
        // Map response to DTO
        LLMResponse responseDto = RestMapper.toLLMResponse(response);
        // The updated LLM from the service's reply is returned with the default 200 status, not
        // echoed from the request.
        ctx.json(responseDto);
    }

    /**
     * DELETE /v1/llms/{id} - Deletes an LLM.
     */
    @OpenApi(
        path = "/v1/llms/{id}",
        methods = HttpMethod.DELETE,
        summary = "Delete an LLM",
        description = "Permanently deletes an LLM configuration. This operation cannot be undone " +
            "and removes the LLM record and securely deletes stored credentials. IMPORTANT: " +
            "This does NOT invalidate or delete any previously generated content using this " +
            "LLM - existing generations remain accessible. Requires DELETE_LLM_OWN permission " +
            "for LLMs you own (or DELETE_LLM_ANY for admin users).",
        operationId = "deleteLLM",
        tags = {"LLMs"},
        pathParams = @OpenApiParam(
            name = "id",
            description = "The unique identifier of the LLM to delete",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        responses = {
            @OpenApiResponse(
                status = "204",
                description = "LLM successfully deleted"
            ),
            @OpenApiResponse(
                status = "400",
                description = "Invalid request - LLM ID in invalid format"
            ),
            @OpenApiResponse(
                status = "401",
                description = "Unauthorized - invalid or missing API key"
            ),
            @OpenApiResponse(
                status = "403",
                description = "Forbidden - insufficient permissions to delete this LLM"
            ),
            @OpenApiResponse(
                status = "404",
                description = "Not found - LLM with the specified ID does not exist"
            )
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleDeleteLLM(Context ctx) {
        // Delete follows the same steps as get: it logs the raw id, converts it to UUID bytes, and
        // rejects it with a fixed 400 before any gRPC call if the conversion fails.
        String llmIdHex = ctx.pathParam("id");
        Logger.info("REST DeleteLLM request for ID: {}", llmIdHex);
        // Convert hex to bytes for gRPC
        StatusOr<ByteString> llmIdOr = convertHexToUuidBytes(llmIdHex);
        if (llmIdOr.isNotOk()) {
            setError(ctx, 400, "Invalid LLM ID format");
            return;
        }
        // Build gRPC request
        Llm.DeleteLLMRequest request = Llm.DeleteLLMRequest.newBuilder()
            .setLlmId(llmIdOr.getValue())
            .build();
        // Call gRPC service and ignore response (empty)
        Object result = GrpcErrorHandler.executeGrpcCall(
            ctx,
            () -> {
                // The reply from deleteLLM is discarded. The lambda returns a non-null marker
                // string instead, so a non-null result tells the handler that the call completed,
                // while null still ends the handler early.
                llmService.withInterceptors(attachApiKey(ctx)).deleteLLM(request);
                return "success"; // Return a placeholder since Empty response
            },
            "delete LLM"
        );
        if (result == null) return;
        // Success is reported as 204, and no response body is set.
        ctx.status(204);
    }
}
