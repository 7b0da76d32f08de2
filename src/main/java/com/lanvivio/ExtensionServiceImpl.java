/*
 * Serves the create, get, list, download and delete RPCs for extensions by reading the caller from
 * a gRPC context value set by AuthInterceptor, checking an ANY/OWN permission pair for the
 * operation, and reading or writing rows through the Extensions data access class. Every handler
 * stops at its first failure, sends exactly one onError with a gRPC status and returns; on success
 * it sends one onNext then onCompleted. Each handler borrows its own pooled connection in a
 * try-with-resources block, so nothing is shared between calls except the data source in the
 * config. Get, download and delete load the row first because their permission checks depend on
 * the stored owner. Listing turns an opaque page token into an offset through parseOffsetFromToken
 * and PaginationTokenCodec, and encodes the next offset the same way.
 */
package com.lanvivio;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.Extension;
import com.lanvivio.db.ExtensionStatus;
import com.lanvivio.db.ExtensionType;
import com.lanvivio.db.Extensions;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.grpc.GrpcServiceHelper;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.lanvivio.util.PaginationTokenCodec;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.ExtensionOuterClass;
import lanvivio.v1.ExtensionServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.tinylog.Logger;

/**
 * Implementation of the gRPC {@link ExtensionServiceGrpc.ExtensionServiceImplBase}
 * interface.  This handles extension-related RPC calls
 * (create, get, list, download, delete) by extracting the authenticated {@link User}
 * from a gRPC context key, performing a permission check, and then
 * interacting with the database.
 */
public class ExtensionServiceImpl extends ExtensionServiceGrpc.ExtensionServiceImplBase {

  /**
   * Holds only the connection pool; every RPC asks it for a fresh connection and closes that
   * connection when the handler finishes.
   */
  private final Config config;

  /**
   * Configuration data class holding a Hikari data source.
   *
   * @param dataSource Hikari connection pool data source
   */
  public record Config(HikariDataSource dataSource) {}

  /**
   * Constructs a new {@code ExtensionServiceImpl}.
   *
   * @param config contains the data source
   */
  public ExtensionServiceImpl(Config config) {
    // The config is kept as given and not checked for null, so a missing data source only shows up
    // as an error inside the first handler that asks for a connection.
    this.config = config;
  }

  /**
   * Creates a new extension.  Checks permission for either
   * {@link Permission#CREATE_EXTENSION_ANY} or
   * {@link Permission#CREATE_EXTENSION_OWN} on the authenticated user.
   * If the request includes an owner_id different from the user's,
   * a permission check is applied.
   *
   * @param request an instance of
   *        {@link ExtensionOuterClass.CreateExtensionRequest}
   * @param responseObserver will emit the created extension or an error
   */
  @Override
  public void createExtension(
      ExtensionOuterClass.CreateExtensionRequest request,
      StreamObserver<ExtensionOuterClass.Extension> responseObserver) {

    // The display name is logged before authentication, so this line appears even for calls that
    // are later rejected.
    Logger.info("Creating extension: {}", request.getDisplayName());

    // 1) Retrieve User from the context
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    // A null context value means no user was attached to this call, and the handler answers
    // UNAUTHENTICATED before it looks at any request field.
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED
              .withDescription("Authentication required")
              .asRuntimeException());
      return;
    }

    // 2) Check if request includes an owner ID, and confirm user permission
    boolean ownerIdProvided = request.hasOwnerId();
    // Both permission flags are read once here and reused below, for the owner-mismatch check and
    // for the general create check.
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_EXTENSION_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_EXTENSION_OWN);

    UUID ownerId;
    // Proto field presence decides the owner: with owner_id set, the given bytes must parse as a
    // UUID; without it, the caller becomes the owner.
    if (ownerIdProvided) {
      // Malformed owner bytes give INVALID_ARGUMENT before any permission decision is made about
      // them.
      StatusOr<UUID> ownerIdOr = UuidUtil.fromProtoBytes(request.getOwnerId());
      if (ownerIdOr.isNotOk()) {
        Logger.info("Invalid owner ID format: {}", ownerIdOr.getStatus().getMessage());
        responseObserver.onError(
            Status.INVALID_ARGUMENT
                .withDescription("Invalid owner ID format")
                .asRuntimeException());
        return;
      }
      // Creating for someone else needs CREATE_EXTENSION_ANY; creating for yourself, whether by
      // explicit ID or by default, falls through to the general check below.
      ownerId = ownerIdOr.getValue();

      // If ownerId is not the same as the authenticated user, check 'any' permission
      if (!ownerId.equals(authenticatedUser.getId()) && !hasAnyPermission) {
        Logger.info("User lacks permission to create extensions for other users");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }
    } else {
      // default to the authenticated user as the owner
      ownerId = authenticatedUser.getId();
    }

    // This check runs after the owner checks, so a caller with neither permission who names
    // themselves as owner is still rejected here. Example: with only CREATE_EXTENSION_OWN and an
    // owner_id equal to their own ID, both flags pass as own=true and the request goes on to
    // validation.
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to create extensions");
      responseObserver.onError(
          Status.PERMISSION_DENIED
              .withDescription("Permission denied")
              .asRuntimeException());
      return;
    }

    // 3) Validate required fields
    if (Strings.isNullOrEmpty(request.getDisplayName().trim())) {
      Logger.info("Display name is required");
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Display name is required")
              .asRuntimeException());
      return;
    }

    // Names are trimmed before the emptiness test, so a value such as "   " counts as missing, and
    // the trimmed form is also what gets stored.
    if (Strings.isNullOrEmpty(request.getFilename().trim())) {
      Logger.info("Filename is required");
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Filename is required")
              .asRuntimeException());
      return;
    }

    // The plugin body must be non-empty; size and hash are later derived from these exact bytes.
    if (request.getPluginContent().isEmpty()) {
      Logger.info("Plugin content is required");
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Plugin content is required")
              .asRuntimeException());
      return;
    }

    // 4) Determine extension type
    ExtensionType extensionType;
    try {
      // The raw request value is mapped through the database-value lookup, and an unknown value
      // raises IllegalArgumentException, which becomes INVALID_ARGUMENT.
      extensionType = ExtensionType.fromDatabaseValue(request.getExtensionType());
    } catch (IllegalArgumentException e) {
      Logger.info("Invalid extension type: {}", request.getExtensionType());
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Invalid extension type")
              .asRuntimeException());
      return;
    }

    // 5) Determine media type (default to .jar if not provided)
    String mediaType = Strings.isNullOrEmpty(request.getMediaType())
        ? "application/java-archive"
        : request.getMediaType();

    // Resolve ID: use client-provided or generate one
    StatusOr<GrpcServiceHelper.ResolvedId> resolvedIdOr = 
        GrpcServiceHelper.resolveIdForCreate(
            request.hasExtensionId() ? request.getExtensionId() : null,
            responseObserver,
            "extension_id");
    
    // resolveIdForCreate has already called onError on the observer when it returns not-OK, so
    // returning without another onError keeps the rule of one terminal signal per call.
    if (resolvedIdOr.isNotOk()) {
      // Error already sent to client
      return;
    }
    
    GrpcServiceHelper.ResolvedId resolvedId = resolvedIdOr.getValue();
    // The conflict mode depends on where the ID came from: a client-chosen ID must not overwrite
    // an existing row, while a server-generated ID is saved in upsert mode.
    UUID extensionId = resolvedId.id();
    
    // Determine conflict mode based on whether ID was client-provided
    ConflictMode conflictMode = resolvedId.wasClientProvided() 
        ? ConflictMode.FAIL_ON_CONFLICT 
        : ConflictMode.UPSERT;

    // All database work happens inside this block, so the connection goes back to the pool on
    // every return path, including the early error returns.
    try (Connection connection = config.dataSource().getConnection()) {
      // Calculate file size and hash from plugin content
      byte[] pluginContent = request.getPluginContent().toByteArray();
      // Guava's murmur3_32 gives a 32-bit HashCode whose toString is 8 lowercase hex characters;
      // it is stored as the file hash and returned unchanged by downloadExtension.
      String fileHash = Hashing.murmur3_32().hashBytes(pluginContent).toString();
      
      // Create extension record
      Instant now = Instant.now();
      // Created and updated times are the same instant, and the caller is recorded as both creator
      // and updater even when the extension is owned by another user.
      AuditInfo auditInfo = new AuditInfo(
          now,
          now,
          authenticatedUser.getId(),
          authenticatedUser.getId()
      );

      // An empty description becomes null rather than an empty string; the file size is the byte
      // length of the uploaded content, for example 2048 for a 2048-byte jar.
      Extension extension = new Extension(
          extensionId,
          request.getDisplayName().trim(),
          request.getDescription().isEmpty() ? null : request.getDescription(),
          extensionType,
          request.getFilename().trim(),
          mediaType,
          pluginContent.length,
          fileHash,
          pluginContent,
          ExtensionStatus.ACTIVE,
          ownerId,
          auditInfo
      );

      // The save returns a count on success, or a status; only ALREADY_EXISTS is passed on to the
      // client with its message, and every other failure becomes a generic INTERNAL.
      StatusOr<Integer> saveResult = Extensions.save(connection, extension, conflictMode);
      if (saveResult.isNotOk()) {
        com.lanvivio.common.status.Status error = saveResult.getStatus();
        // The save's own message goes out as the gRPC description for this case, so the client
        // sees the data layer's wording.
        if (error.getCode() == StatusCode.ALREADY_EXISTS) {
          Logger.info("Extension with same owner, type, and name already exists: {}", error.getMessage());
          responseObserver.onError(
              io.grpc.Status.ALREADY_EXISTS
                  .withDescription(error.getMessage())
                  .asRuntimeException());
          return;
        } else {
          Logger.error("Failed to save extension: {}", error.getMessage());
          responseObserver.onError(
              io.grpc.Status.INTERNAL
                  .withDescription("Unexpected error while creating extension.")
                  .asRuntimeException());
          return;
        }
      }
      
      // A successful save that reports zero rows under FAIL_ON_CONFLICT is read as the
      // client-chosen ID already being taken; in UPSERT mode a zero count is not checked.
      if (saveResult.getValue() == 0 && conflictMode == ConflictMode.FAIL_ON_CONFLICT) {
        Logger.info("Extension ID already exists: {}", extensionId);
        responseObserver.onError(
            io.grpc.Status.ALREADY_EXISTS
                .withDescription("Extension with the specified ID already exists")
                .asRuntimeException());
        return;
      }

      Logger.info("Successfully created extension with ID: {}", extensionId);

      // Convert to protobuf and return
      ExtensionOuterClass.Extension protoExtension = extension.toProto();
      // The response is built from the in-memory record, not reloaded from the database, so it
      // shows exactly the values that were sent to save.
      responseObserver.onNext(protoExtension);
      responseObserver.onCompleted();

    } catch (SQLException e) {
      // Connection or SQL failures, including a failed getConnection, are logged with the stack
      // trace, and the client gets only a generic message.
      Logger.error(e, "Database error creating extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while creating extension.")
              .asRuntimeException());
    } catch (Exception e) {
      // Any other runtime failure, such as one from toProto, is caught here too, so the client
      // always receives a terminal signal.
      Logger.error(e, "Unexpected error creating extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while creating extension.")
              .asRuntimeException());
    }
  }

  /**
   * Retrieves an extension by ID. Checks either
   * {@link Permission#READ_EXTENSION_ANY} or
   * {@link Permission#READ_EXTENSION_OWN}.
   *
   * @param request an instance of {@link ExtensionOuterClass.GetExtensionRequest}
   * @param responseObserver will emit the requested extension or an error
   */
  @Override
  public void getExtension(
      ExtensionOuterClass.GetExtensionRequest request,
      StreamObserver<ExtensionOuterClass.Extension> responseObserver) {

    // The ID is logged as hex straight from the request bytes before it is validated, so malformed
    // IDs also show up in the log.
    Logger.info("Getting extension with ID: {}", 
        UuidUtil.bytesToHex(request.getExtensionId()));

    // 1) Retrieve authenticated user
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    // The same authentication guard as createExtension; no database access happens for anonymous
    // calls.
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED
              .withDescription("Authentication required")
              .asRuntimeException());
      return;
    }

    // 2) Parse and validate extension ID
    StatusOr<UUID> extensionIdOr = UuidUtil.fromProtoBytes(request.getExtensionId());
    // The ID must decode into a UUID before a connection is taken from the pool.
    if (extensionIdOr.isNotOk()) {
      Logger.info("Invalid extension ID format: {}", extensionIdOr.getStatus().getMessage());
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Invalid extension ID format")
              .asRuntimeException());
      return;
    }

    UUID extensionId = extensionIdOr.getValue();

    // Loading returns a status wrapping an Optional, which separates a query failure (not OK) from
    // a missing row (OK but empty).
    try (Connection connection = config.dataSource().getConnection()) {
      // 3) Load extension by ID
      StatusOr<Optional<Extension>> extensionOr = Extensions.loadById(connection, extensionId);
      // Load failures are logged with the internal message, and the client gets INTERNAL with a
      // fixed description.
      if (extensionOr.isNotOk()) {
        Logger.error("Error loading extension: {}", extensionOr.getStatus().getMessage());
        responseObserver.onError(
            io.grpc.Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
        return;
      }

      // An empty Optional means no row has this ID, which maps to NOT_FOUND.
      if (extensionOr.getValue().isEmpty()) {
        Logger.info("Extension not found: {}", extensionId);
        responseObserver.onError(
            io.grpc.Status.NOT_FOUND
                .withDescription("Extension not found")
                .asRuntimeException());
        return;
      }

      Extension extension = extensionOr.getValue().get();

      // 4) Check permissions
      boolean isOwner = extension.ownerId().equals(authenticatedUser.getId());
      // Access rule: a non-owner needs READ_EXTENSION_ANY; an owner needs either
      // READ_EXTENSION_ANY or READ_EXTENSION_OWN. For example, a user holding only the OWN
      // permission can read their own extension but gets PERMISSION_DENIED on anyone else's.
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_EXTENSION_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_EXTENSION_OWN);

      // Allow access if user is owner and has 'own' permission, or has 'any' permission
      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to view extensions owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }

      // This second check only matters for owners who hold neither permission; non-owners have
      // already been handled by the check above.
      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions for their own extensions");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }

      Logger.info("Successfully retrieved extension: {}", extensionId);

      // Convert to protobuf and return
      ExtensionOuterClass.Extension protoExtension = extension.toProto();
      // The full record, converted by toProto, is returned on success.
      responseObserver.onNext(protoExtension);
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    }
  }

  /**
   * Lists extensions with optional filtering by display name. 
   * Checks either {@link Permission#LIST_EXTENSION_ANY} or
   * {@link Permission#LIST_EXTENSION_OWN}.
   *
   * @param request an instance of {@link ExtensionOuterClass.ListExtensionsRequest}
   * @param responseObserver will emit the list of extensions or an error
   */
  @Override
  public void listExtensions(
      ExtensionOuterClass.ListExtensionsRequest request,
      StreamObserver<ExtensionOuterClass.ListExtensionsResponse> responseObserver) {

    // Get the authenticated user from the gRPC context.
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    // The caller is checked before the request is logged or any permission is looked at.
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED
              .withDescription("Authentication required")
              .asRuntimeException());
      return;
    }

    // The raw glob filter is logged as given; it is converted to a SQL pattern only later.
    Logger.info("Listing extensions with name filter: {}", request.getNameFilter());

    // 2) Check permissions
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.LIST_EXTENSION_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.LIST_EXTENSION_OWN);

    // At least one of the two list permissions is needed, so past this point the caller has ANY,
    // OWN, or both.
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to list extensions");
      responseObserver.onError(
          Status.PERMISSION_DENIED
              .withDescription("Permission denied")
              .asRuntimeException());
      return;
    }

    // 3) Parse owner ID filter if provided
    UUID requestedOwnerId = null;
    // A supplied owner ID is parsed before permissions narrow it, so a malformed value gives
    // INVALID_ARGUMENT even for callers who could only list their own extensions.
    if (request.hasOwnerId()) {
      StatusOr<UUID> ownerIdOr = UuidUtil.fromProtoBytes(request.getOwnerId());
      if (ownerIdOr.isNotOk()) {
        Logger.info("Invalid owner ID format: {}", ownerIdOr.getStatus().getMessage());
        responseObserver.onError(
            Status.INVALID_ARGUMENT
                .withDescription("Invalid owner ID format")
                .asRuntimeException());
        return;
      }
      requestedOwnerId = ownerIdOr.getValue();
    }

    // 4) Determine effective owner ID for query based on permissions
    UUID ownerIdFilter = null;

    // With LIST_EXTENSION_ANY the requested owner is used as given, and null means all owners.
    // With only OWN the filter is forced to the caller, and naming any other owner is refused
    // instead of being silently ignored. The check above rules out the case where neither branch
    // runs.
    if (hasAnyPermission) {
      // User can see all extensions, use requested filter (or null for all)
      ownerIdFilter = requestedOwnerId;
    } else if (hasOwnPermission) {
      // User can only see their own extensions
      if (requestedOwnerId != null && !requestedOwnerId.equals(authenticatedUser.getId())) {
        Logger.info("User lacks permission to list extensions owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }
      ownerIdFilter = authenticatedUser.getId();
    }

    // 5) Query extensions from the database with pagination
    try (Connection connection = config.dataSource().getConnection()) {
      // Parse pagination token to get offset
      int offset = request.hasNextToken() ? parseOffsetFromToken(request.getNextToken()) : 0;
      // A missing token starts at offset 0, and a bad token also falls back to 0 through
      // parseOffsetFromToken; a max_results of zero or less, including an unset field, becomes a
      // page of 50.
      int limit = request.getMaxResults() > 0 ? request.getMaxResults() : 50;
      
      // Convert name filter glob to SQL LIKE pattern using shared helper
      String namePattern = null;
      // An empty or unset name filter leaves the pattern null, so names are not filtered;
      // otherwise the glob is translated by SpaceServiceImpl's helper before it reaches the query.
      if (!Strings.isNullOrEmpty(request.getNameFilter())) {
        namePattern = SpaceServiceImpl.globToSqlLike(request.getNameFilter());
      }
      
      // Query extensions with filters
      StatusOr<Extensions.QueryResult> queryResult = Extensions.queryExtensions(
          connection,
          ownerIdFilter,
          namePattern,
          "created_at", // default sort
          false, // ascending = false (descending order)
          offset,
          limit);

      // Results are ordered by creation time, newest first; a query failure gives INTERNAL without
      // the internal message.
      if (queryResult.isNotOk()) {
        Logger.error("Error querying extensions: {}", queryResult.getStatus().getMessage());
        responseObserver.onError(
            io.grpc.Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
        return;
      }

      // The result carries both the page of rows and a total count, and both are logged.
      Extensions.QueryResult result = queryResult.getValue();
      Logger.info("Successfully listed {} extensions (total: {})", 
          result.getExtensions().size(), result.getTotalCount());

      // 6) Build the response
      ExtensionOuterClass.ListExtensionsResponse.Builder responseBuilder =
          ExtensionOuterClass.ListExtensionsResponse.newBuilder();

      // Add extensions to the response
      for (Extension extension : result.getExtensions()) {
        // Each row goes through the same toProto used by get and create, so list entries look the
        // same as single-item responses.
        responseBuilder.addExtensions(extension.toProto());
      }

      // Add next page token if there are more results using shared helper
      if (result.hasMore(offset, limit)) {
        // A next token is set only when the result says more rows remain, so an absent token tells
        // the client this is the last page. The offset encoded in it comes from the result's own
        // getNextOffset.
        int nextOffset = result.getNextOffset(offset, limit);
        String nextToken = PaginationTokenCodec.encodeOffset(nextOffset);
        responseBuilder.setNextToken(nextToken);
      }

      // The response is sent once, after every row has been added.
      responseObserver.onNext(responseBuilder.build());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error listing extensions: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing extensions: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    }
  }

  /**
   * Downloads the binary content of an extension. 
   * Checks {@link Permission#DOWNLOAD_EXTENSION_ANY} or
   * {@link Permission#DOWNLOAD_EXTENSION_OWN}.
   *
   * @param request an instance of
   *        {@link ExtensionOuterClass.DownloadExtensionRequest}
   * @param responseObserver will emit the download response or an error
   */
  @Override
  public void downloadExtension(
      ExtensionOuterClass.DownloadExtensionRequest request,
      StreamObserver<ExtensionOuterClass.DownloadExtensionResponse> responseObserver) {

    // As in getExtension, the raw ID bytes are logged as hex before validation.
    Logger.info("Downloading extension with ID: {}", 
        UuidUtil.bytesToHex(request.getExtensionId()));

    // 1) Retrieve authenticated user
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED
              .withDescription("Authentication required")
              .asRuntimeException());
      return;
    }

    // 2) Parse and validate extension ID
    StatusOr<UUID> extensionIdOr = UuidUtil.fromProtoBytes(request.getExtensionId());
    if (extensionIdOr.isNotOk()) {
      Logger.info("Invalid extension ID format: {}", extensionIdOr.getStatus().getMessage());
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Invalid extension ID format")
              .asRuntimeException());
      return;
    }

    UUID extensionId = extensionIdOr.getValue();

    // The lookup sequence is the same as getExtension: load, map a failed load to INTERNAL, map a
    // missing row to NOT_FOUND, then check permissions against the stored owner.
    try (Connection connection = config.dataSource().getConnection()) {
      // 3) Load extension by ID
      StatusOr<Optional<Extension>> extensionOr = Extensions.loadById(connection, extensionId);
      if (extensionOr.isNotOk()) {
        Logger.error("Error loading extension: {}", extensionOr.getStatus().getMessage());
        responseObserver.onError(
            io.grpc.Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
        return;
      }

      if (extensionOr.getValue().isEmpty()) {
        Logger.info("Extension not found: {}", extensionId);
        responseObserver.onError(
            io.grpc.Status.NOT_FOUND
                .withDescription("Extension not found")
                .asRuntimeException());
        return;
      }

      Extension extension = extensionOr.getValue().get();

      // 4) Check permissions
      boolean isOwner = extension.ownerId().equals(authenticatedUser.getId());
      // The download permissions follow the same rule as reads: non-owners need
      // DOWNLOAD_EXTENSION_ANY, and owners need ANY or OWN.
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.DOWNLOAD_EXTENSION_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.DOWNLOAD_EXTENSION_OWN);

      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to download extensions owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }

      // This rejects only owners who hold neither download permission.
      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions to download their own extensions");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }

      // The log records the filename so a download can be traced to a file without logging its
      // content.
      Logger.info("Successfully downloading extension: {} ({})", extensionId, extension.filename());

      // 5) Build the response with binary content
      ExtensionOuterClass.DownloadExtensionResponse response =
          ExtensionOuterClass.DownloadExtensionResponse.newBuilder()
              .setFilename(extension.filename())
              .setMediaType(extension.mediaType())
              .setFileSize(extension.fileSize())
              .setFileHash(extension.fileHash())
              .setPluginContent(ByteString.copyFrom(extension.pluginContent()))
              .build();

      // The response repeats the stored metadata with the content; ByteString.copyFrom copies the
      // stored byte array into the message.
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error downloading extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error downloading extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    }
  }

  /**
   * Deletes an extension by ID.  Checks either
   * {@link Permission#DELETE_EXTENSION_ANY} or
   * {@link Permission#DELETE_EXTENSION_OWN}.
   *
   * @param request an instance of {@link ExtensionOuterClass.DeleteExtensionRequest}
   * @param responseObserver will emit an empty message on success or an error
   */
  @Override
  public void deleteExtension(
      ExtensionOuterClass.DeleteExtensionRequest request,
      StreamObserver<Empty> responseObserver) {

    // The delete path starts the same way as get and download: log the raw ID, check
    // authentication, then parse the UUID.
    Logger.info("Deleting extension with ID: {}", 
        UuidUtil.bytesToHex(request.getExtensionId()));

    // 1) Retrieve authenticated user
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED
              .withDescription("Authentication required")
              .asRuntimeException());
      return;
    }

    // 2) Parse and validate extension ID
    StatusOr<UUID> extensionIdOr = UuidUtil.fromProtoBytes(request.getExtensionId());
    if (extensionIdOr.isNotOk()) {
      Logger.info("Invalid extension ID format: {}", extensionIdOr.getStatus().getMessage());
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Invalid extension ID format")
              .asRuntimeException());
      return;
    }

    UUID extensionId = extensionIdOr.getValue();

    // The extension is loaded before it is deleted because ownership decides which permission
    // applies; a missing row gives NOT_FOUND before any permission check.
    try (Connection connection = config.dataSource().getConnection()) {
      // 3) Load extension by ID to check ownership
      StatusOr<Optional<Extension>> extensionOr = Extensions.loadById(connection, extensionId);
      if (extensionOr.isNotOk()) {
        Logger.error("Error loading extension: {}", extensionOr.getStatus().getMessage());
        responseObserver.onError(
            io.grpc.Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
        return;
      }

      if (extensionOr.getValue().isEmpty()) {
        Logger.info("Extension not found: {}", extensionId);
        responseObserver.onError(
            io.grpc.Status.NOT_FOUND
                .withDescription("Extension not found")
                .asRuntimeException());
        return;
      }

      Extension extension = extensionOr.getValue().get();

      // 4) Check permissions
      boolean isOwner = extension.ownerId().equals(authenticatedUser.getId());
      // The delete permissions follow the same two-step ANY/OWN rule as reads and downloads.
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.DELETE_EXTENSION_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.DELETE_EXTENSION_OWN);

      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to delete extensions owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }

      // Owners without either delete permission are refused here; non-owners were handled by the
      // check above.
      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions to delete their own extensions");
        responseObserver.onError(
            Status.PERMISSION_DENIED
                .withDescription("Permission denied")
                .asRuntimeException());
        return;
      }

      // 5) Delete the extension
      StatusOr<Integer> deleteResult = Extensions.delete(connection, extensionId);
      // Delete runs on the same connection as the load; a failed delete is reported as INTERNAL
      // with the delete-specific description.
      if (deleteResult.isNotOk()) {
        Logger.error("Failed to delete extension: {}", deleteResult.getStatus().getMessage());
        responseObserver.onError(
            io.grpc.Status.INTERNAL
                .withDescription("Unexpected error while deleting extension.")
                .asRuntimeException());
        return;
      }

      // A zero count after a successful load means no row matched at delete time, and this is
      // reported as NOT_FOUND.
      if (deleteResult.getValue() == 0) {
        Logger.info("Extension not found for deletion: {}", extensionId);
        responseObserver.onError(
            io.grpc.Status.NOT_FOUND
                .withDescription("Extension not found")
                .asRuntimeException());
        return;
      }

      Logger.info("Successfully deleted extension: {}", extensionId);

      // Return empty response indicating success
      responseObserver.onNext(Empty.getDefaultInstance());
      // Success is signalled by the shared empty message followed by completion.
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error deleting extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while deleting extension.")
              .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting extension: {}", e.getMessage());
      responseObserver.onError(
          io.grpc.Status.INTERNAL
              .withDescription("Unexpected error while deleting extension.")
              .asRuntimeException());
    }
  }

  /**
   * Parses an offset from a pagination token using the shared utility.
   * Returns 0 if the token is invalid or cannot be parsed.
   */
  private int parseOffsetFromToken(String token) {
    // The token format is handled only by PaginationTokenCodec; this method just turns a decode
    // failure into a default.
    StatusOr<Integer> offsetOr = PaginationTokenCodec.decodeOffset(token);
    if (offsetOr.isNotOk()) {
      Logger.warn("Invalid pagination token: {}", token);
      // An unreadable token restarts listing from the first page instead of failing the call, and
      // only a warning with the token is logged.
      return 0;
    }
    // A decoded offset is returned as is, with no range check here.
    return offsetOr.getValue();
  }
}
