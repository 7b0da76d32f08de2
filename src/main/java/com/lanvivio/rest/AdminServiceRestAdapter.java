/*
 * Serves three administrative POST endpoints by turning JSON requests into gRPC admin calls and
 * turning the gRPC replies back into JSON DTOs. Each handler follows the same path: it parses and
 * checks the body, fills a protobuf builder, then calls the shared blocking stub with the
 * interceptors from attachApiKey(ctx) through GrpcErrorHandler.executeGrpcCall, and finally writes
 * the mapped DTO with ctx.json. Bad input is answered with 400 through writeBadRequest before any
 * gRPC call is made. A null result from executeGrpcCall ends the handler without this class
 * writing anything more.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.AdminDrainRequest;
import com.lanvivio.rest.dto.AdminDrainResponse;
import com.lanvivio.rest.dto.AdminPurgeJobsRequest;
import com.lanvivio.rest.dto.AdminPurgeJobsResponse;
import com.lanvivio.rest.dto.AdminReloadLicenseResponse;
import com.google.protobuf.Timestamp;

import lanvivio.v1.Admin;
import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.BackgroundJob;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/// REST adapter for administrative endpoints.
public class AdminServiceRestAdapter implements RestAdapter {

    /**
     * One stub is shared by every handler; withInterceptors returns a derived stub for each
     * request, so per-request API keys never touch this field.
     */
    private final AdminServiceGrpc.AdminServiceBlockingStub adminService;

    public AdminServiceRestAdapter(AdminServiceGrpc.AdminServiceBlockingStub adminService) {
        this.adminService = adminService;
    }

    @Override
    public void registerRoutes() {
        // ApiBuilder's static methods only register routes while Javalin is collecting them, so
        // registerRoutes must be called from within that routing setup; the ":reload" style
        // suffixes are literal path text.
        ApiBuilder.post("/v1/admin/license:reload", this::handleReloadLicense);
        ApiBuilder.post("/v1/admin:drain", this::handleDrain);
        ApiBuilder.post("/v1/admin/background-jobs:purge", this::handlePurgeBackgroundJobs);
    }

    @OpenApi(
        path = "/v1/admin/license:reload",
        methods = HttpMethod.POST,
        summary = "Reload the active license from disk",
        description = "Triggers the server to reload its license file from the configured directory and returns metadata about the currently active license.",
        operationId = "reloadLicense",
        tags = {"Administration"},
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "License reload attempt processed",
                content = @OpenApiContent(from = AdminReloadLicenseResponse.class)
            ),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - missing permissions")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleReloadLicense(Context ctx) {
        Logger.info("REST ReloadLicense request received");

        // The request carries no fields, so the default instance is sent; the label string is
        // passed for the error handler's use.
        Admin.ReloadLicenseResponse response = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> adminService.withInterceptors(attachApiKey(ctx))
                .reloadLicense(Admin.ReloadLicenseRequest.getDefaultInstance()),
            "reload license");

        if (response == null) {
            return;
        }

        // The hasActiveLicense check matters because a protobuf getter on an unset message returns
        // the default instance, which toDto would turn into empty strings and an epoch-zero
        // timestamp instead of a JSON null.
        AdminReloadLicenseResponse payload = new AdminReloadLicenseResponse(
                response.getStatus().name(),
                response.getMessage(),
                response.hasActiveLicense() ? toDto(response.getActiveLicense()) : null
        );

        ctx.json(payload);
    }

    @OpenApi(
        path = "/v1/admin:drain",
        methods = HttpMethod.POST,
        summary = "Request the server to enter drain mode",
        description = "Initiates drain mode and optionally waits for the server to quiesce.",
        operationId = "drainServer",
        tags = {"Administration"},
        requestBody = @OpenApiRequestBody(content = @OpenApiContent(from = AdminDrainRequest.class)),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Drain request acknowledged",
                content = @OpenApiContent(from = AdminDrainResponse.class)
            ),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - missing permissions")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handleDrain(Context ctx) {
        Logger.info("REST Drain request received");

        AdminDrainRequest restRequest;
        // Any exception from parsing, not only JSON syntax errors, is reported as the same 400
        // message.
        try {
            restRequest = parseDrainRequest(ctx);
        } catch (Exception e) {
            writeBadRequest(ctx, "Invalid JSON request body");
            return;
        }

        // Only fields the client actually sent are set; absent ones keep protobuf defaults (0,
        // empty string, false), which the server cannot tell apart from explicit zero values.
        Admin.DrainRequest.Builder builder = Admin.DrainRequest.newBuilder();
        if (restRequest.timeoutSec() != null) {
            builder.setTimeoutSec(restRequest.timeoutSec());
        }
        if (restRequest.reason() != null) {
            builder.setReason(restRequest.reason());
        }
        if (restRequest.waitForQuiesce() != null) {
            builder.setWaitForQuiesce(restRequest.waitForQuiesce());
        }

        Admin.DrainResponse response = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> adminService.withInterceptors(attachApiKey(ctx)).drain(builder.build()),
            "drain server");

        if (response == null) {
            return;
        }

        // Enum state is sent as its constant name, so renaming a proto enum value changes the JSON
        // output.
        AdminDrainResponse payload = new AdminDrainResponse(
                response.getState().name(),
                response.getQuiesced(),
                response.getMessage()
        );

        ctx.json(payload);
    }

    @OpenApi(
        path = "/v1/admin/background-jobs:purge",
        methods = HttpMethod.POST,
        summary = "Purge completed background jobs",
        description = "Deletes terminal background jobs older than a retention cutoff.",
        operationId = "purgeBackgroundJobs",
        tags = {"Administration"},
        requestBody = @OpenApiRequestBody(content = @OpenApiContent(from = AdminPurgeJobsRequest.class)),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Purge completed",
                content = @OpenApiContent(from = AdminPurgeJobsResponse.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request payload"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - missing permissions")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
    )
    public void handlePurgeBackgroundJobs(Context ctx) {
        Logger.info("REST PurgeBackgroundJobs request received");

        AdminPurgeJobsRequest restRequest;
        try {
            restRequest = parsePurgeRequest(ctx);
        } catch (Exception e) {
            writeBadRequest(ctx, "Invalid JSON request body");
            return;
        }

        Admin.PurgeBackgroundJobsRequest.Builder builder = Admin.PurgeBackgroundJobsRequest.newBuilder();

        // olderThan is optional; when it is present it must parse as an ISO-8601 instant, for
        // example one ending in Z, or the request fails before any status is checked.
        if (restRequest.olderThan() != null) {
            Instant cutoff;
            try {
                cutoff = Instant.parse(restRequest.olderThan());
            } catch (DateTimeParseException e) {
                writeBadRequest(ctx, "olderThan must be an ISO-8601 timestamp");
                return;
            }
            // The Instant is split into whole epoch seconds and nanos; a cutoff 1.5 seconds after
            // the epoch becomes seconds 1 and nanos 500000000.
            builder.setOlderThan(Timestamp.newBuilder()
                    .setSeconds(cutoff.getEpochSecond())
                    .setNanos(cutoff.getNano())
                    .build());
        }

        List<String> statuses = restRequest.statuses();
        if (statuses != null) {
            // The first unparseable status aborts the request with 400 and discards the partly
            // filled builder; duplicate statuses are added as many times as they appear.
            for (String rawStatus : statuses) {
                BackgroundJob.BackgroundJobStatus status = parseBackgroundJobStatus(rawStatus);
                if (status == null) {
                    writeBadRequest(ctx, "Unrecognized background job status: " + rawStatus);
                    return;
                }
                builder.addStatuses(status);
            }
        }

        if (restRequest.dryRun() != null) {
            builder.setDryRun(restRequest.dryRun());
        }
        // The limit is forwarded as given, with no range check here.
        if (restRequest.limit() != null) {
            builder.setLimit(restRequest.limit());
        }

        Admin.PurgeBackgroundJobsResponse response = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> adminService.withInterceptors(attachApiKey(ctx))
                .purgeBackgroundJobs(builder.build()),
            "purge background jobs");

        if (response == null) {
            return;
        }

        AdminPurgeJobsResponse payload = new AdminPurgeJobsResponse(
                response.getJobsPurged(),
                response.getAttemptsPurged(),
                response.getReferencesPurged(),
                response.getDryRun()
        );

        ctx.json(payload);
    }

    private static AdminReloadLicenseResponse.ActiveLicenseMetadata toDto(Admin.LicenseMetadata metadata) {
        // Rebuilds an Instant from the protobuf seconds and nanos; seconds 10 and nanos 250000000
        // give 10.25 seconds after the epoch.
        java.time.Instant modifiedAt = java.time.Instant.ofEpochSecond(
                metadata.getModifiedAt().getSeconds(),
                metadata.getModifiedAt().getNanos()
        );
        return new AdminReloadLicenseResponse.ActiveLicenseMetadata(
                metadata.getFilename(),
                metadata.getSha256(),
                metadata.getSizeBytes(),
                modifiedAt
        );
    }

    /**
     * An empty or whitespace-only body counts as an all-null request, so every field falls back to
     * its default; malformed JSON makes bodyAsClass throw, and the caller turns that into a 400.
     */
    private static AdminDrainRequest parseDrainRequest(Context ctx) {
        if (ctx.body().isBlank()) {
            return new AdminDrainRequest(null, null, null);
        }
        return ctx.bodyAsClass(AdminDrainRequest.class);
    }

    private static AdminPurgeJobsRequest parsePurgeRequest(Context ctx) {
        if (ctx.body().isBlank()) {
            return new AdminPurgeJobsRequest(null, null, null, null);
        }
        return ctx.bodyAsClass(AdminPurgeJobsRequest.class);
    }

    /**
     * Normalizes the name leniently: it trims, upper-cases with Locale.ROOT so casing does not
     * depend on the server's locale, then adds the enum prefix if it is missing, so "foo" becomes
     * "BACKGROUND_JOB_FOO" and an already prefixed name is left unchanged. Null or blank input
     * returns null.
     */
    private static BackgroundJob.@Nullable BackgroundJobStatus parseBackgroundJobStatus(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String upper = trimmed.toUpperCase(Locale.ROOT);
        if (!upper.startsWith("BACKGROUND_JOB_")) {
            upper = "BACKGROUND_JOB_" + upper;
        }
        try {
            // valueOf throws for unknown names; returning null lets the caller report the raw
            // value in its 400 message.
            return BackgroundJob.BackgroundJobStatus.valueOf(upper);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Writes a fixed error shape with message, status 400 and the current epoch milliseconds;
     * Map.of rejects null values, so message must not be null.
     */
    private static void writeBadRequest(Context ctx, String message) {
        Map<String, Object> error = Map.of(
                "error", message,
                "status", 400,
                "timestamp", System.currentTimeMillis()
        );
        ctx.status(400).json(error);
    }
}
