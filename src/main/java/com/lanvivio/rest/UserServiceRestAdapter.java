/*
 * Exposes two HTTP routes backed by a blocking gRPC user stub: POST /v1/users:initialize
 * bootstraps the system, and GET /v1/users/me returns the calling user. registerRoutes uses the
 * static ApiBuilder methods, so it must run inside an active Javalin routing block. Each handler
 * follows the same steps: it logs, runs the gRPC call through GrpcErrorHandler.executeGrpcCall,
 * stops on a null result, and otherwise writes the proto reply as JSON.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.InitializeSystemResponse;
import com.lanvivio.rest.dto.UserResponse;
import com.lanvivio.util.RestMapper;

import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import org.tinylog.Logger;

/**
 * REST adapter for the UserService: the one-time system bootstrap and the caller's own user.
 */
public class UserServiceRestAdapter implements RestAdapter {

    /**
     * Shared by both handlers and never changed. The handler that needs credentials gets a
     * per-request copy from withInterceptors, so the stub held here carries no API key.
     */
    private final UserServiceGrpc.UserServiceBlockingStub userService;

    public UserServiceRestAdapter(UserServiceGrpc.UserServiceBlockingStub userService) {
        this.userService = userService;
    }

    @Override
    public void registerRoutes() {
        ApiBuilder.post("/v1/users:initialize", this::handleInitializeSystem);
        ApiBuilder.get("/v1/users/me", this::handleGetCurrentUser);
    }

    /**
     * The empty security array publishes this operation as keyless, which matches the handler
     * attaching no API key interceptor.
     */
    @OpenApi(
        path = "/v1/users:initialize",
        methods = HttpMethod.POST,
        summary = "Initialize the system",
        description = "Creates the first (root) user and its API key. Needs no API key, since none exists yet. " +
                     "The root API key is returned only by this first call; once a user exists the call is " +
                     "refused with 409.",
        operationId = "initializeSystem",
        tags = {"Users"},
        responses = {
            @OpenApiResponse(status = "201", description = "System initialized; the body carries the root API key",
                content = @OpenApiContent(from = InitializeSystemResponse.class)),
            @OpenApiResponse(status = "409", description = "Conflict - the system is already initialized"),
            @OpenApiResponse(status = "500", description = "Internal server error")
        },
        security = {}
    )
    public void handleInitializeSystem(Context ctx) {
        Logger.info("REST InitializeSystem request");

        // No attachApiKey: the in-process server lets this one method through without a key.
        UserOuterClass.InitializeSystemResponse response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> userService.initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance()),
            "initialize system");
        // A null result means the call produced no reply, so nothing more is written to the
        // response here.
        if (response == null) return;

        // The status is 201 because the call creates the root user. fromProto turns an empty key
        // or user ID into a JSON null.
        ctx.status(201).json(InitializeSystemResponse.fromProto(response));
    }

    /**
     * Unlike initialize, this operation declares the ApiKeyAuth scheme, and its handler attaches
     * the caller's key through the inherited attachApiKey.
     */
    @OpenApi(
        path = "/v1/users/me",
        methods = HttpMethod.GET,
        summary = "Get the current user",
        description = "Returns the user that owns the API key of the request.",
        operationId = "getCurrentUser",
        tags = {"Users"},
        responses = {
            @OpenApiResponse(status = "200", description = "The authenticated user",
                content = @OpenApiContent(from = UserResponse.class)),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleGetCurrentUser(Context ctx) {
        Logger.info("REST GetUser request for the current user");

        // An empty request names no user, which the service reads as the authenticated one.
        UserOuterClass.User response = GrpcErrorHandler.executeGrpcCall(
            ctx, () -> userService.withInterceptors(attachApiKey(ctx))
                .getUser(UserOuterClass.GetUserRequest.getDefaultInstance()), "get user");
        // Same contract as in the initialize handler: null means no reply, so the handler returns
        // without writing a body.
        if (response == null) return;

        // The body is built directly from the proto by RestMapper.toJsonMap. UserResponse appears
        // only in the OpenAPI annotation, where it describes the published schema.
        ctx.json(RestMapper.toJsonMap(response));
    }
}
