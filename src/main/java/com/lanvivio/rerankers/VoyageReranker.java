package com.lanvivio.rerankers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.LanvivioResultSet;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Voyage AI implementation of the Reranker interface.
 * 
 * <p>This implementation uses the Voyage AI reranker API
 * to score and reorder retrieval results based on their relevance to a query.
 * 
 * <p>Requires a valid Voyage API key for authentication.
 */
public class VoyageReranker implements Reranker {
  private final URI apiUri;
  private final String apiKey;
  private final String model;
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final Duration requestTimeout;

  /**
   * Creates a new Voyage AI reranker client.
   *
   * @param apiUri URI for the Voyage AI rerank API endpoint
   * @param apiKey API key for authentication
   * @param model the model to use for reranking (e.g., "rerank-lite")
   * @throws NullPointerException if any parameter is null
   */
  public VoyageReranker(URI apiUri, String apiKey, String model) {
    this(apiUri, apiKey, model, Duration.ofSeconds(30));
  }

  /**
   * Creates a new Voyage AI reranker client with custom timeout.
   *
   * @param apiUri URI for the Voyage AI rerank API endpoint
   * @param apiKey API key for authentication
   * @param model the model to use for reranking (e.g., "rerank-lite")
   * @param requestTimeout timeout for HTTP requests
   * @throws NullPointerException if any parameter is null
   */
  public VoyageReranker(URI apiUri, String apiKey, String model, Duration requestTimeout) {
    this.apiUri = Objects.requireNonNull(apiUri, "apiUri cannot be null");
    this.apiKey = Objects.requireNonNull(apiKey, "apiKey cannot be null");
    this.model = Objects.requireNonNull(model, "model cannot be null");
    this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout cannot be null");
    
    // The same duration serves as both the connect timeout and the per-request timeout set on each
    // request.
    this.httpClient = HttpClient.newBuilder()
        .connectTimeout(requestTimeout)
        .version(HttpClient.Version.HTTP_1_1)
        .build();
    
    this.objectMapper = new ObjectMapper();
  }

  @Override
  public StatusOr<List<LanvivioResultSet.RetrievalResult>> rerank(
      String query, 
      List<LanvivioResultSet.RetrievalResult> results) {
    
    if (query.trim().isEmpty()) {
      return StatusOr.ofStatus(Status.invalidArgument("Query cannot be null or empty"));
    }
    
    // An empty input returns a new empty list without any HTTP call.
    if (results.isEmpty()) {
      return StatusOr.ofValue(new ArrayList<>());
    }

    final Stopwatch stopwatch = Stopwatch.createStarted();
    Logger.info("Starting Voyage reranking for {} retrieval results with query: '{}'", 
                results.size(), query);

    try {
      // Create rerank request
      VoyageRerankRequest request = buildRerankRequest(query, results);
      
      // Serialize request to JSON
      String requestJson = objectMapper.writeValueAsString(request);
      // At debug level this logs the full query and all document texts.
      Logger.debug("Sending rerank request to {}: {}", apiUri, requestJson);

      // Create HTTP request
      HttpRequest httpRequest = HttpRequest.newBuilder()
          .uri(apiUri)
          .header("Content-Type", "application/json")
          .header("Authorization", "Bearer " + apiKey)
          .timeout(requestTimeout)
          .POST(HttpRequest.BodyPublishers.ofString(requestJson))
          .build();

      // Send request
      HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      // Only exactly 200 counts as success. Any other status, including other 2xx codes, becomes
      // an internal error that carries the code. The body is only logged.
      if (response.statusCode() != 200) {
        long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        Logger.error("Voyage reranking failed after {}ms with status {}: {}", 
                    elapsedMs, response.statusCode(), response.body());
        return StatusOr.ofStatus(Status.internal(
            "Reranking request failed with status " + response.statusCode()));
      }

      // Parse response
      VoyageRerankResponse rerankResponse = objectMapper.readValue(response.body(), VoyageRerankResponse.class);
      
      // Process rankings and update results
      List<LanvivioResultSet.RetrievalResult> rerankedResults = buildRerankedResults(results, rerankResponse);
      
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.info("Voyage reranking completed in {}ms. Reranked {} results", elapsedMs, rerankedResults.size());
      
      return StatusOr.ofValue(rerankedResults);

    } catch (JsonProcessingException e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "JSON processing error during reranking after {}ms", elapsedMs);
      return StatusOr.ofStatus(Status.internal("JSON processing error: " + e.getMessage()));
    } catch (IOException e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "IO error during reranking after {}ms", elapsedMs);
      return StatusOr.ofStatus(Status.internal("Network error: " + e.getMessage()));
    } catch (InterruptedException e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "Request interrupted after {}ms", elapsedMs);
      // Restores the interrupt flag that catching InterruptedException cleared, so callers can
      // still see the interruption.
      Thread.currentThread().interrupt();
      return StatusOr.ofStatus(Status.internal("Request interrupted"));
    } catch (Exception e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "Unexpected error during reranking after {}ms", elapsedMs);
      return StatusOr.ofStatus(Status.internal("Unexpected error: " + e.getMessage()));
    }
  }

  private VoyageRerankRequest buildRerankRequest(String query, List<LanvivioResultSet.RetrievalResult> results) {
    List<String> documents = new ArrayList<>();
    
    for (LanvivioResultSet.RetrievalResult result : results) {
      String text = result.getChunkText();
      // The placeholder keeps one document per result, which preserves the index mapping used when
      // reading the response.
      if (text == null || text.trim().isEmpty()) {
        // If no text content, use a placeholder with the chunk ID
        Logger.warn("Empty chunk text for result {}, using chunk ID as fallback", 
                   result.getChunkId());
        text = "Chunk ID: " + result.getChunkId();
      }
      documents.add(text);
    }

    return new VoyageRerankRequest(model, query, documents);
  }

  private List<LanvivioResultSet.RetrievalResult> buildRerankedResults(
      List<LanvivioResultSet.RetrievalResult> originalResults, 
      VoyageRerankResponse response) {
    
    List<LanvivioResultSet.RetrievalResult> rerankedResults = new ArrayList<>();
    
    // As with the request, positions map back by index in server order. Out-of-range indices are
    // skipped, and repeated indices give repeated entries.
    for (VoyageRerankResult result : response.data) {
      int index = result.index;
      if (index >= 0 && index < originalResults.size()) {
        LanvivioResultSet.RetrievalResult originalResult = originalResults.get(index);
        // Create new result with updated score
        LanvivioResultSet.RetrievalResult rerankedResult = 
            LanvivioResultSet.RetrievalResult.withScore(originalResult, result.relevanceScore);
        rerankedResults.add(rerankedResult);
      } else {
        Logger.warn("Invalid index {} in rerank response, skipping", index);
      }
    }
    
    return rerankedResults;
  }

  /**
   * Gets the API URI this client is connected to.
   *
   * @return the API URI
   */
  public URI getApiUri() {
    return apiUri;
  }

  /**
   * Gets the model this client is using.
   *
   * @return the model name
   */
  public String getModel() {
    return model;
  }

  // Voyage AI API request/response models
  private static class VoyageRerankRequest {
    @JsonProperty("model")
    public String model = "";
    
    @JsonProperty("query")
    public String query = "";
    
    @JsonProperty("documents")
    public List<String> documents = List.of();
    
    @JsonProperty("top_k")
    public Integer topK = 0;
    
    @JsonProperty("return_documents")
    public boolean returnDocuments;
    
    @JsonProperty("truncation")
    public boolean truncation;

    public VoyageRerankRequest() {}

    public VoyageRerankRequest(String model, String query, List<String> documents) {
      this.model = model;
      this.query = query;
      this.documents = documents;
      // topK equals the document count so that every document is scored and returned. The no-arg
      // constructor leaves it at 0.
      this.topK = documents.size(); // Return all documents
      this.returnDocuments = false; // We don't need the documents back
      this.truncation = true; // Enable truncation for longer documents
    }
  }

  /**
   * Defaults keep fields non-null when a key is absent, e.g. a response without "data" yields an
   * empty result list. A default ObjectMapper rejects unknown properties, so any undeclared
   * response field ends as a JSON processing error.
   */
  private static class VoyageRerankResponse {
    @JsonProperty("object")
    public String object = "";
    
    @JsonProperty("data")
    public List<VoyageRerankResult> data = new ArrayList<>();
    
    @JsonProperty("model")
    public String model = "";
    
    @JsonProperty("usage")
    public VoyageUsage usage = new VoyageUsage();

    public VoyageRerankResponse() {}
  }

  private static class VoyageUsage {
    @JsonProperty("total_tokens")
    public int totalTokens;

    public VoyageUsage() {}
  }

  private static class VoyageRerankResult {
    @JsonProperty("index")
    public int index;
    
    @JsonProperty("relevance_score")
    public double relevanceScore;
    
    @JsonProperty("document")
    public String document = "";

    public VoyageRerankResult() {}
  }
}
