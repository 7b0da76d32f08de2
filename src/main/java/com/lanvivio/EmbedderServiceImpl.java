/*
 * Serves create, get, list, update and delete of embedder configurations over gRPC. Create checks
 * the caller, the permissions, the owner, the required fields, the provider type, the distribution
 * type, the modalities, the credentials, endpoint normalization and ID resolution, in that order,
 * and borrows a pooled connection only after all of them pass. Get, update and delete share
 * loadAuthorized, which parses the ID, loads the row and tests the caller against the stored
 * owner. loadAuthorized and toModalities write their own errors, so callers just return when they
 * get empty or null. After a successful update or delete, the embedder's entry in the shared
 * capability cache is expired so the cache matches the stored configuration.
 */
package com.lanvivio;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthentications;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.Embedder;
import com.lanvivio.db.EmbedderDistributionType;
import com.lanvivio.db.EmbedderModality;
import com.lanvivio.db.Embedders;
import com.lanvivio.db.ProviderType;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.grpc.GrpcServiceHelper;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.lanvivio.util.EndpointNormalization;
import com.lanvivio.util.EnumConverters;
import com.lanvivio.util.LabelUtils;
import com.google.protobuf.Any;
import com.google.protobuf.Empty;
import com.google.rpc.PreconditionFailure;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;

import io.grpc.Status;
import io.grpc.protobuf.StatusProto;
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

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * gRPC service for embedder CRUD. Every call first requires an authenticated user from the
 * AuthInterceptor context, then checks the ANY/OWN permission pair for that operation. Each
 * outcome ends the call with exactly one of onNext+onCompleted or onError.
 */
public class EmbedderServiceImpl extends EmbedderServiceGrpc.EmbedderServiceImplBase {

  /**
   * Violation type that rest/GrpcErrorHandler turns into 409 for a FAILED_PRECONDITION.
   */
  private static final String PRECONDITION_TYPE_RESOURCE_IN_USE = "RESOURCE_IN_USE";

  /**
   * Read once per call, only for its data source.
   */
  private final Config config;
  /**
   * Taken from Config in the constructor. Update and delete expire entries in it, and since it is
   * the instance passed in Config, those expiries reach every other holder of it.
   */
  private final DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities;

  /**
   * Holds the connection pool used for every call and the shared cache of detected capabilities.
   */
  public record Config(
      HikariDataSource dataSource,
      DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities
  ) {}

  public EmbedderServiceImpl(Config config) {
    this.config = config;
    this.dynamicallyDetectedCapabilities = config.dynamicallyDetectedCapabilities();
  }

  @Override
  public void createEmbedder(
      EmbedderOuterClass.CreateEmbedderRequest request,
      StreamObserver<EmbedderOuterClass.Embedder> responseObserver) {
    Logger.info("Creating embedder: {}", request.getDisplayName());

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Both flags are kept because ANY is tested again when an owner_id other than the caller's is
    // given.
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_EMBEDDER_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_EMBEDDER_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to create embedders");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // A present but malformed owner ID is rejected. It never falls back to the caller.
    UUID ownerId = authenticatedUser.getId();
    // With no owner_id the embedder belongs to the caller, and OWN is enough.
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
      // E.g. caller U holding only OWN passes with owner_id=U and is denied with owner_id=V; a
      // holder of ANY passes with either.
      if (!ownerId.equals(authenticatedUser.getId()) && !hasAnyPermission) {
        Logger.info("User lacks permission to create embedders for other users");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
    }

    // trim() makes a whitespace-only value count as empty, and the stored name and model
    // identifier are trimmed as well.
    if (request.getDisplayName().trim().isEmpty()) {
      Logger.info("Display name is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Display name is required")
          .asRuntimeException());
      return;
    }
    if (request.getModelIdentifier().trim().isEmpty()) {
      Logger.info("Model identifier is required");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Model identifier is required")
          .asRuntimeException());
      return;
    }
    // An unset proto int reads as 0, so this check rejects both a missing and a negative
    // dimensionality.
    if (request.getDimensionality() <= 0) {
      Logger.info("Invalid dimensionality: {}", request.getDimensionality());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Dimensionality must be positive")
          .asRuntimeException());
      return;
    }
    // Only a present value is checked. An absent one is stored as null.
    if (request.hasMaxSequenceLength() && request.getMaxSequenceLength() <= 0) {
      Logger.info("Invalid max sequence length: {}", request.getMaxSequenceLength());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Max sequence length must be positive")
          .asRuntimeException());
      return;
    }

    ProviderType providerType;
    try {
      // The converter reports a proto value it cannot map by throwing IllegalArgumentException,
      // which is turned into INVALID_ARGUMENT here.
      providerType = EnumConverters.fromProtoProviderType(request.getProviderType());
    } catch (IllegalArgumentException e) {
      Logger.info("Invalid provider type: {}", request.getProviderType());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid provider type: " + request.getProviderType())
          .asRuntimeException());
      return;
    }
    // A type the converter knows can still be refused here. The message repeats the six accepted
    // names, so it must change whenever isValidEmbedderProviderType changes.
    if (!isValidEmbedderProviderType(providerType)) {
      Logger.info("Unsupported provider type for embedders: {}", providerType);
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Provider type " + providerType + " is not supported for embedders. "
              + "Supported providers: OPENAI, VLLM, TEI, COHERE, JINA, VOYAGE")
          .asRuntimeException());
      return;
    }

    // An unset distribution type means dense, the column default.
    EmbedderDistributionType distributionType =
        request.getDistributionType() == EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE
            ? EmbedderDistributionType.SPARSE
            : EmbedderDistributionType.DENSE;
    // The raw number is checked after the mapping above, which turned every non-SPARSE value into
    // DENSE. Any number above the SPARSE constant is rejected before that DENSE is used.
    if (request.getDistributionTypeValue() > EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE_VALUE) {
      Logger.info("Invalid distribution type: {}", request.getDistributionTypeValue());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid distribution type")
          .asRuntimeException());
      return;
    }

    // Null means toModalities has already sent INVALID_ARGUMENT naming the first bad modality.
    List<EmbedderModality> supportedModalities = toModalities(request.getSupportedModalitiesList(), responseObserver);
    if (supportedModalities == null) {
      return;
    }
    // Default to text modality if none specified
    if (supportedModalities.isEmpty()) {
      supportedModalities.add(EmbedderModality.TEXT);
    }

    // Absent credentials reach the validator as null along with the provider type, so the
    // validator decides whether this provider may go without them. A failure keeps the validator's
    // own gRPC code.
    Credentials.EndpointAuthentication credentialsPayload = request.hasCredentials() ? request.getCredentials() : null;
    com.lanvivio.common.status.Status credentialStatus =
        EndpointAuthentications.validate(credentialsPayload, providerType);
    if (!credentialStatus.isOk()) {
      Logger.info("Invalid embedder credentials: {}", credentialStatus.getMessage());
      responseObserver.onError(credentialStatus.toGrpcStatus().asRuntimeException());
      return;
    }

    // The endpoint URL and API path are normalized together for the provider type, and the
    // normalized pair is stored, not the raw request values.
    var normalizedOr = EndpointNormalization.normalizeEmbedder(
        providerType, request.getEndpointUrl(), request.getApiPath());
    // The normalizer's status, code included, is passed to the client rather than a fixed
    // INVALID_ARGUMENT.
    if (normalizedOr.isNotOk()) {
      Logger.info("Invalid embedder endpoint configuration: {}", normalizedOr.getStatus().getMessage());
      responseObserver.onError(normalizedOr.getStatus().toGrpcStatus().asRuntimeException());
      return;
    }

    // The helper is handed the observer, so on failure this method returns without writing an
    // error of its own.
    var resolvedIdOr = GrpcServiceHelper.resolveIdForCreate(
        request.hasEmbedderId() ? request.getEmbedderId() : null,
        responseObserver,
        "embedder_id");
    if (resolvedIdOr.isNotOk()) {
      return;
    }
    UUID embedderId = resolvedIdOr.getValue().id();
    // A caller-chosen ID must not silently overwrite an existing row, so it fails on conflict.
    ConflictMode conflictMode = resolvedIdOr.getValue().wasClientProvided()
        ? ConflictMode.FAIL_ON_CONFLICT
        : ConflictMode.UPSERT;

    // Every check above has already run, so a rejected request never borrows a connection.
    try (Connection connection = config.dataSource().getConnection()) {
      // One now fills both audit times. The caller is recorded as creator and updater even when
      // ownerId names another user.
      Instant now = Instant.now();
      AuditInfo auditInfo = new AuditInfo(now, now, authenticatedUser.getId(), authenticatedUser.getId());

      // An empty description, label map, version or monitoring endpoint is stored as null, and
      // display name and model identifier are stored trimmed.
      Embedder embedder = new Embedder(
          embedderId,
          request.getDisplayName().trim(),
          request.getDescription().isEmpty() ? null : request.getDescription(),
          providerType,
          normalizedOr.getValue().endpointUrl(),
          normalizedOr.getValue().apiPath(),
          request.getModelIdentifier().trim(),
          request.getDimensionality(),
          distributionType,
          request.hasMaxSequenceLength() ? request.getMaxSequenceLength() : null,
          supportedModalities,
          credentialsPayload,
          request.getLabelsMap().isEmpty() ? null : new HashMap<>(request.getLabelsMap()),
          request.getVersion().isEmpty() ? null : request.getVersion(),
          request.getMonitoringEndpoint().isEmpty() ? null : request.getMonitoringEndpoint(),
          ownerId,
          auditInfo);

      var saveResult = Embedders.save(connection, embedder, conflictMode);
      if (saveResult.isNotOk()) {
        // ALREADY_EXISTS passes its message to the client. Any other failure reaches the client
        // only as a generic INTERNAL, and the detail goes to the log.
        if (saveResult.getStatus().getCode() == StatusCode.ALREADY_EXISTS) {
          Logger.info("Embedder creation failed: {}", saveResult.getStatus().getMessage());
          responseObserver.onError(Status.ALREADY_EXISTS
              .withDescription(saveResult.getStatus().getMessage())
              .asRuntimeException());
          return;
        }
        Logger.error("Failed to save embedder: {}", saveResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      Logger.info("Successfully created embedder with ID: {}", embedderId);
      // The reply is built from the record just saved, so it shows the trimmed and normalized
      // values rather than the raw request.
      responseObserver.onNext(embedder.toProto());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      // Both catch blocks end in a generic INTERNAL; only the log keeps the message and stack
      // trace.
      Logger.error(e, "Database error creating embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating embedder.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error creating embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while creating embedder.")
          .asRuntimeException());
    }
  }

  @Override
  public void getEmbedder(
      EmbedderOuterClass.GetEmbedderRequest request,
      StreamObserver<EmbedderOuterClass.Embedder> responseObserver) {
    Logger.info("Getting embedder with ID: {}", UuidUtil.bytesToHex(request.getEmbedderId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Get has no check beyond authentication before this point; loadAuthorized applies
    // READ_EMBEDDER_ANY or OWN against the stored owner.
    try (Connection connection = config.dataSource().getConnection()) {
      Optional<Embedder> embedderOpt = loadAuthorized(connection, request.getEmbedderId(), authenticatedUser,
          Permission.READ_EMBEDDER_ANY, Permission.READ_EMBEDDER_OWN, responseObserver);
      if (embedderOpt.isEmpty()) {
        return;
      }
      responseObserver.onNext(embedderOpt.get().toProto());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  @Override
  public void listEmbedders(
      EmbedderOuterClass.ListEmbeddersRequest request,
      StreamObserver<EmbedderOuterClass.ListEmbeddersResponse> responseObserver) {

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // This log is written only after authentication succeeds.
    Logger.info("Listing embedders with label selectors: {}", request.getLabelSelectorsMap());

    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.LIST_EMBEDDER_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.LIST_EMBEDDER_OWN);
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to list embedders");
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return;
    }

    // Null means no owner filter was asked for.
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

    // A caller with ANY may filter by any owner or by none. A caller with only OWN is pinned to
    // their own ID, and asking for someone else is denied rather than silently narrowed.
    UUID ownerIdFilter = requestedOwnerId;
    if (!hasAnyPermission) {
      if (requestedOwnerId != null && !requestedOwnerId.equals(authenticatedUser.getId())) {
        Logger.info("User lacks permission to list embedders owned by others");
        responseObserver.onError(Status.PERMISSION_DENIED
            .withDescription("Permission denied")
            .asRuntimeException());
        return;
      }
      // E.g. OWN-only caller U: no owner_id lists U's embedders, owner_id=U lists the same set,
      // and owner_id=V is denied above.
      ownerIdFilter = authenticatedUser.getId();
    }

    // The provider filter applies only when set. Unlike create, the converted type is not checked
    // against the supported embedder set.
    ProviderType providerTypeFilter = null;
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
      // The loader is chosen by which filters are set: both, either one alone, or neither.
      StatusOr<List<Embedder>> embeddersOr;
      if (ownerIdFilter != null && providerTypeFilter != null) {
        embeddersOr = Embedders.loadByOwnerIdAndProviderType(connection, ownerIdFilter, providerTypeFilter);
      } else if (ownerIdFilter != null) {
        embeddersOr = Embedders.loadByOwnerId(connection, ownerIdFilter);
      } else if (providerTypeFilter != null) {
        embeddersOr = Embedders.loadByProviderType(connection, providerTypeFilter);
      } else {
        embeddersOr = Embedders.loadAll(connection);
      }
      if (embeddersOr.isNotOk()) {
        Logger.error("Error loading embedders: {}", embeddersOr.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while processing request.")
            .asRuntimeException());
        return;
      }

      EmbedderOuterClass.ListEmbeddersResponse.Builder responseBuilder =
          EmbedderOuterClass.ListEmbeddersResponse.newBuilder();
      // Label selectors are applied in memory after the load, so the count logged below is the
      // number of embedders left after label filtering.
      for (Embedder embedder : embeddersOr.getValue()) {
        if (LabelUtils.matchesLabelSelectors(embedder.labels(), request.getLabelSelectorsMap())) {
          responseBuilder.addEmbedders(embedder.toProto());
        }
      }

      Logger.info("Successfully listed {} embedders", responseBuilder.getEmbeddersCount());
      responseObserver.onNext(responseBuilder.build());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error listing embedders: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing embedders: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
    }
  }

  @Override
  public void updateEmbedder(
      EmbedderOuterClass.UpdateEmbedderRequest request,
      StreamObserver<EmbedderOuterClass.Embedder> responseObserver) {
    Logger.info("Updating embedder with ID: {}", UuidUtil.bytesToHex(request.getEmbedderId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    // Each field is checked only when present: absent fields are skipped, while a present but
    // blank string or a non-positive number is rejected before any database work.
    if ((request.hasDisplayName() && request.getDisplayName().trim().isEmpty())
        || (request.hasModelIdentifier() && request.getModelIdentifier().trim().isEmpty())) {
      Logger.info("Display name and model identifier cannot be blank");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Display name and model identifier cannot be blank")
          .asRuntimeException());
      return;
    }
    if ((request.hasDimensionality() && request.getDimensionality() <= 0)
        || (request.hasMaxSequenceLength() && request.getMaxSequenceLength() <= 0)) {
      Logger.info("Dimensionality and max sequence length must be positive");
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Dimensionality and max sequence length must be positive")
          .asRuntimeException());
      return;
    }

    // An empty modality list in an update means "leave unchanged".
    List<EmbedderModality> requestedModalities = toModalities(request.getSupportedModalitiesList(), responseObserver);
    // Null means toModalities already reported the bad value; an empty list passes through and
    // keeps the stored modalities.
    if (requestedModalities == null) {
      return;
    }

    try (Connection connection = config.dataSource().getConnection()) {
      Optional<Embedder> embedderOpt = loadAuthorized(connection, request.getEmbedderId(), authenticatedUser,
          Permission.UPDATE_EMBEDDER_ANY, Permission.UPDATE_EMBEDDER_OWN, responseObserver);
      if (embedderOpt.isEmpty()) {
        return;
      }
      // Every later field defaults to this stored row whenever the request leaves it out.
      Embedder existing = embedderOpt.get();

      // Credentials are checked after the update against the stored provider type, which an
      // update never changes, so a request that leaves them out still fails when the stored ones
      // do not satisfy the provider.
      Credentials.EndpointAuthentication credentials = request.hasCredentials()
          ? request.getCredentials()
          : existing.credentials();
      com.lanvivio.common.status.Status credentialStatus =
          EndpointAuthentications.validate(credentials, existing.providerType());
      if (!credentialStatus.isOk()) {
        Logger.info("Invalid embedder credentials: {}", credentialStatus.getMessage());
        responseObserver.onError(credentialStatus.toGrpcStatus().asRuntimeException());
        return;
      }

      // Only newly supplied values are normalized; stored values are kept as they are.
      String endpointUrl = existing.endpointUrl();
      // A new endpoint URL is normalized on its own here, whereas create normalizes the URL and
      // path together.
      if (request.hasEndpointUrl()) {
        var endpointOr = EndpointNormalization.normalizeEndpointUrlValue(request.getEndpointUrl());
        if (endpointOr.isNotOk()) {
          Logger.info("Invalid embedder endpoint_url: {}", endpointOr.getStatus().getMessage());
          responseObserver.onError(endpointOr.getStatus().toGrpcStatus().asRuntimeException());
          return;
        }
        endpointUrl = endpointOr.getValue().value();
      }
      String apiPath = existing.apiPath();
      if (request.hasApiPath()) {
        // The new path is normalized for the stored provider type, since an update cannot change
        // the provider.
        var apiPathOr = EndpointNormalization.normalizeEmbedderApiPath(existing.providerType(), request.getApiPath());
        if (apiPathOr.isNotOk()) {
          Logger.info("Invalid embedder api_path: {}", apiPathOr.getStatus().getMessage());
          responseObserver.onError(apiPathOr.getStatus().toGrpcStatus().asRuntimeException());
          return;
        }
        apiPath = apiPathOr.getValue().value();
      }

      // Stored labels may be null, so they start as an empty map before the replace or merge.
      Map<String, String> labels = existing.labels() != null ? new HashMap<>(existing.labels()) : new HashMap<>();
      // Replace drops every old label, merge overwrites only the keys it names, and with neither
      // set the labels stay; e.g. {a=1, b=2} merged with {b=3} gives {a=1, b=3}.
      if (request.getLabelUpdateStrategyCase() == EmbedderOuterClass.UpdateEmbedderRequest.LabelUpdateStrategyCase.REPLACE_LABELS) {
        labels = new HashMap<>(request.getReplaceLabels().getLabelsMap());
      } else if (request.getLabelUpdateStrategyCase() == EmbedderOuterClass.UpdateEmbedderRequest.LabelUpdateStrategyCase.MERGE_LABELS) {
        labels.putAll(request.getMergeLabels().getLabelsMap());
      }

      // createdAt and createdById are kept. The update time and the updater come from this call.
      AuditInfo updatedAuditInfo = new AuditInfo(
          existing.auditInfo().createdAt(),
          Instant.now(),
          existing.auditInfo().createdById(),
          authenticatedUser.getId());

      // A field the request sets replaces the stored one, while provider type, distribution type
      // and owner always come from the stored row. A present description is stored as sent, and a
      // label map left empty is stored as null, as in create.
      Embedder updated = new Embedder(
          existing.embedderId(),
          request.hasDisplayName() ? request.getDisplayName().trim() : existing.displayName(),
          request.hasDescription() ? request.getDescription() : existing.description(),
          existing.providerType(),
          endpointUrl,
          apiPath,
          request.hasModelIdentifier() ? request.getModelIdentifier().trim() : existing.modelIdentifier(),
          request.hasDimensionality() ? request.getDimensionality() : existing.dimensionality(),
          existing.distributionType(),
          request.hasMaxSequenceLength() ? Integer.valueOf(request.getMaxSequenceLength()) : existing.maxSequenceLength(),
          requestedModalities.isEmpty() ? existing.supportedModalities() : requestedModalities,
          credentials,
          labels.isEmpty() ? null : labels,
          request.hasVersion() ? request.getVersion() : existing.version(),
          request.hasMonitoringEndpoint() ? request.getMonitoringEndpoint() : existing.monitoringEndpoint(),
          existing.ownerId(),
          updatedAuditInfo);

      // UPSERT is needed because the row already exists under this ID.
      var saveResult = Embedders.save(connection, updated, ConflictMode.UPSERT);
      if (saveResult.isNotOk()) {
        Logger.error("Failed to update embedder: {}", saveResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while updating embedder.")
            .asRuntimeException());
        return;
      }

      // Capabilities detected for the old endpoint, path, model or credentials no longer apply.
      dynamicallyDetectedCapabilities.expire(existing.embedderId());

      Logger.info("Successfully updated embedder: {}", existing.embedderId());
      // The reply is the record just written, not a fresh read from the database.
      responseObserver.onNext(updated.toProto());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error updating embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating embedder.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while updating embedder.")
          .asRuntimeException());
    }
  }

  @Override
  public void deleteEmbedder(
      EmbedderOuterClass.DeleteEmbedderRequest request,
      StreamObserver<Empty> responseObserver) {
    Logger.info("Deleting embedder with ID: {}", UuidUtil.bytesToHex(request.getEmbedderId()));

    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(Status.UNAUTHENTICATED
          .withDescription("Authentication required")
          .asRuntimeException());
      return;
    }

    try (Connection connection = config.dataSource().getConnection()) {
      Optional<Embedder> embedderOpt = loadAuthorized(connection, request.getEmbedderId(), authenticatedUser,
          Permission.DELETE_EMBEDDER_ANY, Permission.DELETE_EMBEDDER_OWN, responseObserver);
      if (embedderOpt.isEmpty()) {
        return;
      }
      UUID embedderId = embedderOpt.get().embedderId();

      // The row count separates a delete that matched nothing from one that removed the embedder.
      var deleteResult = Embedders.delete(connection, embedderId);
      if (deleteResult.isNotOk()) {
        // The space_embedder foreign key refuses to drop an embedder a space still uses. That is
        // reported as FAILED_PRECONDITION with a RESOURCE_IN_USE violation, which REST maps to 409.
        if (deleteResult.getStatus().getCode() == StatusCode.FAILED_PRECONDITION) {
          Logger.info("Embedder {} is still used by a space", embedderId);
          // The same text serves as the status message and as the violation description, and the
          // subject takes the form embedders/ followed by the ID.
          String description = "Embedder is still used by one or more spaces";
          // StatusProto carries the full google.rpc.Status, so the PreconditionFailure detail
          // reaches the client; a plain io.grpc Status would carry only code and description.
          responseObserver.onError(StatusProto.toStatusRuntimeException(
              com.google.rpc.Status.newBuilder()
                  .setCode(Status.Code.FAILED_PRECONDITION.value())
                  .setMessage(description)
                  .addDetails(Any.pack(PreconditionFailure.newBuilder()
                      .addViolations(PreconditionFailure.Violation.newBuilder()
                          .setType(PRECONDITION_TYPE_RESOURCE_IN_USE)
                          .setSubject("embedders/" + embedderId)
                          .setDescription(description))
                      .build()))
                  .build()));
          return;
        }
        Logger.error("Failed to delete embedder: {}", deleteResult.getStatus().getMessage());
        responseObserver.onError(Status.INTERNAL
            .withDescription("Unexpected error while deleting embedder.")
            .asRuntimeException());
        return;
      }
      // The row can vanish between the load and this delete; zero rows then reports NOT_FOUND.
      if (deleteResult.getValue() == 0) {
        Logger.info("Embedder not found for deletion: {}", embedderId);
        responseObserver.onError(Status.NOT_FOUND
            .withDescription("Embedder not found")
            .asRuntimeException());
        return;
      }

      // The cache entry is dropped only after a successful delete, so a refused or failed delete
      // leaves it in place.
      dynamicallyDetectedCapabilities.expire(embedderId);

      Logger.info("Successfully deleted embedder: {}", embedderId);
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();

    } catch (SQLException e) {
      Logger.error(e, "Database error deleting embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting embedder.")
          .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error deleting embedder: {}", e.getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while deleting embedder.")
          .asRuntimeException());
    }
  }

  /**
   * Parses the ID, loads the embedder and checks the ANY/OWN pair: another user's embedder needs
   * ANY, your own needs ANY or OWN. On any failure it reports the error to the observer and
   * returns empty, so the caller only has to return.
   */
  private Optional<Embedder> loadAuthorized(
      Connection connection,
      com.google.protobuf.ByteString embedderIdBytes,
      User authenticatedUser,
      Permission anyPermission,
      Permission ownPermission,
      StreamObserver<?> responseObserver) {
    // Parsing comes first, so a malformed ID is answered without any database read.
    var embedderIdOr = UuidUtil.fromProtoBytes(embedderIdBytes);
    if (embedderIdOr.isNotOk()) {
      Logger.info("Invalid embedder ID format: {}", embedderIdOr.getStatus().getMessage());
      responseObserver.onError(Status.INVALID_ARGUMENT
          .withDescription("Invalid embedder ID format")
          .asRuntimeException());
      return Optional.empty();
    }
    var embedderOr = Embedders.loadById(connection, embedderIdOr.getValue());
    if (embedderOr.isNotOk()) {
      Logger.error("Error loading embedder: {}", embedderOr.getStatus().getMessage());
      responseObserver.onError(Status.INTERNAL
          .withDescription("Unexpected error while processing request.")
          .asRuntimeException());
      return Optional.empty();
    }
    // A successful load that returns an empty Optional means no row has this ID, which is reported
    // as NOT_FOUND rather than INTERNAL.
    if (embedderOr.getValue().isEmpty()) {
      Logger.info("Embedder not found: {}", embedderIdOr.getValue());
      responseObserver.onError(Status.NOT_FOUND
          .withDescription("Embedder not found")
          .asRuntimeException());
      return Optional.empty();
    }
    // E.g. a caller holding only READ_EMBEDDER_OWN reads an embedder whose ownerId is their own
    // but is denied another user's.
    boolean isOwner = embedderOr.getValue().get().ownerId().equals(authenticatedUser.getId());
    boolean hasAnyPermission = authenticatedUser.hasPermission(anyPermission);
    if (!hasAnyPermission && !(isOwner && authenticatedUser.hasPermission(ownPermission))) {
      Logger.info("User lacks {} / {} for embedder {}", anyPermission, ownPermission, embedderIdOr.getValue());
      responseObserver.onError(Status.PERMISSION_DENIED
          .withDescription("Permission denied")
          .asRuntimeException());
      return Optional.empty();
    }
    return embedderOr.getValue();
  }

  /**
   * Converts the proto modalities, reporting the first unknown one to the observer and returning
   * null.
   */
  private static @Nullable List<EmbedderModality> toModalities(
      List<Common.Modality> modalityProtos, StreamObserver<?> responseObserver) {
    // A fresh mutable list is returned, which createEmbedder relies on when it adds TEXT to an
    // empty result.
    List<EmbedderModality> modalities = new ArrayList<>();
    // Conversion stops at the first rejected value, so later entries are never examined. An empty
    // input gives an empty list, not null.
    for (Common.Modality modalityProto : modalityProtos) {
      try {
        modalities.add(EnumConverters.fromProtoModality(modalityProto));
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid modality: {}", modalityProto);
        responseObserver.onError(Status.INVALID_ARGUMENT
            .withDescription("Invalid modality: " + modalityProto)
            .asRuntimeException());
        return null;
      }
    }
    return modalities;
  }

  /**
   * Provider types EmbeddingInferenceFactory can build a client for.
   */
  private static boolean isValidEmbedderProviderType(ProviderType providerType) {
    return providerType == ProviderType.OPENAI
        || providerType == ProviderType.VLLM
        || providerType == ProviderType.TEI
        || providerType == ProviderType.COHERE
        || providerType == ProviderType.JINA
        || providerType == ProviderType.VOYAGE;
  }
}
