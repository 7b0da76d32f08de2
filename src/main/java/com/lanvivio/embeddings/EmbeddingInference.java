package com.lanvivio.embeddings;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * API contract for embedding model inference services.
 * Provides functionality to convert text into vector embeddings.
 */
public interface EmbeddingInference {

  /**
   * A default blackhole callback that does nothing
   */
  ProgressCallback BLACKHOLE = (total, processed, batch, durationMs) -> {};

  /**
   * Per-call embedding entrypoint that allows callers to declare context.
   * Default implementation preserves existing behaviour by delegating to the
   * context-free {@link #embed(ProgressCallback, String...)} API.
   *
   * @param context          why this call is happening
   * @param progressCallback callback to report progress of this call
   * @param inputs           raw text inputs to embed (order preserved)
   * @return StatusOr containing list of dense embedding vectors
   */
  default StatusOr<List<DenseFloat32Vector>> embed(
      EmbeddingCallContext context,
      @Nullable ProgressCallback progressCallback,
      String... inputs) {
    // The context is dropped here. Implementations that act on it must override this method.
    return embed(progressCallback, inputs);
  }

  /**
   * The core embedding method, operates directly on text inputs and returns dense embeddings.
   * @param progressCallback the progress callback for this call
   * @param inputs           raw text inputs to embed (order preserved)
   * @return StatusOr containing list of dense embedding vectors
   */
  StatusOr<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback progressCallback,
      String... inputs);

  /**
   * This convenience method allows clients especially those who don't need to use progress callback.
   * @param embeddables to embed
   * @return StatusOr containing list of embedding vectors
   */
  default StatusOr<List<DenseFloat32Vector>> embed(String... embeddables) {
    // Through this path the core method always receives BLACKHOLE, never a null callback.
    return embed(BLACKHOLE, embeddables);
  }

  /** Convenience overload of {@link #embed(EmbeddingCallContext, ProgressCallback, String...)}. */
  default StatusOr<List<DenseFloat32Vector>> embed(
      EmbeddingCallContext context,
      String... embeddables) {
    return embed(context, BLACKHOLE, embeddables);
  }

  /**
   * Convenience method to allow using an Iterable<? extends CharSequence> for embeddables
   * @param progressCallback progress of this call
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting DenseFloat32Vector
   */
  default StatusOr<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> embeddables) {
    // For a List or other Collection, Java picks the more specific Collection overload, so this
    // path only serves plain Iterables. An Iterable has no known size, so elements are gathered
    // into a list first.
    final List<String> embeddablesList = new ArrayList<>();
    for (CharSequence chunk : embeddables) {
      // Null elements stay as null entries, which keeps every position matching the input order.
      embeddablesList.add(chunk != null ? chunk.toString() : null);
    }
    final String[] array = embeddablesList.toArray(new String[0]);
    return embed(progressCallback, array);
  }

  /**
   * Convenience method to allow using an Iterable<? extends CharSequence> for embeddables
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting DenseFloat32Vector
   */
  default StatusOr<List<DenseFloat32Vector>> embed(
      Iterable<? extends CharSequence> embeddables) {
    return embed(BLACKHOLE, embeddables);
  }

  /**
   * Context-aware convenience method operating on Iterable<? extends CharSequence>.
   */
  default StatusOr<List<DenseFloat32Vector>> embed(
      EmbeddingCallContext context,
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> embeddables) {
    // There is no context-aware Collection overload, so collections passed with a context also
    // take this path.
    final List<String> embeddablesList = new ArrayList<>();
    for (CharSequence chunk : embeddables) {
      embeddablesList.add(chunk != null ? chunk.toString() : null);
    }
    final String[] array = embeddablesList.toArray(new String[0]);
    return embed(context, progressCallback, array);
  }

  /**
   * Convenience method to allow using a Collection<? extends CharSequence> for embeddables
   * @param progressCallback progress of this call
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting DenseFloat32Vector
   */
  default StatusOr<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback progressCallback,
      Collection<? extends CharSequence> embeddables) {
    // Convert Collection directly to array
    final String[] array = new String[embeddables.size()];
    // The array is sized from size() before iterating. If the collection changes during iteration,
    // the index runs past the array or leaves trailing nulls.
    int i = 0;
    for (CharSequence chunk : embeddables) {
      // Null elements stay in place, as in the Iterable variant.
      array[i++] = chunk != null ? chunk.toString() : null;
    }
    return embed(progressCallback, array);
  }

  /**
   * Convenience method to allow using a Collection<? extends CharSequence> for embeddables
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting DenseFloat32Vector
   */
  default StatusOr<List<DenseFloat32Vector>> embed(
      Collection<? extends CharSequence> embeddables) {
    return embed(BLACKHOLE, embeddables);
  }

  // Sparse embedding methods (mirrors dense embedding API pattern)

  /**
   * The core sparse embedding method, operates directly on text inputs and returns sparse embeddings.
   * @param progressCallback the progress callback for this call
   * @param inputs           raw text inputs to embed (order preserved)
   * @return StatusOr containing list of sparse embedding vectors in canonical engine format
   */
  StatusOr<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback progressCallback,
      String... inputs);

  /** Context-aware sparse embedding method. */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(
      EmbeddingCallContext context,
      @Nullable ProgressCallback progressCallback,
      String... inputs) {
    // Sparse calls drop the context the same way dense calls do.
    return embedSparse(progressCallback, inputs);
  }

  /**
   * This convenience method allows clients especially those who don't need to use progress callback.
   * @param embeddables to embed
   * @return StatusOr containing list of sparse embedding vectors
   */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(String... embeddables) {
    return embedSparse(BLACKHOLE, embeddables);
  }

  /** Convenience overload for embedSparse with context. */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(
      EmbeddingCallContext context,
      String... embeddables) {
    return embedSparse(context, BLACKHOLE, embeddables);
  }

  /**
   * Convenience method to allow using an Iterable<? extends CharSequence> for embeddables
   * @param progressCallback progress of this call
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting SparseFloat32Vector
   */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> embeddables) {
    // Same conversion as the dense Iterable variant: null elements keep their position.
    final List<String> embeddablesList = new ArrayList<>();
    for (CharSequence chunk : embeddables) {
      embeddablesList.add(chunk != null ? chunk.toString() : null);
    }
    final String[] array = embeddablesList.toArray(new String[0]);
    return embedSparse(progressCallback, array);
  }

  /**
   * Convenience method to allow using an Iterable<? extends CharSequence> for embeddables
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting SparseFloat32Vector
   */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(
      Iterable<? extends CharSequence> embeddables) {
    return embedSparse(BLACKHOLE, embeddables);
  }

  /**
   * Context variant for Iterable-based sparse embed calls.
   */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(
      EmbeddingCallContext context,
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> embeddables) {
    // Any collection passed together with a context arrives here.
    final List<String> embeddablesList = new ArrayList<>();
    for (CharSequence chunk : embeddables) {
      embeddablesList.add(chunk != null ? chunk.toString() : null);
    }
    final String[] array = embeddablesList.toArray(new String[0]);
    return embedSparse(context, progressCallback, array);
  }

  /**
   * Convenience method to allow using a Collection<? extends CharSequence> for embeddables
   * @param progressCallback progress of this call
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting SparseFloat32Vector
   */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback progressCallback,
      Collection<? extends CharSequence> embeddables) {
    // Convert Collection directly to array
    final String[] array = new String[embeddables.size()];
    // Same size() precondition as the dense Collection variant.
    int i = 0;
    for (CharSequence chunk : embeddables) {
      array[i++] = chunk != null ? chunk.toString() : null;
    }
    return embedSparse(progressCallback, array);
  }

  /**
   * Convenience method to allow using a Collection<? extends CharSequence> for embeddables
   * @param embeddables to embed
   * @return a StatusOr containing the list of resulting SparseFloat32Vector
   */
  default StatusOr<List<SparseFloat32Vector>> embedSparse(
      Collection<? extends CharSequence> embeddables) {
    return embedSparse(BLACKHOLE, embeddables);
  }

  /**
   * Callback functional interface that reports a processed count after processing has finished (if non-null)
   * This approach relies on
   * <ul>
   *   <li>All implementations making a call to update before they release control of the call</li>
   *   <li>All implementations will use some common sense in batching its calls</li>
   *   <li>All implementations will call only when a successful request is made, in particular, no counts are reported on error</li>
   * </ul>
   *
   * Implementations <b>can call this sparingly</b> (e.g., one call on a buffer rather than one call on each entry)
   */
  interface ProgressCallback {
    /**
     * The callback
     * @param total the total number of embeddables requested in this call, when the embedding operation returns either successfully or with a Status error
     *              This count may be affected by partition splits, so this is the count of the original embeddables in the original embeddable list
     * @param processed number of processed embeddables since the last callback invocation, no matter if successful or not. Processing may happen out of order.
     * @param batchSize size of the most recent batch
     * @param totalDurationMs total duration of this embedding request, so every call to this method will have the same durationMs argument
     */
    void onProcessed(int total, int processed, int batchSize, long totalDurationMs);
  }
}
