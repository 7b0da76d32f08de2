/*
 * Serves the two user RPCs over one shared connection pool. initializeSystem creates the first
 * user and its key in a single locked transaction. getUser picks its target by ID, by email or as
 * the caller, then applies the READ_USER_ANY and READ_USER_OWN permissions. Every call borrows its
 * own connection and gives it back through try-with-resources. Every failure is logged in detail
 * but sent to the client as onError with a fixed description, so database messages are not passed
 * on.
 */
package com.lanvivio;

import com.lanvivio.db.ApiKey;
import com.lanvivio.db.ApiKeys;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.Users;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.google.gson.JsonObject;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

import org.tinylog.Logger;

/**
 * gRPC service for users. InitializeSystem is the bootstrap of a new installation: Main lets it
 * through without an API key and before the server is ready, and on an empty system it creates
 * the first user and that user's first API key, whose plaintext it returns once. Every later call
 * is refused with ALREADY_EXISTS. GetUser requires an authenticated user
 * like every other RPC.
 */
public class UserServiceImpl extends UserServiceGrpc.UserServiceImplBase {

  /**
   * Fixed identity given to the first user, so every newly initialized installation starts with
   * the same username, email and display name.
   */
  private static final String INITIAL_USER_EMAIL = "admin@localhost";
  private static final String INITIAL_USER_DISPLAY_NAME = "Administrator";
  private static final String INITIAL_USER_USERNAME = "admin";

  /**
   * Only the pool is kept; no connection or transaction outlives a single RPC.
   */
  private final Config config;

  /**
   * Holds the connection pool used for every call.
   */
  public record Config(HikariDataSource dataSource) {}

  public UserServiceImpl(Config config) {
    this.config = config;
  }

  @Override
  public void initializeSystem(
      UserOuterClass.InitializeSystemRequest request,
      StreamObserver<UserOuterClass.InitializeSystemResponse> responseObserver) {
    Logger.info("System initialization requested");

    // The connection is closed only after the finally block below has restored autocommit.
    try (Connection connection = config.dataSource().getConnection()) {
      // The check and both inserts run in one transaction that holds a lock on the users table,
      // so of two concurrent calls on an empty system exactly one creates the first user.
      connection.setAutoCommit(false);
      // Every early return below rolls back first, so the lock taken by the check is released and
      // no partial rows remain.
      try {
        var initializedOr = Users.lockAndCheckInitialized(connection);
        // A failed check is reported as INTERNAL and not as already initialized, so a database
        // error never looks like ALREADY_EXISTS.
        if (initializedOr.isNotOk()) {
          connection.rollback();
          Logger.error("Error checking system initialization: {}", initializedOr.getStatus().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while initializing system.")
              .asRuntimeException());
          return;
        }
        // A later call is refused: it creates nothing and carries no key.
        if (initializedOr.getValue()) {
          connection.rollback();
          Logger.info("System initialization refused: a user already exists");
          responseObserver.onError(Status.ALREADY_EXISTS
              .withDescription("System is already initialized")
              .asRuntimeException());
          return;
        }

        // One instant serves every timestamp written here, so the user and its key carry identical
        // created and updated times.
        Instant now = Instant.now();
        // A version 7 UUID, which is time-ordered; the same ID is later returned to the client as
        // proto bytes.
        UUID userId = UuidUtil.newV7();
        // The first user creates itself, so it is its own creator in the audit columns.
        AuditInfo auditInfo = new AuditInfo(now, now, userId, userId);
        com.lanvivio.db.User user = new com.lanvivio.db.User(
            userId,
            INITIAL_USER_EMAIL,
            INITIAL_USER_DISPLAY_NAME,
            INITIAL_USER_USERNAME,
            now,
            null,
            null,
            new JsonObject(),
            auditInfo);
        // If the user insert fails, the rollback also discards the lock, so no user can exist
        // without its first key.
        var userSaveOr = Users.save(connection, user);
        if (userSaveOr.isNotOk()) {
          connection.rollback();
          Logger.error("Failed to save initial user: {}", userSaveOr.getStatus().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while initializing system.")
              .asRuntimeException());
          return;
        }

        // Only the prefix and the hash go into the database; the raw text exists only in memory
        // and in the response built below.
        ApiKeys.GeneratedApiKey generated = ApiKeys.generateApiKey();
        // The argument order matches ApiKeys.extractApiKey, so the two nulls mean no expiry and no
        // recorded use. "ACTIVE" is the status that getUserByApiKey requires before it accepts a
        // key.
        ApiKey apiKey = new ApiKey(
            UuidUtil.newV7(),
            userId,
            generated.keyPrefix(),
            generated.keyHash(),
            "ACTIVE",
            new HashMap<>(),
            null,
            null,
            auditInfo);
        // The ID is new, so a plain insert is used: any conflict ends as an error and never
        // overwrites an existing key.
        var keySaveOr = ApiKeys.save(connection, apiKey, ConflictMode.FAIL_ON_CONFLICT);
        if (keySaveOr.isNotOk()) {
          connection.rollback();
          Logger.error("Failed to save initial API key: {}", keySaveOr.getStatus().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while initializing system.")
              .asRuntimeException());
          return;
        }
        // The commit comes before onNext, so the raw key is sent only once both rows are stored.
        // If the commit throws, the catch below rolls back and the client gets INTERNAL and no
        // key.
        connection.commit();

        // Only the prefix is logged; the raw key never reaches the log.
        Logger.info("System initialized: created user {} and API key with prefix {}", userId, apiKey.keyPrefix());
        responseObserver.onNext(UserOuterClass.InitializeSystemResponse.newBuilder()
            .setMessage("System initialized. Store the API key now: it is not shown again.")
            .setRootApiKey(generated.rawKey())
            .setUserId(UuidUtil.toProtoBytes(userId))
            .build());
        responseObserver.onCompleted();
      } catch (SQLException | RuntimeException e) {
        // If this rollback itself throws, its SQLException replaces the original one and is
        // handled by the outer SQLException catch.
        connection.rollback();
        throw e;
      } finally {
        // Runs on every path, including the early returns, before try-with-resources closes the
        // connection.
        connection.setAutoCommit(true);
      }
    } catch (SQLException e) {
      // Covers a failed getConnection, a failed commit or rollback, and SQLExceptions rethrown
      // from the inner catch.
      Logger.error(e, "Database error initializing system: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while initializing system.")
          .asRuntimeException());
    } catch (Exception e) {
      // RuntimeExceptions rethrown by the inner catch end here, after their rollback.
      Logger.error(e, "Unexpected error initializing system: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while initializing system.")
          .asRuntimeException());
    }
  }

  @Override
  public void getUser(
      UserOuterClass.GetUserRequest request,
      StreamObserver<UserOuterClass.User> responseObserver) {

    // Reads the user that AuthInterceptor stored in the gRPC Context; it is null when no user was
    // stored for this call.
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Holding either permission is enough to get past this point; a caller with only OWN is
    // limited to itself by the isSelf check further down.
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_USER_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_USER_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to read users");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // A user ID wins over an email; with neither, the caller is looked up.
    UUID userId = authenticatedUser.getId();
    // A user_id field that is set but holds zero bytes counts as absent, and the request falls
    // through to the email or caller lookup.
    boolean byUserId = request.hasUserId() && !request.getUserId().isEmpty();
    if (byUserId) {
      // Malformed ID bytes are refused as INVALID_ARGUMENT before any connection is taken from the
      // pool.
      var userIdOr = UuidUtil.fromProtoBytes(request.getUserId());
      if (userIdOr.isNotOk()) {
        Logger.info("Invalid user ID format: {}", userIdOr.getStatus().getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid user ID format")
            .asRuntimeException());
        return;
      }
      userId = userIdOr.getValue();
    }
    // The email is used only when no ID was given. With neither, or with a blank email, userId is
    // still the caller's own ID.
    boolean byEmail = !byUserId && request.hasEmail() && !request.getEmail().isBlank();

    try (Connection connection = config.dataSource().getConnection()) {
      // The email is trimmed before the lookup, so surrounding spaces in the request do not cause
      // a miss.
      var userOr = byEmail
          ? Users.loadByEmail(connection, request.getEmail().trim())
          : Users.loadById(connection, userId);
      if (userOr.isNotOk()) {
        Logger.error("Error loading user: {}", userOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }
      Optional<com.lanvivio.db.User> userOpt = userOr.getValue();
      // Without ANY, a lookup that does not find the caller is denied, so it cannot probe which
      // other users exist.
      boolean isSelf = userOpt.isPresent() && userOpt.get().userId().equals(authenticatedUser.getId());
      // Example: a caller with only OWN asks for a random ID. Nothing is found, isSelf is false,
      // and the answer is PERMISSION_DENIED, not NOT_FOUND. A caller with ANY asking for the same
      // ID reaches NOT_FOUND below.
      if (!isSelf && !hasAnyPermission) {
        Logger.info("User lacks permission to read other users");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
      // Only callers holding ANY can reach this check with an empty result, because isSelf needs a
      // user to have been found.
      if (userOpt.isEmpty()) {
        Logger.info("User not found");
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("User not found")
            .asRuntimeException());
        return;
      }

      responseObserver.onNext(userOpt.get().toProto());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      // Covers getConnection and any SQLException thrown by the load itself.
      Logger.error(e, "Database error retrieving user: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving user: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }
}
