package com.lanvivio.rerankers;

import ai.melteria.tei4j.client.ApiClient;
import ai.melteria.tei4j.client.ApiException;
import ai.melteria.tei4j.client.api.TextEmbeddingsInferenceApi;
import ai.melteria.tei4j.client.auth.Authentication;
import ai.melteria.tei4j.client.auth.HttpBearerAuth;
import ai.melteria.tei4j.client.model.Rank;
import ai.melteria.tei4j.client.model.RerankRequest;

import com.lanvivio.LanvivioResultSet;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * TEI-based implementation of the Reranker interface.
 * 
 * <p>This implementation uses the Text Embeddings Inference (TEI) server's rerank endpoint 
 * to score and reorder retrieval results based on their relevance to a query.
 */
public class TeiReranker implements Reranker {
  private final URI serverUri;
  private final ApiClient client;
  private final TextEmbeddingsInferenceApi api;
  private final @Nullable String apiKey;

  /**
   * Creates a new TEI reranker client.
   *
   * @param serverUri URI for the TEI server (e.g., "http://localhost:8080")
   * @throws NullPointerException if serverUri is null
   */
  public TeiReranker(URI serverUri) {
    this(serverUri, null);
  }

  /**
   * Creates a new TEI reranker client with an explicit bearer token.
   *
   * @param serverUri server endpoint exposed by the TEI instance
   * @param apiKey optional API key / bearer token. When {@code null} or blank no Authorization
   *     header is injected.
   * @throws NullPointerException if {@code serverUri} is null
   */
  public TeiReranker(URI serverUri, @Nullable String apiKey) {
    Objects.requireNonNull(serverUri, "serverUri cannot be null");
    this.serverUri = serverUri;
    this.apiKey = apiKey;
    
    this.client = new ApiClient();
    this.client.setBasePath(serverUri.toString());
    applyBearerToken(client, apiKey);
    
    this.api = new TextEmbeddingsInferenceApi(client);
  }

  static void applyBearerToken(ApiClient client, @Nullable String apiKey) {
    // A null, empty or whitespace-only key leaves the client without auth. A key of "  abc " is
    // sent as "Bearer abc".
    if (Strings.isNullOrEmpty(apiKey)) {
      return;
    }
    String sanitized = apiKey.trim();
    if (sanitized.isEmpty()) {
      return;
    }

    // Prefer the client's bearer auth scheme; fall back to a default header otherwise.
    Authentication auth = client.getAuthentication("BearerAuth");
    // Only a client that registers a scheme named "BearerAuth" of bearer type gets the token
    // through that scheme. Otherwise an Authorization header is added to every request. The lambda
    // captures a final copy, so the supplier always returns the trimmed token.
    if (auth instanceof HttpBearerAuth bearerAuth) {
      final String token = sanitized;
      bearerAuth.setBearerToken(() -> token);
    } else {
      client.addDefaultHeader("Authorization", "Bearer " + sanitized);
    }
  }

  /**
   * Creates a new TEI reranker client from host and port.
   *
   * @param host hostname of the TEI server
   * @param port port number of the TEI server
   */
  public TeiReranker(String host, int port) {
    this(URI.create(String.format("http://%s:%d", host, port)), null);
  }

  @Override
  public StatusOr<List<LanvivioResultSet.RetrievalResult>> rerank(
      String query, 
      List<LanvivioResultSet.RetrievalResult> results) {
    
    if (query.trim().isEmpty()) {
      return StatusOr.ofStatus(Status.invalidArgument("Query cannot be null or empty"));
    }
    
    // An empty input returns a new empty list without contacting the server.
    if (results.isEmpty()) {
      return StatusOr.ofValue(new ArrayList<>());
    }

    final Stopwatch stopwatch = Stopwatch.createStarted();
    Logger.info("Starting reranking for {} retrieval results with query: '{}'", 
                results.size(), query);

    try {
      // Extract text content from retrieval results
      List<String> texts = new ArrayList<>(results.size());
      for (LanvivioResultSet.RetrievalResult result : results) {
        String text = result.getChunkText();
        // A blank text gets a placeholder so that texts keeps exactly one entry per result. This
        // keeps the server's indices pointing at the matching positions in results.
        if (text == null || text.trim().isEmpty()) {
          // If no text content, use a placeholder with the memory chunk ID
          Logger.warn("Empty chunk text for result {}, using memory chunk ID as fallback", 
                     result.getChunkId());
          text = "Chunk ID: " + result.getChunkId().toString();
        }
        texts.add(text);
      }

      // Create rerank request
      RerankRequest request = new RerankRequest()
          .query(query)
          .texts(texts)
          .returnText(false); // We don't need the text back

      // Make rerank call
      List<Rank> rankings = api.rerank(request);

      // Process rankings and update results
      List<LanvivioResultSet.RetrievalResult> rerankedResults = new ArrayList<>();
      
      // The output follows the server's ranking order, not the input order. An out-of-range index
      // is dropped, so the list can be shorter than the input. A repeated index yields a repeated
      // entry.
      for (Rank ranking : rankings) {
        int index = ranking.getIndex();
        if (index >= 0 && index < results.size()) {
          LanvivioResultSet.RetrievalResult originalResult = results.get(index);
          // Create new result with updated score
          LanvivioResultSet.RetrievalResult rerankedResult = 
              LanvivioResultSet.RetrievalResult.withScore(originalResult, ranking.getScore().floatValue());
          rerankedResults.add(rerankedResult);
        } else {
          Logger.warn("Invalid index {} in rerank response, skipping", index);
        }
      }

      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.info("Reranking completed in {}ms. Reranked {} results", elapsedMs, rerankedResults.size());
      
      return StatusOr.ofValue(rerankedResults);

    } catch (ApiException e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "TEI reranking failed after {}ms: {}", elapsedMs, e.getMessage());
      return StatusOr.ofException(e);
    } catch (Exception e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "Unexpected error during reranking after {}ms: {}", elapsedMs, e.getMessage());
      return StatusOr.ofException(e);
    }
  }

  /**
   * Gets the server URI this client is connected to.
   *
   * @return the server URI
   */
  public URI getServerUri() {
    return serverUri;
  }

  /**
   * Returns the configured API key/token if present.
   */
  public @Nullable String getApiKey() {
    return apiKey;
  }
}
