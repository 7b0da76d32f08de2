/*
 * Serves the gRPC memory API: creating, reading, listing and deleting stored memories one at a
 * time or in batches, plus a streamed retrieval that embeds a query and searches chunk vectors
 * across spaces. Every handler first reads the caller from AuthInterceptor.USER_CONTEXT_KEY and
 * then splits its permission into an ANY grant, which skips space checks, and an OWN grant, which
 * is checked against the owner of the memory's space (and, for reads, lists and retrieval, the
 * space's publicRead flag). Database work runs on connections borrowed from config.dataSource(),
 * and the unary handlers finish with onNext and onCompleted or with onError. Creates queue
 * DOCUMENT_PROCESSOR background jobs after saving, and the list and read handlers can attach each
 * memory's job history. Retrieval runs embedding and vector search concurrently, merges the hits,
 * streams memory and chunk events, and may hand them to a post-processor loaded at run time, which
 * decides whether the buffered events are released.
 */
package com.lanvivio;

import com.lanvivio.bgjob.BgJobScheduler;
import com.lanvivio.bgjob.Jobs;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ChunkingConfig;
import com.lanvivio.db.ConflictMode;
import com.lanvivio.db.Memories;
import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunks;
import com.lanvivio.db.MemoryIdInfo;
import com.lanvivio.db.Space;
import com.lanvivio.db.SpaceEmbedder;
import com.lanvivio.db.Spaces;
import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.doc.DocumentProcessorJobPayload;
import com.lanvivio.grpc.GrpcServiceHelper;
import com.lanvivio.llms.LLMInferenceFactory;
import com.lanvivio.rerankers.RerankerInferenceFactory;
import com.lanvivio.retrieval.embed.EmbedderClient;
import com.lanvivio.retrieval.filter.FilterExpressionParser;
import com.lanvivio.retrieval.filter.FilterParseException;
import com.lanvivio.retrieval.filter.FilterParser;
import com.lanvivio.retrieval.filter.ast.AstBuilder;
import com.lanvivio.retrieval.filter.ast.Expr;
import com.lanvivio.retrieval.merge.ResultMerger;
import com.lanvivio.retrieval.plan.QueryPlanner;
import com.lanvivio.retrieval.postprocess.DelegatingClassLoader;
import com.lanvivio.retrieval.postprocess.InMemoryJarClassLoader;
import com.lanvivio.retrieval.postprocess.PostProcessor;
import com.lanvivio.retrieval.postprocess.PostProcessorContext;
import com.lanvivio.retrieval.postprocess.PostProcessorRegistry;
import com.lanvivio.retrieval.vector.ChunkHit;
import com.lanvivio.retrieval.vector.SpaceFilter;
import com.lanvivio.retrieval.vector.VectorStore;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.lanvivio.util.PaginationTokenCodec;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.Float32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Struct;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.BackgroundJob;
import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.pebbletemplates.pebble.PebbleEngine;

import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import com.lanvivio.util.ShutdownOnFailureScope;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * gRPC implementation of the MemoryService.
 */
public class MemoryServiceImpl extends MemoryServiceGrpc.MemoryServiceImplBase {

    /**
     * Column widths of the vector tables; resizeVector fits each dense query vector to
     * denseDimensions and each sparse one to sparseDimensions before the vector store is searched.
     */
    public record TableDimensions(int denseDimensions, int sparseDimensions) {
    }

    /**
     * Bundles every collaborator the service uses. jobScheduler may be null, and creates then skip
     * job enqueueing; jobs must be non-null because the constructor rejects it, and it serves the
     * processing-history lookups. dataSource supplies a connection per handler call, and the
     * retrieval path opens further connections for space checks, embedder lookup, extension
     * loading and chunk streaming.
     */
    public record Config(HikariDataSource dataSource, PebbleEngine pebbleTemplateEngine,
                         BgJobScheduler jobScheduler, Jobs jobs,
                         QueryPlanner queryPlanner, EmbedderClient embedderClient,
                         VectorStore vectorStore, ResultMerger resultMerger,
                         LLMInferenceFactory llmInferenceFactory,
                         RerankerInferenceFactory rerankerInferenceFactory,
                         TableDimensions tableDimensions) {
    }

    /**
     * Held whole so that handlers read each dependency through it at call time; the record's
     * components cannot change after construction.
     */
    private final Config config;
    /**
     * Copied out of config and null-checked once, so the history lookups in getMemory,
     * listMemories and batchGetMemory can call it directly.
     */
    private final Jobs jobs;
    /**
     * Page size listMemories uses when the request sets no max_results.
     */
    private static final int DEFAULT_LIST_MEMORIES_LIMIT = 50;
    /**
     * Lower clamp bound for max_results; zero and negative values are rejected before clamping, so
     * a positive request already meets it.
     */
    private static final int MIN_LIST_MEMORIES_LIMIT = 1;
    /**
     * Upper clamp bound for max_results: a request for 1000 is served at most 500 rows, and the
     * next-page token continues from there.
     */
    private static final int MAX_LIST_MEMORIES_LIMIT = 500;
    /**
     * Resource type written on job references when processor jobs are queued and passed again when
     * processing history is fetched, so both uses must name the same string for history to be
     * found.
     */
    private static final String JOB_RESOURCE_TYPE_MEMORY = "memory";

    /**
     * Fails fast with NullPointerException if jobs is absent, while a null jobScheduler is
     * accepted and only disables job enqueueing.
     */
    public MemoryServiceImpl(Config config) {
        this.config = config;
        this.jobs = Objects.requireNonNull(config.jobs(), "jobs");
    }

    /**
     * Creates one memory in PENDING status and then queues it for document processing. The steps
     * run in a fixed order: authentication, a coarse permission gate, request field checks, ID
     * resolution, space lookup and ownership check, the save, the response, and last the job
     * enqueue. Any failure before the response ends the call with onError and returns before a job
     * is queued.
     */
    @Override
    public void createMemory(MemoryOuterClass.CreateMemoryRequest request,
            StreamObserver<MemoryOuterClass.Memory> responseObserver) {

        Logger.info("Creating memory in space: {}", UuidUtil.bytesToHex(request.getSpaceId()));

        // Authentication and authorization
        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        // A null user means no identity was attached to this call, so nothing else is evaluated
        // and no database work is done.
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        // Both flags are read once: CREATE_MEMORY_ANY lets the caller write into any space, while
        // CREATE_MEMORY_OWN alone is checked later against the owner of the loaded space.
        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to create memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        // Request validation
        if (request.getSpaceId().isEmpty()) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("Space ID is required")
                    .asRuntimeException());
            return;
        }

        // Parsed only after the emptiness check, so a missing space ID and a malformed one produce
        // different messages.
        var spaceIdOr = UuidUtil.fromProtoBytes(request.getSpaceId());
        if (spaceIdOr.isNotOk()) {
            Logger.info("Invalid space ID format: {}", spaceIdOr.getStatus());
            responseObserver.onError(
                    Status.INVALID_ARGUMENT.withDescription("Invalid space ID format").asRuntimeException());
            return;
        }
        UUID spaceId = spaceIdOr.getValue();

        // Empty content is rejected before any database access; non-empty content is stored as
        // given, with no size limit checked here.
        if (request.getOriginalContent().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT.withDescription("Original content is required and must not be empty").asRuntimeException());
            return;
        }

        // Proto strings are never null, so this rejects the default empty string; a content type
        // made only of spaces passes.
        if (Strings.isNullOrEmpty(request.getContentType())) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT.withDescription("Content type is required").asRuntimeException());
            return;
        }

        // Resolve or validate the client-provided ID
        var resolvedIdOr = GrpcServiceHelper.resolveIdForCreate(request.hasMemoryId() ? request.getMemoryId() : null, responseObserver, "memory_id");
        // resolveIdForCreate has already sent its own error to responseObserver when it fails, so
        // returning without another onError keeps the call from being ended twice.
        if (resolvedIdOr.isNotOk()) {
            return; // Error was already sent by resolveIdForCreate
        }

        GrpcServiceHelper.ResolvedId resolvedId = resolvedIdOr.getValue();
        UUID memoryId = resolvedId.id();
        // Client-provided IDs fail on conflict; generated IDs are saved as upserts.
        ConflictMode conflictMode = resolvedId.wasClientProvided() ? ConflictMode.FAIL_ON_CONFLICT : ConflictMode.UPSERT;

        // The connection is held until the response is sent and closed by try-with-resources; the
        // job enqueue below runs after it has been released.
        try (Connection conn = config.dataSource().getConnection()) {
            // Verify parent space exists and user has access
            var spaceOr = Spaces.loadById(conn, spaceId);
            // A failed load and a missing row are kept apart: the first is reported as INTERNAL,
            // the second as NOT_FOUND.
            if (spaceOr.isNotOk()) {
                Logger.error("Error loading space: {}", spaceOr.getStatus());
                responseObserver.onError(
                        Status.INTERNAL.withDescription("Error loading space").asRuntimeException());
                return;
            }

            var spaceOpt = spaceOr.getValue();
            if (spaceOpt.isEmpty()) {
                Logger.info("Space not found: {}", spaceId);
                responseObserver.onError(
                        Status.NOT_FOUND.withDescription("Space not found").asRuntimeException());
                return;
            }

            Space space = spaceOpt.get();

            // Check if user owns the space or has CREATE_MEMORY_ANY permission
            boolean isSpaceOwner = space.ownerId().equals(authenticatedUser.getId());
            // A caller with only CREATE_MEMORY_OWN passes only for spaces it owns; a publicly
            // readable space grants no write access.
            if (!isSpaceOwner && !hasAnyPermission) {
                Logger.info("User is not the space owner and lacks CREATE_MEMORY_ANY permission");
                responseObserver.onError(Status.PERMISSION_DENIED
                        .withDescription(
                                "Permission denied: you can only create memories in your own spaces")
                        .asRuntimeException());
                return;
            }

            // Create the memory entity
            Instant now = Instant.now();
            // The same user and timestamp fill both the created and the updated audit fields of
            // the new row.
            UUID userId = authenticatedUser.getId();

            // Absent metadata and an empty content reference are stored as null rather than as
            // empty proto values, so hasMetadata() and the ref string's emptiness decide what is
            // persisted.
            Struct metadata = request.hasMetadata() ? request.getMetadata() : null;
            byte[] contentBytes = request.getOriginalContent().toByteArray();
            String contentRef = !request.getOriginalContentRef().isEmpty() ? request.getOriginalContentRef() : null;

            // Convert ChunkingConfig from proto
            ChunkingConfig chunkingConfig = null;
            // Only an explicitly supplied chunking config is converted; without one the memory is
            // saved with a null chunking config.
            if (request.hasChunkingConfig()) {
                chunkingConfig = ChunkingConfig.fromProto(request.getChunkingConfig());
            }

            AuditInfo auditInfo = new AuditInfo(now, now, userId, userId);
            // New memories always start in PENDING whatever the request holds, and the two nulls
            // after the content bytes are left unset at creation.
            Memory memory = new Memory(
                    memoryId,
                    spaceId,
                    contentBytes,
                    null,
                    null,
                    contentRef,
                    request.getContentType(),
                    metadata,
                    chunkingConfig,
                    Memory.ProcessingStatus.PENDING,
                    auditInfo);

            // Save the memory to the database
            var saveResult = Memories.save(conn, memory, conflictMode);
            // Under FAIL_ON_CONFLICT a taken client ID comes back as ALREADY_EXISTS and is passed
            // on to the client as such; every other save failure is reported as INTERNAL.
            if (saveResult.isNotOk()) {
                var errorStatus = saveResult.getStatus();
                if (errorStatus.getCode() == com.lanvivio.common.status.StatusCode.ALREADY_EXISTS) {
                    Logger.info("Memory ID already exists: {}", memoryId);
                    responseObserver.onError(
                            Status.ALREADY_EXISTS
                                    .withDescription("Memory with ID " + memoryId + " already exists")
                                    .asRuntimeException());
                    return;
                } else {
                    Logger.error("Error saving memory: {}", errorStatus);
                    responseObserver.onError(
                            Status.INTERNAL.withDescription("Error saving memory").asRuntimeException());
                    return;
                }
            }

            // Return the created memory
            boolean includeContent = false;
            // The response is built from the in-memory values, not re-read from the database, and
            // leaves out the content bytes the client just sent.
            MemoryOuterClass.Memory protoMemory = memory.toProto(includeContent);
            responseObserver.onNext(protoMemory);
            responseObserver.onCompleted();

        } catch (Exception e) {
            Logger.error(e, "Unexpected error creating memory");
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Internal server error").asRuntimeException());
            return;
        }

        // Reached only after the save and the response succeeded, since every earlier failure
        // returns, including the catch block. The client has already been answered, so a failed
        // enqueue is only logged and never reported to it.
        if (config.jobScheduler() != null) {
            // The job reference ties the job to this memory, which is how
            // fetchProcessingHistoryForResources later finds it by resource type and ID.
            BgJobScheduler.JobRequestOptions jobOptions = BgJobScheduler.JobRequestOptions.builder()
                    .references(List.of(new Jobs.JobReference(JOB_RESOURCE_TYPE_MEMORY, memoryId)))
                    .build();
            var enqueueResult = config.jobScheduler().enqueue(
                    com.lanvivio.bgjob.BgJobType.DOCUMENT_PROCESSOR,
                    DocumentProcessorJobPayload.ofSingle(memoryId),
                    jobOptions);
            if (!enqueueResult.isOk()) {
                Logger.error("Failed to enqueue document processor job for memory {}: {}",
                        memoryId, enqueueResult.getStatus());
            }
        }
    }

    /**
     * Loads one memory by ID. Callers with READ_MEMORY_ANY skip space checks; callers with only
     * READ_MEMORY_OWN may read memories whose space they own or whose space is publicly readable.
     * Content bytes and processing history are added only when the request asks for them.
     */
    @Override
    public void getMemory(MemoryOuterClass.GetMemoryRequest request,
            StreamObserver<MemoryOuterClass.Memory> responseObserver) {

        Logger.info("Getting memory: {}", UuidUtil.bytesToHex(request.getMemoryId()));

        // Authentication and authorization
        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        // Permissions are evaluated before the ID is parsed, so a caller with no read grant gets
        // PERMISSION_DENIED even for a malformed ID.
        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to read memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        // Request validation
        if (request.getMemoryId().isEmpty()) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("Memory ID is required")
                    .asRuntimeException());
            return;
        }

        // Parsed after the emptiness check, so a missing ID and a malformed ID produce different
        // messages.
        var memoryIdOr = UuidUtil.fromProtoBytes(request.getMemoryId());
        if (memoryIdOr.isNotOk()) {
            Logger.info("Invalid memory ID format: {}", memoryIdOr.getStatus());
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Invalid memory ID format")
                    .asRuntimeException());
            return;
        }
        UUID memoryId = memoryIdOr.getValue();

        // One connection serves the memory load, the optional space load and the history lookup.
        try (Connection conn = config.dataSource().getConnection()) {
            // Load the memory from the database
            var memoryOr = Memories.loadById(conn, memoryId);
            // Existence is checked before ownership, so an unknown ID yields NOT_FOUND for every
            // caller that passed the permission gate.
            if (memoryOr.isNotOk()) {
                Logger.error("Error loading memory: {}", memoryOr.getStatus());
                responseObserver.onError(
                        Status.INTERNAL.withDescription("Error loading memory").asRuntimeException());
                return;
            }

            var memoryOpt = memoryOr.getValue();
            if (memoryOpt.isEmpty()) {
                Logger.info("Memory not found: {}", memoryId);
                responseObserver.onError(
                        Status.NOT_FOUND.withDescription("Memory not found").asRuntimeException());
                return;
            }

            Memory memory = memoryOpt.get();

            // Check if user has permission to access this memory
            if (!hasAnyPermission) {
                // User has only READ_MEMORY_OWN, check ownership
                // Need to check if user owns the space that contains this memory
                var spaceOr = Spaces.loadById(conn, memory.spaceId());
                // The space ID comes from the loaded memory row, and the space is only loaded
                // here, for callers without READ_MEMORY_ANY; a failed load is INTERNAL and a
                // missing space is NOT_FOUND.
                if (spaceOr.isNotOk()) {
                    Logger.error("Error loading space: {}", spaceOr.getStatus());
                    responseObserver.onError(
                            Status.INTERNAL.withDescription("Error loading space").asRuntimeException());
                    return;
                }

                var spaceOpt = spaceOr.getValue();
                if (spaceOpt.isEmpty()) {
                    Logger.info("Parent space not found: {}", memory.spaceId());
                    responseObserver.onError(
                            Status.NOT_FOUND.withDescription("Parent space not found").asRuntimeException());
                    return;
                }

                Space space = spaceOpt.get();
                // Access is granted to the space owner, or to any other caller when the space has
                // publicRead set.
                boolean isSpaceOwner = space.ownerId().equals(authenticatedUser.getId());
                // ToDo (metadata): refactor this once space ACLs are properly overhauled
                if (!isSpaceOwner && !space.publicRead()) {
                    Logger.info("User is not the space owner and space is not public");
                    responseObserver.onError(Status.PERMISSION_DENIED
                            .withDescription("Permission denied: you can only access memories in your own spaces or public spaces")
                            .asRuntimeException());
                    return;
                }
            }

            // includeContent only decides whether toProto puts the content bytes into the
            // response.
            boolean includeContent = request.getIncludeContent();
            boolean includeProcessingHistory = request.getIncludeProcessingHistory();
            BackgroundJob.ProcessingHistory historyProto = null;
            // History for this single memory goes through the same batch lookup the list and batch
            // handlers use, and a lookup failure fails the whole call instead of returning the
            // memory without history.
            if (includeProcessingHistory) {
                StatusOr<Map<UUID, Jobs.JobProcessingHistory>> historyOr =
                        jobs.fetchProcessingHistoryForResources(conn, JOB_RESOURCE_TYPE_MEMORY, List.of(memory.memoryId()));
                if (historyOr.isNotOk()) {
                    Logger.error("Failed to load processing history for memory {}: {}",
                            memory.memoryId(), historyOr.getStatus());
                    responseObserver.onError(Status.INTERNAL
                            .withDescription("Error loading processing history")
                            .asRuntimeException());
                    return;
                }
                // get returns null when no job was recorded for this memory;
                // toProtoProcessingHistory maps that to null, and toProto then receives no
                // history.
                historyProto = toProtoProcessingHistory(historyOr.getValue().get(memory.memoryId()));
            }

            // Return the memory
            MemoryOuterClass.Memory protoMemory = memory.toProto(includeContent, historyProto);
            responseObserver.onNext(protoMemory);
            responseObserver.onCompleted();

        } catch (Exception e) {
            Logger.error(e, "Unexpected error getting memory");
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Internal server error").asRuntimeException());
        }
    }

    /**
     * Pages through the memories of one space. A non-blank next_token pins the space, the
     * requesting user, the content and history flags, and the status filter, sort field and sort
     * order of the earlier page; request fields may repeat those values but not contradict them.
     * Each page is read with an offset and a limit, and a new token is issued only when the query
     * reports more rows.
     */
    @Override
    public void listMemories(MemoryOuterClass.ListMemoriesRequest request,
            StreamObserver<MemoryOuterClass.ListMemoriesResponse> responseObserver) {

        Logger.info("Listing memories in space: {}", UuidUtil.bytesToHex(request.getSpaceId()));

        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        // LIST_MEMORY_ANY skips the owner and publicRead test below; LIST_MEMORY_OWN alone
        // requires one of them to hold.
        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.LIST_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.LIST_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to list memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        if (request.getSpaceId().isEmpty()) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("Space ID is required")
                    .asRuntimeException());
            return;
        }

        var spaceIdOr = UuidUtil.fromProtoBytes(request.getSpaceId());
        if (spaceIdOr.isNotOk()) {
            Logger.info("Invalid space ID format: {}", spaceIdOr.getStatus());
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Invalid space ID format")
                    .asRuntimeException());
            return;
        }
        UUID spaceId = spaceIdOr.getValue();

        try (Connection conn = config.dataSource().getConnection()) {
            // The space is loaded even for callers with LIST_MEMORY_ANY, so listing a missing
            // space returns NOT_FOUND instead of an empty page.
            var spaceOr = Spaces.loadById(conn, spaceId);
            if (spaceOr.isNotOk()) {
                Logger.error("Error loading space: {}", spaceOr.getStatus());
                responseObserver.onError(
                        Status.INTERNAL.withDescription("Error loading space").asRuntimeException());
                return;
            }

            var spaceOpt = spaceOr.getValue();
            if (spaceOpt.isEmpty()) {
                Logger.info("Space not found: {}", spaceId);
                responseObserver.onError(
                        Status.NOT_FOUND.withDescription("Space not found").asRuntimeException());
                return;
            }

            Space space = spaceOpt.get();

            // Without LIST_MEMORY_ANY the caller must own the space, or the space must be publicly
            // readable.
            if (!hasAnyPermission) {
                boolean isSpaceOwner = space.ownerId().equals(authenticatedUser.getId());
                // ToDo (metadata): refactor this once space ACLs are properly overhauled
                if (!isSpaceOwner && !space.publicRead()) {
                    Logger.info("User is not the space owner and space is not public");
                    responseObserver.onError(Status.PERMISSION_DENIED
                            .withDescription(
                                    "Permission denied: you can only list memories in your own spaces or public spaces")
                            .asRuntimeException());
                    return;
                }
            }

            // Both flags are also written into the next-page token, so a later page requested with
            // different flags is rejected.
            boolean includeContent = request.getIncludeContent();
            boolean includeProcessingHistory = request.getIncludeProcessingHistory();
            // Each optional field is held as null when absent; a value carried by the pagination
            // token may replace it below.
            MemoryOuterClass.ProcessingStatus activeStatusFilter =
                    request.hasStatusFilter() ? request.getStatusFilter() : null;
            String requestedSortBy =
                    request.hasSortBy() ? request.getSortBy() : null;
            Common.SortOrder requestedSortOrder =
                    request.hasSortOrder() ? request.getSortOrder() : null;

            // hasMaxResults separates an unset field from an explicit 0, so only the unset case
            // falls back to the default of 50, while 0 or -5 are rejected just below.
            int maxResults = request.hasMaxResults() ? request.getMaxResults() : DEFAULT_LIST_MEMORIES_LIMIT;
            if (maxResults <= 0) {
                responseObserver.onError(Status.INVALID_ARGUMENT
                        .withDescription("max_results must be a positive integer")
                        .asRuntimeException());
                return;
            }
            // Clamp example: 120 stays 120 and 1000 becomes 500; with non-positive values already
            // rejected, the lower bound leaves every accepted value unchanged.
            maxResults = Math.min(Math.max(maxResults, MIN_LIST_MEMORIES_LIMIT), MAX_LIST_MEMORIES_LIMIT);

            // Offset 0 is the first page; the token's start value replaces it when a token is
            // given.
            int offset = 0;
            MemoryOuterClass.ListMemoriesNextPageToken paginationToken = null;
            // An empty or whitespace-only token counts as no token, so echoing back the empty
            // next_token of a last page starts over at the first page.
            if (request.hasNextToken() && !request.getNextToken().isBlank()) {
                // Decoding also checks that the token was issued to this user; every failure,
                // including a user mismatch, is answered with the same INVALID_ARGUMENT message.
                var tokenOr = decodeAndValidateNextPageToken(request.getNextToken(), authenticatedUser);
                if (tokenOr.isNotOk()) {
                    Logger.warn("Invalid pagination token for ListMemories: {}", tokenOr.getStatus());
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Invalid pagination token")
                            .asRuntimeException());
                    return;
                }
                paginationToken = tokenOr.getValue();
                // A token without a space ID skips this check; otherwise its raw bytes must equal
                // the request's space ID bytes.
                if (!paginationToken.getSpaceId().isEmpty()
                        && !paginationToken.getSpaceId().equals(request.getSpaceId())) {
                    Logger.warn("Pagination token spaceId mismatch for ListMemories request");
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Pagination token does not match request")
                            .asRuntimeException());
                    return;
                }
                // hasIncludeContent lets a token that never recorded the flag pass, while tokens
                // built by createNextPageToken always set it, so for them the flag must match.
                if (paginationToken.hasIncludeContent()
                        && paginationToken.getIncludeContent() != includeContent) {
                    Logger.warn("Pagination token includeContent mismatch for ListMemories request");
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Pagination token does not match request")
                            .asRuntimeException());
                    return;
                }
                if (paginationToken.hasIncludeProcessingHistory()
                        && paginationToken.getIncludeProcessingHistory() != includeProcessingHistory) {
                    Logger.warn("Pagination token includeProcessingHistory mismatch for ListMemories request");
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Pagination token does not match request")
                            .asRuntimeException());
                    return;
                }
                // For the filter, sort field and sort order the token wins: a request that omits
                // them inherits the token's value, and a request that repeats them must match.
                // Example: a first page with status filter PENDING yields a token holding PENDING,
                // and a second call with no filter still lists only PENDING rows.
                if (paginationToken.hasStatusFilter()) {
                    if (request.hasStatusFilter()
                            && request.getStatusFilter() != paginationToken.getStatusFilter()) {
                        Logger.warn("Pagination token statusFilter mismatch for ListMemories request");
                        responseObserver.onError(Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException());
                        return;
                    }
                    activeStatusFilter = paginationToken.getStatusFilter();
                }
                if (paginationToken.hasSortBy()) {
                    // Sort field names compare case-insensitively, so a name differing only in
                    // letter case matches, and the token's spelling is the one used afterwards.
                    if (request.hasSortBy()
                            && !paginationToken.getSortBy().equalsIgnoreCase(requestedSortBy)) {
                        Logger.warn("Pagination token sortBy mismatch for ListMemories request");
                        responseObserver.onError(Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException());
                        return;
                    }
                    requestedSortBy = paginationToken.getSortBy();
                }
                if (paginationToken.hasSortOrder()) {
                    if (request.hasSortOrder()
                            && request.getSortOrder() != paginationToken.getSortOrder()) {
                        Logger.warn("Pagination token sortOrder mismatch for ListMemories request");
                        responseObserver.onError(Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException());
                        return;
                    }
                    requestedSortOrder = paginationToken.getSortOrder();
                }

                // A negative start is rejected; zero or a positive value becomes the row offset
                // for the query.
                offset = paginationToken.getStart();
                if (offset < 0) {
                    Logger.warn("Pagination token start offset is invalid for ListMemories");
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Invalid pagination token")
                            .asRuntimeException());
                    return;
                }
            }

            // An unset or UNSPECIFIED order becomes DESCENDING, and this resolved value is what
            // goes into the next token, so later pages keep descending order even if the client
            // never chose one.
            Common.SortOrder effectiveSortOrder = requestedSortOrder;
            if (effectiveSortOrder == null || effectiveSortOrder == Common.SortOrder.SORT_ORDER_UNSPECIFIED) {
                effectiveSortOrder = Common.SortOrder.DESCENDING;
            }

            boolean sortAscending = effectiveSortOrder == Common.SortOrder.ASCENDING;
            // An empty sort field becomes null, which leaves the choice of ordering column to
            // Memories.queryBySpaceId.
            if (Strings.isNullOrEmpty(requestedSortBy)) {
                requestedSortBy = null;
            }

            // UNRECOGNIZED, which protobuf returns for enum numbers it does not know, is treated
            // as no filter instead of being passed to fromProto.
            com.lanvivio.db.Memory.ProcessingStatus dbStatusFilter = null;
            if (activeStatusFilter != null
                    && activeStatusFilter != MemoryOuterClass.ProcessingStatus.UNRECOGNIZED) {
                dbStatusFilter =
                        com.lanvivio.db.Memory.ProcessingStatus.fromProto(activeStatusFilter);
            }

            // includeContent reaches the query itself as well as toProto below, together with the
            // resolved filter, sort field, direction, offset and limit.
            var queryResultOr = Memories.queryBySpaceId(conn, spaceId, dbStatusFilter,
                    requestedSortBy, sortAscending, offset, maxResults, includeContent);
            if (queryResultOr.isNotOk()) {
                Logger.error("Error loading memories: {}", queryResultOr.getStatus());
                responseObserver.onError(Status.INTERNAL.withDescription("Error loading memories")
                        .asRuntimeException());
                return;
            }

            Memories.QueryResult queryResult = queryResultOr.getValue();
            List<Memory> memories = queryResult.getMemories();

            // Starts as an empty immutable map so that the lookup in the loop below returns null
            // for every memory when history is not requested or the page is empty.
            Map<UUID, BackgroundJob.ProcessingHistory> processingHistoryByMemory = Map.of();
            if (includeProcessingHistory && !memories.isEmpty()) {
                // distinct keeps repeated IDs in the page from being sent twice to the history
                // lookup.
                List<UUID> memoryIds = memories.stream().map(Memory::memoryId).distinct().toList();
                StatusOr<Map<UUID, Jobs.JobProcessingHistory>> historyOr =
                        jobs.fetchProcessingHistoryForResources(conn, JOB_RESOURCE_TYPE_MEMORY, memoryIds);
                if (historyOr.isNotOk()) {
                    Logger.error("Failed to load processing history for ListMemories: {}",
                            historyOr.getStatus());
                    responseObserver.onError(Status.INTERNAL
                            .withDescription("Error loading processing history")
                            .asRuntimeException());
                    return;
                }
                // Memories whose history converts to null, because no latest job exists, are left
                // out of the map, so their lookup below returns null.
                Map<UUID, BackgroundJob.ProcessingHistory> converted = new HashMap<>();
                historyOr.getValue().forEach((uuid, history) -> {
                    var proto = toProtoProcessingHistory(history);
                    if (proto != null) {
                        converted.put(uuid, proto);
                    }
                });
                processingHistoryByMemory = converted;
            }

            MemoryOuterClass.ListMemoriesResponse.Builder responseBuilder =
                    MemoryOuterClass.ListMemoriesResponse.newBuilder();

            // Memories are added in the order the query returned them, each with its history when
            // one was found.
            for (Memory memory : memories) {
                BackgroundJob.ProcessingHistory historyProto =
                        processingHistoryByMemory.get(memory.memoryId());
                responseBuilder.addMemories(memory.toProto(includeContent, historyProto));
            }

            // The query result decides whether more rows exist and where the next page starts;
            // without more rows no token is set and the response's next_token stays empty.
            if (queryResult.hasMore(offset, maxResults)) {
                int nextOffset = queryResult.getNextOffset(offset, maxResults);
                // The token carries the effective sort order, the possibly inherited filter and
                // sort field, and the caller's ID, so the next request cannot switch user, space
                // or view options.
                MemoryOuterClass.ListMemoriesNextPageToken nextPageToken = createNextPageToken(
                        request.getSpaceId(),
                        activeStatusFilter,
                        requestedSortBy,
                        effectiveSortOrder,
                        authenticatedUser.getId(),
                        nextOffset,
                        includeContent,
                        includeProcessingHistory);
                // Encoded with PaginationTokenCodec, the same codec decodeAndValidateNextPageToken
                // reads with.
                responseBuilder.setNextToken(PaginationTokenCodec.encode(nextPageToken));
            }

            responseObserver.onNext(responseBuilder.build());
            responseObserver.onCompleted();

        } catch (Exception e) {
            Logger.error(e, "Unexpected error listing memories");
            responseObserver.onError(Status.INTERNAL.withDescription("Internal server error")
                    .asRuntimeException());
        }
    }

    /**
     * Decodes the opaque token and confirms it belongs to the caller. A decode failure is returned
     * unchanged; a requestor ID that is present but malformed makes the token invalid; one naming
     * a different user is refused with permissionDenied. A token with no requestor ID is accepted
     * without any user check.
     */
    private StatusOr<MemoryOuterClass.ListMemoriesNextPageToken> decodeAndValidateNextPageToken(
            String tokenString, User authenticatedUser) {

        var tokenOr = PaginationTokenCodec.decode(
                tokenString,
                MemoryOuterClass.ListMemoriesNextPageToken.parser(),
                MemoryOuterClass.ListMemoriesNextPageToken.getDefaultInstance());
        if (tokenOr.isNotOk()) {
            return tokenOr;
        }

        var token = tokenOr.getValue();

        if (!token.getRequestorId().isEmpty()) {
            var requestorIdOr = UuidUtil.fromProtoBytes(token.getRequestorId());
            if (requestorIdOr.isNotOk()) {
                return StatusOr.ofStatus(com.lanvivio.common.status.Status.invalid(
                        "Invalid requestor ID in token"));
            }
            if (!requestorIdOr.getValue().equals(authenticatedUser.getId())) {
                Logger.warn("ListMemories pagination token user mismatch: {} vs {}",
                        requestorIdOr.getValue(), authenticatedUser.getId());
                return StatusOr.ofStatus(com.lanvivio.common.status.Status.permissionDenied(
                        "Invalid pagination token"));
            }
        }

        return StatusOr.ofValue(token);
    }

    /**
     * Builds the token for the next page. Space, requestor, start offset and both include flags
     * are always set; filter, sort field and sort order are set only when they hold a real value,
     * so otherwise their has-methods stay false and a later request may supply its own.
     */
    private MemoryOuterClass.ListMemoriesNextPageToken createNextPageToken(
            com.google.protobuf.ByteString spaceId,
            MemoryOuterClass.@Nullable ProcessingStatus statusFilter,
            @Nullable String sortBy,
            Common.@Nullable SortOrder sortOrder,
            UUID requestorId,
            int start,
            boolean includeContent,
            boolean includeProcessingHistory) {

        MemoryOuterClass.ListMemoriesNextPageToken.Builder builder =
                MemoryOuterClass.ListMemoriesNextPageToken.newBuilder()
                        .setSpaceId(spaceId)
                        .setRequestorId(UuidUtil.toProtoBytes(requestorId))
                        .setStart(start)
                        .setIncludeContent(includeContent)
                        .setIncludeProcessingHistory(includeProcessingHistory);

        // UNRECOGNIZED cannot be written back as a meaningful enum value, so it is left out just
        // like null.
        if (statusFilter != null
                && statusFilter != MemoryOuterClass.ProcessingStatus.UNRECOGNIZED) {
            builder.setStatusFilter(statusFilter);
        }
        if (!Strings.isNullOrEmpty(sortBy)) {
            builder.setSortBy(sortBy);
        }
        if (sortOrder != null && sortOrder != Common.SortOrder.SORT_ORDER_UNSPECIFIED) {
            builder.setSortOrder(sortOrder);
        }

        return builder.build();
    }

    /**
     * Converts stored job history for one resource into its proto. Returns null when there is no
     * history or no latest job, which callers treat as no history; otherwise the latest job
     * becomes the summary and each non-null attempt is added in list order.
     */
    private BackgroundJob.@Nullable ProcessingHistory toProtoProcessingHistory(
            Jobs.@Nullable JobProcessingHistory history) {
        if (history == null || history.latestJob() == null) {
            return null;
        }
        BackgroundJob.ProcessingHistory.Builder builder =
                BackgroundJob.ProcessingHistory.newBuilder()
                        .setLatestJob(toProtoJobSummary(history.latestJob()));
        for (Jobs.JobAttemptInfo attempt : history.attempts()) {
            var attemptProto = toProtoJobAttempt(attempt);
            if (attemptProto != null) {
                builder.addAttempts(attemptProto);
            }
        }
        return builder.build();
    }

    /**
     * Copies the required job fields directly and sets optional timestamps and strings only when
     * present, so unset values stay absent in the proto instead of appearing as empty strings or
     * zero timestamps.
     */
    private BackgroundJob.BackgroundJobSummary toProtoJobSummary(Jobs.JobSummary summary) {
        BackgroundJob.BackgroundJobSummary.Builder builder =
                BackgroundJob.BackgroundJobSummary.newBuilder()
                        .setJobId(summary.jobId())
                        .setJobType(summary.jobType())
                        .setStatus(toProtoJobStatus(summary.status()))
                        .setAttempts(summary.attempts())
                        .setMaxAttempts(summary.maxAttempts());
        if (summary.runAt() != null) {
            builder.setRunAt(com.lanvivio.db.util.DbUtil.toProtoTimestamp(summary.runAt()));
        }
        if (summary.leaseUntil() != null) {
            builder.setLeaseUntil(com.lanvivio.db.util.DbUtil.toProtoTimestamp(summary.leaseUntil()));
        }
        // Empty strings are treated like null and left unset.
        if (!Strings.isNullOrEmpty(summary.lockedBy())) {
            builder.setLockedBy(summary.lockedBy());
        }
        if (!Strings.isNullOrEmpty(summary.lastError())) {
            builder.setLastError(summary.lastError());
        }
        if (summary.updatedAt() != null) {
            builder.setUpdatedAt(com.lanvivio.db.util.DbUtil.toProtoTimestamp(summary.updatedAt()));
        }
        return builder.build();
    }

    /**
     * Maps one attempt record to proto, skipping null timestamps, a null ok flag, a null progress
     * total and empty strings, so the proto's presence checks reflect only what was recorded. A
     * null attempt yields null, which toProtoProcessingHistory drops.
     */
    private BackgroundJob.@Nullable BackgroundJobAttempt toProtoJobAttempt(Jobs.@Nullable JobAttemptInfo attempt) {
        if (attempt == null) {
            return null;
        }
        BackgroundJob.BackgroundJobAttempt.Builder builder =
                BackgroundJob.BackgroundJobAttempt.newBuilder()
                        .setAttemptId(attempt.attemptId())
                        .setJobId(attempt.jobId())
                        .setProgressCurrent(attempt.progressCurrent());
        if (attempt.startedAt() != null) {
            builder.setStartedAt(com.lanvivio.db.util.DbUtil.toProtoTimestamp(attempt.startedAt()));
        }
        if (attempt.finishedAt() != null) {
            builder.setFinishedAt(com.lanvivio.db.util.DbUtil.toProtoTimestamp(attempt.finishedAt()));
        }
        if (attempt.ok() != null) {
            builder.setOk(attempt.ok());
        }
        if (!Strings.isNullOrEmpty(attempt.workerId())) {
            builder.setWorkerId(attempt.workerId());
        }
        if (!Strings.isNullOrEmpty(attempt.statusMessage())) {
            builder.setStatusMessage(attempt.statusMessage());
        }
        if (attempt.progressTotal() != null) {
            builder.setProgressTotal(attempt.progressTotal());
        }
        // The unit text comes from toProtoProgressUnit; an empty result means no unit, and the
        // field is then left unset.
        Jobs.ProgressMetric metric = attempt.progressMetric();
        String unit = toProtoProgressUnit(metric);
        if (!unit.isEmpty()) {
            builder.setProgressUnit(unit);
        }
        if (attempt.progressUpdatedAt() != null) {
            builder.setProgressUpdatedAt(
                    com.lanvivio.db.util.DbUtil.toProtoTimestamp(attempt.progressUpdatedAt()));
        }
        if (!Strings.isNullOrEmpty(attempt.errorMessage())) {
            builder.setErrorMessage(attempt.errorMessage());
        }
        if (!Strings.isNullOrEmpty(attempt.errorStacktrace())) {
            builder.setErrorStacktrace(attempt.errorStacktrace());
        }
        return builder.build();
    }

    /**
     * Maps the stored job status to the proto enum, with null and UNKNOWN both becoming
     * BACKGROUND_JOB_STATUS_UNSPECIFIED. The switch expression has no default, so adding a
     * constant to Jobs.JobStatus stops this from compiling until a case is added.
     */
    private BackgroundJob.BackgroundJobStatus toProtoJobStatus(Jobs.JobStatus status) {
        if (status == null) {
            return BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_STATUS_UNSPECIFIED;
        }
        return switch (status) {
            case PENDING -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_PENDING;
            case RUNNING -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_RUNNING;
            case SUCCEEDED -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_SUCCEEDED;
            case FAILED -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_FAILED;
            case CANCELED -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_CANCELED;
            case UNKNOWN -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_STATUS_UNSPECIFIED;
        };
    }

    /**
     * Turns a progress metric into a unit string: CUSTOM uses the metric's label (empty when
     * null), any other unit uses its enum constant name, and a missing metric or unit gives an
     * empty string, which the caller treats as no unit.
     */
    private String toProtoProgressUnit(Jobs.@Nullable ProgressMetric metric) {
        if (metric == null || metric.unit() == null) {
            return "";
        }
        // Example: a CUSTOM unit labelled pages gives pages, while a non-custom unit gives its
        // constant name regardless of any label.
        if (metric.unit() == Jobs.ProgressUnit.CUSTOM) {
            return metric.label() == null ? "" : metric.label();
        }
        return metric.unit().name();
    }

    /**
     * Deletes one memory by ID after checking that it exists and, for callers with only
     * DELETE_MEMORY_OWN, that they own its space. Unlike reads, a publicly readable space gives no
     * right to delete.
     */
    @Override
    public void deleteMemory(MemoryOuterClass.DeleteMemoryRequest request,
            StreamObserver<Empty> responseObserver) {

        Logger.info("Deleting memory: {}", UuidUtil.bytesToHex(request.getMemoryId()));

        // Authentication and authorization
        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.DELETE_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.DELETE_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to delete memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        // Request validation
        if (request.getMemoryId().isEmpty()) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("Memory ID is required")
                    .asRuntimeException());
            return;
        }

        // Parse memory ID
        var memoryIdOr = UuidUtil.fromProtoBytes(request.getMemoryId());
        // A malformed ID is answered with INVALID_ARGUMENT before any connection is opened.
        if (memoryIdOr.isNotOk()) {
            Logger.info("Invalid memory ID format: {}", memoryIdOr.getStatus());
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("Invalid memory ID format")
                    .asRuntimeException());
            return;
        }
        UUID memoryId = memoryIdOr.getValue();

        try (Connection conn = config.dataSource().getConnection()) {
            // Load the memory to check permissions and verify existence
            var memoryOr = Memories.loadById(conn, memoryId);
            // The memory is loaded first so an unknown ID is answered with NOT_FOUND instead of an
            // empty success.
            if (memoryOr.isNotOk()) {
                Logger.error("Error loading memory: {}", memoryOr.getStatus());
                responseObserver.onError(
                        Status.INTERNAL.withDescription("Error loading memory").asRuntimeException());
                return;
            }

            var memoryOpt = memoryOr.getValue();
            if (memoryOpt.isEmpty()) {
                Logger.info("Memory not found: {}", memoryId);
                responseObserver.onError(
                        Status.NOT_FOUND.withDescription("Memory not found").asRuntimeException());
                return;
            }

            Memory memory = memoryOpt.get();

            // Check if user has permission to delete this memory
            if (!hasAnyPermission) {
                // User has only DELETE_MEMORY_OWN, check ownership
                // Need to check if user owns the space that contains this memory
                var spaceOr = Spaces.loadById(conn, memory.spaceId());
                // A failed space load is INTERNAL and a missing space is NOT_FOUND; either one
                // stops the delete.
                if (spaceOr.isNotOk()) {
                    Logger.error("Error loading space: {}", spaceOr.getStatus());
                    responseObserver.onError(
                            Status.INTERNAL.withDescription("Error loading space").asRuntimeException());
                    return;
                }

                var spaceOpt = spaceOr.getValue();
                if (spaceOpt.isEmpty()) {
                    Logger.info("Parent space not found: {}", memory.spaceId());
                    responseObserver.onError(
                            Status.NOT_FOUND.withDescription("Parent space not found").asRuntimeException());
                    return;
                }

                Space space = spaceOpt.get();
                boolean isSpaceOwner = space.ownerId().equals(authenticatedUser.getId());
                // Only ownership counts here; publicRead is not consulted.
                if (!isSpaceOwner) {
                    Logger.info("User is not the space owner and lacks DELETE_MEMORY_ANY permission");
                    responseObserver.onError(Status.PERMISSION_DENIED
                            .withDescription(
                                    "Permission denied: you can only delete memories in your own spaces")
                            .asRuntimeException());
                    return;
                }
            }

            // Delete the memory from the database
            var deleteResult = Memories.delete(conn, memoryId);
            // A failed delete is reported as INTERNAL and nothing is sent on the success path.
            if (deleteResult.isNotOk()) {
                Logger.error("Error deleting memory: {}", deleteResult.getStatus());
                responseObserver.onError(
                        Status.INTERNAL.withDescription("Error deleting memory").asRuntimeException());
                return;
            }

            int rowsDeleted = deleteResult.getValue();
            // Zero deleted rows is still answered as success; only a warning is logged, since the
            // memory was present when it was loaded.
            if (rowsDeleted == 0) {
                Logger.warn("Memory exists but no rows were deleted: {}", memoryId);
            }

            // Return empty response on success
            responseObserver.onNext(Empty.getDefaultInstance());
            responseObserver.onCompleted();

        } catch (Exception e) {
            Logger.error(e, "Unexpected error deleting memory");
            responseObserver.onError(Status.INTERNAL.withDescription("Internal server error")
                    .asRuntimeException());
        }
    }

    /**
     * Creates several memories in one call with a result per request. A first pass validates and
     * authorizes each request on its own, writing failures straight into results at that request's
     * position; the valid memories are then saved by one batchSave call, jobs are queued for the
     * saved ones, and the response lists one MemoryOrStatus per request in request order.
     */
    @Override
    public void batchCreateMemory(MemoryOuterClass.BatchCreateMemoryRequest request,
            StreamObserver<MemoryOuterClass.BatchCreateMemoryResponse> responseObserver) {

        Logger.info("Batch creating {} memories", request.getRequestsCount());

        // Authentication and authorization
        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        // This permission gate applies to the whole batch; the ownership check is repeated per
        // item below.
        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.CREATE_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.CREATE_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to create memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        // An empty batch gets an empty response without a connection being opened.
        if (request.getRequestsCount() == 0) {
            responseObserver.onNext(MemoryOuterClass.BatchCreateMemoryResponse.newBuilder()
                    .build());
            responseObserver.onCompleted();
            return;
        }

        try (Connection conn = config.dataSource().getConnection()) {
            // Validate spaces and permissions first
            Map<UUID, Space> validatedSpaces = new HashMap<>();
            // Holds only requests that passed validation, so its indexes differ from request
            // indexes.
            List<Memory> memoriesToCreate = new ArrayList<>();
            // Maps a request index to its index in memoriesToCreate. Example: with request 0
            // invalid and requests 1 and 2 valid, memoriesToCreate has size 2 and the map is {1→0,
            // 2→1}; batchSave's failed indexes refer to the second number.
            Map<Integer, Integer> requestIndexToMemoryIndex = new HashMap<>();

            // One slot per request; the first pass fills the items that failed there, and the
            // second pass fills the items that were handed to batchSave.
            MemoryOuterClass.MemoryOrStatus[] results =
                    new MemoryOuterClass.MemoryOrStatus[request.getRequestsCount()];

            // Every memory in the batch shares one timestamp and one creator in its audit info.
            Instant now = Instant.now();
            UUID userId = authenticatedUser.getId();

            // First pass: validate all requests and prepare memories for creation
            for (int i = 0; i < request.getRequestsCount(); i++) {
                MemoryOuterClass.CreateMemoryRequest createRequest = request.getRequests(i);

                // The per-item try turns an unexpected exception into an INTERNAL status for that
                // item alone, so the rest of the batch carries on.
                try {
                    // Validate request
                    if (createRequest.getSpaceId().isEmpty()) {
                        results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Space ID is required")
                                        .build())
                                .build();
                        continue;
                    }

                    var spaceIdOr = UuidUtil.fromProtoBytes(createRequest.getSpaceId());
                    if (spaceIdOr.isNotOk()) {
                        results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Invalid space ID format")
                                        .build())
                                .build();
                        continue;
                    }
                    UUID spaceId = spaceIdOr.getValue();

                    if (createRequest.getOriginalContent().isEmpty()) {
                        results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage(
                                                "Original content is required and must not be empty")
                                        .build())
                                .build();
                        continue;
                    }

                    if (Strings.isNullOrEmpty(createRequest.getContentType())) {
                        results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Content type is required")
                                        .build())
                                .build();
                        continue;
                    }

                    // Get and cache space if not already done
                    Space space = validatedSpaces.get(spaceId);
                    // validatedSpaces caches only spaces that were found, so a missing or failing
                    // space is looked up again by every request that names it.
                    if (space == null) {
                        var spaceOr = Spaces.loadById(conn, spaceId);
                        // A load error and a missing space are both reported for the item as
                        // NOT_FOUND.
                        if (spaceOr.isNotOk() || spaceOr.getValue().isEmpty()) {
                            results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                    .setStatus(com.google.rpc.Status.newBuilder()
                                            .setCode(com.google.rpc.Code.NOT_FOUND_VALUE)
                                            .setMessage("Space not found")
                                            .build())
                                    .build();
                            continue;
                        }

                        space = spaceOr.getValue().get();
                        validatedSpaces.put(spaceId, space);
                    }

                    // Check permissions
                    if (!hasAnyPermission) {
                        // Without CREATE_MEMORY_ANY the caller must own the space; publicRead is
                        // not considered.
                        boolean isSpaceOwner = space.ownerId().equals(authenticatedUser.getId());
                        if (!isSpaceOwner) {
                            results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                    .setStatus(com.google.rpc.Status.newBuilder()
                                            .setCode(com.google.rpc.Code.PERMISSION_DENIED_VALUE)
                                            .setMessage("Permission denied: you can only create memories in your own spaces")
                                            .build())
                                    .build();
                            continue;
                        }
                    }

                    // Resolve or validate the client-provided ID
                    var resolvedIdOr = GrpcServiceHelper.resolveIdForBatch(
                            createRequest.hasMemoryId() ? createRequest.getMemoryId() : null);
                    // resolveIdForBatch returns an error status instead of writing to the
                    // observer, so the failure becomes this item's INVALID_ARGUMENT result and the
                    // call goes on.
                    if (resolvedIdOr.isNotOk()) {
                        results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Invalid memory_id format: must be exactly 16 bytes")
                                        .build())
                                .build();
                        continue;
                    }

                    // Client-supplied and generated IDs are treated alike here: the batch is saved
                    // with FAIL_ON_CONFLICT, whereas createMemory upserts generated IDs.
                    UUID memoryId = resolvedIdOr.getValue().id();

                    // Create the memory object
                    byte[] contentBytes = createRequest.getOriginalContent().toByteArray();
                    String contentRef = !createRequest.getOriginalContentRef().isEmpty()
                            ? createRequest.getOriginalContentRef()
                            : null;
                    Struct metadata = createRequest.hasMetadata() ? createRequest.getMetadata() : null;

                    // Convert ChunkingConfig from proto if present
                    com.lanvivio.db.ChunkingConfig chunkingConfig = null;
                    if (createRequest.hasChunkingConfig()) {
                        chunkingConfig = com.lanvivio.db.ChunkingConfig.fromProto(createRequest.getChunkingConfig());
                    }

                    AuditInfo auditInfo = new AuditInfo(now, now, userId, userId);
                    Memory memory = new Memory(
                            memoryId,
                            spaceId,
                            contentBytes,
                            null,
                            null,
                            contentRef,
                            createRequest.getContentType(),
                            metadata,
                            chunkingConfig,
                            Memory.ProcessingStatus.PENDING,
                            auditInfo);

                    memoriesToCreate.add(memory);
                    requestIndexToMemoryIndex.put(i, memoriesToCreate.size() - 1); // index of the current memory
                } catch (Exception e) {
                    Logger.error(e, "Error processing batch create memory request");
                    results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                            .setStatus(com.google.rpc.Status.newBuilder()
                                    .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                    .setMessage("Internal error processing request")
                                    .build())
                            .build();
                }
            }

            // Second pass: batch save all valid memories
            if (!memoriesToCreate.isEmpty()) {
                // One call saves every valid memory. If the whole call fails, every item that
                // reached the save is marked INTERNAL, while items rejected in the first pass keep
                // their own status.
                var saveResultOr = Memories.batchSave(conn, memoriesToCreate, ConflictMode.FAIL_ON_CONFLICT);
                if (saveResultOr.isNotOk()) {
                    // Total failure - apply this error to all memories that were supposed to be created
                    Logger.error("Error in batch save: {}", saveResultOr.getStatus());
                    for (Map.Entry<Integer, Integer> entry : requestIndexToMemoryIndex.entrySet()) {
                        int requestIndex = entry.getKey();
                        results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                        .setMessage("Error saving memory")
                                        .build())
                                .build();
                    }
                } else {
                    // Handle individual save results
                    Memories.BatchSaveResult batchResult = saveResultOr.getValue();

                    // Final results: handle each request
                    for (Map.Entry<Integer, Integer> entry : requestIndexToMemoryIndex.entrySet()) {
                        int requestIndex = entry.getKey();
                        int memoryIndex = entry.getValue();
                        Memory memory = memoriesToCreate.get(memoryIndex);

                        // Check if this memory failed (conflict)
                        if (batchResult.failedIndexes().contains(memoryIndex)) {
                            // Every index listed in failedIndexes is answered as ALREADY_EXISTS
                            // with the memory ID; any other item that reached the save counts as
                            // created.
                            results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                    .setStatus(com.google.rpc.Status.newBuilder()
                                            .setCode(com.google.rpc.Code.ALREADY_EXISTS_VALUE)
                                            .setMessage("Memory with ID " + memory.memoryId() + " already exists")
                                            .build())
                                    .build();
                        } else {
                            // Success: memory was saved
                            boolean includeContent = false;
                            // As in createMemory, the created memory is echoed back without its
                            // content.
                            results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                    .setMemory(memory.toProto(includeContent))
                                    .build();
                        }
                    }
                }
            }

            MemoryOuterClass.BatchCreateMemoryResponse response =
                    MemoryOuterClass.BatchCreateMemoryResponse.newBuilder()
                            .addAllResults(Arrays.asList(results))
                            .build();

            // Jobs are queued before the response is sent, but an enqueue failure is only logged
            // and does not change any item's result.
            if (config.jobScheduler() != null) {
                // IDs are read back from the successful results rather than from memoriesToCreate,
                // so only memories that batchSave did not report as failed get a job, each with
                // its own memory reference.
                List<BgJobScheduler.EnqueueRequest> requests = extractMemoryIds(results).stream()
                        .map(id -> {
                            BgJobScheduler.JobRequestOptions options = BgJobScheduler.JobRequestOptions.builder()
                                    .references(List.of(new Jobs.JobReference(JOB_RESOURCE_TYPE_MEMORY, id)))
                                    .build();
                            return BgJobScheduler.EnqueueRequest.of(
                                    DocumentProcessorJobPayload.ofSingle(id),
                                    options);
                        })
                        .toList();

                // When every item failed there is nothing to queue and the scheduler is not
                // called.
                if (!requests.isEmpty()) {
                    var enqueueResult = config.jobScheduler().enqueueAllRequests(
                            com.lanvivio.bgjob.BgJobType.DOCUMENT_PROCESSOR,
                            requests);
                    if (!enqueueResult.isOk()) {
                        Logger.error("Failed to enqueue {} document processor jobs: {}",
                                requests.size(), enqueueResult.getStatus());
                    }
                }
            }

            responseObserver.onNext(response);
            responseObserver.onCompleted();

        } catch (Exception e) {
            Logger.error(e, "Unexpected error in batch create memory");
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Internal server error").asRuntimeException());
        }
    }

    /**
     * Collects the IDs of result entries that carry a memory, in result order; status entries are
     * skipped, and an ID that fails to parse is dropped without notice.
     */
    private List<UUID> extractMemoryIds(MemoryOuterClass.MemoryOrStatus[] memoryOrStatuses) {
        List<UUID> results = new ArrayList<>();
        for (MemoryOuterClass.MemoryOrStatus mos : memoryOrStatuses) {
            if (mos.hasMemory()) {
                // Get the memory ID from the created memory
                var idOr = UuidUtil.fromProtoBytes(mos.getMemory().getMemoryId());
                if (idOr.isOk()) {
                    results.add(idOr.getValue());
                }
            }
        }
        return results;
    }

    /**
     * Loads several memories by ID with one result per requested ID, in request order. IDs are
     * parsed first, the valid ones are loaded in one query, and each is then authorized; with only
     * READ_MEMORY_OWN a memory is returned when its space is owned by the caller or is publicly
     * readable. Malformed, unknown and denied IDs each get their own status.
     */
    @Override
    public void batchGetMemory(MemoryOuterClass.BatchGetMemoryRequest request,
            StreamObserver<MemoryOuterClass.BatchGetMemoryResponse> responseObserver) {

        Logger.info("Batch getting {} memories", request.getMemoryIdsCount());

        // Authentication and authorization
        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to read memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        // An empty request returns an empty result list without touching the database.
        if (request.getMemoryIdsCount() == 0) {
            responseObserver.onNext(MemoryOuterClass.BatchGetMemoryResponse.newBuilder()
                    .build());
            responseObserver.onCompleted();
            return;
        }

        boolean includeContent = request.getIncludeContent();
        boolean includeProcessingHistory = request.getIncludeProcessingHistory();

        try (Connection conn = config.dataSource().getConnection()) {
            // First pass: validate all memory IDs and collect them for batch load
            Map<UUID, Integer> memoryIdToPos = new HashMap<>();
            // memoryIds may hold the same UUID more than once when the request repeats it, while
            // memoryIdToPos keeps one position per UUID.
            List<UUID> memoryIds = new ArrayList<>();

            MemoryOuterClass.MemoryOrStatus[] results =
                    new MemoryOuterClass.MemoryOrStatus[request.getMemoryIdsCount()];

            // Validate each memory ID
            for (int i = 0; i < request.getMemoryIdsCount(); i++) {
                var memoryIdBytes = request.getMemoryIds(i);
                var memoryIdOr = UuidUtil.fromProtoBytes(memoryIdBytes);
                if (memoryIdOr.isNotOk()) {
                    results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                            .setStatus(com.google.rpc.Status.newBuilder()
                                    .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                    .setMessage("Invalid memory ID format")
                                    .build())
                            .build();
                    continue;
                }

                UUID memoryId = memoryIdOr.getValue();
                memoryIds.add(memoryId);
                // put overwrites, so for a repeated ID the map keeps its last position. Example:
                // IDs [A, B, A] give {A→2, B→1}, and position 0 is later filled from position 2 by
                // the final loop.
                memoryIdToPos.put(memoryId, i);
            }

            // Second pass: batch load all memories
            if (!memoryIds.isEmpty()) {
                // The loaded memories come back as a map, so unknown IDs are simply absent from it
                // and become NOT_FOUND below.
                var memoriesOr = Memories.batchLoadById(conn, memoryIds);
                if (memoriesOr.isNotOk()) {
                    // Total failure - apply this error to all successfully parsed memories
                    Logger.error("Error in batch get memories: {}", memoriesOr.getStatus());
                    for (UUID memoryId : memoryIdToPos.keySet()) {
                        int requestIndex = memoryIdToPos.get(memoryId);
                        // Only update if not already set
                        if (results[requestIndex] == null) {
                            results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                    .setStatus(com.google.rpc.Status.newBuilder()
                                            .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                            .setMessage("Error loading memories")
                                            .build())
                                    .build();
                        }
                    }
                } else {
                    // Process successfully loaded memories
                    Map<UUID, Memory> memories = memoriesOr.getValue();
                    // Starts empty so that the per-memory lookup returns null when history is not
                    // requested.
                    Map<UUID, BackgroundJob.ProcessingHistory> processingHistoryByMemory = Map.of();
                    if (includeProcessingHistory && !memories.isEmpty()) {
                        // History is fetched for every loaded memory before authorization, and a
                        // history failure fails the whole call, unlike the per-item statuses used
                        // elsewhere in this handler.
                        StatusOr<Map<UUID, Jobs.JobProcessingHistory>> historyOr =
                                jobs.fetchProcessingHistoryForResources(conn, JOB_RESOURCE_TYPE_MEMORY, memories.keySet());
                        if (historyOr.isNotOk()) {
                            Logger.error("Failed to load processing history for BatchGetMemory: {}",
                                    historyOr.getStatus());
                            responseObserver.onError(Status.INTERNAL
                                    .withDescription("Error loading processing history")
                                    .asRuntimeException());
                            return;
                        }
                        Map<UUID, BackgroundJob.ProcessingHistory> converted = new HashMap<>();
                        historyOr.getValue().forEach((uuid, history) -> {
                            var proto = toProtoProcessingHistory(history);
                            if (proto != null) {
                                converted.put(uuid, proto);
                            }
                        });
                        processingHistoryByMemory = converted;
                    }

                    // Cache for checking space permissions
                    Map<UUID, Boolean> spacePermissionCache = new HashMap<>();

                    // Check each loaded memory for permissions and populate result
                    if (!hasAnyPermission) {
                        // Third pass: check permissions for user with only READ_MEMORY_OWN
                        for (UUID memoryId : memoryIdToPos.keySet()) {
                            int requestIndex = memoryIdToPos.get(memoryId);

                            // Skip if already has an error (e.g., bad UUID format)
                            if (results[requestIndex] != null) {
                                continue;
                            }

                            Memory memory = memories.get(memoryId);

                            if (memory == null) {
                                // Not found
                                results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                        .setStatus(com.google.rpc.Status.newBuilder()
                                                .setCode(com.google.rpc.Code.NOT_FOUND_VALUE)
                                                .setMessage("Memory not found")
                                                .build())
                                        .build();
                                continue;
                            }

                            UUID spaceId = memory.spaceId();
                            // The cache keeps one decision per space, so a batch of many memories
                            // in the same space loads that space once.
                            Boolean hasPermission = spacePermissionCache.get(spaceId);
                            if (hasPermission == null) {
                                var spaceOr = Spaces.loadById(conn, spaceId);
                                // A space that fails to load or is missing counts as no
                                // permission, so its memories are reported as PERMISSION_DENIED
                                // rather than NOT_FOUND.
                                if (spaceOr.isNotOk() || spaceOr.getValue().isEmpty()) {
                                    hasPermission = false;
                                } else {
                                    Space space = spaceOr.getValue().get();
                                    hasPermission = space.ownerId().equals(authenticatedUser.getId()) ||
                                            // ToDo (metadata): refactor this once space ACLs are properly overhauled
                                            space.publicRead();
                                }
                                spacePermissionCache.put(spaceId, hasPermission);
                            }

                            if (!hasPermission) {
                                results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                        .setStatus(com.google.rpc.Status.newBuilder()
                                                .setCode(com.google.rpc.Code.PERMISSION_DENIED_VALUE)
                                                .setMessage("Permission denied: you can only access memories in your own spaces or public spaces")
                                                .build())
                                        .build();
                            } else {
                                results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                        .setMemory(memory.toProto(
                                                includeContent,
                                                processingHistoryByMemory.get(memoryId)))
                                        .build();
                            }
                        }
                    } else {
                        // User has READ_MEMORY_ANY permission - no ownership checks needed
                        for (UUID memoryId : memoryIdToPos.keySet()) {
                            // Same loop as the branch above, without the space check.
                            int requestIndex = memoryIdToPos.get(memoryId);

                            // Skip if already has an error (e.g., bad UUID format)
                            if (results[requestIndex] != null) {
                                continue;
                            }

                            Memory memory = memories.get(memoryId);

                            if (memory == null) {
                                // Not found
                                results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                        .setStatus(com.google.rpc.Status.newBuilder()
                                                .setCode(com.google.rpc.Code.NOT_FOUND_VALUE)
                                                .setMessage("Memory not found")
                                                .build())
                                        .build();
                                continue;
                            }

                            results[requestIndex] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                                    .setMemory(memory.toProto(
                                            includeContent,
                                            processingHistoryByMemory.get(memoryId)))
                                    .build();
                        }
                    }
                }
            }

            // A repeated ID takes the result of the position kept in memoryIdToPos. Fill in any
            // other null entries (shouldn't happen, but just in case)
            for (int i = 0; i < results.length; i++) {
                // A null here is a position whose ID appears again later in the request; it reuses
                // that later position's result, and the INTERNAL fallback covers a null with no
                // such source.
                if (results[i] == null) {
                    var dupIdOr = UuidUtil.fromProtoBytes(request.getMemoryIds(i));
                    // firstPos is the position stored in memoryIdToPos, which for a repeated ID is
                    // its last occurrence in the request.
                    Integer firstPos = dupIdOr.isOk() ? memoryIdToPos.get(dupIdOr.getValue()) : null;
                    if (firstPos != null && results[firstPos] != null) {
                        results[i] = results[firstPos];
                        continue;
                    }
                    results[i] = MemoryOuterClass.MemoryOrStatus.newBuilder()
                            .setStatus(com.google.rpc.Status.newBuilder()
                                    .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                    .setMessage("Internal error processing request")
                                    .build())
                            .build();
                }
            }

            MemoryOuterClass.BatchGetMemoryResponse response =
                    MemoryOuterClass.BatchGetMemoryResponse.newBuilder()
                            .addAllResults(Arrays.asList(results))
                            .build();

            responseObserver.onNext(response);
            responseObserver.onCompleted();

        } catch (Exception e) {
            Logger.error(e, "Unexpected error in batch get memory");
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Internal server error").asRuntimeException());
        }
    }

    /**
     * Deletes several memories with one DeleteResult per requested ID, in request order. Unlike
     * batchGetMemory, every position of a repeated ID is tracked, so all copies receive the same
     * result object. Existence and ownership are checked from a lightweight load of IDs and space
     * IDs, and the permitted IDs are removed in one batchDelete call.
     */
    @Override
    public void batchDeleteMemory(MemoryOuterClass.BatchDeleteMemoryRequest request,
            StreamObserver<MemoryOuterClass.BatchDeleteMemoryResponse> responseObserver) {

        Logger.info("Batch deleting {} memories", request.getMemoryIdsCount());

        // Authentication and authorization
        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.DELETE_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.DELETE_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to delete memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        // An empty request gets an empty response without a connection being opened.
        if (request.getMemoryIdsCount() == 0) {
            responseObserver.onNext(MemoryOuterClass.BatchDeleteMemoryResponse.newBuilder()
                    .build());
            responseObserver.onCompleted();
            return;
        }

        try (Connection conn = config.dataSource().getConnection()) {
            // Array to hold the final results
            MemoryOuterClass.DeleteResult[] results =
                    new MemoryOuterClass.DeleteResult[request.getMemoryIdsCount()];

            // Map of memory IDs to their positions in the results array
            Map<UUID, List<Integer>> memoryIdToPositions = new HashMap<>();

            // First pass: validate all UUIDs and build the position map
            for (int i = 0; i < request.getMemoryIdsCount(); i++) {
                var memoryIdBytes = request.getMemoryIds(i);
                var memoryIdOr = UuidUtil.fromProtoBytes(memoryIdBytes);

                // A malformed ID echoes the raw request bytes in its result, since there is no
                // UUID to convert back.
                if (memoryIdOr.isNotOk()) {
                    // Invalid UUID format
                    results[i] = MemoryOuterClass.DeleteResult.newBuilder()
                            .setMemoryId(memoryIdBytes)
                            .setSuccess(false)
                            .setError(com.google.rpc.Status.newBuilder()
                                    .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                    .setMessage("Invalid memory ID format")
                                    .build())
                            .build();
                } else {
                    UUID memoryId = memoryIdOr.getValue();
                    // Track all positions where this UUID appears in the request
                    memoryIdToPositions
                            .computeIfAbsent(memoryId, k -> new ArrayList<>())
                            .add(i);
                }
            }

            if (!memoryIdToPositions.isEmpty()) {
                // The MemoryIdInfo records supply the space ID needed for the ownership check; IDs
                // missing from the returned map count as not found.
                var memoriesOr = Memories.batchLoadByIdIdsOnly(conn, memoryIdToPositions.keySet());
                if (memoriesOr.isNotOk()) {
                    // Total failure - apply this error to all successfully parsed memories
                    Logger.error("Error loading memories for batch delete: {}", memoriesOr.getStatus());
                    // The failure result is built once per ID and shared by all of that ID's
                    // positions.
                    for (UUID memoryId : memoryIdToPositions.keySet()) {
                        var failureResult = MemoryOuterClass.DeleteResult.newBuilder()
                                .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                                .setSuccess(false)
                                .setError(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                        .setMessage("Error loading memory")
                                        .build())
                                .build();
                        List<Integer> positions = memoryIdToPositions.get(memoryId);
                        for (int pos : positions) {
                            results[pos] = failureResult;
                        }
                    }
                } else {
                    // Process successfully loaded memories
                    Map<UUID, MemoryIdInfo> memories = memoriesOr.getValue();

                    // Cache for checking space permissions
                    Map<UUID, Boolean> spacePermissionCache = new HashMap<>();

                    // Collect IDs that pass validation and authorization
                    List<UUID> idsToDelete = new ArrayList<>();

                    // Check each loaded memory for permissions and collect valid ones
                    if (!hasAnyPermission) {
                        // User has only DELETE_MEMORY_OWN, check ownership
                        for (UUID memoryId : memoryIdToPositions.keySet()) {
                            var memory = memories.get(memoryId);

                            if (memory == null) {
                                // Not found
                                var notFoundResult = MemoryOuterClass.DeleteResult.newBuilder()
                                        .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                                        .setSuccess(false)
                                        .setError(com.google.rpc.Status.newBuilder()
                                                .setCode(com.google.rpc.Code.NOT_FOUND_VALUE)
                                                .setMessage("Memory not found")
                                                .build())
                                        .build();
                                List<Integer> positions = memoryIdToPositions.get(memoryId);
                                for (int pos : positions) {
                                    results[pos] = notFoundResult;
                                }
                                continue;
                            }

                            UUID spaceId = memory.spaceId();
                            // Decisions are cached per space, so each space is loaded at most once
                            // per call.
                            Boolean hasPermission = spacePermissionCache.get(spaceId);
                            if (hasPermission == null) {
                                var spaceOr = Spaces.loadById(conn, spaceId);
                                // A space that fails to load or no longer exists counts as not
                                // owned, so its memories get PERMISSION_DENIED.
                                if (spaceOr.isNotOk() || spaceOr.getValue().isEmpty()) {
                                    hasPermission = false;
                                } else {
                                    var space = spaceOr.getValue().get();
                                    // Only ownership grants deletion here; publicRead is ignored.
                                    hasPermission = space.ownerId().equals(authenticatedUser.getId());
                                }
                                spacePermissionCache.put(spaceId, hasPermission);
                            }

                            if (!hasPermission) {
                                var permissionDeniedResult = MemoryOuterClass.DeleteResult.newBuilder()
                                        .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                                        .setSuccess(false)
                                        .setError(com.google.rpc.Status.newBuilder()
                                                .setCode(com.google.rpc.Code.PERMISSION_DENIED_VALUE)
                                                .setMessage("Permission denied: you can only delete memories in your own spaces")
                                                .build())
                                        .build();
                                List<Integer> positions = memoryIdToPositions.get(memoryId);
                                for (int pos : positions) {
                                    results[pos] = permissionDeniedResult;
                                }
                            } else {
                                idsToDelete.add(memoryId);
                            }
                        }
                    } else {
                        // User has DELETE_MEMORY_ANY permission, skip ownership checks
                        for (UUID memoryId : memoryIdToPositions.keySet()) {
                            var memory = memories.get(memoryId);

                            if (memory == null) {
                                // Not found
                                var notFoundResult = MemoryOuterClass.DeleteResult.newBuilder()
                                        .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                                        .setSuccess(false)
                                        .setError(com.google.rpc.Status.newBuilder()
                                                .setCode(com.google.rpc.Code.NOT_FOUND_VALUE)
                                                .setMessage("Memory not found")
                                                .build())
                                        .build();
                                List<Integer> positions = memoryIdToPositions.get(memoryId);
                                for (int pos : positions) {
                                    results[pos] = notFoundResult;
                                }
                                continue;
                            }
                            // With DELETE_MEMORY_ANY every memory that was found is queued for
                            // deletion.
                            idsToDelete.add(memoryId);
                        }
                    }

                    // Batch delete all valid IDs
                    if (!idsToDelete.isEmpty()) {
                        // Results follow the call's overall status alone: either every ID in
                        // idsToDelete is marked failed or every one is marked successful, with no
                        // per-row counts.
                        var deleteResult = Memories.batchDelete(conn, idsToDelete);
                        if (deleteResult.isNotOk()) {
                            // Total failure - apply this error to all memories being deleted
                            Logger.error("Error in batch delete: {}", deleteResult.getStatus());
                            for (UUID memoryId : idsToDelete) {
                                var failureResult = MemoryOuterClass.DeleteResult.newBuilder()
                                        .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                                        .setSuccess(false)
                                        .setError(com.google.rpc.Status.newBuilder()
                                                .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                                .setMessage("Error deleting memory")
                                                .build())
                                        .build();
                                List<Integer> positions = memoryIdToPositions.get(memoryId);
                                for (int pos : positions) {
                                    results[pos] = failureResult;
                                }
                            }
                        } else {
                            // All deletes succeeded
                            for (UUID memoryId : idsToDelete) {
                                var successResult = MemoryOuterClass.DeleteResult.newBuilder()
                                        .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                                        .setSuccess(true)
                                        .build();
                                List<Integer> positions = memoryIdToPositions.get(memoryId);
                                for (int pos : positions) {
                                    results[pos] = successResult;
                                }
                            }
                        }
                    }
                }
            }

            MemoryOuterClass.BatchDeleteMemoryResponse response =
                    MemoryOuterClass.BatchDeleteMemoryResponse.newBuilder()
                            .addAllResults(Arrays.asList(results))
                            .build();

            responseObserver.onNext(response);
            responseObserver.onCompleted();

        } catch (Exception e) {
            Logger.error(e, "Unexpected error in batch delete memory");
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Internal server error").asRuntimeException());
        }
    }

    /**
     * Runs a semantic search over one or more spaces and streams the results as
     * RetrieveMemoryEvent messages. This method does the cheap checks and the space validation
     * synchronously; the search itself runs in performMemoryRetrieval, which also ends the stream.
     */
    @Override
    public void retrieveMemory(MemoryOuterClass.RetrieveMemoryRequest request,
            StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver) {

        Logger.info("Retrieving memories for query: {}", request.getMessage());

        // Authentication and authorization
        User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
        if (authenticatedUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
            return;
        }

        // READ_MEMORY_ANY lets validateAndFilterSpaces accept any space; with only READ_MEMORY_OWN
        // a space must be owned by the caller or be publicly readable.
        boolean hasAnyPermission = authenticatedUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean hasOwnPermission = authenticatedUser.hasPermission(Permission.READ_MEMORY_OWN);

        if (!hasAnyPermission && !hasOwnPermission) {
            Logger.info("User lacks necessary permissions to retrieve memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
            return;
        }

        // Request validation
        if (request.getMessage().trim().isEmpty()) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("Query message is required")
                    .asRuntimeException());
            return;
        }

        // At least one space is required, which also means a successful validation below always
        // returns a non-empty list.
        if (request.getSpaceIdsCount() == 0) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("At least one space ID is required")
                    .asRuntimeException());
            return;
        }

        // Only the explicit combination fetch_memory_content=true with fetch_memory=false is
        // rejected. When fetch_memory is unset streamChunkResults treats it as true, so content
        // alone may be requested.
        if (request.hasFetchMemoryContent()
                && request.getFetchMemoryContent()
                && request.hasFetchMemory()
                && !request.getFetchMemory()) {
            responseObserver.onError(Status.INVALID_ARGUMENT
                    .withDescription("fetch_memory_content=true requires fetch_memory=true")
                    .asRuntimeException());
            return;
        }

        // Validate space IDs and check permissions
        List<SpaceFilter> accessibleSpaces = validateAndFilterSpaces(request,
                authenticatedUser, hasAnyPermission, responseObserver);
        // An empty list means validation already ended the call with an error.
        if (accessibleSpaces.isEmpty()) {
            return;
        }

        // Anything thrown out of performMemoryRetrieval ends the call as INTERNAL.
        try {
            performMemoryRetrieval(request, responseObserver, authenticatedUser, accessibleSpaces);
        } catch (Exception e) {
            Logger.error(e, "Unexpected error starting memory retrieval");
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Internal server error").asRuntimeException());
        }
    }

    /**
     * Runs the retrieval pipeline: embed the query with each embedder used by the accessible
     * spaces, search the vector store with every successful embedding, fuse the hits, stream
     * memory and chunk events, and optionally run a post-processor. Partial failures of embedders
     * or searches are streamed as status events and the pipeline continues with what succeeded; it
     * ends with an error when no embedder is configured, when no embedding succeeds, or on an
     * unexpected exception.
     */
    private void performMemoryRetrieval(MemoryOuterClass.RetrieveMemoryRequest request,
                                        StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver,
                                        User authenticatedUser,
                                        List<SpaceFilter> accessibleSpaces) {
        // Pairs an embedder with the query vector it produced
        record EmbeddingResult(UUID embedderId, Float32Vector vector) {
        }

        // writer always targets the real observer, so the status events it sends, such as embedder
        // failures, reach the client at once even while retrieval events are being buffered.
        StreamHelper writer = new StreamHelper(responseObserver);
        // Without a post-processor nothing is buffered, so the flusher has nothing to release.
        PostProcessorContext.OriginalStageFlusher originalStageFlusher = PostProcessorContext.OriginalStageFlusher.noop();
        // retrievalObserver and retrievalWriter are what streamChunkResults writes to; they equal
        // the real observer and writer unless a post-processor is requested.
        StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> retrievalObserver = responseObserver;
        StreamHelper retrievalWriter = writer;
        DeferredRetrieveStage deferredStage = null;
        boolean hasPostProcessor = request.hasPostProcessor();
        // With a post-processor, everything streamChunkResults sends goes into
        // DeferredRetrieveStage and stays there until flush is called, so the processor decides
        // whether the client ever sees those events.
        if (hasPostProcessor) {
            deferredStage = new DeferredRetrieveStage(responseObserver);
            retrievalObserver = deferredStage;
            retrievalWriter = new StreamHelper(deferredStage);
            originalStageFlusher = deferredStage;

        }
        try {
            // Number of hits asked of each vector search and of the merge when requested_size is
            // zero or unset.
            final int DEFAULT_TOP_K = 20;
            if (accessibleSpaces.isEmpty()) {
                Logger.warn(
                        "No accessible spaces found for user: {} after validation", authenticatedUser.getId());
                return;
            }

            // Plain space IDs for the merge stage; the vector searches receive the full
            // SpaceFilter list, filters included.
            var accessibleSpaceIds = accessibleSpaces.stream().map(SpaceFilter::spaceId).toList();

            // Get unique embedders for all accessible spaces
            List<UUID> requiredEmbedders = getEmbeddersForSpaces(accessibleSpaces, writer);
            // An empty list can mean no space has an embedder, or that loading failed, in which
            // case status events were already streamed by getEmbeddersForSpaces.
            if (requiredEmbedders.isEmpty()) {
                Logger.warn("No embedders configured for accessible spaces");
                responseObserver.onError(
                        Status.FAILED_PRECONDITION
                                .withDescription("No embedders configured for accessible spaces")
                                .asRuntimeException());
                return;
            }

            // Concurrent embedding with failure tolerance
            Map<UUID, Float32Vector> embeddings = new HashMap<>();

            // Each embedder gets its own subtask that embeds the same query text, and join waits
            // for them before any result is read.
            try (ShutdownOnFailureScope scope = new ShutdownOnFailureScope()) {
                List<ShutdownOnFailureScope.Subtask<EmbeddingResult>> embeddingTasks = requiredEmbedders.stream()
                        .map(
                                embedderId -> scope.fork(() -> {
                                    var vector = config.embedderClient().embed(embedderId,
                                            request.getMessage());
                                    return new EmbeddingResult(embedderId, vector);
                                }))
                        .toList();

                scope.join();

                // Collect successful embeddings, track failures
                for (ShutdownOnFailureScope.Subtask<EmbeddingResult> task : embeddingTasks) {
                    // Only SUCCESS and FAILED states are handled, and a subtask in any other state
                    // is neither used nor reported. A failed embedder produces an EMBEDDER_FAILED
                    // status event while the others continue.
                    if (task.state() == ShutdownOnFailureScope.Subtask.State.SUCCESS) {
                        EmbeddingResult result = task.get();
                        embeddings.put(result.embedderId(), result.vector());
                    } else if (task.state() == ShutdownOnFailureScope.Subtask.State.FAILED) {
                        writer.sendStatus(Common.LanviVioStatusCode.EMBEDDER_FAILED,
                                "Embedding failed: " + task.exception().getMessage());
                    }
                }
            }

            // Check if all embeddings failed
            if (embeddings.isEmpty()) {
                // Reached when no embedding succeeded, each failure having already been streamed
                // as a status; the stream then ends with INTERNAL.
                Logger.error("All embedding attempts failed for query: {}", request.getMessage());
                responseObserver.onError(Status.INTERNAL
                        .withDescription("All embedding attempts failed")
                        .asRuntimeException());
                return;
            }

            // Stage 2: Concurrent vector search across successful embedders
            Logger.info("Starting vector search stage with {} embedders", embeddings.size());

            // Hits from every successful search are pooled in one list before merging.
            List<ChunkHit> allHits = new ArrayList<>();
            // Wall-clock start of the whole search stage, including the join, used only for the
            // log line after it.
            long vectorSearchStartTime = System.currentTimeMillis();
            try (ShutdownOnFailureScope scope = new ShutdownOnFailureScope()) {
                // One search per successful embedding, each over every accessible space with its
                // filter, asking for requested_size hits when positive and 20 otherwise; the query
                // vector is first fitted to the table width by resizeVector.
                List<ShutdownOnFailureScope.Subtask<List<ChunkHit>>> searchTasks = embeddings.entrySet().stream()
                        .map(entry -> {
                            Logger.debug("Forking vector search task for embedder: {}", entry.getKey());
                            return scope.fork(
                                    () -> config.vectorStore().search(
                                            entry.getKey(),
                                            resizeVector(entry.getValue(), config.tableDimensions()),
                                            accessibleSpaces,
                                            request.getRequestedSize() > 0
                                                    ? request.getRequestedSize()
                                                    : DEFAULT_TOP_K));
                        })
                        .toList();

                Logger.debug("All {} vector search tasks forked, waiting for completion...",
                        searchTasks.size());
                scope.join();
                Logger.debug("All vector search tasks completed");

                // Collect all hits from successful searches, track failures
                for (var task : searchTasks) {
                    // As with embedding, a failed search is streamed as VECTOR_SEARCH_FAILED and
                    // the remaining hits are still used; unlike embedding, every search failing
                    // does not end the call, and the merge runs on whatever hits were collected.
                    if (task.state() == ShutdownOnFailureScope.Subtask.State.SUCCESS) {
                        List<ChunkHit> taskHits = task.get();
                        Logger.debug("Vector search task succeeded with {} hits", taskHits.size());
                        allHits.addAll(taskHits);
                    } else if (task.state() == ShutdownOnFailureScope.Subtask.State.FAILED) {
                        Logger.warn("Vector search task failed: {}", task.exception().getMessage());
                        writer.sendStatus(Common.LanviVioStatusCode.VECTOR_SEARCH_FAILED,
                                "Vector search failed: " + task.exception().getMessage());
                    }
                }
            }

            long vectorSearchElapsed = System.currentTimeMillis() - vectorSearchStartTime;
            Logger.info("Vector search stage completed in {}ms, collected {} total hits", vectorSearchElapsed, allHits.size());

            // Stage 3: Merge results using ResultMerger
            Logger.info("Starting result merging stage");

            // ToDo (metadata): implement other fusion strategies
            List<ChunkHit> merged = config.resultMerger().mergeWithOptimizedFusion(
                    allHits,
                    config.queryPlanner().embedderWeights(request),
                    embeddings,
                    config.vectorStore(),
                    accessibleSpaceIds,
                    request.getRequestedSize() > 0 ? request.getRequestedSize() : DEFAULT_TOP_K,
                    ResultMerger.ScoreDirection.SMALLER_IS_MORE_RELEVANT
            );

            // Stage 4: Stream final results
            LanvivioResultSet resultSet = streamChunkResults(merged, request, retrievalObserver, retrievalWriter);

            // Runs only after streamChunkResults has returned, so the processor receives the
            // complete result set while the retrieval events are still held in the buffer.
            if (hasPostProcessor) {
                // Get post processor name
                var postProcessor = request.getPostProcessor();
                // The processor is named by fully qualified class name and resolved through the
                // extension class loaders and the server's own class loader.
                var fqn = postProcessor.getName();
                var inMemLoaders = new ArrayList<InMemoryJarClassLoader>();

                // Get system extensions
                try (var c = config.dataSource().getConnection()) {
                    // Extensions are read from the database on every post-processed request, and
                    // each jar is wrapped in its own in-memory class loader whose parent is this
                    // class's loader. If the load fails, no extension loaders are built and only
                    // the server's own classes can be found.
                    var extensionsOr = com.lanvivio.db.Extensions.loadAll(c);
                    if (extensionsOr.isOk()) {
                        for (var extension : extensionsOr.getValue()) {
                            var loader = new InMemoryJarClassLoader(
                                    extension.pluginContent(), getClass().getClassLoader());
                            inMemLoaders.add(loader);
                        }
                    }
                }

                // Instantiate processor by fully qualified name
                var dgc = new DelegatingClassLoader(inMemLoaders, getClass().getClassLoader());
                // The registry looks the name up through the delegating loader, which joins all
                // extension loaders with the server's loader.
                var registry = new PostProcessorRegistry(dgc);
                var instantiatedProcessorOr = registry.createProcessor(fqn);

                if (instantiatedProcessorOr.isOk()) {
                    PostProcessor instantiatedProcessor = instantiatedProcessorOr.getValue();
                    // A separate writer on the real observer lets the finally block tell whether
                    // the processor sent anything through it.
                    StreamHelper processorWriter = new StreamHelper(responseObserver);

                    try {
                        // The processor receives the result set, the request, the user, the real
                        // observer and its own writer, plus the flusher, so it can release the
                        // buffered retrieval events itself, send its own output instead, or both.
                        instantiatedProcessor.process(
                                new PostProcessorContext(
                                        resultSet,
                                        request,
                                        authenticatedUser,
                                        responseObserver,
                                        processorWriter,
                                        originalStageFlusher,
                                        config.embedderClient(),
                                        config.llmInferenceFactory(),
                                        config.rerankerInferenceFactory(),
                                        config.pebbleTemplateEngine()
                                ),
                                postProcessor.getConfig()
                        );
                    } catch (Exception e) {
                        // A throwing processor becomes a CONFIGURATION_ERROR status event, and the
                        // stream is still completed below rather than failed.
                        processorWriter.sendStatus(
                                Common.LanviVioStatusCode.CONFIGURATION_ERROR,
                                "Post-processor '" + fqn + "' threw an exception: " + e.getMessage());
                        Logger.error(e, "Post-processor '{}' threw an exception", fqn);
                    } finally {
                        // The original retrieval events are released only if the processor neither
                        // flushed them itself nor sent anything through its writer. Once anything has
                        // reached the client through that writer, the buffered stage stays unsent.
                        if (!originalStageFlusher.isFlushed() && !processorWriter.hasEmittedEvents()) {
                            // Example: a processor that returns without writing leaves the buffer
                            // untouched, so the original chunks are flushed here; a processor that
                            // streamed its own summary through processorWriter keeps them unsent.
                            originalStageFlusher.flush();
                        }
                    }
                } else {
                    // When the processor cannot be created, the client gets a CONFIGURATION_ERROR
                    // status and then the buffered retrieval events, so the search output still
                    // arrives.
                    writer.sendStatus(
                            Common.LanviVioStatusCode.CONFIGURATION_ERROR,
                            "Failed to instantiate post-processor '" + fqn + "': " + instantiatedProcessorOr.getStatus().getMessage());
                    Logger.warn("Failed to instantiate processor {}. {}", fqn, instantiatedProcessorOr.getStatus());
                    if (!originalStageFlusher.isFlushed()) {
                        originalStageFlusher.flush();
                    }
                }
            }

            // Reached on every path above that did not throw, including a post-processor that
            // failed or could not be created.
            responseObserver.onCompleted();

        } catch (InterruptedException e) {
            // An interruption during a join ends the stream as CANCELLED instead of INTERNAL.
            Logger.error("Memory retrieval interrupted", e);
            responseObserver.onError(Status.CANCELLED
                    .withDescription("Memory retrieval interrupted")
                    .asRuntimeException());
        } catch (Exception e) {
            Logger.error(e, "Error during memory retrieval");
            responseObserver.onError(Status.INTERNAL
                    .withDescription("Error during memory retrieval")
                    .asRuntimeException());
        }
    }

    /**
     * Fits a query vector to the table widths: dense vectors to denseDimensions, sparse ones to
     * sparseDimensions, and any other Float32Vector type is passed on unchanged.
     */
    private Float32Vector resizeVector(Float32Vector value, TableDimensions tableDimensions) {
        if (value instanceof DenseFloat32Vector d) {
            return d.resized(tableDimensions.denseDimensions());
        } else if (value instanceof SparseFloat32Vector s) {
            return s.resized(tableDimensions.sparseDimensions());
        } else {
            return value;
        }
    }

    /**
     * Buffers retrieval events until flush is called, then forwards the buffer in arrival order
     * and passes later events straight through. It is both the observer given to
     * streamChunkResults and the flusher given to the post-processor, so the processor controls
     * when, and whether, the original results are released.
     */
    private static final class DeferredRetrieveStage implements StreamObserver<MemoryOuterClass.RetrieveMemoryEvent>,
            PostProcessorContext.OriginalStageFlusher {

        /**
         * The real response observer, written to only by flush, by onNext once flushed, and by the
         * pass-through of errors and completion.
         */
        private final StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> downstream;
        /**
         * Accessed only while synchronized on the list itself.
         */
        private final List<MemoryOuterClass.RetrieveMemoryEvent> buffer = new ArrayList<>();
        /**
         * Set once by flush; the fast path in onNext reads it without taking the lock.
         */
        private final AtomicBoolean flushed = new AtomicBoolean(false);

        DeferredRetrieveStage(StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onNext(MemoryOuterClass.RetrieveMemoryEvent value) {
            // Fast path once flushed. Before that the flag is read again under the lock, because
            // flush may set it between the first check and taking the lock; without the second
            // check the event could land in a buffer that has already been drained.
            if (flushed.get()) {
                downstream.onNext(value);
                return;
            }
            synchronized (buffer) {
                if (flushed.get()) {
                    downstream.onNext(value);
                } else {
                    buffer.add(value);
                }
            }
        }

        /**
         * Errors are forwarded at once and do not drain the buffer; anything still buffered at
         * that point is not sent.
         */
        @Override
        public void onError(Throwable t) {
            downstream.onError(t);
        }

        /**
         * Completion is forwarded without draining, so flush has to happen first for buffered
         * events to reach the client.
         */
        @Override
        public void onCompleted() {
            downstream.onCompleted();
        }

        @Override
        public void flush() {
            // compareAndSet lets only the first flush drain the buffer; every later call does
            // nothing.
            if (flushed.compareAndSet(false, true)) {
                List<MemoryOuterClass.RetrieveMemoryEvent> toFlush;
                // The buffer is copied and cleared under the lock and sent outside it, so
                // downstream.onNext is never called while the lock is held.
                synchronized (buffer) {
                    toFlush = new ArrayList<>(buffer);
                    buffer.clear();
                }
                for (MemoryOuterClass.RetrieveMemoryEvent event : toFlush) {
                    downstream.onNext(event);
                }
            }
        }

        @Override
        public boolean isFlushed() {
            return flushed.get();
        }
    }

    /**
     * Validate space IDs and filter to accessible spaces based on user permissions.
     */
    private List<SpaceFilter> validateAndFilterSpaces(MemoryOuterClass.RetrieveMemoryRequest request,
                                                      User authenticatedUser, boolean hasAnyPermission,
                                                      StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver) {
        // Returns one SpaceFilter per requested space in request order, or an empty list after
        // sending an error for the first space that fails; any failure rejects the whole request
        // instead of dropping just that space.
        List<SpaceFilter> accessibleSpaces = new ArrayList<>();

        // One connection serves all space lookups; a connection failure or other unexpected
        // exception is reported as UNAVAILABLE.
        try (Connection conn = config.dataSource().getConnection()) {
            for (var spaceKey : request.getSpaceIdsList()) {
                var spaceIdOr = UuidUtil.fromProtoBytes(spaceKey.getSpaceId());
                // A malformed ID stops validation at once, and spaces after it are not checked.
                if (spaceIdOr.isNotOk()) {
                    responseObserver.onError(Status.INVALID_ARGUMENT
                            .withDescription("Invalid space ID format: " + spaceIdOr.getStatus().getMessage())
                            .asRuntimeException());
                    return List.of();
                }
                UUID spaceId = spaceIdOr.getValue();

                var spaceOr = Spaces.loadById(conn, spaceId);
                // A failed load is reported as UNAVAILABLE here, where the other handlers use
                // INTERNAL.
                if (spaceOr.isNotOk()) {
                    responseObserver.onError(Status.UNAVAILABLE
                            .withDescription(
                                    "Failed to load space " + spaceId + ": " + spaceOr.getStatus()
                                            .getMessage())
                            .asRuntimeException());
                    return List.of();
                }

                if (spaceOr.getValue().isEmpty()) {
                    responseObserver.onError(Status.NOT_FOUND
                            .withDescription("Space not found: " + spaceId)
                            .asRuntimeException());
                    return List.of();
                }

                // Access holds for READ_MEMORY_ANY, for the owner, or for a publicly readable
                // space, so a caller with only READ_MEMORY_OWN can search other users' public
                // spaces.
                Space space = spaceOr.getValue().get();

                // Check permissions
                boolean canAccess = hasAnyPermission
                        || space.ownerId().equals(authenticatedUser.getId());
                // ToDo (metadata): refactor this once space ACLs are properly overhauled
                canAccess = canAccess || space.publicRead();
                if (!canAccess) {
                    responseObserver.onError(Status.PERMISSION_DENIED
                            .withDescription("Permission denied for space: " + spaceId)
                            .asRuntimeException());
                    return List.of();
                }

                // Parse filter if present
                Optional<Expr> filterAst = Optional.empty();
                // A blank filter string means no filter for this space. A non-blank one must
                // parse, or the request is rejected.
                if (!spaceKey.getFilter().isBlank()) {
                    // The filter text is parsed into a grammar context and then turned into an
                    // Expr tree; a FilterParseException rejects the whole request with the
                    // parser's message.
                    try {
                        FilterParser.FilterContext parseContext = FilterExpressionParser.parse(
                                spaceKey.getFilter());
                        filterAst = Optional.of(AstBuilder.from(parseContext));
                    } catch (FilterParseException e) {
                        responseObserver.onError(Status.INVALID_ARGUMENT
                                .withDescription("Invalid filter for space " + spaceId + ": "
                                        + e.getMessage())
                                .asRuntimeException());
                        return List.of();
                    }
                }

                // Each space carries its own optional filter, which reaches the vector store
                // together with the space ID.
                accessibleSpaces.add(new SpaceFilter(spaceId, filterAst));
            }
        } catch (Exception e) {
            responseObserver.onError(Status.UNAVAILABLE
                    .withDescription("Database error during space validation: " + e.getMessage())
                    .asRuntimeException());
            return List.of();
        }

        return accessibleSpaces;
    }

    /**
     * Get unique embedders for all spaces in the search request.
     */
    private List<UUID> getEmbeddersForSpaces(List<SpaceFilter> spaces, StreamHelper writer) {
        // A set, so an embedder shared by several spaces is called only once; the returned list
        // takes the HashSet's order, which is unspecified.
        Set<UUID> embedderIds = new HashSet<>();

        // Errors never escape: every failure becomes a status event, and the embedders gathered so
        // far are returned.
        try (Connection conn = config.dataSource().getConnection()) {
            for (var spaceFilter : spaces) {
                UUID spaceId = spaceFilter.spaceId();
                // Spaces are loaded again because only the SpaceFilter records, not the Space
                // objects, are passed on from validation.
                var spaceOr = Spaces.loadById(conn, spaceId);
                if (spaceOr.isOk() && spaceOr.getValue().isPresent()) {
                    Space space = spaceOr.getValue().get();
                    for (SpaceEmbedder spaceEmbedder : space.spaceEmbedders()) {
                        embedderIds.add(spaceEmbedder.embedderId());
                    }
                } else {
                    // A space that cannot be loaded adds an EMBEDDER_FAILED status event and
                    // contributes no embedders, while the other spaces are still processed.
                    writer.sendStatus(Common.LanviVioStatusCode.EMBEDDER_FAILED,
                            "Failed to load embedders for space: " + spaceId);
                }
            }
        } catch (Exception e) {
            // A connection failure also becomes a status event, and the embedder IDs collected
            // before it are still returned.
            writer.sendStatus(Common.LanviVioStatusCode.EMBEDDER_FAILED,
                    "Database error loading embedders: " + e.getMessage());
        }

        return new ArrayList<>(embedderIds);
    }

    /**
     * Stream final results to client with memory context.
     */
    private LanvivioResultSet streamChunkResults(List<ChunkHit> hits, MemoryOuterClass.RetrieveMemoryRequest request,
            StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver, StreamHelper writer) {

        // A new UUID from UuidUtil.newV7 names this result set, and every chunk event carries it.
        UUID resultSetUuid = UuidUtil.newV7();
        // The declared size is the number of merged hits, counted before chunks are loaded, so it
        // can exceed the chunk events actually sent when chunks are missing or fail.
        writer.beginResultSet(resultSetUuid, "retrieve", hits.size());

        List<String> warnings = new ArrayList<>();

        // The finally block ends the result set on every exit from this try, including the early
        // returns for no hits and for failed chunk loading, so begin and end are paired.
        try (Connection conn = config.dataSource().getConnection()) {

            // Early return if no hits
            if (hits.isEmpty()) {
                // With no hits the result set is returned with only its ID and no chunk events are
                // sent.
                return new LanvivioResultSet(resultSetUuid);
            }

            // Batch-load all chunks from database
            List<UUID> chunkIds = hits.stream().map(ChunkHit::chunkId).toList();
            // All chunk rows are loaded in one query; hits whose chunk is absent are reported one
            // by one below.
            var chunksOr = MemoryChunks.loadByIds(conn, chunkIds);

            // A failed chunk load ends the stage with a result set holding only its ID, and the
            // client receives no chunk events.
            if (chunksOr.isNotOk()) {
                // Total failure - return empty result set
                Logger.error("Failed to load chunks from database: {}", chunksOr.getStatus().getMessage());
                warnings.add("Failed to load chunks from database: " + chunksOr.getStatus().getMessage());
                return new LanvivioResultSet(resultSetUuid);
            }

            // Kept whole and passed to the result set, including chunks whose hit is later skipped
            // during streaming.
            List<com.lanvivio.db.MemoryChunk> allMemoryChunks = chunksOr.getValue();

            // Create chunk ID to chunk mapping
            Map<UUID, com.lanvivio.db.MemoryChunk> chunkMap = allMemoryChunks.stream()
                    .collect(Collectors.toMap(com.lanvivio.db.MemoryChunk::chunkId, chunk -> chunk));

            // Maintain a mapping of memory IDs to memory "index numbers" in the response
            Map<UUID, Integer> memoryIndexMap = new HashMap<>(); // memory ID -> index in response
            // Memory indexes are assigned in order of first appearance among the hits. Example:
            // hits c1 of m1, c2 of m2 and c3 of m1 give m1 index 0 and m2 index 1, and c3 reuses
            // index 0.
            int nextMemoryIndex = 0;

            // Filled only for chunks whose memory was loaded and streamed, and handed to the
            // result set for the post-processor.
            Map<UUID, MemoryOuterClass.Memory> chunkIdToMemoryMap = Maps.newHashMap();
            // Holds each streamed memory proto so that later chunks of the same memory can be
            // linked without a second load.
            Map<UUID, MemoryOuterClass.Memory> memoryIdToMemoryMap = Maps.newHashMap();

            // fetch_memory defaults to true and fetch_memory_content to false when unset.
            boolean fetchMemory = request.hasFetchMemory() ? request.getFetchMemory() : true;
            boolean fetchMemoryContent = request.hasFetchMemoryContent()
                    ? request.getFetchMemoryContent()
                    : false;

            // Process hits in the order produced by the merge stage
            for (ChunkHit hit : hits) {
                // Per-hit errors are caught so that one bad chunk does not stop the rest of the
                // stream.
                try {
                    // Find the corresponding loaded chunk
                    com.lanvivio.db.MemoryChunk chunk = chunkMap.get(hit.chunkId());
                    if (null == chunk) {
                        // The status event carries the missing chunk ID as a detail, and the hit
                        // is skipped before any memory index is assigned.
                        Map<String, String> details = Map.of("chunk_id", hit.chunkId().toString());
                        writer.sendStatus(Common.LanviVioStatusCode.CHUNK_NOT_FOUND,
                                "Chunk not found in database: " + hit.chunkId(),
                                details);
                        continue;
                    }

                    // Handle memory-related stuff (need to do this first as needed by
                    // chunk-related operations)
                    UUID memoryId = chunk.memoryId();

                    // If we need to fetch memory here and we haven't already retrieved information
                    // about this memory, retrieve the memory
                    if (fetchMemory && !memoryIndexMap.containsKey(memoryId)) {
                        // Loaded once per memory, since the memoryIndexMap check skips memories
                        // already seen, and the content flag decides whether the content bytes are
                        // loaded.
                        var memoryOr = Memories.loadById(conn, memoryId, fetchMemoryContent);

                        // A failed or missing memory is only logged: no definition is streamed,
                        // but the chunk still gets an index below, so later chunks of the same
                        // memory do not retry the load.
                        if (memoryOr.isNotOk()) {
                            warnings.add("Failed to load memory " + memoryId + ": " + memoryOr.getStatus()
                                    .getMessage());
                            Logger.warn("Failed to load memory {}: {}", memoryId, memoryOr.getStatus()
                                    .getMessage());
                        } else if (memoryOr.getValue().isPresent()) {
                            // The memory proto is assembled field by field, setting optional
                            // fields only when present and content only when it was fetched.
                            var memory = memoryOr.getValue().get();

                            // Stream memory definition
                            var memoryBuilder = MemoryOuterClass.Memory.newBuilder()
                                    .setMemoryId(UuidUtil.toProtoBytes(memory.memoryId()))
                                    .setSpaceId(UuidUtil.toProtoBytes(memory.spaceId()))
                                    .setContentType(memory.contentType())
                                    .setProcessingStatus(memory.processingStatus().toProto())
                                    .setCreatedAt(DbUtil.toProtoTimestamp(memory.auditInfo().createdAt()))
                                    .setUpdatedAt(DbUtil.toProtoTimestamp(memory.auditInfo().updatedAt()))
                                    .setCreatedById(UuidUtil.toProtoBytes(memory.auditInfo().createdById()))
                                    .setUpdatedById(UuidUtil.toProtoBytes(memory.auditInfo().updatedById()));

                            if (fetchMemoryContent && memory.originalContent() != null) {
                                memoryBuilder.setOriginalContent(
                                        ByteString.copyFrom(memory.originalContent()));
                            }
                            if (memory.originalContentRef() != null) {
                                memoryBuilder.setOriginalContentRef(memory.originalContentRef());
                            }
                            if (memory.metadata() != null) {
                                memoryBuilder.setMetadata(memory.metadata());
                            }

                            MemoryOuterClass.Memory mem = memoryBuilder.build();
                            // The definition is sent before its first chunk, so a client reading
                            // in order has the memory before any chunk that points to it.
                            MemoryOuterClass.RetrieveMemoryEvent memoryEvent = MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
                                    .setMemoryDefinition(mem)
                                    .build();

                            // Stream the memory
                            responseObserver.onNext(memoryEvent);

                            // The index counts every memory assigned so far, including memories
                            // that were not fetched and received an index further down.
                            memoryIndexMap.put(memoryId, nextMemoryIndex++);
                            memoryIdToMemoryMap.put(memoryId, mem);
                        } else {
                            warnings.add("Memory not found: " + memoryId);
                            Logger.warn("Memory not found: {}", memoryId);
                        }
                    }

                    // Runs for every chunk, so every chunk of a streamed memory maps to the same
                    // memory proto.
                    if (memoryIdToMemoryMap.containsKey(chunk.memoryId())) {
                        chunkIdToMemoryMap.put(chunk.chunkId(), memoryIdToMemoryMap.get(chunk.memoryId()));
                    }

                    // Now do any chunk-related steps

                    Integer memoryIndex = memoryIndexMap.get(memoryId);
                    // With fetch_memory=false, or when the memory could not be loaded, the index
                    // is assigned here without a definition having been sent.
                    if (memoryIndex == null) {
                        memoryIndex = nextMemoryIndex++;
                        memoryIndexMap.put(memoryId, memoryIndex);
                    }

                    // Build chunk response
                    var protoChunk = chunk.toProto();
                    // relevance_score is the hit's raw score; the order of the merged hits, not
                    // this score, fixes the streaming order.
                    MemoryOuterClass.RetrieveMemoryEvent chunkEvent = MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
                            .setRetrievedItem(
                                    MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.newBuilder()
                                            .setChunk(
                                                    MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference.newBuilder()
                                                            .setResultSetId(UuidUtil.toProtoBytes(resultSetUuid))
                                                            .setChunk(protoChunk)
                                                            .setMemoryIndex(memoryIndex)
                                                            .setRelevanceScore(hit.rawScore())
                                                            .build())
                                            .build())
                            .build();

                    // Stream the chunk
                    responseObserver.onNext(chunkEvent);

                } catch (Exception e) {
                    // The failing hit is logged and skipped, and streaming continues with the next
                    // hit.
                    warnings.add("Failed to stream chunk " + hit.chunkId() + ": " + e.getMessage());
                    Logger.error(e, "Error streaming chunk result for chunk: {}", hit.chunkId());
                }
            }

            // The full result set lists every merged hit and every loaded chunk, including hits
            // that were skipped during streaming.
            return new LanvivioResultSet(resultSetUuid, hits, chunkIdToMemoryMap, allMemoryChunks);

        } catch (Exception e) {
            // A connection failure, or an exception from building the chunk map such as
            // Collectors.toMap rejecting a repeated chunk ID, yields a result set holding only its
            // ID.
            warnings.add("Database error during chunk streaming: " + e.getMessage());
            Logger.error(e, "Database error during chunk streaming");
            return new LanvivioResultSet(resultSetUuid);
        } finally {
            // Sent through the same writer as the begin, so with a post-processor the end event is
            // buffered along with the chunks.
            writer.endResultSet(resultSetUuid);
        }
    }
}
