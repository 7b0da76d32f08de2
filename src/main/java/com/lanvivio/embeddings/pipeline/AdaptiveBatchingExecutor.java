/*
 * Embeds an ordered list of texts by tagging each with its position, cutting the list into
 * fixed-size chunks and sending the chunks through the delegate executor in waves. Before each
 * wave the batcher may reshape the pending chunks, given the exception from the previous wave,
 * which is null on the first wave. Results go into one shared array by original position. Chunks
 * that succeed in an earlier wave are kept, and only the failed chunk and the chunks after it
 * carry into the next wave. A failure the constraint detector does not class as retryable ends the
 * call at once with that status.
 */
package com.lanvivio.embeddings.pipeline;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.EmbeddingInference;
import com.lanvivio.embeddings.pipeline.batching.Batcher;
import com.lanvivio.vector.DenseFloat32Vector;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Turns the static batching plan produced by {@link Batcher} into an adaptive execution loop. When
 * a batch succeeds, results are slotted back into their original ordinal positions; if a batch
 * still fails because of provider constraints, this executor asks the batching strategy to replan
 * the remaining work using the most recent failure context before retrying.
 */
public final class AdaptiveBatchingExecutor {

  /**
   * Gives Logger::info and Logger::error one common type, so selectLogger can choose the log level
   * for a permanent failure at runtime.
   */
  @FunctionalInterface
  private interface LogSink {
    void log(String format, Object... args);
  }

  private final BatchEmbeddingExecutor delegate;
  /**
   * Regroups the pending batches before each wave, given the last constraint exception or null.
   */
  private final Batcher batcher;
  /**
   * Decides which failure statuses lead to another wave and turns them into the exception that is
   * passed to the batcher.
   */
  private final BatchConstraintDetector constraintDetector;
  /**
   * Sets the chunk size for the first slicing only; later waves use whatever grouping the batcher
   * returns.
   */
  private final int initialMaxBatchSize;
  /**
   * Caps the number of waves, counting the first one; reaching it with batches still pending gives
   * an INVALID_ARGUMENT status.
   */
  private final int maxAdaptiveAttempts;

  /**
   * Construct the adaptive execution helper.
   *
   * @param delegate the downstream executor that performs the actual batch call.
   * @param batcher batching strategy used to chunk work and replan failures.
   * @param constraintDetector logic that classifies failure statuses for adaptive retries.
   * @param initialMaxBatchSize default upper bound used when slicing the input list.
   * @param maxAdaptiveAttempts maximum number of adaptive retry waves.
   */
  public AdaptiveBatchingExecutor(
      final BatchEmbeddingExecutor delegate,
      final Batcher batcher,
      final BatchConstraintDetector constraintDetector,
      final int initialMaxBatchSize,
      final int maxAdaptiveAttempts) {
    // Both values must be at least 1: a chunk size of zero would stop the chunking loop from
    // advancing, and zero attempts would run no wave.
    if (initialMaxBatchSize <= 0) {
      throw new IllegalArgumentException("initialMaxBatchSize must be positive");
    }
    if (maxAdaptiveAttempts <= 0) {
      throw new IllegalArgumentException("maxAdaptiveAttempts must be positive");
    }
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    this.batcher = Objects.requireNonNull(batcher, "batcher");
    this.constraintDetector = Objects.requireNonNull(constraintDetector, "constraintDetector");
    this.initialMaxBatchSize = initialMaxBatchSize;
    this.maxAdaptiveAttempts = maxAdaptiveAttempts;
  }

  /**
   * Embed the complete list of inputs using the adaptive executor.
   *
   * @param texts ordered list of input strings; entries may be {@code null}.
   * @param progressCallback optional progress sink notified after each successful batch.
   * @return embeddings in the same order as {@code texts} or an error status.
   */
  public com.lanvivio.common.status.StatusOr<List<DenseFloat32Vector>> embedAll(
      final List<@Nullable String> texts,
      final EmbeddingInference.@Nullable ProgressCallback progressCallback) {
    // Empty input returns an empty list without calling the batcher or the delegate.
    Objects.requireNonNull(texts, "texts");
    if (texts.isEmpty()) {
      return com.lanvivio.common.status.StatusOr.ofValue(Collections.emptyList());
    }

    // Pairs each text with its index, so results can be written back in input order however the
    // batcher regroups the items.
    final Batcher.BatchedString[] allStrings = createBatchedStrings(texts);
    final List<Batcher.BatchedString[]> initialBatches =
        chunkBatchedStrings(allStrings, this.initialMaxBatchSize);
    final int totalItems = allStrings.length;
    // Holds result slots indexed by original position; each slot is filled when its batch succeeds
    // and stays filled across waves.
    final DenseFloat32Vector[] finalResults = new DenseFloat32Vector[totalItems];
    final Stopwatch totalTimer = Stopwatch.createStarted();

    Logger.info("Starting adaptive embedding for {} items", totalItems);

    List<Batcher.BatchedString[]> currentBatches = initialBatches;
    // Null on the first wave, so the batcher first sees the initial chunks with no failure
    // context.
    Exception lastException = null;
    int totalNumEmbedded = 0;

    for (int attempt = 1; attempt <= this.maxAdaptiveAttempts; attempt++) {
      final List<Batcher.BatchedString[]> optimizedBatches =
          this.batcher.getBatches(currentBatches, lastException);

      // An empty plan ends the loop early and falls through to the success path with the slots
      // filled so far.
      if (optimizedBatches.isEmpty()) {
        Logger.debug("No batches to process during adaptive attempt {}", attempt);
        break;
      }

      Logger.info("Adaptive attempt {}/{}: processing {} batches",
          attempt, this.maxAdaptiveAttempts, optimizedBatches.size());

      final List<Batcher.BatchedString[]> remainingBatches = new ArrayList<>();
      Exception currentException = null;

      // Batches run one at a time in list order, and the first retryable failure ends this wave.
      for (int i = 0; i < optimizedBatches.size(); i++) {
        final Batcher.BatchedString[] batch = optimizedBatches.get(i);

        Logger.debug("Processing batch {}/{} ({} items)", i + 1, optimizedBatches.size(), batch.length);

        final Stopwatch batchTimer = Stopwatch.createStarted();
        com.lanvivio.common.status.StatusOr<List<DenseFloat32Vector>> result =
            this.delegate.embedBatch(extractTexts(batch));
        batchTimer.stop();
        final long batchDurationMs = batchTimer.elapsed(TimeUnit.MILLISECONDS);

        if (result.isNotOk()) {
          final Status status = result.getStatus();
          // A retryable constraint defers this batch and every later one to the next wave; batches
          // that already finished in this wave stay recorded.
          if (this.constraintDetector.isRetryableConstraint(status)) {
            Logger.warn(
                "✗ Batch {}/{} failed ({} items, {}ms): {} - will retry with adjusted batches",
                i + 1, optimizedBatches.size(), batch.length, batchDurationMs, status.getMessage());
            remainingBatches.add(batch);
            currentException = this.constraintDetector.asBatchingException(status);
            // Copies the untried tail, so it is replanned together with the failed batch.
            for (int j = i + 1; j < optimizedBatches.size(); j++) {
              remainingBatches.add(optimizedBatches.get(j));
            }
            Logger.debug(
                "Queued {} remaining batches for reprocessing after constraint failure",
                optimizedBatches.size() - i - 1);
            break;
          }

          // Permanent failure that cannot be retried through adaptive batching.
          final LogSink logger = selectLogger(status);
          logger.log(
              "✗ Batch {}/{} failed permanently ({} items, {}ms): {}",
              i + 1,
              optimizedBatches.size(),
              batch.length,
              batchDurationMs,
              Objects.requireNonNullElse(status.getMessage(), "Unknown error"));
          // Any other failure returns its status directly, and the vectors already stored for
          // earlier batches are discarded.
          return com.lanvivio.common.status.StatusOr.ofStatus(status);
        }

        final List<DenseFloat32Vector> vectors = result.getValue();
        // The delegate's vectors must match the batch's texts one to one; vector k goes into the
        // slot of item k's original index, so a batch holding indices 8 and 9 fills slots 8 and 9.
        for (int k = 0; k < batch.length; k++) {
          final Batcher.BatchedString item = batch[k];
          finalResults[item.originalIndex()] = vectors.get(k);
        }
        totalNumEmbedded += batch.length;

        // Counts completed items across all waves, so for example 250 of 1000 gives 25.0;
        // Locale.US keeps a dot as the decimal separator.
        final double progressPlain = 100.0 * totalNumEmbedded / totalItems;
        final String progressPercent = String.format(Locale.US, "%.1f", progressPlain);
        Logger.info("✓ Batch {}/{} completed ({} items, {}ms) - Progress: {}/{} ({}%)",
            i + 1,
            optimizedBatches.size(),
            batch.length,
            batchDurationMs,
            totalNumEmbedded,
            totalItems,
            progressPercent);

        // The callback receives this batch's size, the running total, the item count and the
        // milliseconds since embedAll began.
        if (progressCallback != null) {
          final long callbackDurationMs = totalTimer.elapsed(TimeUnit.MILLISECONDS);
          progressCallback.onProcessed(
              batch.length, totalNumEmbedded, totalItems, callbackDurationMs);
        }
      }

      // No deferred batches means every batch in this wave succeeded.
      if (remainingBatches.isEmpty()) {
        Logger.debug("All batches completed successfully during adaptive attempt {}", attempt);
        break;
      }

      // On the last allowed wave with work still pending, the call fails with INVALID_ARGUMENT and
      // carries the last constraint message.
      if (attempt == this.maxAdaptiveAttempts) {
        Logger.info("Failed to process batches after {} adaptive attempts. Last error: {}",
            this.maxAdaptiveAttempts,
            (currentException != null ? currentException.getMessage() : "unknown"));
        return com.lanvivio.common.status.StatusOr.ofStatus(
            Status.of(
                StatusCode.INVALID_ARGUMENT,
                "Failed to process batches after "
                    + this.maxAdaptiveAttempts
                    + " adaptive attempts. Last error: "
                    + (currentException != null ? currentException.getMessage() : "unknown")));
      }

      // Only the deferred batches and their exception move on to the next wave.
      currentBatches = remainingBatches;
      lastException = currentException;
      Logger.info("Retrying {} batches after adaptive resize", remainingBatches.size());
    }

    totalTimer.stop();
    final long totalDuration = totalTimer.elapsed(TimeUnit.MILLISECONDS);
    Logger.info("Adaptive embedding completed: {}/{} items in {}ms",
        totalNumEmbedded, totalItems, totalDuration);

    // Copies the slot array into a new list in input order.
    final List<DenseFloat32Vector> orderedResults = new ArrayList<>(finalResults.length);
    orderedResults.addAll(Arrays.asList(finalResults));
    return com.lanvivio.common.status.StatusOr.ofValue(orderedResults);
  }

  /**
   * Builds one BatchedString per text, with its position as the index; null texts are kept as they
   * are.
   */
  private static Batcher.BatchedString[] createBatchedStrings(final List<@Nullable String> texts) {
    final Batcher.BatchedString[] batchedStrings = new Batcher.BatchedString[texts.size()];
    for (int i = 0; i < texts.size(); i++) {
      batchedStrings[i] = new Batcher.BatchedString(i, texts.get(i));
    }
    return batchedStrings;
  }

  /**
   * Slices the input into consecutive runs of maxBatchSize with a shorter last run: 10 items with
   * size 4 give runs of 4, 4 and 2.
   */
  private static ImmutableList<Batcher.BatchedString[]> chunkBatchedStrings(final Batcher.BatchedString[] allStrings,
      final int maxBatchSize) {

    if (allStrings.length == 0) {
      return ImmutableList.of();
    }

    final ImmutableList.Builder<Batcher.BatchedString[]> batches = ImmutableList.builder();
    for (int i = 0; i < allStrings.length; i += maxBatchSize) {
      final int end = Math.min(i + maxBatchSize, allStrings.length);
      final Batcher.BatchedString[] chunk = Arrays.copyOfRange(allStrings, i, end);
      batches.add(chunk);
    }

    return batches.build();
  }

  /**
   * Unwraps the texts in batch order, so the delegate's output order matches the batch's item
   * order.
   */
  private static List<String> extractTexts(final Batcher.BatchedString[] batch) {
    final List<String> texts = new ArrayList<>(batch.length);
    for (final Batcher.BatchedString item : batch) {
      texts.add(item.value());
    }
    return texts;
  }

  /**
   * Logs client-side errors at info and all others, including a null status, at error.
   */
  private static LogSink selectLogger(@Nullable final Status status) {
    if (status != null && status.isClientSideError()) {
      return Logger::info;
    }
    return Logger::error;
  }
}
