/*
 * Wraps a Text Embeddings Inference server as an EmbeddingInference that turns texts into dense or
 * sparse float vectors. The constructors build one generated API client, with an optional bearer
 * token, which every later request reuses. Each embed call first reads the server's maximum client
 * batch size once, caches it, and then sends the texts in slices no larger than that size. Results
 * from the slices are joined in input order, and the caller's progress callback runs after each
 * slice. A failing slice stops the call. The main method times repeated dense calls against a
 * local server.
 */
package com.lanvivio.embeddings.providers.tei;

import ai.melteria.tei4j.client.ApiClient;
import ai.melteria.tei4j.client.ApiException;
import ai.melteria.tei4j.client.api.TextEmbeddingsInferenceApi;
import ai.melteria.tei4j.client.auth.Authentication;
import ai.melteria.tei4j.client.auth.HttpBearerAuth;
import ai.melteria.tei4j.client.model.EmbedRequest;
import ai.melteria.tei4j.client.model.EmbedSparseRequest;
import ai.melteria.tei4j.client.model.Info;
import ai.melteria.tei4j.client.model.Input;
import ai.melteria.tei4j.client.model.InputType;
import ai.melteria.tei4j.client.model.SparseValue;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.EmbeddingInference;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public final class TextEmbeddingsInference implements EmbeddingInference {

  private final URI serverUri;
  /**
   * Built once in the constructor on the shared ApiClient; every dense, sparse and info request
   * goes through it.
   */
  final TextEmbeddingsInferenceApi api;
  /**
   * Kept exactly as passed, without trimming, even though the header sent uses the trimmed form.
   */
  final String apiKey;
  /**
   * Null means requests carry no dimensions field and the server picks the vector length.
   */
  private final Integer outputDimension;

  /**
   * The constructor always sets this to true, so over-long inputs are cut rather than rejected.
   */
  final boolean truncate;

  /**
   * The constructor always sets this to true, and only dense requests send it.
   */
  final boolean normalize;

  // Cache for server info to avoid repeated calls
  private volatile ServerInfo serverInfo;
  
  /**
   * Holds only the batch limit read from the server's info endpoint.
   */
  private record ServerInfo(int maxClientBatchSize) {}
  
  /**
   * Uses double-checked locking on the volatile field: the first caller fetches, and later callers
   * read the cached value without locking. Every path returns a value, falling back to a batch
   * size of 32 when the fetch fails or reports a size that is zero or less.
   */
  private StatusOr<ServerInfo> getServerInfo() {
    if (serverInfo != null) {
      return StatusOr.ofValue(serverInfo);
    }
    
    // Rechecks inside the lock so that two threads racing past the first check send only one info
    // request.
    synchronized (this) {
      if (serverInfo != null) {
        return StatusOr.ofValue(serverInfo);
      }
      
      try {
        Info infoResponse = api.getModelInfo();
        int maxBatchSize = infoResponse.getMaxClientBatchSize();
        
        if (maxBatchSize <= 0) {
          Logger.warn("Invalid max_client_batch_size from server: {}, using default: 32", maxBatchSize);
          maxBatchSize = 32;
        }
        
        Logger.info("Retrieved server info: max_client_batch_size={}", maxBatchSize);
        serverInfo = new ServerInfo(maxBatchSize);
        return StatusOr.ofValue(serverInfo);
        
      } catch (ApiException e) {
        Logger.error(e, "Failed to fetch server info from /info endpoint: {}", e.getMessage());
        // Caches the fallback as well, so a server that was down at first is not asked again for
        // this instance's lifetime.
        serverInfo = new ServerInfo(32);
        return StatusOr.ofValue(serverInfo);
        
      } catch (Exception e) {
        Logger.error(e, "Unexpected error fetching server info: {}", e.getMessage());
        serverInfo = new ServerInfo(32);
        return StatusOr.ofValue(serverInfo);
      }
    }
  }

  /**
   * Instantiates a new Text embeddings inference.
   *
   * @param serverUri the server uri
   */
  public TextEmbeddingsInference(URI serverUri) {
    this(serverUri, null, null);
  }

  public TextEmbeddingsInference(URI serverUri, @Nullable String apiKey) {
    this(serverUri, apiKey, null);
  }

  public TextEmbeddingsInference(
      URI serverUri,
      @Nullable String apiKey,
      @Nullable Integer outputDimension) {
    // Rejects a null URI and a zero or negative dimension before any client is built.
    this.serverUri = Objects.requireNonNull(serverUri, "serverUri cannot be null");
    if (outputDimension != null && outputDimension <= 0) {
      throw new IllegalArgumentException("outputDimension must be positive when provided");
    }
    this.apiKey = apiKey;
    this.outputDimension = outputDimension;
    ApiClient client = new ApiClient();
    client.setBasePath(serverUri.toString());
    // Runs before the API object is created so that its requests carry the token.
    applyBearerToken(client, apiKey);
    api = new TextEmbeddingsInferenceApi(client);
    truncate = true;
    normalize = true;
  }

  /**
   * Does nothing for a null, empty or whitespace-only key. Otherwise it sets the trimmed key on
   * the client's BearerAuth scheme when that scheme exists, and adds a raw Authorization header
   * when it does not.
   */
  static void applyBearerToken(ApiClient client, @Nullable String apiKey) {
    if (Strings.isNullOrEmpty(apiKey)) {
      return;
    }

    String sanitized = apiKey.trim();
    if (sanitized.isEmpty()) {
      return;
    }

    Authentication auth = client.getAuthentication("BearerAuth");
    if (auth instanceof HttpBearerAuth bearerAuth) {
      // The lambda captures a final copy, so the supplier always returns this exact token.
      final String token = sanitized;
      bearerAuth.setBearerToken(() -> token);
    } else {
      client.addDefaultHeader("Authorization", "Bearer " + sanitized);
    }
  }

  /**
   * Static and free of instance state, so the dense path can be tested on its own. The texts map
   * one to one, in order, into the request inputs.
   */
  static EmbedRequest buildDenseEmbedRequest(
      String[] texts,
      boolean truncate,
      boolean normalize,
      @Nullable Integer outputDimension) {
    var request = new EmbedRequest();
    // Omits dimensions when it is null instead of sending an empty value.
    if (outputDimension != null) {
      request.dimensions(outputDimension);
    }
    request.truncate(truncate);
    request.normalize(normalize);
    ArrayList<InputType> itexts = new ArrayList<>(texts.length);
    for (String text : texts) {
      itexts.add(new InputType(text));
    }
    request.setInputs(new Input(itexts));
    return request;
  }

  /**
   * Instantiates a new Text embeddings inference.
   *
   * @param host the host
   * @param port the port
   */
  public TextEmbeddingsInference(String host, int port) {
    this(URI.create(String.format("%s:%d", host, port)), null, null);
  }

  public @Nullable Integer getOutputDimension() {
    return outputDimension;
  }

  @Override
  public StatusOr<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback callback,
      @Nullable String... texts) {
    // Returns an empty list without contacting the server, so the info fetch is skipped too.
    if (texts == null || texts.length == 0) {
      return StatusOr.ofValue(new ArrayList<>());
    }
    
    StatusOr<ServerInfo> serverInfoOr = getServerInfo();

    if (!serverInfoOr.isOk()) {
      return StatusOr.ofStatus(serverInfoOr.getStatus());
    }

    int maxBatchSize = serverInfoOr.getValue().maxClientBatchSize();
    List<DenseFloat32Vector> allResults = new ArrayList<>(texts.length);
    var stopwatch = Stopwatch.createStarted();
    int totalProcessed = 0;
    
    // With 70 texts and a limit of 32, the slices cover indices 0 to 32, 32 to 64 and 64 to 70,
    // the last holding 6 texts.
    for (int i = 0; i < texts.length; i += maxBatchSize) {
      int endIndex = Math.min(i + maxBatchSize, texts.length);
      String[] batch = Arrays.copyOfRange(texts, i, endIndex);
      
      StatusOr<List<DenseFloat32Vector>> batchResult = embedBatch(batch);
      if (!batchResult.isOk()) {
        // Returns the failing slice's status, and vectors from slices that already succeeded are
        // dropped.
        return batchResult;
      }
      
      allResults.addAll(batchResult.getValue());
      totalProcessed += batch.length;
      
      // Report batch completion
      if (callback != null) {
        long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        // Reports this slice's size, the running total, the overall count and the milliseconds
        // since the call began.
        callback.onProcessed(batch.length, totalProcessed, texts.length, elapsedMs);
      }
    }
    
    return StatusOr.ofValue(allResults);
  }
  
  /**
   * Sends one request and wraps each returned float list as a dense vector, in the order the
   * server returned them. An ApiException becomes a failed status instead of propagating.
   */
  private StatusOr<List<DenseFloat32Vector>> embedBatch(String[] texts) {
    EmbedRequest request = buildDenseEmbedRequest(texts, truncate, normalize, outputDimension);
    
    try {
      List<List<Float>> embeddings = api.embed(request);
      List<DenseFloat32Vector> results = new ArrayList<>(embeddings.size());
      for (List<Float> embedding : embeddings) {
        results.add(new DenseFloat32Vector(embedding));
      }
      return StatusOr.ofValue(results);
    } catch (ApiException e) {
      return StatusOr.ofException(e);
    }
  }
  
  @Override
  public StatusOr<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback callback,
      @Nullable String... texts) {
    // Matches the dense path: null or empty input yields an empty list with no requests.
    if (texts == null || texts.length == 0) {
      return StatusOr.ofValue(new ArrayList<>());
    }
    
    StatusOr<ServerInfo> serverInfoOr = getServerInfo();

    if (!serverInfoOr.isOk()) {
      return StatusOr.ofStatus(serverInfoOr.getStatus());
    }

    int maxBatchSize = serverInfoOr.getValue().maxClientBatchSize();
    List<SparseFloat32Vector> allResults = new ArrayList<>(texts.length);
    var stopwatch = Stopwatch.createStarted();
    int totalProcessed = 0;
    
    for (int i = 0; i < texts.length; i += maxBatchSize) {
      int endIndex = Math.min(i + maxBatchSize, texts.length);
      String[] batch = Arrays.copyOfRange(texts, i, endIndex);
      
      StatusOr<List<SparseFloat32Vector>> batchResult = embedSparseBatch(batch);
      if (!batchResult.isOk()) {
        return batchResult;
      }
      
      allResults.addAll(batchResult.getValue());
      totalProcessed += batch.length;
      
      // Report batch completion
      if (callback != null) {
        long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        callback.onProcessed(batch.length, totalProcessed, texts.length, elapsedMs);
      }
    }
    
    return StatusOr.ofValue(allResults);
  }
  
  private StatusOr<List<SparseFloat32Vector>> embedSparseBatch(String[] texts) {
    // The sparse request sets only truncate, and it carries neither normalization nor an output
    // dimension.
    var request = new EmbedSparseRequest();
    request.truncate(truncate);
    ArrayList<InputType> itexts = new ArrayList<>(texts.length);
    for (String text : texts) {
      itexts.add(new InputType(text));
    }
    request.setInputs(new Input(itexts));
    
    try {   
      List<List<SparseValue>> embeddings = api.embedSparse(request);
      List<SparseFloat32Vector> results = new ArrayList<>(embeddings.size());
      for (List<SparseValue> embedding : embeddings) {
        results.add(toVector(embedding));
      }
      return StatusOr.ofValue(results);
    } catch (ApiException e) {
      return StatusOr.ofException(e);
    }
  }
  
  /**
   * Every sparse vector gets the same fixed size, and each server entry is written at its own
   * index. Entries not returned stay unset.
   */
  private SparseFloat32Vector toVector(List<SparseValue> embedding) {
    // Fixed dimension of the sparse vector space
    var result = new SparseFloat32Vector(1232896);
    for (var value : embedding) {
      // Sets values one by one in the order the server lists them.
      result.set(value.getIndex(), value.getValue());
    }
    return result;
  }

  /**
   * Main method to test embedding performance with actual API calls.
   * Takes an array of texts, generates embeddings N times, and measures latency statistics.
   *
   * @param args command line arguments (not used)
   */
  public static void main(String[] args) {
    // Test configuration
    URI serverUri = URI.create("http://localhost:8010");
    // Uses the URI-only constructor, so requests carry no token and no dimensions.
    TextEmbeddingsInference tei = new TextEmbeddingsInference(serverUri);
    String[] texts = {"hello world", "The quick brown fox jumps over the lazy dog"};
    int iterations = 5;
    
    // Performance tracking
    List<Long> latencies = new ArrayList<>();
    
    System.out.println("=".repeat(80));
    System.out.println("Text Embeddings Inference Performance Test");
    System.out.println("Server: " + serverUri);
    System.out.println("Texts: " + String.join(", ", texts));
    System.out.println("Iterations: " + iterations);
    System.out.println("=".repeat(80));
    System.out.println();
    
    // Run performance test
    for (int i = 1; i <= iterations; i++) {
      System.out.printf("Run %d/%d: ", i, iterations);
      
      long startTime = System.nanoTime();
      StatusOr<java.util.List<DenseFloat32Vector>> result = tei.embed(texts);
      long endTime = System.nanoTime();
      
      // Integer division by one million truncates nanoseconds to whole milliseconds, so 2,900,000
      // ns records as 2 ms.
      long latencyMs = (endTime - startTime) / 1_000_000;
      latencies.add(latencyMs);
      
      if (result.isOk()) {
        java.util.List<DenseFloat32Vector> embeddings = result.getValue();
        System.out.printf("✓ Success - %d embeddings, %dms%n", embeddings.size(), latencyMs);
        
        // Print first embedding details for verification (only on first run)
        if (i == 1) {
          System.out.println("  First embedding dimensions:");
          for (int j = 0; j < embeddings.size(); j++) {
            System.out.printf("    Text %d: %d dimensions%n", j + 1, embeddings.get(j).getDimension());
          }
        }
      } else {
        System.out.printf("✗ Failed - %s, %dms%n", result.getStatus().getMessage(), latencyMs);
      }
    }
    
    // Calculate and display statistics
    System.out.println();
    System.out.println("=".repeat(80));
    System.out.println("Performance Statistics");
    System.out.println("=".repeat(80));
    
    // Calculate statistics
    double mean = latencies.stream().mapToLong(Long::longValue).average().orElse(0.0);
    // Averages squared deviations over the run count, which gives the population variance. With no
    // runs it is 0.
    double variance = latencies.stream()
        .mapToDouble(latency -> Math.pow(latency - mean, 2))
        .average().orElse(0.0);
    double stdDev = Math.sqrt(variance);
    
    System.out.printf("Mean latency:     %.2f ms%n", mean);
    System.out.printf("Std deviation:    %.2f ms%n", stdDev);
    System.out.printf("Variance:         %.2f ms²%n", variance);
    System.out.printf("Min latency:      %d ms%n", latencies.stream().mapToLong(Long::longValue).min().orElse(0));
    System.out.printf("Max latency:      %d ms%n", latencies.stream().mapToLong(Long::longValue).max().orElse(0));
    System.out.println();
    
    // Display individual latencies
    System.out.println("Individual latencies: " + 
        latencies.stream().map(l -> l + "ms").reduce((a, b) -> a + ", " + b).orElse("none"));
  }

  /**
   * Gets server uri.
   *
   * @return the server uri
   */
  public URI getServerUri() {
    return serverUri;
  }

  /**
   * Gets the API key used for authentication, if provided.
   *
   * @return the API key or null if none was provided
   */
  public String getApiKey() {
    // Returns the key as given to the constructor, possibly null and untrimmed.
    return apiKey;
  }
}
