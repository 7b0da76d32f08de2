/*
 * Runs a background job that turns each listed memory into stored chunks and vector pointers. For
 * each memory id in order, process borrows a connection through a retrying executor and calls
 * processMemory. processMemory loads the memory, its space and every embedder of the space, picks
 * a text splitter and detects the MIME type. It then lets the first extractor that accepts the
 * content produce and persist chunks, embeds those chunks with each embedder, and marks the memory
 * COMPLETED. Helpers return Status or StatusOr values, which processMemory turns into a
 * DocProcessingException when not OK. The first failure stops the job: the memory may be marked
 * FAILED on a separate connection, the exception is rethrown and later ids are not processed.
 */
package com.lanvivio.doc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.bgjob.BgJobHandle;
import com.lanvivio.bgjob.Jobs;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.ChunkingConfig;
import com.lanvivio.db.DenseChunkPointer;
import com.lanvivio.db.DenseChunkPointers;
import com.lanvivio.db.Embedder;
import com.lanvivio.db.Embedders;
import com.lanvivio.db.Memories;
import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunk;
import com.lanvivio.db.MemoryChunks;
import com.lanvivio.db.Space;
import com.lanvivio.db.SpaceEmbedder;
import com.lanvivio.db.Spaces;
import com.lanvivio.db.SparseChunkPointer;
import com.lanvivio.db.SparseChunkPointers;
import com.lanvivio.db.util.RetryingConnectionExecutor;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.doc.splitting.NoSplitter;
import com.lanvivio.doc.splitting.SplitterFactory;
import com.lanvivio.doc.splitting.TextSplitter;
import com.lanvivio.embeddings.EmbeddingCallContext;
import com.lanvivio.embeddings.EmbeddingInference;
import com.lanvivio.embeddings.EmbeddingInferenceFactory;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.google.common.base.Stopwatch;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;
import org.tinylog.ThreadContext;

/**
 * Processes a document processing job by iterating over the provided memory identifiers and executing the content
 * extraction and embedding pipeline.
 */
public class DocumentProcessor {

  /**
   * Shared Jackson mapper used only to parse the JSON text printed from a metadata Struct; Jackson
   * supports reading trees from one configured mapper across threads.
   */
  private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

  /**
   * Tried in list order for each memory; the first one that reports the content as handled
   * produces the chunks, and an empty list makes every memory fail with UNIMPLEMENTED.
   */
  private final List<ContentExtractor> extractors;
  /**
   * Source of connections both for the retrying executor and, directly and without retry, for
   * marking a memory FAILED after an error.
   */
  private final DataSource dataSource;
  /**
   * Used only by detectMimeType to sniff the content bytes; its result is the MIME type passed to
   * each extractor.
   */
  private final Tika tika;
  /**
   * Builds one inference client per space embedder for each memory processed.
   */
  private final EmbeddingInferenceFactory inferenceFactory;
  /**
   * Length every dense vector is resized to before its pointer is saved.
   */
  private final int denseDimensions;
  /**
   * Sparse counterpart of denseDimensions, applied through SparseFloat32Vector.resized.
   */
  private final int sparseDimensions;
  /**
   * Runs the per-memory work with connection acquisition retried; built once in the constructor
   * and shared by every job this processor handles.
   */
  private final RetryingConnectionExecutor connectionExecutor;

  // Default number of connection attempts used when obtaining a database connection.
  public static final int DEFAULT_CONNECTION_ACQUIRE_ATTEMPTS = 3;
  // Default backoff duration between connection attempts.
  public static final Duration DEFAULT_CONNECTION_ACQUIRE_BACKOFF = Duration.ofMillis(500);

  /**
   * Delegates with DEFAULT_CONNECTION_ACQUIRE_ATTEMPTS and DEFAULT_CONNECTION_ACQUIRE_BACKOFF as
   * the connection retry settings.
   */
  public DocumentProcessor(
      List<ContentExtractor> extractors,
      DataSource dataSource,
      Tika tika,
      EmbeddingInferenceFactory inferenceFactory,
      int denseDimensions,
      int sparseDimensions) {
    this(extractors, dataSource, tika, inferenceFactory, denseDimensions, sparseDimensions,
        DEFAULT_CONNECTION_ACQUIRE_ATTEMPTS, DEFAULT_CONNECTION_ACQUIRE_BACKOFF);
  }

  public DocumentProcessor(
      List<ContentExtractor> extractors,
      DataSource dataSource,
      Tika tika,
      EmbeddingInferenceFactory inferenceFactory,
      int denseDimensions,
      int sparseDimensions,
      int connectionAcquireMaxAttempts,
      Duration connectionAcquireBackoff) {
    // Collaborators are stored as given, without copying the extractor list and without null
    // checks.
    this.extractors = extractors;
    this.dataSource = dataSource;
    this.tika = tika;
    this.inferenceFactory = inferenceFactory;
    this.denseDimensions = denseDimensions;
    this.sparseDimensions = sparseDimensions;
    // Attempts are clamped to at least one, so 0 or -2 still give a single try; a null backoff
    // fails construction with NullPointerException.
    this.connectionExecutor = new RetryingConnectionExecutor(
        dataSource::getConnection,
        Math.max(1, connectionAcquireMaxAttempts),
        Objects.requireNonNull(connectionAcquireBackoff));
  }

  /**
   * Processes the supplied job payload.
   *
   * @param payload the typed job payload containing memory identifiers
   * @param handle background job handle used for status and progress updates and lease extension
   * @throws DocProcessingException when processing of a memory fails
   */
  public void process(DocumentProcessorJobPayload payload, BgJobHandle handle) throws DocProcessingException {
    Objects.requireNonNull(payload, "payload");
    Objects.requireNonNull(handle, "handle");

    // Ids are handled strictly in this order, one at a time, each through its own
    // acquireJdbcConnection call.
    List<UUID> memoryIds = payload.memoryIds();

    int totalMemories = memoryIds.size();
    String startMessage = "Starting document processing job for " + totalMemories + " memories";
    Logger.debug(startMessage);

    handle.updateStatus(startMessage);
    // Progress starts at 0 of N in ITEMS, so an empty id list reports 0/0 and the loop below does
    // nothing.
    handle.updateProgress(0L, (long) totalMemories, Jobs.ProgressUnit.ITEMS, startMessage);

    for (int i = 0; i < memoryIds.size(); i++) {
      UUID memoryId = memoryIds.get(i);
      // Effectively final copy of i, needed because the lambda below cannot capture the changing
      // loop variable.
      int memoryIndex = i;

      // Tags every log line written while this memory is processed; the finally block removes the
      // key so it does not carry over to the next id or to later work on this thread.
      ThreadContext.put("memoryId", memoryId.toString());

      try {
        // The callback's Status result is discarded; success is signalled by returning without an
        // exception, because processMemory throws on every failure.
        acquireJdbcConnection(
            connection -> processMemory(connection, memoryId, memoryIndex, totalMemories, handle),
            handle);

        // Progress counts finished memories, so after index 1 of 3 it reports 2/3; this is reached
        // only when processMemory returned normally.
        long completed = memoryIndex + 1L;
        String completionMessage = "Completed memory " + completed + "/" + totalMemories + ": " + memoryId;
        handle.updateStatus(completionMessage);
        handle.updateProgress(completed, (long) totalMemories, Jobs.ProgressUnit.ITEMS, completionMessage);

      } catch (DocProcessingException e) {
        // The status may be null, which the logger choice below treats like a server-side error.
        Status status = e.getStatus();

        if (status != null && status.getCode() == StatusCode.NOT_FOUND) {
          // Memory was deleted; this is normal cleanup, not an error
          Logger.debug("Memory {} no longer exists; skipping processing with status: {}", memoryId, status);
        } else {
          // Client-side statuses log at info without the stack trace; all others log at error with
          // it.
          ThrowableLogSink log = selectThrowableLogger(status);
          log.log(e, "Failed to process memory {}: {}", memoryId, status);
        }
        // Runs for every DocProcessingException, including NOT_FOUND; the exception's retryable
        // flag decides whether the memory is marked FAILED, and rethrowing stops the remaining
        // ids.
        updateMemoryStatusToFailed(memoryId, status, !e.isRetryable());
        throw e;

      } catch (SQLTransientException e) {
        // Transient connection error that exhausted all retry attempts.
        // Convert to a retryable DocProcessingException so the job framework can retry.
        Status status = Status.unavailable("Transient database connection error: " + e.getMessage());
        Logger.warn(e, "Transient connection issue while processing memory {}. Attempts exhausted.", memoryId);
        // False leaves the memory's stored processing status unchanged, matching the retryable
        // exception thrown next.
        updateMemoryStatusToFailed(memoryId, status, /*doNotRetry=*/false);
        throw new DocProcessingException(status, true, e);

      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching cleared, so code further up the stack can
        // still see the interruption.
        Thread.currentThread().interrupt();
        Status status = Status.internal("Interrupted while processing memory", e);
        Logger.error(e, "Processing interrupted for memory {}", memoryId);
        // Interruption is treated as final: the memory is marked FAILED and the wrapping exception
        // is non-retryable.
        updateMemoryStatusToFailed(memoryId, status, /*doNotRetry=*/true);
        throw new DocProcessingException(status, false, e);

      } catch (Exception e) {
        // Any other exception, including runtime errors from collaborators, becomes a
        // non-retryable INTERNAL failure that marks the memory FAILED.
        Status status = Status.internal("Unexpected error: " + e.getMessage(), e);
        Logger.error(e, "Failed to process memory {}: {}", memoryId, status);
        updateMemoryStatusToFailed(memoryId, status, /*doNotRetry=*/true);
        throw new DocProcessingException(status, false, e);

      } finally {
        ThreadContext.remove("memoryId");
      }
    }
  }

  /**
   * Processes a single memory on the given connection.
   */
  private Status processMemory(Connection connection, UUID memoryId, int memoryIndex, int totalMemories,
      BgJobHandle handle) throws Exception {
    // Load memory from database
    StatusOr<Memory> memoryOr = loadMemory(connection, memoryId);
    // A load error, a missing row and empty content all end here; the status is wrapped unchanged
    // and surfaces in process.
    if (!memoryOr.isOk()) {
      Status status = memoryOr.getStatus();
      // Only a NOT_FOUND code gets the extra info line; other codes get no log line here.
      if (status.getCode() == StatusCode.NOT_FOUND) {
        Logger.info("Memory {} not found; skipping processing (job index {} of {})",
            memoryId, memoryIndex + 1, totalMemories);
      }
      throw new DocProcessingException(status);
    }
    Memory memory = memoryOr.getValue();

    String processingMessage = "Processing memory " + (memoryIndex + 1) + "/" + totalMemories + ": " + memoryId;
    Logger.debug(processingMessage);
    handle.updateStatus(processingMessage);
    // Called between stages and from embedding progress callbacks so the handle gets regular
    // chances to extend the lease.
    handle.maybeExtendLease();

    // Load space to get default chunking configuration and embedders
    StatusOr<Space> spaceOr = loadSpace(connection, memory.spaceId(), memoryId);
    if (!spaceOr.isOk()) {
      throw new DocProcessingException(spaceOr.getStatus());
    }
    Space space = spaceOr.getValue();

    // Convert metadata from Struct to JsonNode for chunk embeddings
    JsonNode pointerMetadata = convertStructToJsonNode(memory.metadata());

    // Try to create splitter from memory chunking config, then space config, then default
    TextSplitter splitter = tryLoadingSplitter(NoSplitter.getInstance(), memory.chunkingConfig(), space.defaultChunkingConfig());

    // The space must have at least one embedder configured
    if (space.spaceEmbedders().isEmpty()) {
      // Checked after splitter selection but before MIME detection, extraction or any database
      // write for this memory.
      Status status = Status.invalidArgument("Space has no embedders configured");
      throw new DocProcessingException(status);
    }

    // Detect the MIME type ourselves; falls back to application/octet-stream on failure
    String detectedMimeType = detectMimeType(memory.originalContent());
    Logger.debug("MIME type for memory {}: {} Detected {} User-supplied {}", memoryId, detectedMimeType, memory.contentType());

    // Parallel arrays: slot i holds the embedder and inference client for spaceEmbedders().get(i),
    // so that order decides the order in which embeddings are computed.
    Embedder[] embedder = new Embedder[space.spaceEmbedders().size()];
    EmbeddingInference[] inference = new EmbeddingInference[space.spaceEmbedders().size()];

    // All embedders and clients are resolved before extraction, so a missing embedder or a client
    // factory failure stops the memory before chunks are persisted.
    for (int i = 0; i < space.spaceEmbedders().size(); i++) {
      SpaceEmbedder spaceEmbedder = space.spaceEmbedders().get(i);
      StatusOr<Embedder> embedderOr = loadEmbedder(connection, spaceEmbedder.embedderId(), memoryId);
      if (!embedderOr.isOk()) {
        throw new DocProcessingException(embedderOr.getStatus());
      }
      embedder[i] = embedderOr.getValue();

      StatusOr<EmbeddingInference> inferenceOr = createInferenceClient(embedder[i], memoryId);
      if (!inferenceOr.isOk()) {
        throw new DocProcessingException(inferenceOr.getStatus());
      }
      inference[i] = inferenceOr.getValue();
    }

    // Find appropriate extractor for this content type
    boolean handled = false;
    // Timings are set only by the extractor that handled the content; attempts that return
    // UNIMPLEMENTED never write them.
    long extractionMillis = 0L;
    long embeddingMillis = 0L;

    // Extractors are tried in list order; the first to produce chunks is used, and the break below
    // ends the loop once it finishes.
    for (ContentExtractor extractor : extractors) {
      String extractingMessage = "Extracting content from " + memory.memoryId();
      Logger.debug(extractingMessage);
      handle.updateStatus(extractingMessage);
      handle.maybeExtendLease();

      // Measures extraction plus chunk persistence for this extractor attempt.
      Stopwatch extractionStopwatch = Stopwatch.createStarted();

      // Extract and persist chunks
      StatusOr<List<MemoryChunk>> chunksOr = extractAndPersistChunks(connection, memory, splitter, detectedMimeType, extractor);
      if (!chunksOr.isOk()) {
        // Check if it's UNIMPLEMENTED - if so, try next extractor
        if (chunksOr.getStatus().getCode() == StatusCode.UNIMPLEMENTED) {
          continue;
        }
        // Any other failure stops the search; no later extractor is tried.
        throw new DocProcessingException(chunksOr.getStatus());
      }
      handled = true;
      List<MemoryChunk> chunks = chunksOr.getValue();

      extractionMillis = extractionStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
      handle.updateStatus("Content extraction completed for " + memory.memoryId() + " in "
          + extractionMillis + " ms, generated " + chunks.size() + " chunks");
      handle.maybeExtendLease();

      String embeddingMessage = "Computing embeddings for " + chunks.size() + " chunks using "
          + embedder.length + " embedders";
      Logger.debug(embeddingMessage);
      handle.updateStatus(embeddingMessage);
      handle.maybeExtendLease();

      // Compute and save embeddings for each embedder
      Stopwatch embeddingStopwatch = Stopwatch.createStarted();
      // Every embedder runs over the same persisted chunks; the first non-OK result aborts the
      // memory before it is marked COMPLETED.
      for (int i = 0; i < embedder.length; i++) {
        Embedder emb = embedder[i];
        EmbeddingInference inf = inference[i];
        // A slot without an embedder or client is reported on the handle and skipped instead of
        // failing the memory.
        if (emb == null || inf == null) {
          handle.updateStatus("Skipping unavailable embedder for memory " + memoryId + " (index " + i + ")");
          handle.maybeExtendLease();
          continue;
        }

        // The exhaustive switch routes by distribution type; both branches write pointers for the
        // same chunk ids, with vectors resized to the matching configured dimension.
        Status embeddingResult = switch (emb.distributionType()) {
          case DENSE -> computeAndSaveDenseEmbeddings(connection, chunks, inf,
              emb.embedderId(),
              memory.spaceId(), memoryId, pointerMetadata, handle);
          case SPARSE -> computeAndSaveSparseEmbeddings(connection, chunks, inf,
              emb.embedderId(),
              memory.spaceId(), memoryId, pointerMetadata, handle);
        };

        if (!embeddingResult.isOk()) {
          throw new DocProcessingException(embeddingResult);
        }
        handle.maybeExtendLease();
      }
      embeddingMillis = embeddingStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);

      // Mark memory as completed
      StatusOr<Integer> updateResult = markMemoryCompleted(connection, memory);
      if (!updateResult.isOk()) {
        throw new DocProcessingException(updateResult.getStatus());
      }
      Logger.info(
          "Processed memory {}: chunks={}, embedders={}, extract_ms={}, embed_ms={}",
          memoryId,
          chunks.size(),
          embedder.length,
          extractionMillis,
          embeddingMillis);
      // Stops after the first handling extractor, so later extractors never run on content already
      // chunked.
      break;
    }

    // Still false when the list is empty or every extractor declined the content.
    if (!handled) {
      Status status = Status.unimplemented("No content extractor available for this content type");
      Logger.warn("No content extractor could handle memory {} with MIME type: {}", memoryId, detectedMimeType);
      throw new DocProcessingException(status);
    }

    // Returned only to acquireJdbcConnection; failures always leave this method as exceptions.
    return Status.ok();
  }

  /**
   * Provides a JDBC {@link Connection} for processing a single memory, fetching it from the configured {@link DataSource}
   * with retry-on-connect-failure semantics.
   */
  private <T> T acquireJdbcConnection(
      RetryingConnectionExecutor.ConnectionFunction<T> callback,
      @Nullable BgJobHandle handle) throws Exception {
    // The handle's maybeExtendLease is handed to the executor as a hook, or null when no handle is
    // given; the callback's value or exception passes back to the caller.
    return connectionExecutor.execute(callback, handle != null
        ? handle::maybeExtendLease
        : null);
  }

  /**
   * Updates memory status to FAILED using a separate connection.
   */
  private void updateMemoryStatusToFailed(UUID memoryId, Status status, boolean doNotRetry) {
    // Uses dataSource directly rather than the retrying executor, so a connection failure here is
    // logged once and not retried.
    try (Connection connection = dataSource.getConnection()) {
      StatusOr<Optional<Memory>> memoryOr = Memories.loadById(connection, memoryId);
      // A memory that no longer exists or cannot be loaded is left alone without logging.
      if (memoryOr.isOk() && memoryOr.getValue().isPresent()) {
        // Loaded first only to reuse its updatedById as the updater of the status change.
        Memory m = memoryOr.getValue().get();

        // Avoid marking as FAILED if the job is retryable.
        if (doNotRetry) {
          // Client-side failures log at info, others at error.
          LogSink log = selectLogger(status);
          log.log("Marking memory {} as FAILED due to status {}", memoryId, status);

          Memory.ProcessingStatus processingStatus = Memory.ProcessingStatus.FAILED;

          StatusOr<Integer> updateResult = Memories.updateProcessingStatus(
              connection,
              memoryId,
              processingStatus,
              m.auditInfo().updatedById());
          // An update failure is logged and swallowed, so the exception rethrown by process is
          // what the caller sees.
          if (!updateResult.isOk()) {
            Logger.error("Failed to update memory status to FAILED for memory {}: {}", memoryId, updateResult.getStatus());
          }
        }
      }
    } catch (SQLException sqlEx) {
      // Log but don't throw - we're already handling an error
      Logger.error(sqlEx, "Failed to update memory status after error for memory: " + memoryId);
    }
  }

  /**
   * Walks the configs in argument order and returns the first splitter SplitterFactory builds;
   * null configs and build failures fall through to the fallback.
   */
  private TextSplitter tryLoadingSplitter(NoSplitter fallback, ChunkingConfig @Nullable ... cfgs) {
    for (ChunkingConfig cfg : cfgs) {
      if (cfg != null) {
        // Each config is converted to its proto form, which is what SplitterFactory takes.
        StatusOr<TextSplitter> splitterOr = SplitterFactory.create(cfg.toProto());

        if (splitterOr.isOk()) {
          return splitterOr.getValue();
        } else {
          Logger.warn("Failed to create text splitter: {}", splitterOr.getStatus());
        }
      }
    }
    return fallback;
  }

  /**
   * Detects the MIME type of the given content bytes using Tika.
   *
   * @param content the raw bytes of the memory's original content
   * @return the detected MIME type, or 'application/octet-stream' if the content is null or detection fails
   */
  private String detectMimeType(byte @Nullable [] content) {
    // processMemory calls this only after loadMemory has rejected null or empty content.
    if (content == null) {
      return "application/octet-stream";
    }

    // Tika reads the bytes from a stream with an empty Metadata, so detection relies on the
    // content alone, not on a file name or declared type.
    try (InputStream is = new ByteArrayInputStream(content)) {
      Metadata metadata = new Metadata();
      return tika.detect(is, metadata);
    } catch (Exception e) {
      Logger.warn(e, "Failed to detect MIME type");

      return "application/octet-stream";
    }
  }

  /**
   * Returns the row count reported by MemoryChunks.saveAll.
   */
  private StatusOr<Integer> persistChunks(Connection connection, List<MemoryChunk> chunks) {
    // Save all chunks to database
    return MemoryChunks.saveAll(connection, chunks);
  }

  private StatusOr<Memory> loadMemory(Connection connection, UUID memoryId) {
    StatusOr<Optional<Memory>> memoryStatusOr = Memories.loadById(connection, memoryId);
    // Load errors are logged and passed through unchanged.
    if (!memoryStatusOr.isOk()) {
      Logger.error("Failed to load memory {}: {}", memoryId, memoryStatusOr.getStatus());
      return StatusOr.ofStatus(memoryStatusOr.getStatus());
    }

    Optional<Memory> memoryOpt = memoryStatusOr.getValue();
    if (memoryOpt.isEmpty()) {
      // A missing row becomes a noContent status, not notFound, and is not logged here.
      return StatusOr.ofStatus(Status.noContent("Memory not found"));
    }

    Memory memory = memoryOpt.get();
    // Null and zero-length content are both rejected, so later steps can assume at least one byte.
    if (memory.originalContent() == null || memory.originalContent().length == 0) {
      Logger.warn("Memory has no content: {}", memoryId);
      return StatusOr.ofStatus(Status.invalidArgument("No content"));
    }

    return StatusOr.ofValue(memory);
  }

  private StatusOr<Space> loadSpace(Connection connection, UUID spaceId, UUID memoryId) {
    StatusOr<Optional<Space>> spaceStatusOr = Spaces.loadById(connection, spaceId);

    // A load error is logged and passed through unchanged; a missing space below becomes notFound
    // and is logged at error.
    if (!spaceStatusOr.isOk()) {
      Logger.error("Failed to load space {} for memory {}: {}", spaceId, memoryId, spaceStatusOr.getStatus());
      return StatusOr.ofStatus(spaceStatusOr.getStatus());
    }

    Optional<Space> spaceOpt = spaceStatusOr.getValue();
    if (spaceOpt.isEmpty()) {
      Logger.error("Space not found: {} for memory {}", spaceId, memoryId);
      return StatusOr.ofStatus( Status.notFound("Space not found"));
    }

    Space space = spaceOpt.get();
    Logger.debug("Loaded space {} for memory {}", space.name(), memoryId);

    return StatusOr.ofValue(space);
  }

  private StatusOr<Embedder> loadEmbedder(Connection connection, @Nullable UUID embedderId, UUID memoryId) {
    // A null embedder id on a space embedder gives failedPrecondition before any query runs.
    if (embedderId == null) {
      Logger.error("Space has no embedder configured for memory {}", memoryId);
      return StatusOr.ofStatus(Status.failedPrecondition("Space has no embedder configured"));
    }

    StatusOr<Optional<Embedder>> embedderOr = Embedders.loadById(connection, embedderId);
    if (!embedderOr.isOk()) {
      Logger.error("Failed to load embedder {} for memory {}: {}", embedderId, memoryId, embedderOr.getStatus());
      return StatusOr.ofStatus(embedderOr.getStatus());
    }

    Optional<Embedder> embedderOpt = embedderOr.getValue();
    // A missing embedder row becomes notFound.
    if (embedderOpt.isEmpty()) {
      Logger.error("Embedder not found: {} for memory {}", embedderId, memoryId);
      return StatusOr.ofStatus(Status.notFound("Embedder not found"));
    }

    Embedder embedder = embedderOpt.get();
    Logger.debug("Loaded embedder {} for memory {}", embedder.displayName(), memoryId);
    return StatusOr.ofValue(embedder);
  }

  private StatusOr<EmbeddingInference> createInferenceClient(Embedder embedder, UUID memoryId) {
    // One client per embedder per memory; the factory's failure status is logged and passed
    // through.
    StatusOr<EmbeddingInference> inferenceOr = inferenceFactory.createInferenceClient(embedder);
    if (!inferenceOr.isOk()) {
      Logger.error("Failed to create inference client for embedder {} and memory {}: {}",
          embedder.embedderId(), memoryId, inferenceOr.getStatus());
      return StatusOr.ofStatus(inferenceOr.getStatus());
    }

    EmbeddingInference inference = inferenceOr.getValue();
    Logger.debug("Created inference client for memory {}", memoryId);
    return StatusOr.ofValue(inference);
  }

  /** Attempts to run the extractor, persists resulting chunks, and returns the persisted list. */
  private StatusOr<List<MemoryChunk>> extractAndPersistChunks(Connection connection, Memory memory,
      TextSplitter splitter, String detectedMimeType, ContentExtractor extractor) {
    // Try to extract - check if this extractor can handle the content type
    ContentExtractor.Extraction extraction = extractor.run(
        memory, splitter, detectedMimeType, memory.auditInfo().createdById());

    // Unhandled maps to the UNIMPLEMENTED signal that processMemory uses to try the next
    // extractor; nothing is persisted for it.
    if (!extraction.isHandled()) {
      // Extractor doesn't support this content type; signal to try the next extractor
      return StatusOr.ofStatus(Status.unimplemented("Extractor cannot handle this content type"));
    }

    // Any non-OK status from a handled extraction rejects the whole result and only the first such
    // status is returned, so statuses [OK, notFound, internal] return the notFound one;
    // orElseThrow cannot fire because anyMatch found one.
    boolean hasErrors = extraction.statuses().stream()
        .anyMatch(s -> s.getCode() != StatusCode.OK);
    if (hasErrors) {
      Logger.warn("Extraction had errors for memory {}: {}", memory.memoryId(), extraction.statuses());
      return StatusOr.ofStatus(extraction.statuses().stream()
          .filter(s -> s.getCode() != StatusCode.OK)
          .findFirst()
          .orElseThrow());
    }

    List<MemoryChunk> chunks = extraction.chunks();
    // An empty chunk list is an error, so the embedding helpers always receive at least one chunk.
    if (chunks.isEmpty()) {
      Logger.warn("No chunks extracted for memory {}", memory.memoryId());
      return StatusOr.ofStatus(Status.failedPrecondition("No content chunks extracted"));
    }

    // Persist chunks to database
    StatusOr<Integer> persistResult = persistChunks(connection, chunks);
    if (!persistResult.isOk()) {
      Logger.error("Failed to persist chunks for memory {}: {}", memory.memoryId(), persistResult.getStatus());
      return StatusOr.ofStatus(persistResult.getStatus());
    }

    Logger.info("Successfully persisted {} chunks for memory {}", persistResult.getValue(), memory.memoryId());
    return StatusOr.ofValue(chunks);
  }

  /** Generates dense embeddings for chunks and persists dense chunk pointers. */
  private Status computeAndSaveDenseEmbeddings(Connection connection, List<MemoryChunk> chunks,
      EmbeddingInference inference, UUID embedderId, UUID spaceId, UUID memoryId,
      @Nullable JsonNode pointerMetadata, BgJobHandle handle) {
    // Extract chunk texts for embedding
    List<String> chunkTexts = chunks.stream()
        .map(MemoryChunk::chunkText)
        .toList();

    // An empty list returns OK without calling the model or writing anything.
    if (chunkTexts.isEmpty()) {
      return Status.ok();
    }

    // Only the running and total counts are reported; each progress event also offers the handle a
    // lease extension.
    EmbeddingInference.ProgressCallback embeddingCallback =
        (ignoredIndex, totalEmbedded, totalItems, ignoredValue) -> {
      handle.updateStatus("Dense embedding progress for memory " + memoryId + ": "
          + totalEmbedded + "/" + totalItems);
      handle.maybeExtendLease();
    };

    // Compute dense embeddings
    StatusOr<List<DenseFloat32Vector>> embeddingsOr = inference.embed(
        EmbeddingCallContext.INDEXING,
        embeddingCallback,
        chunkTexts);
    // Client-side failures log at info, others at error, and the status goes back to processMemory
    // unchanged.
    if (!embeddingsOr.isOk()) {
      Status status = embeddingsOr.getStatus();
      LogSink log = selectLogger(status);

      log.log("Failed to compute embeddings for memory {}: {}", memoryId, status);

      return status;
    }

    List<DenseFloat32Vector> embeddings = embeddingsOr.getValue();
    // Pointers are paired with chunks by index, so a result list of the wrong length is rejected
    // before anything is saved.
    if (embeddings.size() != chunks.size()) {
      Logger.error("Embedding count mismatch for memory {}: expected {}, got {}",
          memoryId, chunks.size(), embeddings.size());
      return Status.internal("Embedding count mismatch");
    }

    // Save embeddings to database for each chunk
    List<DenseChunkPointer> pointers = new ArrayList<>();
    for (int i = 0; i < chunks.size(); i++) {
      MemoryChunk chunk = chunks.get(i);
      DenseFloat32Vector embedding = embeddings.get(i);

      // Each pointer gets a fresh time-ordered version 7 UUID, carries its chunk's audit info and
      // the shared metadata, and stores the vector resized to denseDimensions.
      var pointer = new DenseChunkPointer(
          UuidUtil.newV7(),
          embedderId,
          spaceId,
          chunk.chunkId(),
          embedding.resized(denseDimensions),
          pointerMetadata,
          chunk.auditInfo());
      pointers.add(pointer);
    }
    // All pointers for this embedder are written in one call; a failure returns before any chunk
    // status changes.
    StatusOr<Integer> batchResult = DenseChunkPointers.save(connection, pointers);
    if (!batchResult.isOk()) {
      Logger.error("Failed to batch save dense chunk pointers for memory {}: {}", memoryId, batchResult.getStatus());
      return batchResult.getStatus();
    }
    int totalChunks = chunks.size();
    if (totalChunks > 0) {
      // The first chunk's updatedById is used for the whole batch; differing values are only
      // logged.
      UUID updatedById = chunks.getFirst().auditInfo().updatedById();
      boolean inconsistentUpdatedBy = chunks.stream()
          .map(chunk -> chunk.auditInfo().updatedById())
          .anyMatch(id -> !Objects.equals(id, updatedById));
      if (inconsistentUpdatedBy) {
        Logger.warn("Detected inconsistent updatedById values across {} chunks; using {} for batch update",
            totalChunks, updatedById);
      }

      // Batch update vector status for all chunks to COMPLETED
      Stopwatch statusUpdateStopwatch = Stopwatch.createStarted();
      // Sets every chunk's vector status to COMPLETED after each successful embedder, so with two
      // embedders the same rows are updated twice.
      StatusOr<Integer> updateResult = MemoryChunks.updateVectorStatus(
          connection,
          chunks.stream().map(MemoryChunk::chunkId).toList(),
          Memory.ProcessingStatus.COMPLETED,
          updatedById);
      long elapsedMs = statusUpdateStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
      // A failed or partial status update is only logged; the method still returns OK and the
      // memory can still be marked COMPLETED.
      if (!updateResult.isOk()) {
        Logger.error("Failed to batch update vector status for {} chunks in {} ms: {}",
            totalChunks, elapsedMs, updateResult.getStatus());
      } else {
        int rowsUpdated = updateResult.getValue();
        if (rowsUpdated != totalChunks) {
          Logger.warn("Batch vector status update affected {} of {} chunks in {} ms",
              rowsUpdated, totalChunks, elapsedMs);
        } else {
          Logger.debug("Batch vector status update succeeded for {} of {} chunks in {} ms",
              rowsUpdated, totalChunks, elapsedMs);
        }
      }
    }
    Logger.debug("Successfully computed and saved {} embeddings for memory {}",
        embeddings.size(), memoryId);
    handle.updateStatus("Dense embeddings saved for memory " + memoryId + " ("
        + embeddings.size() + " vectors)");
    handle.maybeExtendLease();
    return Status.ok();
  }

  /** Generates sparse embeddings for chunks and persists sparse chunk pointers. */
  private Status computeAndSaveSparseEmbeddings(Connection connection, List<MemoryChunk> chunks,
      EmbeddingInference inference, UUID embedderId, UUID spaceId, UUID memoryId,
      @Nullable JsonNode pointerMetadata, BgJobHandle handle) {
    // Extract chunk texts for embedding
    List<String> chunkTexts = chunks.stream()
        .map(MemoryChunk::chunkText)
        .toList();

    if (chunkTexts.isEmpty()) {
      return Status.ok();
    }

    EmbeddingInference.ProgressCallback embeddingCallback =
        (ignoredIndex, totalEmbedded, totalItems, ignoredValue) -> {
      handle.updateStatus("Sparse embedding progress for memory " + memoryId + ": "
          + totalEmbedded + "/" + totalItems);
      handle.maybeExtendLease();
    };

    // Mirrors the dense path but calls embedSparse and resizes to sparseDimensions.
    StatusOr<List<SparseFloat32Vector>> embeddingsOr = inference.embedSparse(
        EmbeddingCallContext.INDEXING,
        embeddingCallback,
        chunkTexts);

    // Unlike the dense path, every embedding failure here logs at error whatever its status.
    if (!embeddingsOr.isOk()) {
      Logger.error("Failed to compute embeddings for memory {}: {}", memoryId, embeddingsOr.getStatus());
      return embeddingsOr.getStatus();
    }

    List<SparseFloat32Vector> embeddings = embeddingsOr.getValue();
    // Index pairing with chunks requires equal counts, as in the dense path.
    if (embeddings.size() != chunks.size()) {
      Logger.error("Embedding count mismatch for memory {}: expected {}, got {}",
          memoryId, chunks.size(), embeddings.size());
      return Status.internal("Embedding count mismatch");
    }

    // Save embeddings to database for each chunk
    List<SparseChunkPointer> pointers = new ArrayList<>();
    for (int i = 0; i < chunks.size(); i++) {
      MemoryChunk chunk = chunks.get(i);
      SparseFloat32Vector embedding = embeddings.get(i);

      // Pointer ids, audit info and metadata follow the dense path; only the vector type and its
      // resize target differ.
      var pointer = new SparseChunkPointer(
          UuidUtil.newV7(),
          embedderId,
          spaceId,
          chunk.chunkId(),
          embedding.resized(sparseDimensions),
          pointerMetadata,
          chunk.auditInfo());
      pointers.add(pointer);
    }
    // One batch write per embedder; a failure returns before chunk statuses change.
    StatusOr<Integer> batchResult = SparseChunkPointers.save(connection, pointers);
    if (!batchResult.isOk()) {
      Logger.error("Failed to batch save sparse chunk pointers for memory {}: {}", memoryId, batchResult.getStatus());
      return batchResult.getStatus();
    }

    int totalChunks = chunks.size();
    if (totalChunks > 0) {
      // As in the dense path, the first chunk's updatedById stands for the batch and mismatches
      // are only logged.
      UUID updatedById = chunks.getFirst().auditInfo().updatedById();
      boolean inconsistentUpdatedBy = chunks.stream()
          .map(chunk -> chunk.auditInfo().updatedById())
          .anyMatch(id -> !Objects.equals(id, updatedById));
      if (inconsistentUpdatedBy) {
        Logger.warn("Detected inconsistent updatedById values across {} chunks; using {} for batch update",
            totalChunks, updatedById);
      }

      // Batch update vector status for all chunks to COMPLETED
      Stopwatch statusUpdateStopwatch = Stopwatch.createStarted();
      StatusOr<Integer> updateResult = MemoryChunks.updateVectorStatus(
          connection,
          chunks.stream().map(MemoryChunk::chunkId).toList(),
          Memory.ProcessingStatus.COMPLETED,
          updatedById);
      long elapsedMs = statusUpdateStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
      // Status update failures are logged but do not change the OK result.
      if (!updateResult.isOk()) {
        Logger.error("Failed to batch update vector status for {} chunks in {} ms: {}",
            totalChunks, elapsedMs, updateResult.getStatus());
      } else {
        int rowsUpdated = updateResult.getValue();
        if (rowsUpdated != totalChunks) {
          Logger.warn("Batch vector status update affected {} of {} chunks in {} ms",
              rowsUpdated, totalChunks, elapsedMs);
        } else {
          Logger.debug("Batch vector status update succeeded for {} of {} chunks in {} ms",
              rowsUpdated, totalChunks, elapsedMs);
        }
      }
    }

    Logger.debug("Successfully computed and saved {} embeddings for memory {}",
        embeddings.size(), memoryId);
    handle.updateStatus("Sparse embeddings saved for memory " + memoryId + " ("
        + embeddings.size() + " vectors)");
    handle.maybeExtendLease();
    return Status.ok();
  }

  /**
   * Prints the Struct as protobuf JSON, reparses it with Jackson and normalizes the tree; a null
   * Struct gives null.
   */
  private @Nullable JsonNode convertStructToJsonNode(@Nullable Struct metadata)
      throws DocProcessingException {
    if (metadata == null) {
      return null;
    }

    try {
      String json = JsonFormat.printer().print(metadata);
      JsonNode node = JSON_MAPPER.readTree(json);

      return MetadataJsonNormalizer.normalize(node);
    } catch (InvalidProtocolBufferException | JsonProcessingException e) {
      Logger.error(e, "Failed to convert metadata struct to JSON");

      // Thrown rather than returned, so the failure leaves processMemory directly as INTERNAL.
      throw new DocProcessingException(Status.internal("Failed to convert metadata to JSON", e));
    }
  }

  /**
   * Sets the memory to COMPLETED using the updatedById captured when the memory was loaded at the
   * start of processMemory.
   */
  private StatusOr<Integer> markMemoryCompleted(Connection connection, Memory memory) {
    return Memories.updateProcessingStatus(
        connection,
        memory.memoryId(),
        Memory.ProcessingStatus.COMPLETED,
        memory.auditInfo().updatedById());
  }

  /**
   * Lets selectLogger return info or error logging behind one call shape.
   */
  @FunctionalInterface
  private interface LogSink {
    void log(String message, Object... args);
  }

  /**
   * Throwable-taking variant, used where the exception should accompany the message.
   */
  @FunctionalInterface
  private interface ThrowableLogSink {
    void log(Throwable throwable, String message, Object @Nullable ... args);
  }

  /**
   * Client-side errors log at info; a null status or any other status logs at error.
   */
  private static LogSink selectLogger(@Nullable Status status) {
    if (status != null && status.isClientSideError()) {
      return Logger::info;
    } else {
      return Logger::error;
    }
  }

  /**
   * The info branch drops the throwable, so client-side failures are logged without a stack trace.
   */
  private static ThrowableLogSink selectThrowableLogger(@Nullable Status status) {
    if (status != null && status.isClientSideError()) {
      return (t, m, a) -> Logger.info(m, a);
    } else {
      return Logger::error;
    }
  }
}
