package com.lanvivio.embeddings.providers.openai;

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
import com.lanvivio.embeddings.pipeline.batching.Batcher;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * OpenAI-compatible embedding client that connects to the OpenAI API or compatible servers.
 *
 * <p>
 * This implementation uses the official OpenAI Java SDK
 * and supports both official OpenAI API endpoints and compatible servers.
 *
 * <p>
 * Example usage:
 *
 * <pre>{@code
 * OpenAIInference client = new OpenAIInference(
 *         URI.create("http://localhost:8010"),
 *         "sentence-transformers/all-MiniLM-L6-v2");
 *
 * StatusOr<List<DenseFloat32Vector>> result = client.embed("Hello world", "Machine learning is amazing");
 * }</pre>
 */
public final class OpenAIInference implements EmbeddingInference {

	/**
	 * Maximum initial batch size for adaptive batching. The adaptive batcher will
	 * start with this size and adapt it as needed.
	 */
	private static final int MAX_INITIAL_BATCH_SIZE = 2500;

	/**
	 * Maximum number of adaptive retry attempts to reduce batch size.
	 */
	private static final int MAX_ADAPTIVE_ATTEMPTS = 4;

	/**
	 * Minimum backoff delay before the first retry attempt.
	 */
	private static final Duration RETRY_INITIAL_DELAY = Duration.ofSeconds(1);

	/**
	 * Maximum backoff delay between retry attempts.
	 */
	private static final Duration RETRY_MAX_DELAY = Duration.ofSeconds(60);

	private final OpenAIClient client;
	private final String model;
	private final URI baseUrl;
	private final Integer outputDimension;
	private final AdaptiveBatchingExecutor adaptiveExecutor;
	private final @Nullable EmbedderCapabilityProbe embedderCapabilityProbe;

	/**
	 * Creates a new OpenAI-compatible embedding client for the official OpenAI API.
	 *
	 * @param apiKey API key for authentication. Must not be null or empty.
	 * @param model  The embedding model to use (e.g., "text-embedding-3-small").
	 *               Must not be null or empty.
	 * @throws IllegalArgumentException if apiKey or model is null or empty
	 */
	public OpenAIInference(String apiKey, String model) {
		this(apiKey, model, null, null);
	}

	/**
	 * All constructors end here, after validation. Fields must be set before
	 * createAdaptiveExecutor runs, because it reads client, model, outputDimension and the probe.
	 */
	private OpenAIInference(OpenAIClient client, String model, @Nullable URI baseUrl,
			@Nullable Integer outputDimension,
			@Nullable EmbedderCapabilityProbe embedderCapabilityProbe) {
		this.client = client;
		this.model = model;
		this.baseUrl = baseUrl;
		this.outputDimension = outputDimension;
		this.embedderCapabilityProbe = embedderCapabilityProbe;
		// This must stay the last assignment. Moving it earlier would build the transports with
		// null client and model.
		this.adaptiveExecutor = createAdaptiveExecutor();
	}

	/**
	 * Creates a new OpenAI-compatible embedding client for the official OpenAI API
	 * with dimensions parameter.
	 *
	 * @param apiKey          API key for authentication. Must not be null or empty.
	 * @param model           The embedding model to use (e.g.,
	 *                        "text-embedding-3-small"). Must not be null or empty.
	 * @param outputDimension The desired output embedding dimension, or null.
	 * @throws IllegalArgumentException if apiKey or model is null or empty
	 */
	public OpenAIInference(String apiKey, String model, @Nullable Integer outputDimension) {
		this(apiKey, model, outputDimension, null);
	}

	/**
	 * This uses the SDK's default endpoint, so baseUrl stays null and getBaseUrl returns null. Key
	 * and model are checked before any client is built, so bad input throws
	 * IllegalArgumentException first.
	 */
	public OpenAIInference(String apiKey, String model, @Nullable Integer outputDimension,
			@Nullable EmbedderCapabilityProbe embedderCapabilityProbe) {
		this(createDefaultClient(requireApiKey(apiKey)), requireModel(model), null, outputDimension,
				embedderCapabilityProbe);
	}

	/**
	 * Creates a new OpenAI-compatible embedding client for a compatible server.
	 *
	 * @param baseUrl base URL of the OpenAI-compatible server (e.g., "<a href=
	 *                "http://localhost:8010">...</a>"). Must not be null.
	 * @param model   The embedding model to use (e.g.,
	 *                "sentence-transformers/all-MiniLM-L6-v2"). Must not be null or
	 *                empty.
	 * @throws IllegalArgumentException if baseUrl is null or model is null or empty
	 */
	public OpenAIInference(URI baseUrl, String model) {
		this(baseUrl, model, null, null);
	}

	public OpenAIInference(URI baseUrl, String model, @Nullable Integer outputDimension,
			@Nullable EmbedderCapabilityProbe embedderCapabilityProbe) {
		// requireBaseUrl runs twice, once for the client and once for the stored field. A null URL
		// throws at the first call.
		this(createUnauthenticatedClient(requireBaseUrl(baseUrl)), requireModel(model), requireBaseUrl(baseUrl),
				outputDimension, embedderCapabilityProbe);
	}

	/**
	 * Creates a new authenticated OpenAI-compatible embedding client for a
	 * compatible server.
	 *
	 * @param baseUrl base URL of the OpenAI-compatible server. Must not be null.
	 * @param apiKey  API key for authentication. Must not be null or empty.
	 * @param model   The embedding model to use (e.g.,
	 *                "sentence-transformers/all-MiniLM-L6-v2"). Must not be null or
	 *                empty.
	 * @throws IllegalArgumentException if baseUrl is null, apiKey is null or empty,
	 *                                  or model is null or empty
	 */
	public OpenAIInference(URI baseUrl, String apiKey, String model) {
		this(baseUrl, apiKey, model, (Integer) null, null);
	}

	/**
	 * Creates a new authenticated OpenAI-compatible embedding client for a
	 * compatible server with dimensions parameter.
	 *
	 * @param baseUrl         base URL of the OpenAI-compatible server. Must not be null.
	 * @param apiKey          API key for authentication. Must not be null or empty.
	 * @param model           The embedding model to use (e.g.,
	 *                        "sentence-transformers/all-MiniLM-L6-v2"). Must not be
	 *                        null or empty.
	 * @param outputDimension The desired output embedding dimension.
	 * @throws IllegalArgumentException if baseUrl is null, apiKey is null or empty,
	 *                                  or model is null or empty
	 */
	public OpenAIInference(URI baseUrl, String apiKey, String model, int outputDimension) {
		// Boxing routes this to the nullable five-argument constructor, with no capability probe.
		this(baseUrl, apiKey, model, Integer.valueOf(outputDimension), null);
	}

	public OpenAIInference(URI baseUrl, String apiKey, String model, @Nullable Integer outputDimension,
			@Nullable EmbedderCapabilityProbe embedderCapabilityProbe) {
		this(createAuthenticatedClient(requireBaseUrl(baseUrl), requireApiKey(apiKey)), requireModel(model),
				requireBaseUrl(baseUrl), outputDimension, embedderCapabilityProbe);
	}

	@Override
	public StatusOr<List<DenseFloat32Vector>> embed(
			EmbeddingInference.@Nullable ProgressCallback progressCallback,
			@Nullable String... texts) {
		// Null or empty input returns an empty list and sends no request.
		if (texts == null || texts.length == 0) {
			return StatusOr.ofValue(Collections.emptyList());
		}

		// Batching, retries and batch-size reduction all happen inside adaptiveExecutor. The array
		// is passed as a fixed-size list view.
		return adaptiveExecutor.embedAll(Arrays.asList(texts), progressCallback);
	}

	@Override
	public StatusOr<List<SparseFloat32Vector>> embedSparse(
			EmbeddingInference.@Nullable ProgressCallback progressCallback,
			@Nullable String... texts) {
		// This always fails with UNIMPLEMENTED, even for null or empty input.
		return StatusOr.ofStatus(
				Status.unimplemented("Sparse embeddings are not supported."));
	}

	/**
	 * Gets the configured model name.
	 *
	 * @return the model name.
	 */
	public String getModel() {
		return model;
	}

	/**
	 * Gets the base URL for compatible servers.
	 *
	 * @return the base URL, or null if using official OpenAI API.
	 */
	public URI getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Gets the configured output dimension.
	 *
	 * @return the output dimension, or null if not set.
	 */
	public @Nullable Integer getOutputDimension() {
		return outputDimension;
	}

	/**
	 * Splits a batch of strings into chunks, each with at most the specified
	 * maximum size.
	 * This is useful for handling large batches that exceed an embedding model's
	 * batch size limits.
	 *
	 * @param batchedStrings The input batch of strings to split
	 * @param maxBatchSize   Maximum number of strings in each sub-batch
	 * @return List of string batches, each containing at most maxBatchSize strings
	 * @throws IllegalArgumentException if maxBatchSize is not positive
	 */
	public static List<Batcher.BatchedString[]> chunkBatchedStrings(Batcher.@Nullable BatchedString[] batchedStrings,
			int maxBatchSize) {
		// Empty input returns before maxBatchSize is checked. A non-positive size only throws when
		// there is something to split.
		if (batchedStrings == null || batchedStrings.length == 0) {
			return List.of();
		}
		if (maxBatchSize <= 0) {
			throw new IllegalArgumentException("maxBatchSize must be positive");
		}

		List<Batcher.BatchedString[]> batches = new ArrayList<>();
		// Example: 5 items with maxBatchSize 2 give [0,2), [2,4) and [4,5). Only the last chunk
		// can be shorter.
		for (int start = 0; start < batchedStrings.length; start += maxBatchSize) {
			int end = Math.min(start + maxBatchSize, batchedStrings.length);
			batches.add(Arrays.copyOfRange(batchedStrings, start, end));
		}

		// The returned list is unmodifiable. The chunk arrays are fresh copies of the input
		// ranges.
		return List.copyOf(batches);
	}

	/**
	 * Creates the AdaptiveBatchingExecutor with all necessary components.
	 *
	 * @return configured AdaptiveBatchingExecutor.
	 */
	private AdaptiveBatchingExecutor createAdaptiveExecutor() {
		// Layering from outside in is adaptive batching, then retries, then the optional
		// capability-aware wrapper, then the HTTP transport.
		BatchEmbeddingExecutor transport = new OpenAIBatchTransport(client, model, outputDimension);
		if (embedderCapabilityProbe != null) {
			// This is built only when a probe is set. It is the same transport without an output
			// dimension, handed to the wrapper through a supplier.
			BatchEmbeddingExecutor dimensionlessTransport = new OpenAIBatchTransport(client, model, null);
			transport = new CapabilityAwareBatchTransport(transport, embedderCapabilityProbe,
					() -> dimensionlessTransport);
		}
		RetryPolicy retryPolicy = createRetryPolicy();
		// Retries wrap the whole transport, capability wrapper included, so every retry attempt
		// passes through it again. Batch-size adaptation sits outside the retries.
		BatchEmbeddingExecutor retrying = new RetryingBatchExecutor(transport, retryPolicy);
		AdaptiveBatcher batcher = new AdaptiveBatcher();
		BatchConstraintDetector detector = new OpenAIBatchConstraintDetector();

		// A batch starts at up to 2500 texts, with at most 4 adaptive attempts to shrink it.
		return new AdaptiveBatchingExecutor(retrying, batcher, detector,
				MAX_INITIAL_BATCH_SIZE, MAX_ADAPTIVE_ATTEMPTS);
	}

	private RetryPolicy createRetryPolicy() {
		// The predicate accepts only RESOURCE_EXHAUSTED, so any other failure goes straight back
		// to the batching layer. Backoff delays stay between 1 and 60 seconds.
		return new ExponentialBackoffRetryPolicy(
				2,
				RETRY_INITIAL_DELAY,
				RETRY_MAX_DELAY,
				status -> status.getCode() == StatusCode.RESOURCE_EXHAUSTED);
	}

	private static String requireApiKey(String apiKey) {
		// Whitespace-only keys are rejected, but a valid key is returned untrimmed.
		if (apiKey == null || apiKey.trim().isEmpty()) {
			throw new IllegalArgumentException("API key must not be null or empty");
		}
		return apiKey;
	}

	private static String requireModel(String model) {
		// The same rule applies to the model: blank names fail, and valid names are kept as given.
		if (model == null || model.trim().isEmpty()) {
			throw new IllegalArgumentException("Model must not be null or empty");
		}
		return model;
	}

	private static URI requireBaseUrl(URI baseUrl) {
		if (baseUrl == null) {
			throw new IllegalArgumentException("Base URL must not be null");
		}
		return baseUrl;
	}

	private static OpenAIClient createDefaultClient(String apiKey) {
		return configureClient(OpenAIOkHttpClient.builder()
				.apiKey(apiKey));
	}

	private static OpenAIClient createUnauthenticatedClient(URI baseUrl) {
		return configureClient(OpenAIOkHttpClient.builder()
				.baseUrl(baseUrl.toString())
				.apiKey("dummy-key"));
	}

	private static OpenAIClient createAuthenticatedClient(URI baseUrl, String apiKey) {
		return configureClient(OpenAIOkHttpClient.builder()
				.baseUrl(baseUrl.toString())
				.apiKey(apiKey));
	}

	/**
	 * Every client built here, whichever constructor was used, has its HTTP layer replaced by
	 * InterceptorHttpClient through withOptions.
	 */
	private static OpenAIClient configureClient(OpenAIOkHttpClient.Builder builder) {
		return builder.build()
				.withOptions(options -> options
						.httpClient(
								new InterceptorHttpClient()));
	}

	/**
	 * Example usage of OpenAIInference with performance testing.
	 */
	public static void main(String[] args) {
		// This is a manual benchmark that expects a server at this address. Without one, every run
		// prints a failure line instead of throwing.
		URI serverUri = URI.create("http://localhost:8010");
		String model = "sentence-transformers/all-MiniLM-L6-v2";

		// Create the client
		OpenAIInference client = new OpenAIInference(serverUri, model);

		// Test with multiple texts to simulate a real request
		String[] texts = {
				"hello world",
				"The quick brown fox jumps over the lazy dog"
		};

		// Test parameters
		int iterations = 5;
		List<Long> latencies = new ArrayList<>();

		System.out.println("=".repeat(80));
		System.out.println("OpenAI-Compatible Embedding Performance Test");
		System.out.println("Server: " + serverUri);
		System.out.println("Model: " + model);
		System.out.println("Texts: " + String.join(", ", texts));
		System.out.println("Iterations: " + iterations);
		System.out.println("=".repeat(80));
		System.out.println();

		// Run multiple iterations to get statistical significance
		for (int i = 1; i <= iterations; i++) {
			System.out.printf("Run %d/%d: ", i, iterations);

			long startTime = System.nanoTime();
			// Timing covers the whole embed call, including batching and any retry backoff.
			StatusOr<List<DenseFloat32Vector>> result = client.embed(texts);
			long endTime = System.nanoTime();

			// Nanoseconds are truncated to whole milliseconds: 1,999,999 ns is recorded as 1 ms.
			long latencyMs = (endTime - startTime) / 1_000_000;
			latencies.add(latencyMs);

			if (result.isOk()) {
				List<DenseFloat32Vector> embeddings = result.getValue();
				System.out.printf("✓ Success - %d embeddings, %dms%n",
						embeddings.size(), latencyMs);

				if (i == 1) {
					System.out.println("  First embedding dimensions:");
					for (int j = 0; j < embeddings.size(); j++) {
						System.out.printf("    Text %d: %d dimensions%n",
								j + 1, embeddings.get(j).getDimension());
					}
				}
			} else {
				System.out.printf("✗ Failed - %s, %dms%n",
						result.getStatus().getMessage(), latencyMs);
			}
		}

		// Calculate statistics
		System.out.println();
		System.out.println("=".repeat(80));
		System.out.println("Performance Statistics");
		System.out.println("=".repeat(80));

		// This is the population variance, dividing by n. For latencies 10 and 20, the mean is 15,
		// the variance 25 and the std deviation 5.
		double mean = latencies.stream().mapToLong(Long::longValue).average().orElse(0.0);
		double variance = latencies.stream()
				.mapToDouble(latency -> Math.pow(latency - mean, 2))
				.average()
				.orElse(0.0);
		double stdDev = Math.sqrt(variance);

		System.out.printf("Mean latency:     %.2f ms%n", mean);
		System.out.printf("Std deviation:    %.2f ms%n", stdDev);
		System.out.printf("Variance:         %.2f ms²%n", variance);
		System.out.printf("Min latency:      %d ms%n",
				latencies.stream().mapToLong(Long::longValue).min().orElse(0));
		System.out.printf("Max latency:      %d ms%n",
				latencies.stream().mapToLong(Long::longValue).max().orElse(0));

		System.out.println();
		System.out.println("Individual latencies: " +
				latencies.stream()
						.map(l -> l + "ms")
						.reduce((a, b) -> a + ", " + b)
						.orElse("none"));

	}
}
