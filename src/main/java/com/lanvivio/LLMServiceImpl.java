/*
 * Implements the LLM gRPC service: it creates, reads, lists, updates and deletes LLM endpoint
 * records that are kept through LLMs. Each handler first takes the caller from AuthInterceptor's
 * context key, then checks a pair of ANY and OWN permissions for its operation, validates and
 * converts the request's proto fields, and only then opens a pooled connection from the Config
 * data source for database work. Validation and permission failures become specific gRPC codes,
 * while load, save and SQL failures become INTERNAL with a generic description and are logged in
 * detail. After a successful update or delete, the DynamicallyDetectedCapabilities object shared
 * through Config has the entry for that LLM id expired.
 */
package com.lanvivio;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthentications;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.EmbedderModality;
import com.lanvivio.db.LLM;
import com.lanvivio.db.LLMProviderType;
import com.lanvivio.db.LLMs;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.grpc.GrpcServiceHelper;
import com.lanvivio.llms.CapabilitiesGuesser;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.lanvivio.util.EndpointNormalization;
import com.lanvivio.util.EnumConverters;
import com.lanvivio.util.LabelUtils;
import com.google.protobuf.Empty;
import com.google.protobuf.Struct;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.Llm;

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
 * Implementation of the LLM gRPC service.
 */
public class LLMServiceImpl extends LLMServiceGrpc.LLMServiceImplBase {

  /**
   * Configuration for LLMServiceImpl.
   *
   * @param dataSource the HikariCP data source for database connections
   */
  public record Config(
      HikariDataSource dataSource,
      DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities) {}

  /**
   * Holds the pooled data source; each handler borrows one connection per call in
   * try-with-resources, so the connection is returned to the pool even on early return or
   * exception.
   */
  private final Config config;
  /**
   * Copied from Config once at construction so update and delete can call expire on it without
   * going through the record each time.
   */
  private final DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities;

  /**
   * Constructs a new LLMServiceImpl with the given configuration.
   *
   * @param config the configuration for this service
   */
  public LLMServiceImpl(Config config) {
    // The whole record is stored, and the data source is read from it on every call rather than
    // being cached separately.
    this.config = config;
    this.dynamicallyDetectedCapabilities = config.dynamicallyDetectedCapabilities();
  }

  /**
   * Creates an LLM record. Checks run in a fixed order: authentication, owner id parsing and
   * cross-owner permission, the general create permission, required strings, provider type,
   * modalities, endpoint normalization, and only then the id, capabilities, credentials and the
   * save. Because owner id parsing comes first, a malformed owner id gets INVALID_ARGUMENT even
   * from a caller who holds neither create permission.
   */
  @Override
  public void createLLM(
      Llm.CreateLLMRequest request, StreamObserver<Llm.CreateLLMResponse> responseObserver) {
    // The display name is logged raw, before any trimming or validation, so empty or padded names
    // show up as sent.
    Logger.info("Creating LLM: {}", request.getDisplayName());

    // Get authenticated user from context
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    // A missing user means no authenticated context reached this call, so nothing else is checked
    // and UNAUTHENTICATED is returned.
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Determine owner ID
    UUID ownerId;
    // Both permission flags are read once here and reused by the owner check and by the general
    // permission check below.
    boolean ownerIdProvided = request.hasOwnerId();
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_LLM_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_LLM_OWN);

    // When no owner id is given, the owner defaults to the caller. When one is given and differs
    // from the caller, CREATE_LLM_ANY is required at this point.
    if (ownerIdProvided) {
      StatusOr<UUID> ownerIdOr = UuidUtil.fromProtoBytes(request.getOwnerId());
      if (ownerIdOr.isNotOk()) {
        Logger.info("Invalid owner ID format: {}", ownerIdOr.getStatus().getMessage());
        responseObserver.onError(
            Status.INVALID_ARGUMENT
                .withDescription("Invalid owner ID format")
                .asRuntimeException());
        return;
      }
      // If the given owner id equals the caller's own id, the cross-owner check is skipped, and
      // the request is then treated like one with no owner id at all.
      ownerId = ownerIdOr.getValue();

      // If trying to create for another user, check permission
      if (!ownerId.equals(authenticatedUser.getId()) && !hasAnyPermission) {
        Logger.info("User lacks permission to create LLMs for other users");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
    } else {
      // Default to authenticated user
      ownerId = authenticatedUser.getId();
    }

    // Check permissions
    if (!hasAnyPermission && !hasOwnPermission) {
      // Reached when the caller holds neither CREATE_LLM_ANY nor CREATE_LLM_OWN. With an owner id
      // equal to the caller's, or with no owner id, this is the only permission gate;
      // CREATE_LLM_OWN alone is enough there.
      Logger.info("User lacks necessary permissions to create LLMs");
      responseObserver.onError(
          Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
      return;
    }

    // Validate required fields
    if (request.getDisplayName().trim().isEmpty()) {
      // Whitespace-only values fail the same as empty ones, since each required field is trimmed
      // before the check.
      Logger.info("Display name is required");
      responseObserver.onError(
          Status.INVALID_ARGUMENT.withDescription("Display name is required").asRuntimeException());
      return;
    }

    // Only presence is checked here; the URL's shape is checked later by EndpointNormalization
    // together with the provider type and API path.
    if (request.getEndpointUrl().trim().isEmpty()) {
      Logger.info("Endpoint URL is required");
      responseObserver.onError(
          Status.INVALID_ARGUMENT.withDescription("Endpoint URL is required").asRuntimeException());
      return;
    }

    // The trimmed model identifier is also what the capability inference and the stored record use
    // below.
    if (request.getModelIdentifier().trim().isEmpty()) {
      Logger.info("Model identifier is required");
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("Model identifier is required")
              .asRuntimeException());
      return;
    }

    // Convert proto enum to domain model enum
    LLMProviderType providerType;
    // The converter signals an unknown or unsupported proto value by throwing
    // IllegalArgumentException, which is mapped to INVALID_ARGUMENT.
    try {
      providerType = EnumConverters.fromLLMProtoProviderType(request.getProviderType());
    } catch (IllegalArgumentException e) {
      Logger.info("Invalid provider type: {}", request.getProviderType());
      responseObserver.onError(
          Status.INVALID_ARGUMENT.withDescription("Invalid provider type").asRuntimeException());
      return;
    }

    // Convert proto modalities to domain model modalities
    List<EmbedderModality> supportedModalities = new ArrayList<>();
    // Converts each modality in request order, so duplicates are kept. The first invalid one
    // aborts the whole request, and its proto value is included in the error description.
    for (Common.Modality modalityProto : request.getSupportedModalitiesList()) {
      try {
        supportedModalities.add(EnumConverters.fromProtoModality(modalityProto));
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid modality: {}", modalityProto);
        responseObserver.onError(
            Status.INVALID_ARGUMENT
                .withDescription("Invalid modality: " + modalityProto)
                .asRuntimeException());
        return;
      }
    }

    // Default to TEXT if no modalities are provided
    if (supportedModalities.isEmpty()) {
      // An empty list, whether the client sent nothing or nothing survived conversion, becomes the
      // single entry TEXT, so a stored LLM always has at least one modality.
      supportedModalities.add(EmbedderModality.TEXT);
    }

    // Normalizes endpoint URL and API path together for the provider type. Its own status, not a
    // fixed code, is forwarded to the client, so the normalizer decides the gRPC code and message.
    StatusOr<EndpointNormalization.NormalizedEndpoint> normalizedOr =
        EndpointNormalization.normalizeLlm(
            providerType, request.getEndpointUrl(), request.getApiPath());
    if (normalizedOr.isNotOk()) {
      Logger.info("Invalid LLM endpoint configuration: {}", normalizedOr.getStatus().getMessage());
      responseObserver.onError(normalizedOr.getStatus().toGrpcStatus().asRuntimeException());
      return;
    }
    // The normalized values replace the raw request fields; the raw URL and path are not used
    // after this point.
    String normalizedEndpointUrl = normalizedOr.getValue().endpointUrl();
    String apiPath = normalizedOr.getValue().apiPath();

    // The connection is opened before the id is resolved and capabilities are inferred, although
    // only the save uses it.
    try (Connection connection = config.dataSource().getConnection()) {
      // The helper receives the observer, and on failure this method returns without sending an
      // error itself, so reporting that error is left to the helper.
      StatusOr<GrpcServiceHelper.ResolvedId> resolved =
          GrpcServiceHelper.resolveIdForCreate(request.getLlmId(), responseObserver, "llm_id");
      if (resolved.isNotOk()) {
        return;
      }

      UUID llmId = resolved.getValue().id();
      // Whether the client chose the id decides the conflict mode used for the save below.
      boolean clientProvidedId = resolved.getValue().wasClientProvided();

      // Create AuditInfo
      Instant now = Instant.now();
      // Created and updated timestamps share one Instant, and the caller is recorded as both
      // creator and updater. The owner chosen above may be a different user.
      AuditInfo auditInfo =
          new AuditInfo(now, now, authenticatedUser.getId(), authenticatedUser.getId());

      // Process capabilities (infer if not provided)
      CapabilitiesGuesser.CapabilityInferenceResult inferenceResult =
          new CapabilitiesGuesser()
              .inferMissingCapabilities(
                  request.hasCapabilities() ? request.getCapabilities() : null,
                  request.getModelIdentifier().trim());
      // The inferred capabilities are stored on the record, and the inference statuses are
      // returned to the client in the response rather than failing the call.
      Llm.LLMCapabilities capabilities = inferenceResult.capabilities();

      // Credentials are optional at this layer; a null payload is still passed to validate along
      // with the provider type, which decides whether that is acceptable.
      Credentials.EndpointAuthentication credentialPayload =
          request.hasCredentials() ? request.getCredentials() : null;
      com.lanvivio.common.status.Status credentialStatus =
          EndpointAuthentications.validate(credentialPayload, providerType);
      if (!credentialStatus.isOk()) {
        responseObserver.onError(credentialStatus.toGrpcStatus().asRuntimeException());
        return;
      }

      // Create LLM instance
      LLM llm =
          new LLM(
              llmId,
              request.getDisplayName().trim(),
              request.getDescription().isEmpty() ? null : request.getDescription(),
              providerType,
              normalizedEndpointUrl,
              apiPath,
              request.getModelIdentifier().trim(),
              supportedModalities,
              credentialPayload,
              capabilities,
              request.hasDefaultSamplingParams() ? request.getDefaultSamplingParams() : null,
              request.hasMaxContextLength() ? request.getMaxContextLength() : null,
              request.hasClientConfig() ? request.getClientConfig() : null,
              request.getLabelsMap().isEmpty() ? null : new HashMap<>(request.getLabelsMap()),
              request.getVersion().isEmpty() ? null : request.getVersion(),
              request.getMonitoringEndpoint().isEmpty() ? null : request.getMonitoringEndpoint(),
              ownerId,
              auditInfo);

      // Save LLM to database
      ConflictMode conflictMode =
          clientProvidedId
              ? ConflictMode.FAIL_ON_CONFLICT
              : ConflictMode.UPSERT;
      // A client-chosen id is saved with FAIL_ON_CONFLICT so an existing record with that id is
      // not overwritten, while a server-resolved id uses UPSERT. Optional request fields were
      // turned into nulls when empty, and labels were copied into a new HashMap.
      StatusOr<Integer> saveResult = LLMs.save(connection, llm, conflictMode);
      if (saveResult.isNotOk()) {
        com.lanvivio.common.status.Status errorStatus = saveResult.getStatus();
        // ALREADY_EXISTS is expected client behaviour, such as reusing an id, so it is logged at
        // info and returned with the save's message. Any other code is logged at error and
        // forwarded through toGrpcStatus.
        if (errorStatus.getCode() == StatusCode.ALREADY_EXISTS) {
          Logger.info("LLM creation failed: {}", errorStatus.getMessage());
          responseObserver.onError(
              Status.ALREADY_EXISTS
                  .withDescription(errorStatus.getMessage())
                  .asRuntimeException());
          return;
        }
        // Falls back to the status code when the message is null, so the log line is never blank.
        Logger.error(
            "Failed to create LLM: {}",
            errorStatus.getMessage() == null ? errorStatus.getCode() : errorStatus.getMessage());
        responseObserver.onError(errorStatus.toGrpcStatus().asRuntimeException());
        return;
      }

      Logger.info("Successfully created LLM with ID: {}", llmId);

      // Convert to proto and return
      Llm.LLM protoLLM = llm.toProto();
      // The response carries the stored record plus every status the capability guesser produced,
      // so a client can see which capabilities were inferred.
      Llm.CreateLLMResponse response =
          Llm.CreateLLMResponse.newBuilder()
              .setLlm(protoLLM)
              .addAllStatuses(inferenceResult.statuses())
              .build();

      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (SQLException e) {
      // Also covers failures from getConnection and from closing the connection. The client gets
      // only a generic INTERNAL message, and the details stay in the log.
      Logger.error(e, "Database error creating LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while creating LLM.")
              .asRuntimeException());
    } catch (Exception e) {
      // Catches any runtime failure, for example from proto conversion or the guesser, so the
      // observer is still completed with an error instead of the call hanging.
      Logger.error(e, "Unexpected error creating LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while creating LLM.")
              .asRuntimeException());
    }
  }

  /**
   * Returns one LLM. Existence is checked before permissions, so a caller without read rights
   * learns NOT_FOUND for a missing id but PERMISSION_DENIED for an existing one.
   */
  @Override
  public void getLLM(Llm.GetLLMRequest request, StreamObserver<Llm.LLM> responseObserver) {
    // The hex form of the raw bytes is logged before validation, so malformed ids still appear in
    // the log.
    Logger.info("Getting LLM with ID: {}", UuidUtil.bytesToHex(request.getLlmId()));

    // Get authenticated user from context
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Validate LLM ID
    StatusOr<UUID> llmIdOr = UuidUtil.fromProtoBytes(request.getLlmId());
    // Any parse failure becomes INVALID_ARGUMENT, and the parser's message is only logged.
    if (llmIdOr.isNotOk()) {
      Logger.info("Invalid LLM ID format: {}", llmIdOr.getStatus().getMessage());
      responseObserver.onError(
          Status.INVALID_ARGUMENT.withDescription("Invalid LLM ID format").asRuntimeException());
      return;
    }
    UUID llmId = llmIdOr.getValue();

    // A store failure is reported as INTERNAL with a generic text. An empty Optional means no such
    // row exists and is reported as NOT_FOUND.
    try (Connection connection = config.dataSource().getConnection()) {
      // Load LLM from database
      StatusOr<Optional<LLM>> llmOr = LLMs.loadById(connection, llmId);
      if (llmOr.isNotOk()) {
        Logger.error("Error loading LLM: {}", llmOr.getStatus().getMessage());
        responseObserver.onError(
            Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
        return;
      }

      if (llmOr.getValue().isEmpty()) {
        Logger.info("LLM not found: {}", llmId);
        responseObserver.onError(
            Status.NOT_FOUND.withDescription("LLM not found").asRuntimeException());
        return;
      }

      LLM llm = llmOr.getValue().get();

      // Check permissions
      boolean isOwner = llm.ownerId().equals(authenticatedUser.getId());
      // The rule is that a non-owner needs READ_LLM_ANY, and an owner needs READ_LLM_ANY or
      // READ_LLM_OWN. For example, an owner holding only READ_LLM_OWN passes both checks, while a
      // non-owner holding only READ_LLM_OWN fails the first one.
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_LLM_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_LLM_OWN);

      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to view LLMs owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      // Only owners reach this check, since non-owners without ANY were already rejected and
      // non-owners with ANY skip it because hasAnyPermission is true.
      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions for their own LLMs");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      Logger.info("Successfully retrieved LLM: {}", llmId);

      // Convert to proto and return
      Llm.LLM protoLLM = llm.toProto();

      // The domain record is converted to proto only after the permission checks pass, so nothing
      // about a denied record is serialized.
      responseObserver.onNext(protoLLM);
      responseObserver.onCompleted();
    } catch (SQLException e) {
      Logger.error(e, "Database error retrieving LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error retrieving LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    }
  }

  /**
   * Lists LLMs. An owner filter and a provider filter choose one of four store queries, and label
   * selectors are then applied in memory to whatever that query returned.
   */
  @Override
  public void listLLMs(
      Llm.ListLLMsRequest request, StreamObserver<Llm.ListLLMsResponse> responseObserver) {
    // Get authenticated user from context
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // The caller is checked before this log line, so unauthenticated calls are not logged with
    // their selectors.
    Logger.info("Listing LLMs with label selectors: {}", request.getLabelSelectorsMap());

    // Check permissions
    boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.LIST_LLM_ANY);
    boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.LIST_LLM_OWN);

    // Either list permission is enough to continue; which one the caller holds decides the owner
    // filter below.
    if (!hasAnyPermission && !hasOwnPermission) {
      Logger.info("User lacks necessary permissions to list LLMs");
      responseObserver.onError(
          Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
      return;
    }

    // Extract owner_id if provided
    UUID requestedOwnerId = null;
    // The requested owner is only parsed here; whether it is honoured depends on the permission
    // branch that follows.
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

    // Determine effective owner_id filter
    UUID ownerIdFilter = null;

    // With LIST_LLM_ANY the requested owner, or null for no owner filter, passes through
    // unchanged. With only LIST_LLM_OWN the filter is forced to the caller, and asking for anyone
    // else is rejected. For example, OWN-only with no owner requested still filters by the caller,
    // while ANY with no owner requested lists all owners.
    if (hasAnyPermission) {
      // User can list all LLMs, use requested owner_id if provided
      ownerIdFilter = requestedOwnerId;
    } else if (hasOwnPermission) {
      // User can only list their own LLMs
      if (requestedOwnerId != null && !requestedOwnerId.equals(authenticatedUser.getId())) {
        Logger.info("User lacks permission to list LLMs owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }
      // After this branch, a null owner filter is only possible for callers holding LIST_LLM_ANY,
      // because the earlier check guarantees one of the two permissions.
      ownerIdFilter = authenticatedUser.getId();
    }

    // Extract provider_type if provided
    LLMProviderType providerTypeFilter = null;
    // hasProviderType distinguishes an absent filter from a set one, so only a present but
    // unconvertible value is rejected.
    if (request.hasProviderType()) {
      try {
        providerTypeFilter = EnumConverters.fromLLMProtoProviderType(request.getProviderType());
      } catch (IllegalArgumentException e) {
        Logger.info("Invalid provider type: {}", request.getProviderType());
        responseObserver.onError(
            Status.INVALID_ARGUMENT.withDescription("Invalid provider type").asRuntimeException());
        return;
      }
    }

    try (Connection connection = config.dataSource().getConnection()) {
      // Exactly one of the four branches below assigns this list or returns early, so it is always
      // set before label filtering.
      List<LLM> llms;

      // Load LLMs based on filters
      if (ownerIdFilter != null && providerTypeFilter != null) {
        // Filter by both owner and provider type
        StatusOr<List<LLM>> llmsOr =
            LLMs.loadByOwnerIdAndProviderType(connection, ownerIdFilter, providerTypeFilter);
        // Each query failure is logged with the filter combination it used but returned as the
        // same generic INTERNAL error.
        if (llmsOr.isNotOk()) {
          Logger.error(
              "Error loading LLMs by owner and provider type: {}", llmsOr.getStatus().getMessage());
          responseObserver.onError(
              Status.INTERNAL
                  .withDescription("Unexpected error while processing request.")
                  .asRuntimeException());
          return;
        }
        llms = llmsOr.getValue();
      } else if (ownerIdFilter != null) {
        // Filter by owner only
        StatusOr<List<LLM>> llmsOr = LLMs.loadByOwnerId(connection, ownerIdFilter);
        if (llmsOr.isNotOk()) {
          Logger.error("Error loading LLMs by owner: {}", llmsOr.getStatus().getMessage());
          responseObserver.onError(
              Status.INTERNAL
                  .withDescription("Unexpected error while processing request.")
                  .asRuntimeException());
          return;
        }
        llms = llmsOr.getValue();
      } else if (providerTypeFilter != null) {
        // Filter by provider type only
        StatusOr<List<LLM>> llmsOr = LLMs.loadByProviderType(connection, providerTypeFilter);
        if (llmsOr.isNotOk()) {
          Logger.error("Error loading LLMs by provider type: {}", llmsOr.getStatus().getMessage());
          responseObserver.onError(
              Status.INTERNAL
                  .withDescription("Unexpected error while processing request.")
                  .asRuntimeException());
          return;
        }
        llms = llmsOr.getValue();
      } else {
        // Load all LLMs
        StatusOr<List<LLM>> llmsOr = LLMs.loadAll(connection);
        // The unfiltered query runs only for callers with LIST_LLM_ANY who gave neither an owner
        // nor a provider type.
        if (llmsOr.isNotOk()) {
          Logger.error("Error loading all LLMs: {}", llmsOr.getStatus().getMessage());
          responseObserver.onError(
              Status.INTERNAL
                  .withDescription("Unexpected error while processing request.")
                  .asRuntimeException());
          return;
        }
        llms = llmsOr.getValue();
      }

      // Apply label selector filtering if provided
      if (!request.getLabelSelectorsMap().isEmpty()) {
        // Label matching runs after loading, so every row of the chosen query is read before
        // selectors cut it down. Records with null labels are passed to LabelUtils as they are.
        llms =
            llms.stream()
                .filter(
                    llm ->
                        LabelUtils.matchesLabelSelectors(
                            llm.labels(), request.getLabelSelectorsMap()))
                .toList();
      }

      // Convert to proto LLM objects
      List<Llm.LLM> protoLLMs = llms.stream().map(LLM::toProto).toList();

      // No pagination is applied; every matching record is returned in one response.
      Llm.ListLLMsResponse response =
          Llm.ListLLMsResponse.newBuilder().addAllLlms(protoLLMs).build();

      Logger.info("Successfully listed {} LLMs", protoLLMs.size());
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (SQLException e) {
      // As in the other handlers, connection failures and query exceptions both end here with a
      // generic message.
      Logger.error(e, "Database error listing LLMs: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error listing LLMs: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while processing request.")
              .asRuntimeException());
    }
  }

  /**
   * Partially updates an LLM. Fields the request marks present replace the stored values and
   * absent ones are kept. Provider type, owner, id, creation time and creator are always copied
   * from the stored record.
   */
  @Override
  public void updateLLM(Llm.UpdateLLMRequest request, StreamObserver<Llm.LLM> responseObserver) {
    // The hex form of the raw request bytes is logged before the id is validated.
    Logger.info("Updating LLM with ID: {}", UuidUtil.bytesToHex(request.getLlmId()));

    // Get authenticated user from context
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Validate LLM ID
    StatusOr<UUID> llmIdOr = UuidUtil.fromProtoBytes(request.getLlmId());
    // Unlike create, the id must be a valid UUID from the start; there is no generation step.
    if (llmIdOr.isNotOk()) {
      Logger.info("Invalid LLM ID format: {}", llmIdOr.getStatus().getMessage());
      responseObserver.onError(
          Status.INVALID_ARGUMENT.withDescription("Invalid LLM ID format").asRuntimeException());
      return;
    }
    UUID llmId = llmIdOr.getValue();

    // The stored record must be loaded first, because the permission checks need its owner and the
    // merge needs its current field values.
    try (Connection connection = config.dataSource().getConnection()) {
      // Load existing LLM from database
      StatusOr<Optional<LLM>> existingLLMOr = LLMs.loadById(connection, llmId);
      if (existingLLMOr.isNotOk()) {
        Logger.error("Error loading LLM: {}", existingLLMOr.getStatus().getMessage());
        responseObserver.onError(
            Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
        return;
      }

      if (existingLLMOr.getValue().isEmpty()) {
        Logger.info("LLM not found: {}", llmId);
        responseObserver.onError(
            Status.NOT_FOUND.withDescription("LLM not found").asRuntimeException());
        return;
      }

      LLM existingLLM = existingLLMOr.getValue().get();

      // Check permissions
      boolean isOwner = existingLLM.ownerId().equals(authenticatedUser.getId());
      // The same owner versus ANY/OWN rule as in getLLM applies, here with the update permissions.
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.UPDATE_LLM_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.UPDATE_LLM_OWN);

      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to update LLMs owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions for their own LLMs");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      // Prepare updated fields - only update those that are explicitly provided
      String updatedDisplayName =
          request.hasDisplayName() ? request.getDisplayName() : existingLLM.displayName();
      // For these optional strings, present but empty clears the stored value to null, absent
      // keeps it, and any other value replaces it.
      String updatedDescription =
          request.hasDescription()
              ? (request.getDescription().isEmpty() ? null : request.getDescription())
              : existingLLM.description();
      // The display name, endpoint URL, API path and model identifier are taken as sent when
      // present, without the trimming done at create; the URL and path are normalized further
      // below.
      String updatedEndpointUrl =
          request.hasEndpointUrl() ? request.getEndpointUrl() : existingLLM.endpointUrl();
      String updatedApiPath = request.hasApiPath() ? request.getApiPath() : existingLLM.apiPath();
      String updatedModelIdentifier =
          request.hasModelIdentifier()
              ? request.getModelIdentifier()
              : existingLLM.modelIdentifier();

      // Handle supported modalities update
      List<EmbedderModality> updatedModalities = existingLLM.supportedModalities();
      // A non-empty modality list replaces the stored list completely, while an empty list keeps
      // it. That means modalities cannot be cleared through update, and the TEXT default from
      // create is not applied here.
      if (!request.getSupportedModalitiesList().isEmpty()) {
        updatedModalities = new ArrayList<>();
        for (Common.Modality modalityProto : request.getSupportedModalitiesList()) {
          try {
            updatedModalities.add(EnumConverters.fromProtoModality(modalityProto));
          } catch (IllegalArgumentException e) {
            Logger.info("Invalid modality: {}", modalityProto);
            responseObserver.onError(
                Status.INVALID_ARGUMENT
                    .withDescription("Invalid modality: " + modalityProto)
                    .asRuntimeException());
            return;
          }
        }
      }

      // Credentials are validated whether or not they changed, against the stored provider type,
      // so a stored payload that no longer passes validation blocks every update of this LLM.
      Credentials.EndpointAuthentication updatedCredentials =
          request.hasCredentials() ? request.getCredentials() : existingLLM.credentials();
      com.lanvivio.common.status.Status updatedCredentialStatus =
          EndpointAuthentications.validate(updatedCredentials, existingLLM.providerType());
      if (!updatedCredentialStatus.isOk()) {
        responseObserver.onError(updatedCredentialStatus.toGrpcStatus().asRuntimeException());
        return;
      }

      // Only a URL sent in this request is normalized. It is normalized on its own rather than
      // together with the API path as in create, and a kept stored URL is assumed to be normalized
      // already.
      if (request.hasEndpointUrl()) {
        StatusOr<EndpointNormalization.NormalizedField> endpointOr =
            EndpointNormalization.normalizeEndpointUrlValue(updatedEndpointUrl);
        if (endpointOr.isNotOk()) {
          Logger.info("Invalid LLM endpoint_url: {}", endpointOr.getStatus().getMessage());
          responseObserver.onError(endpointOr.getStatus().toGrpcStatus().asRuntimeException());
          return;
        }
        updatedEndpointUrl = endpointOr.getValue().value();
      }

      // The API path is normalized against the stored provider type, since provider type cannot
      // change on update.
      if (request.hasApiPath()) {
        StatusOr<EndpointNormalization.NormalizedField> apiPathOr =
            EndpointNormalization.normalizeLlmApiPath(existingLLM.providerType(), updatedApiPath);
        if (apiPathOr.isNotOk()) {
          Logger.info("Invalid LLM api_path: {}", apiPathOr.getStatus().getMessage());
          responseObserver.onError(apiPathOr.getStatus().toGrpcStatus().asRuntimeException());
          return;
        }
        updatedApiPath = apiPathOr.getValue().value();
      }

      // Version and monitoring endpoint use the same rule of empty clears, absent keeps, and a
      // value replaces.
      String updatedVersion =
          request.hasVersion()
              ? (request.getVersion().isEmpty() ? null : request.getVersion())
              : existingLLM.version();
      String updatedMonitoringEndpoint =
          request.hasMonitoringEndpoint()
              ? (request.getMonitoringEndpoint().isEmpty()
                  ? null
                  : request.getMonitoringEndpoint())
              : existingLLM.monitoringEndpoint();
      // Sent capabilities replace the stored ones as given; no inference is run on update, unlike
      // create.
      Llm.LLMCapabilities updatedCapabilities =
          request.hasCapabilities() ? request.getCapabilities() : existingLLM.capabilities();
      Llm.LLMSamplingParams updatedSamplingParams =
          request.hasDefaultSamplingParams()
              ? request.getDefaultSamplingParams()
              : existingLLM.defaultSamplingParams();
      // Boxed so that a stored null context length can be kept; a present request value, including
      // zero, replaces it.
      Integer updatedMaxContextLength =
          request.hasMaxContextLength()
              ? Integer.valueOf(request.getMaxContextLength())
              : existingLLM.maxContextLength();
      Struct updatedClientConfig =
          request.hasClientConfig() ? request.getClientConfig() : existingLLM.clientConfig();

      // Handle label updates - check if client wants to replace or merge
      Map<String, String> updatedLabels;
      // The label strategy is a proto oneof, so at most one of these two flags can be true.
      boolean hasReplaceLabels =
          request.getLabelUpdateStrategyCase()
              == Llm.UpdateLLMRequest.LabelUpdateStrategyCase.REPLACE_LABELS;
      boolean hasMergeLabels =
          request.getLabelUpdateStrategyCase()
              == Llm.UpdateLLMRequest.LabelUpdateStrategyCase.MERGE_LABELS;

      // Replace uses the request map as the whole new set, so replacing with an empty map clears
      // all labels.
      if (hasReplaceLabels) {
        // Client explicitly wants to replace all labels
        updatedLabels = new HashMap<>(request.getReplaceLabels().getLabelsMap());
      } else if (hasMergeLabels) {
        // Client explicitly wants to merge labels
        updatedLabels = new HashMap<>(existingLLM.labels() != null ? existingLLM.labels() : new HashMap<>());
        // Merge starts from a copy of the stored labels, or an empty map if there are none, and
        // request keys overwrite matching ones. For example, stored {env: dev, team: a} merged
        // with {env: prod} becomes {env: prod, team: a}.
        updatedLabels.putAll(request.getMergeLabels().getLabelsMap());
      } else {
        // Client didn't provide label update strategy, keep existing labels unchanged
        updatedLabels = existingLLM.labels();
      }

      // Create updated audit info
      Instant now = Instant.now();
      // Creation time and creator come from the stored audit info; only the update time and the
      // updater change.
      AuditInfo updatedAuditInfo =
          new AuditInfo(
              existingLLM.auditInfo().createdAt(), // Keep original creation time
              now, // Update the update time
              existingLLM.auditInfo().createdById(), // Keep original creator
              authenticatedUser.getId() // Update the updater
              );

      // Create updated LLM instance
      LLM updatedLLM =
          new LLM(
              existingLLM.llmId(), // Keep original ID
              updatedDisplayName,
              updatedDescription,
              existingLLM.providerType(), // Provider type cannot be changed
              updatedEndpointUrl,
              updatedApiPath,
              updatedModelIdentifier,
              updatedModalities,
              updatedCredentials,
              updatedCapabilities,
              updatedSamplingParams,
              updatedMaxContextLength,
              updatedClientConfig,
              updatedLabels,
              updatedVersion,
              updatedMonitoringEndpoint,
              existingLLM.ownerId(), // Owner ID cannot be changed
              updatedAuditInfo);

      // Save updated LLM to database
      StatusOr<Integer> saveResult = LLMs.save(connection, updatedLLM);
      // Uses the save overload without a ConflictMode. ALREADY_EXISTS is logged at info and other
      // codes at error, but both are forwarded to the client through toGrpcStatus.
      if (saveResult.isNotOk()) {
        com.lanvivio.common.status.Status errorStatus = saveResult.getStatus();
        if (errorStatus.getCode() == StatusCode.ALREADY_EXISTS) {
          Logger.info(
              "Failed to update LLM {}: {}",
              llmId,
              errorStatus.getMessage() == null ? errorStatus.getCode() : errorStatus.getMessage());
        } else {
          Logger.error(
              "Failed to update LLM {}: {}",
              llmId,
              errorStatus.getMessage() == null ? errorStatus.getCode() : errorStatus.getMessage());
        }
        responseObserver.onError(errorStatus.toGrpcStatus().asRuntimeException());
        return;
      }

      // Runs only after the save succeeded, so a failed update leaves any entry for this id in
      // place.
      dynamicallyDetectedCapabilities.expire(llmId);

      Logger.info("Successfully updated LLM: {}", llmId);

      // Convert to proto and return
      Llm.LLM protoLLM = updatedLLM.toProto();

      // The response is built from the merged in-memory record rather than reloaded from the
      // store.
      responseObserver.onNext(protoLLM);
      responseObserver.onCompleted();
    } catch (SQLException e) {
      // Both catch blocks return the same generic update message, and the details stay in the log.
      Logger.error(e, "Database error updating LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while updating LLM.")
              .asRuntimeException());
    } catch (Exception e) {
      Logger.error(e, "Unexpected error updating LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while updating LLM.")
              .asRuntimeException());
    }
  }

  /**
   * Deletes an LLM after loading it for the owner check. As in getLLM, a missing id gives
   * NOT_FOUND before any permission is checked.
   */
  @Override
  public void deleteLLM(Llm.DeleteLLMRequest request, StreamObserver<Empty> responseObserver) {
    // Logged from raw bytes before the id is validated, so malformed ids still appear in the log.
    Logger.info("Deleting LLM with ID: {}", UuidUtil.bytesToHex(request.getLlmId()));

    // Get authenticated user from context
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Validate LLM ID
    StatusOr<UUID> llmIdOr = UuidUtil.fromProtoBytes(request.getLlmId());
    // An unparsable id is rejected before any connection is taken from the pool.
    if (llmIdOr.isNotOk()) {
      Logger.info("Invalid LLM ID format: {}", llmIdOr.getStatus().getMessage());
      responseObserver.onError(
          Status.INVALID_ARGUMENT.withDescription("Invalid LLM ID format").asRuntimeException());
      return;
    }
    UUID llmId = llmIdOr.getValue();

    // The load and the delete run as separate statements on one connection.
    try (Connection connection = config.dataSource().getConnection()) {
      // Load existing LLM from database to check permissions
      StatusOr<Optional<LLM>> llmOr = LLMs.loadById(connection, llmId);
      if (llmOr.isNotOk()) {
        Logger.error("Error loading LLM: {}", llmOr.getStatus().getMessage());
        responseObserver.onError(
            Status.INTERNAL
                .withDescription("Unexpected error while processing request.")
                .asRuntimeException());
        return;
      }

      if (llmOr.getValue().isEmpty()) {
        Logger.info("LLM not found: {}", llmId);
        responseObserver.onError(
            Status.NOT_FOUND.withDescription("LLM not found").asRuntimeException());
        return;
      }

      LLM llm = llmOr.getValue().get();

      // Check permissions
      boolean isOwner = llm.ownerId().equals(authenticatedUser.getId());
      // The same owner versus ANY/OWN rule applies, here with the delete permissions.
      boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.DELETE_LLM_ANY);
      boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.DELETE_LLM_OWN);

      if (!isOwner && !hasAnyPermission) {
        Logger.info("User lacks permission to delete LLMs owned by others");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      if (isOwner && !hasAnyPermission && !hasOwnPermission) {
        Logger.info("User lacks necessary permissions for their own LLMs");
        responseObserver.onError(
            Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
        return;
      }

      // Delete the LLM
      StatusOr<Integer> deleteResult = LLMs.delete(connection, llmId);
      // Any delete failure is returned as a generic INTERNAL error; the store's own status is only
      // logged.
      if (deleteResult.isNotOk()) {
        Logger.error("Failed to delete LLM: {}", deleteResult.getStatus().getMessage());
        responseObserver.onError(
            Status.INTERNAL
                .withDescription("Unexpected error while deleting LLM.")
                .asRuntimeException());
        return;
      }

      // The returned value is the count of removed rows. Zero means nothing was deleted even
      // though the load found the record, and that case is reported as NOT_FOUND.
      if (deleteResult.getValue() == 0) {
        Logger.info("LLM not found during deletion: {}", llmId);
        responseObserver.onError(
            Status.NOT_FOUND.withDescription("LLM not found").asRuntimeException());
        return;
      }

      // Called only when at least one row was removed, so entries are expired only for LLMs that
      // were actually deleted.
      dynamicallyDetectedCapabilities.expire(llmId);

      Logger.info("Successfully deleted LLM: {}", llmId);

      // Return empty response
      responseObserver.onNext(Empty.getDefaultInstance());
      // The response is Empty's shared default instance, sent just before the call is completed.
      responseObserver.onCompleted();
    } catch (SQLException e) {
      // SQL failures from opening, using or closing the connection all map to the same INTERNAL
      // delete message.
      Logger.error(e, "Database error deleting LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while deleting LLM.")
              .asRuntimeException());
    } catch (Exception e) {
      // Any other exception, such as one thrown while checking permissions, also ends the call
      // with INTERNAL, so the client always gets a reply.
      Logger.error(e, "Unexpected error deleting LLM: {}", e.getMessage());
      responseObserver.onError(
          Status.INTERNAL
              .withDescription("Unexpected error while deleting LLM.")
              .asRuntimeException());
    }
  }
}
