/*
 * Builds reranker clients from reranker rows read through the data source and caches one client
 * per reranker ID. createRerankerClient hands the ID to the cache along with three things: a
 * loader that reads the row, a test that decides whether a freshly loaded row still fits the
 * cached client, and createClientForProvider, which picks the TEI or Voyage builder by provider
 * type. The builders report configuration problems as IllegalArgumentException, which
 * createRerankerClient turns into an invalid-argument status. Every other failure becomes a status
 * built from the exception.
 */
package com.lanvivio.rerankers;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthentications;
import com.lanvivio.db.ProviderType;
import com.lanvivio.db.Rerankers;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.util.InferenceCache;
import com.lanvivio.util.InferenceEndpointNormalization;
import com.google.common.base.Strings;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/**
 * Factory for reranker clients based on the reranker configuration stored in the database.
 * Clients are cached per reranker ID and rebuilt when the configuration they depend on changes.
 *
 * <p>Two request formats have clients: TEI ({@link TeiReranker}, {@code {endpoint}/rerank}) and
 * Voyage ({@link VoyageReranker}, endpoint joined with api_path). The other provider types the
 * reranker service accepts (VLLM, COHERE, JINA, LLAMA_CPP) have no client and are reported as an
 * invalid argument.
 */
public class RerankerInferenceFactory {

  /**
   * The type arguments are the database row and the client built from it, keyed by reranker ID.
   */
  private final InferenceCache<com.lanvivio.db.Reranker, Reranker> cache =
      new InferenceCache<>(Duration.ofSeconds(30));

  private final DataSource dataSource;

  /**
   * Main passes the shared capabilities cache as it does to the other inference factories; no
   * reranker client probes capabilities, so it is not kept.
   */
  public RerankerInferenceFactory(
      DataSource dataSource,
      DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities) {
    // A missing data source fails at construction rather than on the first request; the
    // capabilities argument is never read.
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
  }

  /**
   * Creates or retrieves a cached reranker client for the specified reranker ID.
   *
   * @param rerankerId the reranker ID
   * @return StatusOr containing the reranker client
   */
  public StatusOr<Reranker> createRerankerClient(@Nullable UUID rerankerId) {
    // A null ID is rejected before the cache is touched, so it never becomes a cache key.
    if (rerankerId == null) {
      return StatusOr.ofStatus(Status.invalidArgument("Reranker ID must not be null"));
    }

    try {
      Reranker client = cache.get(
          rerankerId,
          (UUID id) -> {
            // Each load opens its own connection, and try-with-resources closes it even when the
            // loader throws.
            try (Connection conn = dataSource.getConnection()) {
              StatusOr<Optional<com.lanvivio.db.Reranker>> result = Rerankers.loadById(conn, id);
              // A failed load status and a missing row end in the same not-found exception, so the
              // message from loadById is not carried on.
              if (result.isNotOk() || result.getValue().isEmpty()) {
                throw new RuntimeException("Reranker not found: " + id);
              }
              return result.getValue().get();
            } catch (SQLException e) {
              throw new RuntimeException("Database error loading reranker: " + id, e);
            }
          },
          // The cached client is reused while every field used to build it is unchanged.
          (oldConfig, newConfig) ->
              Objects.equals(oldConfig.endpointUrl(), newConfig.endpointUrl()) &&
              Objects.equals(oldConfig.apiPath(), newConfig.apiPath()) &&
              Objects.equals(oldConfig.credentials(), newConfig.credentials()) &&
              Objects.equals(oldConfig.modelIdentifier(), newConfig.modelIdentifier()) &&
              oldConfig.providerType() == newConfig.providerType(),
          this::createClientForProvider);
      return StatusOr.ofValue(client);
    } catch (IllegalArgumentException e) {
      // Missing endpoints or keys and provider types without a client are configuration errors.
      return StatusOr.ofStatus(Status.invalidArgument(e.getMessage(), e));
    } catch (Exception e) {
      // The loader's not-found and database RuntimeExceptions are not IllegalArgumentException, so
      // they land here rather than as invalid arguments.
      return StatusOr.ofException(e);
    }
  }

  private Reranker createClientForProvider(com.lanvivio.db.Reranker reranker) {
    final ProviderType providerType = reranker.providerType();
    return switch (providerType) {
      case TEI -> createTeiClient(reranker);
      case VOYAGE -> createVoyageClient(reranker);
      // For example, a COHERE row throws here, and createRerankerClient reports it as an invalid
      // argument that names COHERE and the two supported types.
      default -> throw new IllegalArgumentException(
          "Unsupported reranker provider type: " + providerType + " (supported: TEI, VOYAGE)");
    };
  }

  private TeiReranker createTeiClient(com.lanvivio.db.Reranker reranker) {
    final String endpointUrl = reranker.endpointUrl();
    // Only the endpoint is checked; whatever inlineApiKey returns is passed on, even when no key
    // is stored. URI.create throws IllegalArgumentException for a malformed URL, so that is also
    // reported as an invalid argument.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("TEI reranker requires endpoint URL");
    }
    // The TEI client appends /rerank to the server URI itself.
    return new TeiReranker(
        URI.create(endpointUrl), EndpointAuthentications.inlineApiKey(reranker.credentials()));
  }

  private VoyageReranker createVoyageClient(com.lanvivio.db.Reranker reranker) {
    final String apiKey = EndpointAuthentications.inlineApiKey(reranker.credentials());
    // The key is checked before the endpoint, so a row missing both reports the missing key.
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Voyage reranker requires API key credentials");
    }
    // Voyage posts to the full URI: endpoint_url joined with api_path (default /rerank).
    final StatusOr<URI> uriOr = InferenceEndpointNormalization.effectiveRerankerUri(
        ProviderType.VOYAGE, reranker.endpointUrl(), reranker.apiPath());
    // Rethrowing as IllegalArgumentException with the status's message and cause sends a bad
    // endpoint down the same invalid-argument path as a missing key.
    if (uriOr.isNotOk()) {
      throw new IllegalArgumentException(
          "Voyage reranker endpoint is invalid: " + uriOr.getStatus().getMessage(),
          uriOr.getStatus().getCause());
    }
    // The model identifier is passed exactly as stored in the row.
    return new VoyageReranker(uriOr.getValue(), apiKey, reranker.modelIdentifier());
  }
}
