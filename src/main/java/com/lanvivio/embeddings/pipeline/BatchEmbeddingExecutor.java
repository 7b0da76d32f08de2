package com.lanvivio.embeddings.pipeline;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.List;

/**
 * Minimal embedding client abstraction that hides provider specific capabilities behind a single
 * batch-oriented method. Implementations typically wrap a concrete embedding service client and
 * translate provider exceptions into {@link com.lanvivio.common.status.Status} instances.
 */
public interface BatchEmbeddingExecutor {

  /**
   * Embed the provided batch of texts and return the resulting vectors in the same order.
   *
   * @param texts ordered collection of input strings; must not be {@code null}.
   * @return successful result with one vector per input or an error status describing the failure.
   */
  StatusOr<List<DenseFloat32Vector>> embedBatch(List<String> texts);
}
