/*
 * Wraps an embedding executor so a batch first goes out with the dimensions parameter and, when
 * the provider rejects that parameter, is resent through a dimensionless executor.
 * EmbedderCapabilityProbe links each call to the shared DynamicallyDetectedCapabilities cache. A
 * cached rejection sends later batches straight to the fallback until the cache's TTL lapses, and
 * a new rejection records one. The fallback executor is fetched from the supplier on each use
 * rather than held.
 */
package com.lanvivio.embeddings.providers.openai;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.pipeline.BatchEmbeddingExecutor;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import org.tinylog.Logger;

/**
 * Batch transport decorator that dynamically adjusts dimension support based on API responses.
 *
 * <p>If the API rejects the dimensions parameter, subsequent calls for the same embedder instance
 * will omit it.
 */
final class CapabilityAwareBatchTransport implements BatchEmbeddingExecutor {

  private final BatchEmbeddingExecutor delegate;
  private final EmbedderCapabilityProbe embedderProbe;
  private final Supplier<BatchEmbeddingExecutor> dimensionlessTransportSupplier;

  CapabilityAwareBatchTransport(
      BatchEmbeddingExecutor delegate,
      EmbedderCapabilityProbe embedderProbe,
      Supplier<BatchEmbeddingExecutor> dimensionlessTransportSupplier) {
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    this.embedderProbe = Objects.requireNonNull(embedderProbe, "embedderProbe");
    this.dimensionlessTransportSupplier =
        Objects.requireNonNull(dimensionlessTransportSupplier, "dimensionlessTransportSupplier");
  }

  @Override
  public StatusOr<List<DenseFloat32Vector>> embedBatch(List<String> texts) {
    // A null context id is never recorded, so for such a probe every batch tries the delegate
    // first and may fall back each time.
    if (!embedderProbe.shouldSendDimensions()) {
      Logger.debug(
          "Skipping dimensions for embedder {} due to cached unsupported capability",
          embedderProbe.contextId());
      return dimensionlessTransportSupplier.get().embedBatch(texts);
    }

    StatusOr<List<DenseFloat32Vector>> result = delegate.embedBatch(texts);

    if (isDimensionsUnsupported(result)) {
      Logger.info(
          "Detected dimensions unsupported for embedder {}; marking cache and retrying without dimensions",
          embedderProbe.contextId());
      embedderProbe.markDimensionsUnsupported();
      // The retry happens once, and its result is returned as is, whether it succeeds or fails.
      return dimensionlessTransportSupplier.get().embedBatch(texts);
    }

    return result;
  }

  private boolean isDimensionsUnsupported(StatusOr<?> result) {
    if (result.isOk()) {
      return false;
    }
    Status status = result.getStatus();
    if (status.getCode() != StatusCode.INVALID_ARGUMENT) {
      return false;
    }
    String message = status.getMessage();
    if (message == null) {
      return false;
    }
    String normalized = message.toLowerCase(java.util.Locale.ROOT);
    // Both words must appear, in any case. For example, "Invalid request parameters: Unrecognized
    // request argument supplied: dimensions" from OpenAIBatchTransport's bad-request mapping
    // matches, while other INVALID_ARGUMENT failures pass through unchanged.
    return normalized.contains("unrecognized") && normalized.contains("dimensions");
  }
}
