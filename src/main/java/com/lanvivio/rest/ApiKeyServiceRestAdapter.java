/*
 * Exposes the caller's own API keys over REST, turning each HTTP request into one blocking gRPC
 * call to the API key service. Every handler keeps the same order: read the path or body, convert
 * it through ApiKeyRequestBuilder, call a per-request stub carrying the caller's key from
 * attachApiKey, then write the result. A ValidationException from the builder becomes a 400 with
 * that exception's JSON, and no gRPC call is made. GrpcErrorHandler.executeGrpcCall runs each call
 * and returns null when it produced no result, and the handler then writes nothing more. The base
 * stub is the only state shared across requests.
 */
package com.lanvivio.rest;

import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.ApiKeyResponse;
import com.lanvivio.rest.dto.CreateApiKeyRequest;
import com.lanvivio.rest.dto.CreateApiKeyResponse;
import com.lanvivio.rest.dto.ListApiKeysResponse;
import com.lanvivio.rest.dto.UpdateApiKeyRequest;
import com.lanvivio.rest.validation.ValidationException;

import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.Apikey;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import org.tinylog.Logger;

/**
 * REST adapter for the ApiKeyService: the caller's own API keys.
 * Translates REST API calls to gRPC service calls.
 */
public class ApiKeyServiceRestAdapter implements RestAdapter {

    /** Never changed; each call derives a stub carrying the caller's API key. */
    private final ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService;

    public ApiKeyServiceRestAdapter(ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService) {
        this.apiKeyService = apiKeyService;
    }

    /**
     * ApiBuilder's static methods only work inside a Javalin routes block, so this must be called
     * there; {id} is the text that the update and delete handlers read with pathParam.
     */
    @Override
    public void registerRoutes() {
        ApiBuilder.post("/v1/api-keys", this::handleCreateApiKey);
        ApiBuilder.get("/v1/api-keys", this::handleListApiKeys);
        ApiBuilder.put("/v1/api-keys/{id}", this::handleUpdateApiKey);
        ApiBuilder.delete("/v1/api-keys/{id}", this::handleDeleteApiKey);
    }

    /**
     * The annotation only feeds the generated OpenAPI description; the statuses actually sent come
     * from the code below and the calls it makes.
     */
    @OpenApi(
        path = "/v1/api-keys",
        methods = HttpMethod.POST,
        summary = "Create an API key",
        description = "Creates a new API key for the calling user. The secret (rawApiKey) is returned only in this " +
                     "response; afterwards only its prefix is shown. An empty body creates a key without labels or expiry.",
        operationId = "createApiKey",
        tags = {"API Keys"},
        requestBody = @OpenApiRequestBody(
            description = "Optional labels, expiry and client-provided ID",
            content = @OpenApiContent(from = CreateApiKeyRequest.class)
        ),
        responses = {
            @OpenApiResponse(
                status = "201",
                description = "Successfully created API key with Location header",
                content = @OpenApiContent(from = CreateApiKeyResponse.class),
                headers = @OpenApiParam(
                    name = "Location",
                    description = "URL of the created API key resource",
                    example = "/v1/api-keys/550e8400-e29b-41d4-a716-446655440000"
                )
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - invalid labels, expiry or ID"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to create API keys"),
            @OpenApiResponse(status = "409", description = "Conflict - an API key with this ID already exists")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleCreateApiKey(Context ctx) {
        Logger.info("REST CreateApiKey request");

        CreateApiKeyRequest requestDto;
        // isBlank also treats a whitespace-only body, such as a lone newline, as empty, so that
        // body becomes a request of three nulls.
        try {
            // Every field is optional, so an empty body stands for an empty request.
            requestDto = ctx.body().isBlank()
                ? new CreateApiKeyRequest(null, null, null)
                : ctx.bodyAsClass(CreateApiKeyRequest.class);
        } catch (Exception e) {
            // Any failure to map the body onto CreateApiKeyRequest stops here with a 400 carrying
            // the parser's message, before validation or any gRPC call.
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        Apikey.CreateApiKeyRequest grpcRequest;
        try {
            // Problems found while building the gRPC request are answered with the exception's own
            // JSON rather than setError's message, so clients get its structured form.
            grpcRequest = ApiKeyRequestBuilder.fromCreateDto(requestDto);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        // withInterceptors returns a new stub for this request only, so the shared field never
        // holds a caller's key.
        Apikey.CreateApiKeyResponse response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> apiKeyService.withInterceptors(attachApiKey(ctx)).createApiKey(grpcRequest), "create API key");
        // A null result means the call produced nothing, and the handler returns without touching
        // the response.
        if (response == null) return;

        // The new key's ID comes from the response metadata, not the request, and
        // UuidUtil.bytesToHex renders it as hex for the Location path.
        String apiKeyIdHex = UuidUtil.bytesToHex(response.getApiKeyMetadata().getApiKeyId().toByteArray());
        // The 201 and its Location header are sent only after the gRPC call has returned a result,
        // so a failed create never advertises a resource.
        ctx.status(201)
           .header("Location", "/v1/api-keys/" + apiKeyIdHex)
           .json(CreateApiKeyResponse.fromProto(response));
    }

    @OpenApi(
        path = "/v1/api-keys",
        methods = HttpMethod.GET,
        summary = "List API keys",
        description = "Lists the calling user's API keys (metadata only; secrets are never returned).",
        operationId = "listApiKeys",
        tags = {"API Keys"},
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully retrieved API keys",
                content = @OpenApiContent(from = ListApiKeysResponse.class)),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to list API keys")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleListApiKeys(Context ctx) {
        Logger.info("REST ListApiKeys request");

        // The default request instance carries no filters, so which keys come back depends only on
        // the caller identity attached to the stub.
        Apikey.ListApiKeysResponse response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> apiKeyService.withInterceptors(attachApiKey(ctx))
                .listApiKeys(Apikey.ListApiKeysRequest.getDefaultInstance()), "list API keys");
        if (response == null) return;

        // Each proto key is mapped by ApiKeyResponse.fromProto; when the caller has no keys, the
        // reply is still 200 with an empty list.
        ctx.json(new ListApiKeysResponse(response.getKeysList().stream().map(ApiKeyResponse::fromProto).toList()));
    }

    @OpenApi(
        path = "/v1/api-keys/{id}",
        methods = HttpMethod.PUT,
        summary = "Update an API key",
        description = "Updates an API key's labels or status (ACTIVE/INACTIVE). replaceLabels and mergeLabels are " +
                     "mutually exclusive. An INACTIVE key is rejected by authentication until reactivated.",
        operationId = "updateApiKey",
        tags = {"API Keys"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the API key to update",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        requestBody = @OpenApiRequestBody(
            description = "API key fields to update",
            required = true,
            content = @OpenApiContent(from = UpdateApiKeyRequest.class)
        ),
        responses = {
            @OpenApiResponse(status = "200", description = "Successfully updated API key",
                content = @OpenApiContent(from = ApiKeyResponse.class)),
            @OpenApiResponse(status = "400", description = "Invalid request - invalid status or label strategy conflict"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to update this API key"),
            @OpenApiResponse(status = "404", description = "Not found - API key with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleUpdateApiKey(Context ctx) {
        // The path ID stays as text and goes to fromUpdateDto together with the body, so any check
        // on it happens there.
        String apiKeyIdHex = ctx.pathParam("id");
        Logger.info("REST UpdateApiKey request for ID: {}", apiKeyIdHex);

        UpdateApiKeyRequest requestDto;
        try {
            // Unlike create, a blank body is not replaced with an empty request; it goes through
            // bodyAsClass, and any failure there gives a 400.
            requestDto = ctx.bodyAsClass(UpdateApiKeyRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        Apikey.UpdateApiKeyRequest grpcRequest;
        try {
            grpcRequest = ApiKeyRequestBuilder.fromUpdateDto(requestDto, apiKeyIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        // The service returns the updated key, which is sent back with Javalin's default 200
        // status.
        Apikey.ApiKey response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> apiKeyService.withInterceptors(attachApiKey(ctx)).updateApiKey(grpcRequest), "update API key");
        if (response == null) return;

        ctx.json(ApiKeyResponse.fromProto(response));
    }

    @OpenApi(
        path = "/v1/api-keys/{id}",
        methods = HttpMethod.DELETE,
        summary = "Delete (revoke) an API key",
        description = "Permanently revokes an API key; requests using it are rejected from then on.",
        operationId = "deleteApiKey",
        tags = {"API Keys"},
        pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the API key to delete",
            required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
        responses = {
            @OpenApiResponse(status = "204", description = "API key successfully deleted"),
            @OpenApiResponse(status = "400", description = "Invalid request - API key ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to delete this API key"),
            @OpenApiResponse(status = "404", description = "Not found - API key with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleDeleteApiKey(Context ctx) {
        String apiKeyIdHex = ctx.pathParam("id");
        Logger.info("REST DeleteApiKey request for ID: {}", apiKeyIdHex);

        // Delete has no body, so the request is built from the path ID alone.
        Apikey.DeleteApiKeyRequest grpcRequest;
        try {
            grpcRequest = ApiKeyRequestBuilder.fromDeleteDto(apiKeyIdHex);
        } catch (ValidationException ve) {
            ctx.status(400).json(ve.toJson());
            return;
        }

        Boolean success = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> {
                // The delete reply is ignored; returning true lets a non-null result mark success
                // for the handler.
                apiKeyService.withInterceptors(attachApiKey(ctx)).deleteApiKey(grpcRequest);
                return true;
            }, "delete API key");
        // success is only ever true or null. On null, no status is set here, and setting only the
        // status leaves the 204 body empty.
        if (success != null && success) {
            ctx.status(204);
        }
    }
}
