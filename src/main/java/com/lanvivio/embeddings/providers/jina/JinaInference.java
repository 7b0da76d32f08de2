/*
 * Public dense-embedding entry point for Jina, which sends texts through an adaptive batching
 * executor that wraps a retrying executor around JinaBatchTransport. The constructor builds this
 * stack once, after setting every field it reads, and every embed call reuses it. Sparse requests
 * always return UNIMPLEMENTED.
 */
package com.lanvivio.embeddings.providers.jina;

import ai.melteria.jina4j.client.api.EmbeddingsApi;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.EmbeddingInference;
import com.lanvivio.embeddings.pipeline.AdaptiveBatchingExecutor;
import com.lanvivio.embeddings.pipeline.BatchConstraintDetector;
import com.lanvivio.embeddings.pipeline.BatchEmbeddingExecutor;
import com.lanvivio.embeddings.pipeline.ExponentialBackoffRetryPolicy;
import com.lanvivio.embeddings.pipeline.RetryPolicy;
import com.lanvivio.embeddings.pipeline.RetryingBatchExecutor;
import com.lanvivio.embeddings.pipeline.batching.AdaptiveBatcher;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class JinaInference implements EmbeddingInference {

  /**
   * Starting batch size limit given to AdaptiveBatchingExecutor, together with the cap on adaptive
   * attempts.
   */
  private static final int MAX_INITIAL_BATCH_SIZE = 512;
  private static final int MAX_ADAPTIVE_ATTEMPTS = 4;
  private static final Duration RETRY_INITIAL_DELAY = Duration.ofSeconds(1);
  private static final Duration RETRY_MAX_DELAY = Duration.ofSeconds(30);

  private final EmbeddingsApi embeddingsApi;
  private final String model;
  private final java.net.URI baseUri;
  private final @Nullable Integer outputDimension;
  private final AdaptiveBatchingExecutor adaptiveExecutor;

  public JinaInference(java.net.URI baseUri,
                       String model,
                       @Nullable Integer outputDimension,
                       EmbeddingsApi embeddingsApi) {
    this.baseUri = Objects.requireNonNull(baseUri, "baseUri");
    this.model = requireModel(model);
    this.outputDimension = outputDimension;
    this.embeddingsApi = Objects.requireNonNull(embeddingsApi, "embeddingsApi");
    // This must run last, because createAdaptiveExecutor reads embeddingsApi, model and
    // outputDimension, which would still be null if it ran earlier.
    this.adaptiveExecutor = createAdaptiveExecutor();
  }

  @Override
  public StatusOr<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback callback, @Nullable String... texts) {
    // A null or empty varargs array returns an empty list without contacting the service, while
    // null elements inside a non-empty array are passed on.
    if (texts == null || texts.length == 0) {
      return StatusOr.ofValue(Collections.emptyList());
    }
    return adaptiveExecutor.embedAll(Arrays.asList(texts), callback);
  }

  @Override
  public StatusOr<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback callback, @Nullable String... texts) {
    return StatusOr.ofStatus(
        Status.of(StatusCode.UNIMPLEMENTED, "Sparse embeddings are not supported."));
  }

  public String getModel() {
    return model;
  }

  public java.net.URI getBaseUri() {
    return baseUri;
  }

  public @Nullable Integer getOutputDimension() {
    return outputDimension;
  }

  private AdaptiveBatchingExecutor createAdaptiveExecutor() {
    BatchEmbeddingExecutor transport = new JinaBatchTransport(embeddingsApi, model, outputDimension);
    RetryPolicy retryPolicy = createRetryPolicy();
    BatchEmbeddingExecutor retrying = new RetryingBatchExecutor(transport, retryPolicy);
    AdaptiveBatcher batcher = new AdaptiveBatcher();
    BatchConstraintDetector detector = new JinaBatchConstraintDetector();

    return new AdaptiveBatchingExecutor(
        retrying,
        batcher,
        detector,
        MAX_INITIAL_BATCH_SIZE,
        MAX_ADAPTIVE_ATTEMPTS
    );
  }

  /**
   * Retries only RESOURCE_EXHAUSTED, which JinaBatchTransport produces for HTTP 402 and 429. The
   * delay starts at one second and is capped at thirty seconds.
   */
  private RetryPolicy createRetryPolicy() {
    return new ExponentialBackoffRetryPolicy(
        2,
        RETRY_INITIAL_DELAY,
        RETRY_MAX_DELAY,
        status -> status.getCode() == StatusCode.RESOURCE_EXHAUSTED);
  }

  /**
   * Blank names such as "  " are rejected, but a non-blank name is stored untrimmed and is not
   * checked against JinaEmbeddingModel.
   */
  private static String requireModel(String model) {
    if (model == null || model.trim().isEmpty()) {
      throw new IllegalArgumentException("Model must not be null or empty");
    }
    return model;
  }
}
