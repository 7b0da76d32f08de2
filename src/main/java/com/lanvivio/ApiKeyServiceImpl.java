/*
 * Serves create, list, update and delete of API keys over gRPC. Each call reads the caller from
 * the current gRPC Context before doing anything else, and borrows a pooled connection only after
 * request validation passes. Create and list act on the caller's own keys alone. Update and delete
 * go through loadAuthorized, which parses the ID, loads the row and tests ownership before the
 * method changes anything. Helpers that are given the observer write the error themselves, so
 * callers only return. Database and unexpected failures go to the log in detail and reach the
 * client as a generic INTERNAL.
 */
package com.lanvivio;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.db.ApiKey;
import com.lanvivio.db.ApiKeys;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.grpc.GrpcServiceHelper;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Apikey;
import lanvivio.v1.ApiKeyServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.tinylog.Logger;

/**
 * gRPC service for the caller's API keys. Every call first requires an authenticated user from
 * the AuthInterceptor context, then checks the ANY/OWN permission pair for that operation. A key
 * belongs to the user it authenticates; its plaintext is returned once, by CreateApiKey, and only
 * its prefix and digest are stored. Each outcome ends the call with exactly one of
 * onNext+onCompleted or onError.
 */
public class ApiKeyServiceImpl extends ApiKeyServiceGrpc.ApiKeyServiceImplBase {

  /**
   * Set once in the constructor. Only its data source is read, once per call, inside
   * try-with-resources so each connection goes back to the pool when the call ends.
   */
  private final Config config;

  /**
   * Holds the connection pool used for every call.
   */
  public record Config(HikariDataSource dataSource) {}

  public ApiKeyServiceImpl(Config config) {
    this.config = config;
  }

  @Override
  public void createApiKey(
      Apikey.CreateApiKeyRequest request,
      StreamObserver<Apikey.CreateApiKeyResponse> responseObserver) {
    // Only the labels are logged here; the success log later records the key's prefix, and the
    // plaintext is never logged.
    Logger.info("Creating API key with labels: {}", request.getLabelsMap());

    // The key is read from the current gRPC Context, so this must run on the call's own thread;
    // null means the context carries no user.
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // The request has no owner field: a new key always belongs to the caller.
    if (!authenticatedUser.hasPermission(Permission.CREATE_API_KEY_ANY)
        && !authenticatedUser.hasPermission(Permission.CREATE_API_KEY_OWN)) {
      Logger.info("User lacks necessary permissions to create API keys");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // This one clock reading serves the expiry check, both audit timestamps and the toProto
    // rendering, so all of them agree.
    Instant now = Instant.now();
    Instant expiresAt = null;
    if (request.hasExpiresAt()) {
      // Seconds and nanos are combined exactly; e.g. seconds=10 and nanos=500000000 give 10.5 s
      // after the epoch.
      expiresAt = Instant.ofEpochSecond(request.getExpiresAt().getSeconds(), request.getExpiresAt().getNanos());
      // isAfter is strict, so an expiry equal to now is rejected as well as a past one; e.g.
      // now=10.5 s and expiresAt=10.5 s fails.
      if (!expiresAt.isAfter(now)) {
        Logger.info("API key expiry {} is not in the future", expiresAt);
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("expires_at must be in the future")
            .asRuntimeException());
        return;
      }
    }

    // The helper is handed the observer, so on failure this method returns without writing an
    // error of its own.
    var resolvedIdOr = GrpcServiceHelper.resolveIdForCreate(
        request.hasApiKeyId() ? request.getApiKeyId() : null,
        responseObserver,
        "api_key_id");
    if (resolvedIdOr.isNotOk()) {
      return;
    }
    // A caller-chosen ID must not silently overwrite an existing key, so it fails on conflict.
    ConflictMode conflictMode = resolvedIdOr.getValue().wasClientProvided()
        ? ConflictMode.FAIL_ON_CONFLICT
        : ConflictMode.UPSERT;

    // Validation and ID resolution finish before a connection is borrowed, so a rejected request
    // never touches the pool.
    try (Connection connection = config.dataSource().getConnection()) {
      // Key material is generated inside the try, so any exception it throws is caught below and
      // reported as INTERNAL.
      ApiKeys.GeneratedApiKey generated = ApiKeys.generateApiKey();
      // In order: the resolved ID, the caller as owner, the prefix and digest, status ACTIVE, a
      // mutable copy of the labels, the expiry, a null last-used time, and audit info naming the
      // caller as both creator and updater at the same instant.
      ApiKey apiKey = new ApiKey(
          resolvedIdOr.getValue().id(),
          authenticatedUser.getId(),
          generated.keyPrefix(),
          generated.keyHash(),
          "ACTIVE",
          new HashMap<>(request.getLabelsMap()),
          expiresAt,
          null,
          new AuditInfo(now, now, authenticatedUser.getId(), authenticatedUser.getId()));

      var saveResult = ApiKeys.save(connection, apiKey, conflictMode);
      if (saveResult.isNotOk()) {
        // Only ALREADY_EXISTS passes its message through to the client. Every other save failure
        // becomes a generic INTERNAL, and the detail goes only to the log.
        if (saveResult.getStatus().getCode() == StatusCode.ALREADY_EXISTS) {
          Logger.info("API key creation failed: {}", saveResult.getStatus().getMessage());
          responseObserver.onError(Status.ALREADY_EXISTS
              .withDescription(saveResult.getStatus().getMessage())
              .asRuntimeException());
          return;
        }
        Logger.error("Failed to save API key: {}", saveResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while creating API key.")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully created API key {} with prefix {}", apiKey.apiKeyId(), apiKey.keyPrefix());
      // The raw key leaves the server only in this reply; no other method in this class returns
      // it.
      responseObserver.onNext(Apikey.CreateApiKeyResponse.newBuilder()
          .setApiKeyMetadata(apiKey.toProto(now))
          .setRawApiKey(generated.rawKey())
          .build());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      // Both catch blocks send the same generic description, so the client cannot tell a database
      // fault from any other; the stack trace and message stay in the log.
      Logger.error(e, "Database error creating API key: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating API key.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error creating API key: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating API key.")
          .asRuntimeException());
    }
  }

  @Override
  public void listApiKeys(
      Apikey.ListApiKeysRequest request,
      StreamObserver<Apikey.ListApiKeysResponse> responseObserver) {

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // The request names no user, so the listing is always the caller's own keys.
    if (!authenticatedUser.hasPermission(Permission.LIST_API_KEY_ANY)
        && !authenticatedUser.hasPermission(Permission.LIST_API_KEY_OWN)) {
      Logger.info("User lacks necessary permissions to list API keys");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // The loader is always given the caller's ID, even when the caller holds LIST_API_KEY_ANY, so
    // ANY grants nothing beyond OWN here.
    try (Connection connection = config.dataSource().getConnection()) {
      var keysOr = ApiKeys.loadByUserId(connection, authenticatedUser.getId());
      if (keysOr.isNotOk()) {
        Logger.error("Error loading API keys: {}", keysOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      // One clock reading for the whole listing, so every key's effective status is judged at
      // the same instant.
      Instant now = Instant.now();
      Apikey.ListApiKeysResponse.Builder responseBuilder = Apikey.ListApiKeysResponse.newBuilder();
      // The loader's order is kept. An empty result still completes normally with an empty list
      // rather than NOT_FOUND.
      for (ApiKey apiKey : keysOr.getValue()) {
        responseBuilder.addKeys(apiKey.toProto(now));
      }

      Logger.info("Successfully listed {} API keys", responseBuilder.getKeysCount());
      responseObserver.onNext(responseBuilder.build());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error listing API keys: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing API keys: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  @Override
  public void updateApiKey(
      Apikey.UpdateApiKeyRequest request,
      StreamObserver<Apikey.ApiKey> responseObserver) {
    // The raw ID bytes are logged before they are parsed, so a request later rejected for a
    // malformed ID still leaves its ID in the log.
    Logger.info("Updating API key with ID: {}", UuidUtil.bytesToHex(request.getApiKeyId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // STATUS_UNSPECIFIED leaves the status unchanged.
    String status = switch (request.getStatus()) {
      case ACTIVE -> "ACTIVE";
      case INACTIVE -> "INACTIVE";
      case STATUS_UNSPECIFIED -> null;
      // Any other value, such as a number the generated enum does not name, maps to the empty
      // string, which the check below turns into INVALID_ARGUMENT.
      default -> "";
    };
    // The literal-first equals also accepts the null from STATUS_UNSPECIFIED without throwing.
    if ("".equals(status)) {
      Logger.info("Invalid API key status: {}", request.getStatusValue());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Status must be ACTIVE or INACTIVE")
          .asRuntimeException());
      return;
    }

    // Status is validated before a connection is borrowed. ID parsing, loading and the permission
    // check all run in loadAuthorized on this connection.
    try (Connection connection = config.dataSource().getConnection()) {
      Optional<ApiKey> apiKeyOpt = loadAuthorized(connection, request.getApiKeyId(), authenticatedUser,
          Permission.UPDATE_API_KEY_ANY, Permission.UPDATE_API_KEY_OWN, responseObserver);
      if (apiKeyOpt.isEmpty()) {
        return;
      }
      ApiKey existing = apiKeyOpt.get();

      // Replace discards every old label, merge overwrites only the keys it names, and with
      // neither set the labels stay as they are.
      Map<String, String> labels = new HashMap<>(existing.labels());
      // E.g. with stored {env=dev, team=a}, replace with {tier=x} gives {tier=x} and merge with
      // {env=prod} gives {env=prod, team=a}.
      if (request.getLabelUpdateStrategyCase() == Apikey.UpdateApiKeyRequest.LabelUpdateStrategyCase.REPLACE_LABELS) {
        labels = new HashMap<>(request.getReplaceLabels().getLabelsMap());
      } else if (request.getLabelUpdateStrategyCase() == Apikey.UpdateApiKeyRequest.LabelUpdateStrategyCase.MERGE_LABELS) {
        labels.putAll(request.getMergeLabels().getLabelsMap());
      }

      Instant now = Instant.now();
      // Only status, labels and the updated half of the audit change. ID, owner, prefix, digest,
      // expiry and last-used time are carried over, and createdAt and createdById are kept.
      ApiKey updated = new ApiKey(
          existing.apiKeyId(),
          existing.userId(),
          existing.keyPrefix(),
          existing.keyHash(),
          status != null ? status : existing.status(),
          labels,
          existing.expiresAt(),
          existing.lastUsedAt(),
          new AuditInfo(existing.auditInfo().createdAt(), now, existing.auditInfo().createdById(),
              authenticatedUser.getId()));

      // UPSERT is needed because the row already exists under this ID; FAIL_ON_CONFLICT would
      // refuse every update.
      var saveResult = ApiKeys.save(connection, updated, ConflictMode.UPSERT);
      if (saveResult.isNotOk()) {
        Logger.error("Failed to update API key: {}", saveResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while updating API key.")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully updated API key: {}", existing.apiKeyId());
      // The reply is the record as saved, rendered with the same now that was used as the update
      // time.
      responseObserver.onNext(updated.toProto(now));
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error updating API key: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating API key.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating API key: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating API key.")
          .asRuntimeException());
    }
  }

  @Override
  public void deleteApiKey(
      Apikey.DeleteApiKeyRequest request,
      StreamObserver<Empty> responseObserver) {
    Logger.info("Deleting API key with ID: {}", UuidUtil.bytesToHex(request.getApiKeyId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Delete has no permission pre-check of its own; loadAuthorized does the parsing, the
    // existence check and the ANY/OWN test against the key's user.
    try (Connection connection = config.dataSource().getConnection()) {
      Optional<ApiKey> apiKeyOpt = loadAuthorized(connection, request.getApiKeyId(), authenticatedUser,
          Permission.DELETE_API_KEY_ANY, Permission.DELETE_API_KEY_OWN, responseObserver);
      if (apiKeyOpt.isEmpty()) {
        return;
      }
      // The ID is taken from the loaded row, not parsed a second time from the request bytes.
      UUID apiKeyId = apiKeyOpt.get().apiKeyId();

      // A not-OK result is a database failure and maps to INTERNAL. An OK result carries the
      // number of rows removed.
      var deleteResult = ApiKeys.delete(connection, apiKeyId);
      if (deleteResult.isNotOk()) {
        Logger.error("Failed to delete API key: {}", deleteResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while deleting API key.")
            .asRuntimeException());
        return;
      }
      // The row can vanish between the load and this delete; zero rows then reports NOT_FOUND.
      if (deleteResult.getValue() == 0) {
        Logger.info("API key not found for deletion: {}", apiKeyId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("API key not found")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully deleted API key: {}", apiKeyId);
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error deleting API key: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting API key.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting API key: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting API key.")
          .asRuntimeException());
    }
  }

  /**
   * Parses the ID, loads the key and checks the ANY/OWN pair: another user's key needs ANY, your
   * own needs ANY or OWN. On any failure it reports the error to the observer and returns empty,
   * so the caller only has to return.
   */
  private static Optional<ApiKey> loadAuthorized(
      Connection connection,
      com.google.protobuf.ByteString apiKeyIdBytes,
      User authenticatedUser,
      Permission anyPermission,
      Permission ownPermission,
      StreamObserver<?> responseObserver) {
    // Parsing comes first, so a malformed ID is answered with INVALID_ARGUMENT without any
    // database read.
    var apiKeyIdOr = UuidUtil.fromProtoBytes(apiKeyIdBytes);
    if (apiKeyIdOr.isNotOk()) {
      Logger.info("Invalid API key ID format: {}", apiKeyIdOr.getStatus().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid API key ID format")
          .asRuntimeException());
      return Optional.empty();
    }
    // A load failure and a missing row are kept apart: the first becomes INTERNAL, the second
    // NOT_FOUND.
    var apiKeyOr = ApiKeys.loadById(connection, apiKeyIdOr.getValue());
    if (apiKeyOr.isNotOk()) {
      Logger.error("Error loading API key: {}", apiKeyOr.getStatus().getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
      return Optional.empty();
    }
    if (apiKeyOr.getValue().isEmpty()) {
      Logger.info("API key not found: {}", apiKeyIdOr.getValue());
      responseObserver.onError(Status.NOT_FOUND
          .withDescription("API key not found")
          .asRuntimeException());
      return Optional.empty();
    }
    // E.g. a user holding only OWN passes for a key whose userId is their own and is denied for
    // another user's key, while a holder of ANY passes for both.
    boolean isOwner = apiKeyOr.getValue().get().userId().equals(authenticatedUser.getId());
    if (!authenticatedUser.hasPermission(anyPermission)
        && !(isOwner && authenticatedUser.hasPermission(ownPermission))) {
      Logger.info("User lacks {} / {} for API key {}", anyPermission, ownPermission, apiKeyIdOr.getValue());
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return Optional.empty();
    }
    // Returns the loader's Optional, which is known to be present here.
    return apiKeyOr.getValue();
  }
}
