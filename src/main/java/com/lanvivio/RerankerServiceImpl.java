/*
 * Implements the gRPC reranker service, which creates, reads, lists, updates and deletes stored
 * reranker configurations through the Rerankers persistence helpers and a pooled JDBC connection.
 * Each call first reads the authenticated user from AuthInterceptor's context key. It then checks
 * that call's ANY/OWN permission pair and validates and converts the proto inputs, such as UUID
 * bytes, provider type, modalities and endpoints, before touching the database. Success is
 * reported as one onNext followed by onCompleted, and each failure path ends with onError and a
 * return. After a successful update or delete, the reranker's ID is expired in the shared
 * capabilities object.
 */
package com.lanvivio;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthentications;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.EmbedderModality;
import com.lanvivio.db.ProviderType;
import com.lanvivio.db.Reranker;
import com.lanvivio.db.Rerankers;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.grpc.GrpcServiceHelper;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.lanvivio.util.EndpointNormalization;
import com.lanvivio.util.EnumConverters;
import com.lanvivio.util.LabelUtils;
import com.google.common.base.Strings;
import com.google.protobuf.Empty;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.RerankerOuterClass;
import lanvivio.v1.RerankerServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.tinylog.Logger;

/**
 * A single instance serves every call and keeps no per-request state; both fields are set in the
 * constructor and are only read afterwards.
 */
public class RerankerServiceImpl extends RerankerServiceGrpc.RerankerServiceImplBase {

  /**
   * Holds the connection pool that every handler borrows from inside try-with-resources, so the
   * connection is handed back when the call ends, even on an early return.
   */
  private final Config config;
  /**
   * Copied out of config once at construction; update and delete call expire on it with the
   * reranker ID only after their database change has succeeded.
   */
  private final DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities;

  /**
   * Bundles the dependencies the service needs, so callers wire the data source and the
   * capabilities object together in one constructor argument.
   */
  public record Config(
      HikariDataSource dataSource,
      DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities
  ) {}

  /**
   * Performs no validation; a null config or a null data source only fails later, when a handler
   * calls dataSource().
   */
  public RerankerServiceImpl(Config config) {
    this.config = config;
    this.dynamicallyDetectedCapabilities = config.dynamicallyDetectedCapabilities();
  }

  @Override
  public void createReranker(
      RerankerOuterClass.CreateRerankerRequest request,
      StreamObserver<RerankerOuterClass.Reranker> responseObserver) {
    // Logs the requested display name before authentication, so this line appears even for calls
    // that are rejected moments later.
    Logger.info("Creating reranker: {}", request.getDisplayName());

    // A null user means no identity was attached to the call, so creation stops with
    // UNAUTHENTICATED before any permission or field check runs.
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Determine the owner ID to use
    UUID ownerId;
    // Both permission flags are read once, up front, and reused by the owner check and by the
    // basic permission check below.
    boolean ownerIdProvided = request.hasOwnerId();
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_RERANKER_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_RERANKER_OWN);

    // An explicit owner_id may name another user only when the caller has CREATE_RERANKER_ANY;
    // without the field the caller becomes the owner.
    if (ownerIdProvided) {
      // Owner ID is provided, validate permissions
      var ownerIdOr = UuidUtil.fromProtoBytes(request.getOwnerId());
      // Malformed owner bytes are rejected as INVALID_ARGUMENT with a fixed message, and the
      // parser's own message goes only to the log.
      if (ownerIdOr.isNotOk()) {
        Logger.info("Invalid owner ID format: {}", ownerIdOr.getStatus().getMessage());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid owner ID format")
            .asRuntimeException());
        return;
      }

      ownerId = ownerIdOr.getValue();

      // If owner ID is provided and different from authenticated user, verify ANY permission
      if (!ownerId.equals(authenticatedUser.getId()) && !hasAnyPermission) {
        Logger.info("User lacks permission to create rerankers for other users");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
    } else {
      // No owner ID provided, use authenticated user as the owner
      ownerId = authenticatedUser.getId();
    }

    // Verify basic permissions
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to create rerankers");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // Validate required fields
    if (request.getDisplayName().trim().isEmpty()) {
      Logger.info("Display name is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Display name is required")
          .asRuntimeException());
      return;
    }

    // Only emptiness is checked here; the URL's format is checked later by endpoint normalization,
    // together with the API path.
    if (request.getEndpointUrl().trim().isEmpty()) {
      Logger.info("Endpoint URL is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Endpoint URL is required")
          .asRuntimeException());
      return;
    }

    // The model identifier is stored trimmed, just like the display name.
    if (request.getModelIdentifier().trim().isEmpty()) {
      Logger.info("Model identifier is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Model identifier is required")
          .asRuntimeException());
      return;
    }

    // Validate and convert provider type
    ProviderType providerType;
    // The converter signals an unrecognized proto provider value by throwing
    // IllegalArgumentException, which is mapped to INVALID_ARGUMENT.
    try {
      providerType = EnumConverters.fromProtoProviderType(request.getProviderType());
    } catch (IllegalArgumentException e) {
      handleInvalidProviderType(request.getProviderType(), responseObserver);
      return;
    }

    // Validate that the provider type is appropriate for rerankers
    // Only vLLM, TEI, VOYAGE, COHERE, JINA, and LLAMA_CPP are supported
    if (!isValidRerankerProviderType(providerType)) {
      handleUnsupportedRerankerProviderType(providerType, responseObserver);
      return;
    }

    // Convert supported modalities
    List<EmbedderModality> supportedModalities = new ArrayList<>();
    // Conversion is all-or-nothing: one unconvertible modality rejects the whole request, and
    // nothing is saved.
    for (Common.Modality modalityProto : request.getSupportedModalitiesList()) {
      try {
        supportedModalities.add(EnumConverters.fromProtoModality(modalityProto));
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid modality: {}", modalityProto);
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid modality: " + modalityProto)
            .asRuntimeException());
        return;
      }
    }

    // Default to text modality if none specified
    if (supportedModalities.isEmpty()) {
      supportedModalities.add(EmbedderModality.TEXT);
    }

    // The credentials message is used only when the field is present; otherwise null is passed
    // both to the key lookup and to the stored record.
    Credentials.EndpointAuthentication credentialsPayload = request.hasCredentials()
        ? request.getCredentials()
        : null;
    // Strings.isNullOrEmpty treats a missing key and an empty key alike, so Cohere, Voyage and
    // Jina rerankers each need a non-empty inline API key, while the other allowed providers may
    // be created without one.
    String inlineApiKey = EndpointAuthentications.inlineApiKey(credentialsPayload);
    if (providerType == ProviderType.COHERE && Strings.isNullOrEmpty(inlineApiKey)) {
      Logger.info("Cohere rerankers require API credentials");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Cohere rerankers require API credentials")
          .asRuntimeException());
      return;
    }
    if (providerType == ProviderType.VOYAGE && Strings.isNullOrEmpty(inlineApiKey)) {
      Logger.info("Voyage rerankers require API credentials");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Voyage rerankers require API credentials")
          .asRuntimeException());
      return;
    }
    if (providerType == ProviderType.JINA && Strings.isNullOrEmpty(inlineApiKey)) {
      Logger.info("Jina rerankers require API credentials");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Jina rerankers require API credentials")
          .asRuntimeException());
      return;
    }

    // The endpoint URL and the API path are normalized together for the chosen provider type, and
    // only the normalized values are stored.
    var normalizedOr =
        EndpointNormalization.normalizeReranker(providerType,
            request.getEndpointUrl(),
            request.getApiPath());
    if (normalizedOr.isNotOk()) {
      Logger.info("Invalid reranker endpoint configuration: {}", normalizedOr.getStatus().getMessage());
      // The normalization status is converted to a gRPC status instead of a fixed
      // INVALID_ARGUMENT, so its code and message reach the client unchanged.
      responseObserver.onError(normalizedOr.getStatus().toGrpcStatus().asRuntimeException());
      return;
    }
    String normalizedEndpoint = normalizedOr.getValue().endpointUrl();
    String apiPath = normalizedOr.getValue().apiPath();

    // The observer is handed to the helper, and on failure this method returns without calling
    // onError itself.
    var resolvedIdOr = GrpcServiceHelper.resolveIdForCreate(
        request.hasRerankerId() ? request.getRerankerId() : null,
        responseObserver,
        "reranker_id");
    if (resolvedIdOr.isNotOk()) {
      return;
    }
    var resolvedId = resolvedIdOr.getValue();
    UUID rerankerId = resolvedId.id();
    // Example: a client-supplied reranker_id that already exists fails with ALREADY_EXISTS, while
    // a server-resolved ID is saved with UPSERT.
    ConflictMode conflictMode = resolvedId.wasClientProvided()
        ? ConflictMode.FAIL_ON_CONFLICT
        : ConflictMode.UPSERT;

    // Everything from here on runs on one borrowed connection, which is closed when the block
    // exits on any path.
    try (Connection connection = config.dataSource().getConnection()) {
      // Create audit info
      Instant now = Instant.now();
      // Created and updated timestamps share one instant, and both audit user fields record the
      // caller, not ownerId. For example, an admin creating for user B is the creator while B is
      // the owner.
      AuditInfo auditInfo = new AuditInfo(now, now, authenticatedUser.getId(), authenticatedUser.getId());

      // Create reranker
      Reranker reranker = new Reranker(
          rerankerId,
          request.getDisplayName().trim(),
          request.getDescription().isEmpty() ? null : request.getDescription(),
          providerType,
          normalizedEndpoint,
          apiPath,
          request.getModelIdentifier().trim(),
          supportedModalities,
          credentialsPayload,
          request.getLabelsMap().isEmpty() ? null : new HashMap<>(request.getLabelsMap()),
          request.getVersion().isEmpty() ? null : request.getVersion(),
          request.getMonitoringEndpoint().isEmpty() ? null : request.getMonitoringEndpoint(),
          ownerId,
          auditInfo);

      // Save reranker with conflict detection based on caller-provided ID
      var saveResult = Rerankers.save(connection, reranker, conflictMode);
      // Only ALREADY_EXISTS passes the store's message through to the client; every other failure
      // is logged and reported as INTERNAL with a generic description.
      if (saveResult.isNotOk()) {
        switch (saveResult.getStatus().getCode()) {
          case ALREADY_EXISTS:
            String errorMessage = saveResult.getStatus().getMessage();
            Logger.info("Reranker creation failed: {}", errorMessage);
            responseObserver.onError(Status.ALREADY_EXISTS
                .withDescription(errorMessage)
                .asRuntimeException());
            return;
          default:
            Logger.error("Failed to save reranker: {}", saveResult.getStatus().getMessage());
            responseObserver.onError(Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
            return;
        }
      }

      Logger.info("Successfully created reranker with ID: {}", rerankerId);

      // Convert to proto and return
      RerankerOuterClass.Reranker protoReranker = reranker.toProto();
      responseObserver.onNext(protoReranker);
      responseObserver.onCompleted();

    } catch (SQLException e) {
      // Covers any SQLException thrown inside the try, including one from getConnection or from
      // closing the connection; the client sees only a generic INTERNAL message.
      Logger.error(e, "Database error creating reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating reranker.")
          .asRuntimeException());
    } catch (Exception e) {
      // Any other exception also becomes INTERNAL, with the detail kept in the log.
      Logger.error(e, "Unexpected error creating reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating reranker.")
          .asRuntimeException());
    }
  }

  @Override
  public void getReranker(
      RerankerOuterClass.GetRerankerRequest request,
      StreamObserver<RerankerOuterClass.Reranker> responseObserver) {
    // The raw ID bytes are logged as hex before they are validated, so malformed IDs still show up
    // in the log.
    Logger.info("Getting reranker with ID: {}", UuidUtil.bytesToHex(request.getRerankerId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Validate and convert reranker ID UUID
    var rerankerIdOr = UuidUtil.fromProtoBytes(request.getRerankerId());
    if (rerankerIdOr.isNotOk()) {
      Logger.info("Invalid reranker ID format: {}", rerankerIdOr.getStatus().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid reranker ID format")
          .asRuntimeException());
      return;
    }

    UUID rerankerId = rerankerIdOr.getValue();

    try (Connection connection = config.dataSource().getConnection()) {
      // Load reranker
      var rerankerOr = Rerankers.loadById(connection, rerankerId);
      if (rerankerOr.isNotOk()) {
        Logger.error("Error loading reranker: {}", rerankerOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      Optional<Reranker> rerankerOpt = rerankerOr.getValue();

      if (rerankerOpt.isEmpty()) {
        Logger.info("Reranker not found: {}", rerankerId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("Reranker not found")
            .asRuntimeException());
        return;
      }

      Reranker reranker = rerankerOpt.get();

      // Check permissions - user must own the reranker or have ANY permission
      boolean isOwner = reranker.ownerId().equals(authenticatedUser.getId());
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_RERANKER_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_RERANKER_OWN);

      // Because ownership is checked only after the load, a caller reading someone else's reranker
      // learns it exists (PERMISSION_DENIED rather than NOT_FOUND).
      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to view rerankers owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // Covers owners who lack both read permissions, which the non-owner check above lets
      // through.
      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions for their own rerankers");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully retrieved reranker: {}", rerankerId);

      // Convert to proto and return
      RerankerOuterClass.Reranker protoReranker = reranker.toProto();
      responseObserver.onNext(protoReranker);
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  @Override
  public void listRerankers(
      RerankerOuterClass.ListRerankersRequest request,
      StreamObserver<RerankerOuterClass.ListRerankersResponse> responseObserver) {

    // Unlike the other handlers, the listing log line comes after the authentication check.
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    Logger.info("Listing rerankers with label selectors: {}", request.getLabelSelectorsMap());

    // At least one of the two list permissions is required before any filter is parsed.
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.LIST_RERANKER_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.LIST_RERANKER_OWN);

    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to list rerankers");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // Determine owner filter
    UUID requestedOwnerId = null;
    // owner_id is only a requested filter at this point; the permission rules below decide the
    // filter that is applied.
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

    // Apply permission-based owner filtering
    UUID ownerIdFilter;
    // With ANY, the requested owner is used as given and null means all owners. Without ANY, the
    // filter is always the caller's own ID.
    if (hasAnyPermission) {
      // Can view any owner, use requested or null (no filter)
      ownerIdFilter = requestedOwnerId;
    } else {
      // Can only view own
      if (requestedOwnerId != null && !requestedOwnerId.equals(authenticatedUser.getId())) {
        Logger.info("User lacks permission to list rerankers owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
      ownerIdFilter = authenticatedUser.getId();
    }

    // Convert provider type if specified
    ProviderType providerTypeFilter = null;
    // The provider filter is only converted, not checked against the reranker allowlist, so any
    // convertible provider type may be used as a filter.
    if (request.hasProviderType()) {
      try {
        providerTypeFilter = EnumConverters.fromProtoProviderType(request.getProviderType());
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid provider type: {}", request.getProviderType());
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid provider type")
            .asRuntimeException());
        return;
      }
    }

    try (Connection connection = config.dataSource().getConnection()) {
      // Load rerankers based on filters
      List<Reranker> rerankers;

      // Picks one of four loaders from the two optional filters. Example: owner set with no
      // provider leads to loadByOwnerId, and neither set leads to loadAll.
      if (ownerIdFilter != null && providerTypeFilter != null) {
        var rerankersOr = Rerankers.loadByOwnerIdAndProviderType(connection, ownerIdFilter, providerTypeFilter);
        if (rerankersOr.isNotOk()) {
          Logger.error("Error loading rerankers by owner and provider type: {}", rerankersOr.getStatus().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        rerankers = rerankersOr.getValue();
      } else if (ownerIdFilter != null) {
        var rerankersOr = Rerankers.loadByOwnerId(connection, ownerIdFilter);
        if (rerankersOr.isNotOk()) {
          Logger.error("Error loading rerankers by owner: {}", rerankersOr.getStatus().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        rerankers = rerankersOr.getValue();
      } else if (providerTypeFilter != null) {
        var rerankersOr = Rerankers.loadByProviderType(connection, providerTypeFilter);
        if (rerankersOr.isNotOk()) {
          Logger.error("Error loading rerankers by provider type: {}", rerankersOr.getStatus().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        rerankers = rerankersOr.getValue();
      } else {
        var rerankersOr = Rerankers.loadAll(connection);
        if (rerankersOr.isNotOk()) {
          Logger.error("Error loading all rerankers: {}", rerankersOr.getStatus().getMessage());
          responseObserver.onError(Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
          return;
        }
        rerankers = rerankersOr.getValue();
      }

      // Apply label selectors filter
      if (!request.getLabelSelectorsMap().isEmpty()) {
        rerankers = rerankers.stream()
            .filter(reranker -> LabelUtils.matchesLabelSelectors(reranker.labels(), request.getLabelSelectorsMap()))
            .toList();
      }

      // If user has OWN but not ANY permission, filter to only include their own rerankers
      if (ownerIdFilter == null && hasOwnPermission && !hasAnyPermission) {
        rerankers = rerankers.stream()
            .filter(reranker -> reranker.ownerId().equals(authenticatedUser.getId()))
            .toList();
      }

      // The logged count is taken after all in-memory filters have run.
      Logger.info("Successfully listed {} rerankers", rerankers.size());

      // Build response
      RerankerOuterClass.ListRerankersResponse.Builder responseBuilder =
          RerankerOuterClass.ListRerankersResponse.newBuilder();

      // Rerankers are added in the order the loader returned them; no extra sorting happens here.
      for (Reranker reranker : rerankers) {
        responseBuilder.addRerankers(reranker.toProto());
      }

      responseObserver.onNext(responseBuilder.build());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error listing rerankers: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing rerankers: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  @Override
  public void updateReranker(
      RerankerOuterClass.UpdateRerankerRequest request,
      StreamObserver<RerankerOuterClass.Reranker> responseObserver) {
    // As in getReranker, the ID bytes are logged as hex before they are validated.
    Logger.info("Updating reranker with ID: {}", UuidUtil.bytesToHex(request.getRerankerId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Validate and convert reranker ID UUID
    var rerankerIdOr = UuidUtil.fromProtoBytes(request.getRerankerId());
    if (rerankerIdOr.isNotOk()) {
      Logger.info("Invalid reranker ID format: {}", rerankerIdOr.getStatus().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid reranker ID format")
          .asRuntimeException());
      return;
    }

    UUID rerankerId = rerankerIdOr.getValue();

    try (Connection connection = config.dataSource().getConnection()) {
      // Load existing reranker
      var existingRerankerOr = Rerankers.loadById(connection, rerankerId);
      if (existingRerankerOr.isNotOk()) {
        Logger.error("Error loading reranker: {}", existingRerankerOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      Optional<Reranker> existingRerankerOpt = existingRerankerOr.getValue();

      if (existingRerankerOpt.isEmpty()) {
        Logger.info("Reranker not found: {}", rerankerId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("Reranker not found")
            .asRuntimeException());
        return;
      }

      Reranker existingReranker = existingRerankerOpt.get();

      // Check permissions - user must own the reranker or have ANY permission
      boolean isOwner = existingReranker.ownerId().equals(authenticatedUser.getId());
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.UPDATE_RERANKER_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.UPDATE_RERANKER_OWN);

      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to update rerankers owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions for their own rerankers");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // Apply field updates
      String displayName = request.hasDisplayName() ? request.getDisplayName() : existingReranker.displayName();
      String description = request.hasDescription() ? request.getDescription() : existingReranker.description();
      String endpointUrl = request.hasEndpointUrl() ? request.getEndpointUrl() : existingReranker.endpointUrl();
      String apiPath = request.hasApiPath() ? request.getApiPath() : existingReranker.apiPath();
      String modelIdentifier = request.hasModelIdentifier() ? request.getModelIdentifier() : existingReranker.modelIdentifier();
      // Credentials left out of the request are carried over, so the key check below applies to
      // whatever credentials the updated record will hold.
      Credentials.EndpointAuthentication updatedCredentials = request.hasCredentials()
          ? request.getCredentials()
          : existingReranker.credentials();
      String version = request.hasVersion() ? request.getVersion() : existingReranker.version();
      String monitoringEndpoint = request.hasMonitoringEndpoint() ? request.getMonitoringEndpoint() : existingReranker.monitoringEndpoint();
      String updatedInlineApiKey = EndpointAuthentications.inlineApiKey(updatedCredentials);

      // The key check uses the existing provider type, because the updated record always keeps
      // that type. Example: sending new Cohere credentials without an inline key is rejected even
      // if the stored ones had a key.
      if (existingReranker.providerType() == ProviderType.COHERE) {
        if (Strings.isNullOrEmpty(updatedInlineApiKey)) {
          Logger.info("Cohere rerankers require API credentials");
          responseObserver.onError(Status.INVALID_ARGUMENT
              .withDescription("Cohere rerankers require API credentials")
              .asRuntimeException());
          return;
        }
      } else if (existingReranker.providerType() == ProviderType.VOYAGE) {
        if (Strings.isNullOrEmpty(updatedInlineApiKey)) {
          Logger.info("Voyage rerankers require API credentials");
          responseObserver.onError(Status.INVALID_ARGUMENT
              .withDescription("Voyage rerankers require API credentials")
              .asRuntimeException());
          return;
        }
      } else if (existingReranker.providerType() == ProviderType.JINA) {
        if (Strings.isNullOrEmpty(updatedInlineApiKey)) {
          Logger.info("Jina rerankers require API credentials");
          responseObserver.onError(Status.INVALID_ARGUMENT
              .withDescription("Jina rerankers require API credentials")
              .asRuntimeException());
          return;
        }
      }

      // The endpoint is normalized only when the request supplies it; an unchanged stored URL is
      // kept exactly as stored.
      if (request.hasEndpointUrl()) {
        var endpointOr = EndpointNormalization.normalizeEndpointUrlValue(endpointUrl);
        if (endpointOr.isNotOk()) {
          Logger.info("Invalid reranker endpoint_url: {}", endpointOr.getStatus().getMessage());
          responseObserver.onError(endpointOr.getStatus().toGrpcStatus().asRuntimeException());
          return;
        }
        endpointUrl = endpointOr.getValue().value();
      }
      // The API path is normalized separately from the endpoint, against the reranker's existing
      // provider type.
      if (request.hasApiPath()) {
        var apiPathOr = EndpointNormalization.normalizeRerankerApiPath(
            existingReranker.providerType(), apiPath);
        if (apiPathOr.isNotOk()) {
          Logger.info("Invalid reranker api_path: {}", apiPathOr.getStatus().getMessage());
          responseObserver.onError(apiPathOr.getStatus().toGrpcStatus().asRuntimeException());
          return;
        }
        apiPath = apiPathOr.getValue().value();
      }

      // Update supported modalities
      List<EmbedderModality> supportedModalities = existingReranker.supportedModalities();
      if (!request.getSupportedModalitiesList().isEmpty()) {
        supportedModalities = new ArrayList<>();
        for (Common.Modality modalityProto : request.getSupportedModalitiesList()) {
          try {
            supportedModalities.add(EnumConverters.fromProtoModality(modalityProto));
          } catch (IllegalArgumentException e) {
            Logger.info("Invalid modality: {}", modalityProto);
            responseObserver.onError(Status.INVALID_ARGUMENT
                .withDescription("Invalid modality: " + modalityProto)
                .asRuntimeException());
            return;
          }
        }
      }

      // Handle label updates
      Map<String, String> newLabels = existingReranker.labels() != null ? new HashMap<>(existingReranker.labels()) : new HashMap<>();

      // The two strategies are alternatives of one oneof, so at most one flag is true; when
      // neither is set, the existing labels are kept.
      boolean hasReplaceLabels = request.getLabelUpdateStrategyCase() == RerankerOuterClass.UpdateRerankerRequest.LabelUpdateStrategyCase.REPLACE_LABELS;
      boolean hasMergeLabels = request.getLabelUpdateStrategyCase() == RerankerOuterClass.UpdateRerankerRequest.LabelUpdateStrategyCase.MERGE_LABELS;

      // Example: stored {env:prod, team:a}. Merge {env:dev} gives {env:dev, team:a}. Replace {}
      // gives an empty map, which is then stored as null.
      if (hasReplaceLabels) {
        newLabels = new HashMap<>(request.getReplaceLabels().getLabelsMap());
      } else if (hasMergeLabels) {
        newLabels.putAll(request.getMergeLabels().getLabelsMap());
      }

      // Update audit info
      Instant now = Instant.now();
      // The creation time and creator are kept from the stored audit info; only the update time
      // and the updater change.
      AuditInfo updatedAuditInfo = new AuditInfo(
          existingReranker.auditInfo().createdAt(),
          now,
          existingReranker.auditInfo().createdById(),
          authenticatedUser.getId());

      // Create updated reranker
      Reranker updatedReranker = new Reranker(
          existingReranker.rerankerId(),
          displayName,
          description,
          existingReranker.providerType(),
          endpointUrl,
          apiPath,
          modelIdentifier,
          supportedModalities,
          updatedCredentials,
          newLabels.isEmpty() ? null : newLabels,
          version,
          monitoringEndpoint,
          existingReranker.ownerId(),
          updatedAuditInfo);

      // Save updated reranker
      var updateResult = Rerankers.save(connection, updatedReranker);
      if (updateResult.isNotOk()) {
        var updateStatus = updateResult.getStatus();
        if (updateStatus.getCode() == StatusCode.ALREADY_EXISTS) {
          Logger.info("Failed to update reranker: {}", updateStatus.getMessage());
          responseObserver.onError(Status.ALREADY_EXISTS
              .withDescription(updateStatus.getMessage())
              .asRuntimeException());
          return;
        }
        Logger.error("Failed to update reranker: {}", updateStatus.getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while updating reranker.")
            .asRuntimeException());
        return;
      }

      // Expiring only after a successful save leaves the capabilities entry untouched when the
      // update fails.
      dynamicallyDetectedCapabilities.expire(rerankerId);

      Logger.info("Successfully updated reranker: {}", rerankerId);

      // Convert to proto and return
      RerankerOuterClass.Reranker protoReranker = updatedReranker.toProto();
      responseObserver.onNext(protoReranker);
      responseObserver.onCompleted();

    } catch (SQLException e) {
      // As in the other handlers, database and unexpected errors reach the client only as
      // INTERNAL.
      Logger.error(e, "Database error updating reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating reranker.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating reranker.")
          .asRuntimeException());
    }
  }

  @Override
  public void deleteReranker(
      RerankerOuterClass.DeleteRerankerRequest request,
      StreamObserver<Empty> responseObserver) {
    // The ID bytes are logged before they are validated, as in get and update.
    Logger.info("Deleting reranker with ID: {}", UuidUtil.bytesToHex(request.getRerankerId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Validate and convert reranker ID UUID
    var rerankerIdOr = UuidUtil.fromProtoBytes(request.getRerankerId());
    if (rerankerIdOr.isNotOk()) {
      Logger.info("Invalid reranker ID format: {}", rerankerIdOr.getStatus().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid reranker ID format")
          .asRuntimeException());
      return;
    }

    UUID rerankerId = rerankerIdOr.getValue();

    try (Connection connection = config.dataSource().getConnection()) {
      // Load existing reranker to check permissions
      var existingRerankerOr = Rerankers.loadById(connection, rerankerId);
      if (existingRerankerOr.isNotOk()) {
        Logger.error("Error loading reranker: {}", existingRerankerOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      Optional<Reranker> existingRerankerOpt = existingRerankerOr.getValue();

      if (existingRerankerOpt.isEmpty()) {
        Logger.info("Reranker not found: {}", rerankerId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("Reranker not found")
            .asRuntimeException());
        return;
      }

      Reranker existingReranker = existingRerankerOpt.get();

      // Check permissions - user must own the reranker or have ANY permission
      boolean isOwner = existingReranker.ownerId().equals(authenticatedUser.getId());
      // Same ANY/OWN rules as get and update, applied with the DELETE permissions.
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.DELETE_RERANKER_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.DELETE_RERANKER_OWN);

      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to delete rerankers owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions for their own rerankers");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }

      // Delete reranker
      var deleteResult = Rerankers.delete(connection, rerankerId);
      if (deleteResult.isNotOk()) {
        Logger.error("Failed to delete reranker: {}", deleteResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while deleting reranker.")
            .asRuntimeException());
        return;
      }

      Integer rowsDeleted = deleteResult.getValue();
      // Zero affected rows means the row was gone by the time of the delete, for example removed
      // by a concurrent request after the load, and this is reported as NOT_FOUND.
      if (rowsDeleted == 0) {
        Logger.info("Reranker not found for deletion: {}", rerankerId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("Reranker not found")
            .asRuntimeException());
        return;
      }

      // Runs only after at least one row was deleted, so failed or not-found deletes leave the
      // capabilities entry in place.
      dynamicallyDetectedCapabilities.expire(rerankerId);

      Logger.info("Successfully deleted reranker: {}", rerankerId);

      // Return empty response
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      // Connection and other unexpected errors map to INTERNAL with a delete-specific message.
      Logger.error(e, "Database error deleting reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting reranker.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting reranker: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting reranker.")
          .asRuntimeException());
    }
  }

  /**
   * Provider types allowed for rerankers; it is checked only on create, since update keeps the
   * stored type.
   */
  private boolean isValidRerankerProviderType(ProviderType providerType) {
    // Allowlist of provider types that support reranking
    return providerType == ProviderType.VLLM
        || providerType == ProviderType.TEI
        || providerType == ProviderType.VOYAGE
        || providerType == ProviderType.COHERE
        || providerType == ProviderType.JINA
        || providerType == ProviderType.LLAMA_CPP;
  }

  /**
   * Takes a wildcard observer so that any handler's observer can receive the error; the proto
   * value is echoed in the message.
   */
  private void handleInvalidProviderType(Common.ProviderType protoProviderType,
      StreamObserver<?> responseObserver) {
    Logger.info("Invalid provider type: {}", protoProviderType);
    responseObserver.onError(Status.INVALID_ARGUMENT
        .withDescription("Invalid provider type: " + protoProviderType)
        .asRuntimeException());
  }

  /**
   * The provider names in this message are written out by hand and must be kept in step with
   * isValidRerankerProviderType when the allowlist changes.
   */
  private void handleUnsupportedRerankerProviderType(ProviderType providerType,
      StreamObserver<?> responseObserver) {
    Logger.info("Unsupported provider type for rerankers: {}", providerType);
    responseObserver.onError(Status.INVALID_ARGUMENT
        .withDescription("Provider type " + providerType + " is not supported for rerankers. "
            + "Supported providers: COHERE, VLLM, VOYAGE, TEI, JINA, LLAMA_CPP")
        .asRuntimeException());
  }

}
