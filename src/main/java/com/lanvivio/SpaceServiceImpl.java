package com.lanvivio;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ChunkingConfig;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.Embedder;
import com.lanvivio.db.Embedders;
import com.lanvivio.db.Space;
import com.lanvivio.db.SpaceEmbedder;
import com.lanvivio.db.Spaces;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.grpc.GrpcServiceHelper;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.lanvivio.util.PaginationTokenCodec;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.tinylog.Logger;

/**
 * gRPC service for space CRUD. Every call first requires an authenticated user from the
 * AuthInterceptor context, then checks the ANY/OWN permission pair for that operation. A space
 * marked public_read can be read by callers that do not own it. Each outcome ends the call with
 * exactly one of onNext+onCompleted or onError.
 */
public class SpaceServiceImpl extends SpaceServiceGrpc.SpaceServiceImplBase {

  private static final int MAX_NAME_LENGTH = 255;
  private static final int DEFAULT_PAGE_SIZE = 50;
  private static final int MAX_PAGE_SIZE = 1000;

  private final Config config;

  /**
   * Holds the connection pool used for every call and the embedder a space gets when a create
   * request names none.
   */
  public record Config(
      HikariDataSource dataSource,
      UUID defaultEmbedderId
  ) {}

  public SpaceServiceImpl(Config config) {
    this.config = config;
  }

  /**
   * Translates a glob ({@code *} any run, {@code ?} one character) into a pattern for
   * {@code ILIKE ? ESCAPE '\'}. Literal {@code %}, {@code _} and {@code \} are escaped, so only the
   * glob wildcards match more than themselves.
   */
  public static String globToSqlLike(String glob) {
    StringBuilder pattern = new StringBuilder(glob.length() + 8);
    for (char c : glob.toCharArray()) {
      switch (c) {
        case '*' -> pattern.append('%');
        case '?' -> pattern.append('_');
        case '%', '_', '\\' -> pattern.append('\\').append(c);
        default -> pattern.append(c);
      }
    }
    return pattern.toString();
  }

  @Override
  public void createSpace(
      SpaceOuterClass.CreateSpaceRequest request,
      StreamObserver<SpaceOuterClass.Space> responseObserver) {
    Logger.info("Creating space: {}", request.getName());

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_SPACE_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_SPACE_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to create spaces");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // A present but malformed owner ID is rejected. It never falls back to the caller.
    UUID ownerId = authenticatedUser.getId();
    if (request.hasOwnerId()) {
      var ownerIdOr = UuidUtil.fromProtoBytes(request.getOwnerId());
      if (ownerIdOr.isNotOk()) {
        Logger.info("Invalid owner ID format: {}", ownerIdOr.getStatus().getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid owner ID format")
            .asRuntimeException());
        return;
      }
      ownerId = ownerIdOr.getValue();
      if (!ownerId.equals(authenticatedUser.getId()) && !hasAnyPermission) {
        Logger.info("User lacks permission to create spaces for other users");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
    }

    String name = request.getName().trim();
    if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
      Logger.info("Invalid space name: '{}'", request.getName());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Name is required and must be " + MAX_NAME_LENGTH + " characters or less")
          .asRuntimeException());
      return;
    }

    // A request without embedders gets the configured default embedder with weight 1.0. The map
    // keeps request order, which is the order the space stores and returns its embedders in.
    Map<UUID, Double> embedderWeights = new LinkedHashMap<>();
    if (request.getSpaceEmbeddersCount() == 0) {
      embedderWeights.put(config.defaultEmbedderId(), 1.0);
    }
    for (SpaceOuterClass.SpaceEmbedderConfig embedderConfig : request.getSpaceEmbeddersList()) {
      var embedderIdOr = UuidUtil.fromProtoBytes(embedderConfig.getEmbedderId());
      if (embedderIdOr.isNotOk()) {
        Logger.info("Invalid embedder ID format: {}", embedderIdOr.getStatus().getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid embedder ID format")
            .asRuntimeException());
        return;
      }
      double weight = embedderConfig.getDefaultRetrievalWeight();
      if (weight < 0.0 || Double.isNaN(weight) || Double.isInfinite(weight)) {
        Logger.info("Invalid retrieval weight {} for embedder {}", weight, embedderIdOr.getValue());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Default retrieval weight must be a non-negative number")
            .asRuntimeException());
        return;
      }
      if (embedderWeights.put(embedderIdOr.getValue(), weight) != null) {
        Logger.info("Duplicate embedder in space: {}", embedderIdOr.getValue());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Duplicate embedder ID: " + embedderIdOr.getValue())
            .asRuntimeException());
        return;
      }
    }

    ChunkingConfig defaultChunkingConfig = null;
    if (request.hasDefaultChunkingConfig()) {
      try {
        defaultChunkingConfig = ChunkingConfig.fromProto(request.getDefaultChunkingConfig());
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid default chunking config: {}", e.getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid default chunking config: " + e.getMessage())
            .asRuntimeException());
        return;
      }
    }

    // The helper is handed the observer, so on failure this method returns without writing an
    // error of its own.
    var resolvedIdOr = GrpcServiceHelper.resolveIdForCreate(
        request.hasSpaceId() ? request.getSpaceId() : null,
        responseObserver,
        "space_id");
    if (resolvedIdOr.isNotOk()) {
      return;
    }
    UUID spaceId = resolvedIdOr.getValue().id();
    // A caller-chosen ID must not silently overwrite an existing space, so it fails on conflict.
    ConflictMode conflictMode = resolvedIdOr.getValue().wasClientProvided()
        ? ConflictMode.FAIL_ON_CONFLICT
        : ConflictMode.UPSERT;

    try (Connection connection = config.dataSource().getConnection()) {
      StatusOr<Map<UUID, Embedder>> embeddersOr = Embedders.loadByIds(connection, embedderWeights.keySet());
      if (embeddersOr.isNotOk()) {
        Logger.error("Error loading embedders: {}", embeddersOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }
      for (UUID embedderId : embedderWeights.keySet()) {
        if (!embeddersOr.getValue().containsKey(embedderId)) {
          Logger.info("Embedder not found: {}", embedderId);
          responseObserver.onError(Status.INVALID_ARGUMENT
              .withDescription("Embedder not found: " + embedderId)
              .asRuntimeException());
          return;
        }
      }

      Instant now = Instant.now();
      AuditInfo auditInfo = new AuditInfo(now, now, authenticatedUser.getId(), authenticatedUser.getId());
      ImmutableList.Builder<SpaceEmbedder> spaceEmbedders = ImmutableList.builder();
      embedderWeights.forEach((embedderId, weight) ->
          spaceEmbedders.add(new SpaceEmbedder(spaceId, embedderId, weight, auditInfo)));

      Space space = new Space(
          spaceId,
          ownerId,
          name,
          request.getLabelsMap().isEmpty() ? null : new HashMap<>(request.getLabelsMap()),
          spaceEmbedders.build(),
          request.getPublicRead(),
          defaultChunkingConfig,
          auditInfo);

      var saveResult = Spaces.save(connection, space, conflictMode);
      if (saveResult.isNotOk()) {
        // ALREADY_EXISTS (a reused client ID) and FAILED_PRECONDITION (an embedder deleted since
        // the check above) pass their message to the client. Anything else becomes INTERNAL.
        var saveStatus = saveResult.getStatus();
        if (saveStatus.getCode() == StatusCode.ALREADY_EXISTS
            || saveStatus.getCode() == StatusCode.FAILED_PRECONDITION) {
          Logger.info("Space creation failed: {}", saveStatus.getMessage());
          responseObserver.onError(saveStatus.toGrpcStatus().asRuntimeException());
          return;
        }
        Logger.error("Failed to save space: {}", saveStatus.getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while creating space.")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully created space with ID: {}", spaceId);
      responseObserver.onNext(space.toProto());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error creating space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating space.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error creating space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating space.")
          .asRuntimeException());
    }
  }

  @Override
  public void getSpace(
      SpaceOuterClass.GetSpaceRequest request,
      StreamObserver<SpaceOuterClass.Space> responseObserver) {
    Logger.info("Getting space with ID: {}", UuidUtil.bytesToHex(request.getSpaceId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_SPACE_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_SPACE_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to read spaces");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    try (Connection connection = config.dataSource().getConnection()) {
      Optional<Space> spaceOpt = loadSpace(connection, request.getSpaceId(), responseObserver);
      if (spaceOpt.isEmpty()) {
        return;
      }
      Space space = spaceOpt.get();

      // Another user's space is readable with ANY, or by anyone when it is public.
      boolean isOwner = space.ownerId().equals(authenticatedUser.getId());
      if (!isOwner && !hasAnyPermission && !space.publicRead()) {
        Logger.info("User lacks permission to view spaces owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      responseObserver.onNext(space.toProto());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  @Override
  public void listSpaces(
      SpaceOuterClass.ListSpacesRequest request,
      StreamObserver<SpaceOuterClass.ListSpacesResponse> responseObserver) {

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    Logger.info("Listing spaces with name filter '{}' and label selectors: {}",
        request.getNameFilter(), request.getLabelSelectorsMap());

    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.LIST_SPACE_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.LIST_SPACE_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to list spaces");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    UUID requestedOwnerId = null;
    if (request.hasOwnerId()) {
      var ownerIdOr = UuidUtil.fromProtoBytes(request.getOwnerId());
      if (ownerIdOr.isNotOk()) {
        Logger.info("Invalid owner ID format: {}", ownerIdOr.getStatus().getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid owner ID format")
            .asRuntimeException());
        return;
      }
      requestedOwnerId = ownerIdOr.getValue();
    }

    // With ANY, the requested owner is used as given and unset means all owners. With only OWN,
    // naming another owner is refused and the filter is pinned to the caller.
    UUID ownerIdFilter = requestedOwnerId;
    if (!hasAnyPermission) {
      if (requestedOwnerId != null && !requestedOwnerId.equals(authenticatedUser.getId())) {
        Logger.info("User lacks permission to list spaces owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
      ownerIdFilter = authenticatedUser.getId();
    }

    if (request.getMaxResults() < 0 || request.getMaxResults() > MAX_PAGE_SIZE) {
      Logger.info("Invalid max_results: {}", request.getMaxResults());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Max results must be between 0 and " + MAX_PAGE_SIZE)
          .asRuntimeException());
      return;
    }
    int limit = request.getMaxResults() > 0 ? request.getMaxResults() : DEFAULT_PAGE_SIZE;

    var offsetOr = PaginationTokenCodec.decodeOffset(request.getNextToken());
    if (offsetOr.isNotOk() || offsetOr.getValue() < 0) {
      Logger.info("Invalid pagination token: {}", request.getNextToken());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid next token")
          .asRuntimeException());
      return;
    }
    int offset = offsetOr.getValue();

    // The API names the sort keys created_time and updated_time; the columns are *_at. Names sort
    // ascending by default and times newest first.
    String sortBy = request.getSortBy().toLowerCase(Locale.ROOT);
    String sortColumn;
    switch (sortBy) {
      case "", "created_time" -> sortColumn = "created_at";
      case "updated_time" -> sortColumn = "updated_at";
      case "name" -> sortColumn = "name";
      default -> {
        Logger.info("Invalid sort_by: {}", request.getSortBy());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Sort by must be one of: created_time, name, updated_time")
            .asRuntimeException());
        return;
      }
    }
    boolean ascending = switch (request.getSortOrder()) {
      case ASCENDING -> true;
      case DESCENDING -> false;
      default -> sortColumn.equals("name");
    };

    String namePattern = request.getNameFilter().isEmpty() ? null : globToSqlLike(request.getNameFilter());

    try (Connection connection = config.dataSource().getConnection()) {
      var queryResultOr = Spaces.querySpaces(
          connection,
          ownerIdFilter,
          namePattern,
          request.getLabelSelectorsMap(),
          sortColumn,
          ascending,
          offset,
          limit);
      if (queryResultOr.isNotOk()) {
        Logger.error("Error querying spaces: {}", queryResultOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      Spaces.QueryResult result = queryResultOr.getValue();
      Logger.info("Successfully listed {} spaces (total: {})", result.getSpaces().size(), result.getTotalCount());

      SpaceOuterClass.ListSpacesResponse.Builder responseBuilder = SpaceOuterClass.ListSpacesResponse.newBuilder();
      for (Space space : result.getSpaces()) {
        responseBuilder.addSpaces(space.toProto());
      }
      // next_token is set only when rows remain beyond this page, so its absence marks the last
      // page.
      if (result.hasMore(offset, limit)) {
        responseBuilder.setNextToken(PaginationTokenCodec.encodeOffset(result.getNextOffset(offset, limit)));
      }

      responseObserver.onNext(responseBuilder.build());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error listing spaces: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing spaces: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  @Override
  public void updateSpace(
      SpaceOuterClass.UpdateSpaceRequest request,
      StreamObserver<SpaceOuterClass.Space> responseObserver) {
    Logger.info("Updating space with ID: {}", UuidUtil.bytesToHex(request.getSpaceId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.UPDATE_SPACE_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.UPDATE_SPACE_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to update spaces");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    String name = null;
    if (request.hasName()) {
      name = request.getName().trim();
      if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
        Logger.info("Invalid space name: '{}'", request.getName());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Name must be non-empty and " + MAX_NAME_LENGTH + " characters or less")
            .asRuntimeException());
        return;
      }
    }

    try (Connection connection = config.dataSource().getConnection()) {
      Optional<Space> spaceOpt = loadSpace(connection, request.getSpaceId(), responseObserver);
      if (spaceOpt.isEmpty()) {
        return;
      }
      Space existingSpace = spaceOpt.get();

      if (!existingSpace.ownerId().equals(authenticatedUser.getId()) && !hasAnyPermission) {
        Logger.info("User lacks permission to update spaces owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // Replace discards every old label, merge overwrites only the keys it names, and with
      // neither set the labels stay as they are.
      Map<String, String> labels = existingSpace.labels() != null ? new HashMap<>(existingSpace.labels()) : new HashMap<>();
      if (request.getLabelUpdateStrategyCase() == SpaceOuterClass.UpdateSpaceRequest.LabelUpdateStrategyCase.REPLACE_LABELS) {
        labels = new HashMap<>(request.getReplaceLabels().getLabelsMap());
      } else if (request.getLabelUpdateStrategyCase() == SpaceOuterClass.UpdateSpaceRequest.LabelUpdateStrategyCase.MERGE_LABELS) {
        labels.putAll(request.getMergeLabels().getLabelsMap());
      }

      AuditInfo updatedAuditInfo = new AuditInfo(
          existingSpace.auditInfo().createdAt(),
          Instant.now(),
          existingSpace.auditInfo().createdById(),
          authenticatedUser.getId());

      Space updatedSpace = new Space(
          existingSpace.spaceId(),
          existingSpace.ownerId(),
          name != null ? name : existingSpace.name(),
          labels.isEmpty() ? null : labels,
          existingSpace.spaceEmbedders(),
          request.hasPublicRead() ? request.getPublicRead() : existingSpace.publicRead(),
          existingSpace.defaultChunkingConfig(),
          updatedAuditInfo);

      var saveResult = Spaces.save(connection, updatedSpace, ConflictMode.UPSERT);
      if (saveResult.isNotOk()) {
        Logger.error("Failed to update space: {}", saveResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while updating space.")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully updated space: {}", existingSpace.spaceId());
      responseObserver.onNext(updatedSpace.toProto());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error updating space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating space.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating space.")
          .asRuntimeException());
    }
  }

  @Override
  public void deleteSpace(
      SpaceOuterClass.DeleteSpaceRequest request,
      StreamObserver<Empty> responseObserver) {
    Logger.info("Deleting space with ID: {}", UuidUtil.bytesToHex(request.getSpaceId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.DELETE_SPACE_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.DELETE_SPACE_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to delete spaces");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    try (Connection connection = config.dataSource().getConnection()) {
      Optional<Space> spaceOpt = loadSpace(connection, request.getSpaceId(), responseObserver);
      if (spaceOpt.isEmpty()) {
        return;
      }
      Space space = spaceOpt.get();

      if (!space.ownerId().equals(authenticatedUser.getId()) && !hasAnyPermission) {
        Logger.info("User lacks permission to delete spaces owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // The space's memories, chunks and vectors go with it (ON DELETE CASCADE).
      var deleteResult = Spaces.delete(connection, space.spaceId());
      if (deleteResult.isNotOk()) {
        Logger.error("Failed to delete space: {}", deleteResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while deleting space.")
            .asRuntimeException());
        return;
      }
      // The row can vanish between the load and this delete; zero rows then reports NOT_FOUND.
      if (deleteResult.getValue() == 0) {
        Logger.info("Space not found for deletion: {}", space.spaceId());
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("Space not found")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully deleted space: {}", space.spaceId());
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error deleting space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting space.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting space: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting space.")
          .asRuntimeException());
    }
  }

  /**
   * Parses the ID and loads the space. On a bad ID, a failed load or a missing space it reports
   * the error to the observer and returns empty, so the caller only has to return.
   */
  private static Optional<Space> loadSpace(
      Connection connection,
      com.google.protobuf.ByteString spaceIdBytes,
      StreamObserver<?> responseObserver) {
    var spaceIdOr = UuidUtil.fromProtoBytes(spaceIdBytes);
    if (spaceIdOr.isNotOk()) {
      Logger.info("Invalid space ID format: {}", spaceIdOr.getStatus().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid space ID format")
          .asRuntimeException());
      return Optional.empty();
    }
    var spaceOr = Spaces.loadById(connection, spaceIdOr.getValue());
    if (spaceOr.isNotOk()) {
      Logger.error("Error loading space: {}", spaceOr.getStatus().getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
      return Optional.empty();
    }
    if (spaceOr.getValue().isEmpty()) {
      Logger.info("Space not found: {}", spaceIdOr.getValue());
      responseObserver.onError(Status.NOT_FOUND
          .withDescription("Space not found")
          .asRuntimeException());
    }
    return spaceOr.getValue();
  }
}
