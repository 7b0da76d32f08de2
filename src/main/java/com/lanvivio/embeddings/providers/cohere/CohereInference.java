package com.lanvivio.embeddings.providers.cohere;

import ai.melteria.cohere4j.client.ApiClient;
import ai.melteria.cohere4j.client.api.DefaultApi;
import ai.melteria.cohere4j.client.model.EmbedInputType;
import ai.melteria.cohere4j.client.model.Embedv2Request;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.EmbeddingCallContext;
import com.lanvivio.embeddings.EmbeddingInference;
import com.lanvivio.embeddings.pipeline.AdaptiveBatchingExecutor;
import com.lanvivio.embeddings.pipeline.BatchConstraintDetector;
import com.lanvivio.embeddings.pipeline.BatchEmbeddingExecutor;
import com.lanvivio.embeddings.pipeline.ExponentialBackoffRetryPolicy;
import com.lanvivio.embeddings.pipeline.RetryPolicy;
import com.lanvivio.embeddings.pipeline.RetryingBatchExecutor;
import com.lanvivio.embeddings.pipeline.batching.AdaptiveBatcher;
import com.lanvivio.embeddings.pipeline.batching.Batcher;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Embedding adapter for Cohere's v2 embeddings REST endpoint.
 *
 * <p>Only dense text embeddings are supported. Instances reuse adaptive batching executors keyed by
 * Cohere input types.</p>
 */
public final class CohereInference implements EmbeddingInference {

    /** Base URI used when constructing {@link CohereInference}. */
    private static final URI DEFAULT_BASE_URI = URI.create("https://api.cohere.com");
    /** Maximum batch size used for initial adaptive batching. */
    private static final int MAX_INITIAL_BATCH_SIZE = 96;
    private static final int MAX_ADAPTIVE_ATTEMPTS = 4;

    // Retry configuration
    private static final Duration RETRY_INITIAL_DELAY = Duration.ofSeconds(1);
    private static final Duration RETRY_MAX_DELAY = Duration.ofSeconds(60);

    private final DefaultApi client;
    private final URI baseUri;
    private final String model;
    private final String clientName;
    private final EmbedInputType inputType;
    private final Integer outputDimension;
    private final Integer maxTokens;
    private final Embedv2Request.TruncateEnum truncateStrategy;
    /**
     * One adaptive executor per input type, built on first use and reused afterwards. The
     * concurrent map lets parallel calls share it.
     */
    private final Map<EmbedInputType, AdaptiveBatchingExecutor> adaptiveExecutors;

    /**
     * Creates an adapter with defaults for input type and dimension.
     *
     * @param apiKey Cohere bearer token
     * @param model provider model identifier
     * @throws IllegalArgumentException when the key is blank
     */
    public CohereInference(final String apiKey, final String model) {
        // Uses SEARCH_DOCUMENT and leaves every optional setting null, so the provider defaults
        // apply and truncation becomes END.
        this(DEFAULT_BASE_URI, apiKey, model, EmbedInputType.SEARCH_DOCUMENT, null, null, null, null);
    }

    /**
     * Creates an adapter with explicit input type and output dimension settings.
     *
     * @param apiKey Cohere bearer token
     * @param model provider model identifier
     * @param inputType desired Cohere input type enum
     * @param outputDimension optional egress dimension or {@code null} for provider default
     */
    public CohereInference(
            final String apiKey,
            final String model,
            final EmbedInputType inputType,
            final @Nullable Integer outputDimension) {
        this(DEFAULT_BASE_URI, apiKey, model, inputType, outputDimension, null, null, null);
    }

    /**
     * Creates an adapter that targets a custom base URI.
     *
     * @param baseUri Cohere API base URI (must not be {@code null})
     * @param apiKey Cohere bearer token
     * @param model provider model identifier
     */
    public CohereInference(final URI baseUri, final String apiKey, final String model) {
        this(baseUri, apiKey, model, EmbedInputType.SEARCH_DOCUMENT, null, null, null, null);
    }

    /**
     * Primary constructor that validates inputs and initializes transports.
     *
     * @param baseUri Cohere API base URI
     * @param apiKey Cohere bearer token
     * @param model provider model identifier
     * @param inputType desired Cohere input type
     * @param outputDimension optional egress dimension or {@code null} for provider default
     * @param maxTokens optional max tokens per input or {@code null} for provider default
     * @param truncateStrategy optional truncation strategy or {@code null} for provider default
     * @param clientName optional client name or {@code null}
     */
    public CohereInference(
            final URI baseUri,
            final @Nullable String apiKey,
            final @Nullable String model,
            final @Nullable EmbedInputType inputType,
            final @Nullable Integer outputDimension,
            final @Nullable Integer maxTokens,
            final Embedv2Request.@Nullable TruncateEnum truncateStrategy,
            final @Nullable String clientName) {
        this.baseUri = Objects.requireNonNull(baseUri, "baseUri");
        // A blank key is rejected, but a key that passes is sent untrimmed.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API key must not be null or empty");
        }
        // The model is stored untrimmed, so an id with padding finds no profile and skips the
        // checks below.
        if (model == null || model.trim().isEmpty()) {
            throw new IllegalArgumentException("Model must not be null or empty");
        }
        this.model = model;
        this.inputType = Objects.requireNonNull(inputType, "inputType");

        if (outputDimension != null && outputDimension <= 0) {
            throw new IllegalArgumentException("outputDimension must be positive when provided");
        }

        // Unknown model ids get no profile. They are then accepted with any positive dimension and
        // token values.
        final CohereEmbeddingModel profile = CohereEmbeddingModel.forModelId(model);

        // Validate maxTokens at construction boundary
        if (maxTokens != null && maxTokens <= 0) {
            throw new IllegalArgumentException("maxTokens must be positive when provided");
        }

        // For example, embed-v4.0 with 768 is rejected. A null dimension always passes because the
        // model default applies.
        if (profile != null && !profile.supportsOutputDimension(outputDimension)) {
            throw new IllegalArgumentException("Model "
                    + model
                    + " supports output dimensions "
                    + profile.supportedDimensions()
                    + " (received "
                    + outputDimension
                    + ")");
        }

        // MaxTokens <= model max limit (only if profile known)
        if (profile != null && maxTokens != null && maxTokens > profile.maxTokens()) {
            // For example, embed-english-v3.0 allows at most 512, so 1000 is rejected here before
            // any request is sent.
            throw new IllegalArgumentException(
                    "maxTokens " + maxTokens + " exceeds the documented limit of " + profile.maxTokens() + " for model "
                            + model);
        }

        this.outputDimension = outputDimension;
        this.maxTokens = maxTokens;
        // A null strategy becomes END, so every request carries an explicit truncate setting.
        this.truncateStrategy = truncateStrategy != null ? truncateStrategy : Embedv2Request.TruncateEnum.END;
        // Surrounding whitespace is stripped, and a blank name is stored as null.
        this.clientName =
                (clientName != null && !clientName.trim().isEmpty()) ? clientName.trim() : null;

        // Initialize Cohere4j client
        final ApiClient apiClient = new ApiClient();
        // One client is built here and shared by every executor this instance creates.
        apiClient.setBasePath(baseUri.toString());
        apiClient.setBearerToken(apiKey);
        this.client = new DefaultApi(apiClient);

        this.adaptiveExecutors = new ConcurrentHashMap<>();
    }

    @Override
    public StatusOr<List<DenseFloat32Vector>> embed(
            final EmbeddingInference.@Nullable ProgressCallback callback, final @Nullable String @Nullable... texts) {
        // Null or empty input returns an empty list without creating an executor.
        if (texts == null || texts.length == 0) {
            return StatusOr.ofValue(Collections.emptyList());
        }
        // Calls without a context always use the configured input type.
        return executorForInputType(inputType).embedAll(Arrays.asList(texts), callback);
    }

    @Override
    public StatusOr<List<DenseFloat32Vector>> embed(
            final EmbeddingCallContext context,
            final EmbeddingInference.@Nullable ProgressCallback callback,
            final @Nullable String @Nullable... texts) {
        if (texts == null || texts.length == 0) {
            return StatusOr.ofValue(Collections.emptyList());
        }
        // A QUERY or INDEXING context overrides the configured input type for this call only.
        final EmbedInputType resolvedInputType = resolveInputType(context);
        return executorForInputType(resolvedInputType).embedAll(Arrays.asList(texts), callback);
    }

    @Override
    public StatusOr<List<SparseFloat32Vector>> embedSparse(
            final EmbeddingInference.@Nullable ProgressCallback callback, final @Nullable String @Nullable... texts) {
        // Always unimplemented, whatever the input. This adapter yields dense vectors only.
        return StatusOr.ofStatus(Status.unimplemented("Sparse embeddings are not supported."));
    }

    /**
     * Returns the configured embedding model identifier.
     *
     * @return embedding model string (e.g. {@code embed-v4.0})
     */
    public String getModel() {
        return model;
    }

    /**
     * Returns the configured Cohere base URI.
     *
     * @return non-null Cohere API base endpoint
     */
    public URI getBaseUri() {
        return baseUri;
    }

    /**
     * Returns the input type currently used by the adapter.
     *
     * @return Cohere input type emitted on each HTTP request
     */
    public EmbedInputType getInputType() {
        return inputType;
    }

    /**
     * Returns the configured output dimension override, if any.
     *
     * @return optional dimension or {@code null} when provider default is retained
     */
    public @Nullable Integer getOutputDimension() {
        return outputDimension;
    }

    /**
     * Splits {@link Batcher.BatchedString} array into chunks no larger than {@code maxBatchSize}.
     *
     * @param batchedStrings source array (may be {@code null} or empty)
     * @param maxBatchSize maximum number of entries per chunk (must be positive)
     * @return immutable list of chunk arrays; empty when input is empty
     */
    public static List<Batcher.BatchedString[]> chunkBatchedStrings(
            final Batcher.@Nullable BatchedString[] batchedStrings, final int maxBatchSize) {
        // Null or empty input returns an empty list even when maxBatchSize is not positive.
        if (batchedStrings == null || batchedStrings.length == 0) {
            return List.of();
        }
        if (maxBatchSize <= 0) {
            throw new IllegalArgumentException("maxBatchSize must be positive");
        }
        final List<Batcher.BatchedString[]> batches = new ArrayList<>();
        for (int start = 0; start < batchedStrings.length; start += maxBatchSize) {
            // For example, 200 entries with size 96 give chunks of 96, 96 and 8.
            final int end = Math.min(start + maxBatchSize, batchedStrings.length);
            batches.add(Arrays.copyOfRange(batchedStrings, start, end));
        }
        // The outer list is immutable. Each chunk is a fresh array, but the entries inside are
        // shared with the source.
        return List.copyOf(batches);
    }

    /**
     * Creates a wrapped adaptive executor (internal).
     */
    private AdaptiveBatchingExecutor createAdaptiveExecutor(final EmbedInputType inputTypeForExecutor) {
        // Create transport layer
        final BatchEmbeddingExecutor transport = new CohereBatchTransport(
                client, model, inputTypeForExecutor, outputDimension, maxTokens, truncateStrategy, clientName);

        // Wrap with retry
        final RetryPolicy retryPolicy = createRetryPolicy();
        // Retry wraps the transport, and the adaptive executor wraps retry, so the retry policy
        // applies to each batch call.
        final BatchEmbeddingExecutor retrying = new RetryingBatchExecutor(transport, retryPolicy);

        // Create adaptive batcher and constraint detector
        final AdaptiveBatcher batcher = new AdaptiveBatcher();
        // The detector relies on the ApiException cause that the transport's status mapping keeps.
        final BatchConstraintDetector detector = new CohereBatchConstraintDetector();

        // Assemble adaptive orchestrator
        return new AdaptiveBatchingExecutor(retrying, batcher, detector, MAX_INITIAL_BATCH_SIZE, MAX_ADAPTIVE_ATTEMPTS);
    }

    /** Creates the shared retry policy used across executors. */
    private RetryPolicy createRetryPolicy() {
        // The retried codes come from HTTP 429, 499, 503, 504 and any unlisted code. The same
        // policy is used for every input type.
        return new ExponentialBackoffRetryPolicy(
                3,
                RETRY_INITIAL_DELAY,
                RETRY_MAX_DELAY,
                status -> {
                    final StatusCode code = status.getCode();
                    return code == StatusCode.RESOURCE_EXHAUSTED
                            || code == StatusCode.UNAVAILABLE
                            || code == StatusCode.ABORTED
                            || code == StatusCode.DEADLINE_EXCEEDED;
                });
    }

    private AdaptiveBatchingExecutor executorForInputType(final EmbedInputType inputTypeForCall) {
        final EmbedInputType effectiveType = inputTypeForCall;
        // computeIfAbsent on a ConcurrentHashMap builds each type's executor at most once.
        return adaptiveExecutors.computeIfAbsent(effectiveType, this::createAdaptiveExecutor);
    }

/**
 * A null context falls back to the configured input type. The switch has no default, so a new
 * EmbeddingCallContext constant must be mapped here before this compiles.
 */
private EmbedInputType resolveInputType(final @Nullable EmbeddingCallContext context) {
    if (context == null) {
        return inputType;
    }
    return switch (context) {
        case QUERY -> EmbedInputType.SEARCH_QUERY;
        case INDEXING -> EmbedInputType.SEARCH_DOCUMENT;
        case DIAGNOSTIC, OTHER -> inputType;
    };
}
}
