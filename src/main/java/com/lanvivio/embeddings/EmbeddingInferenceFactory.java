/*
 * Builds and caches one embedding client per embedder ID. createInferenceClient asks the cache for
 * the ID, and on a cache miss the loader lambda reads the Embedder row through its own connection.
 * The comparison lambda decides whether an existing client still fits the loaded configuration,
 * and createClientForProvider dispatches on provider type to a builder that checks credentials,
 * endpoint and model limits before constructing the client. All calls on one factory share the
 * cache and the capability store. Builder validation failures throw IllegalArgumentException and
 * become invalid-argument statuses; other failures become exception statuses.
 */
package com.lanvivio.embeddings;

import ai.melteria.cohere4j.client.model.EmbedInputType;
import ai.melteria.jina4j.client.ApiClient;
import ai.melteria.jina4j.client.api.EmbeddingsApi;
import ai.melteria.jina4j.client.auth.HttpBearerAuth;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthentications;
import com.lanvivio.db.Embedder;
import com.lanvivio.db.Embedders;
import com.lanvivio.db.ProviderType;
import com.lanvivio.embeddings.providers.cohere.CohereEmbeddingModel;
import com.lanvivio.embeddings.providers.cohere.CohereInference;
import com.lanvivio.embeddings.providers.jina.JinaEmbeddingModel;
import com.lanvivio.embeddings.providers.jina.JinaInference;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.embeddings.providers.openai.EmbedderCapabilityProbe;
import com.lanvivio.embeddings.providers.openai.OpenAIInference;
import com.lanvivio.embeddings.providers.tei.TextEmbeddingsInference;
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
 * Factory for creating EmbeddingInference instances based on embedder configuration.
 * Uses smart caching with automatic invalidation when embedder properties change.
 * The factory retrieves embedder configuration from the database using embedder IDs.
 */
public class EmbeddingInferenceFactory {

  /**
   * Cache of clients keyed by embedder ID and typed by the Embedder configuration each client is
   * built from; the 30-second Duration is its only constructor argument.
   */
  private final InferenceCache<Embedder, EmbeddingInference> cache =
      new InferenceCache<>(Duration.ofSeconds(30));

  private final DataSource dataSource;
  /**
   * Passed to every capability probe built for the OpenAI, vLLM and Voyage clients, so all probes
   * from this factory receive the same instance.
   */
  private final DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities;

  public EmbeddingInferenceFactory(
      DataSource dataSource,
      DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities) {
    this.dataSource = dataSource;
    this.dynamicallyDetectedCapabilities = dynamicallyDetectedCapabilities;
  }

  /**
   * Creates or retrieves a cached EmbeddingInference client for the specified embedder ID.
   * Loads embedder configuration from database.
   *
   * @param embedderId the embedder ID
   * @return StatusOr containing the EmbeddingInference instance
   */
  @SuppressWarnings("argument")
  public StatusOr<EmbeddingInference> createInferenceClient(@Nullable UUID embedderId) {

    // The null check happens before the cache lookup, so a null key never reaches the cache or the
    // database.
    if (embedderId == null) {
      return StatusOr.ofStatus(Status.invalidArgument("Embedder ID must not be null"));
    }

    // The cached client is reused while endpoint, credentials, model identifier, provider type,
    // dimensionality and max sequence length all match. A new field that affects client creation
    // must also be added to the comparison.
    try {
      // Get or create EmbeddingInference from cache (only loads embedder if cache miss)
      EmbeddingInference client = cache.get(
          embedderId,
          // Embedder loader: only called on cache miss
          (UUID id) -> {
            // Each load opens its own connection, and try-with-resources closes it even when the
            // lookup throws.
            try (Connection conn = dataSource.getConnection()) {
              StatusOr<Optional<Embedder>> result = Embedders.loadById(conn, id);
              // A failed load status and a missing row both raise the same not-found
              // RuntimeException, so callers cannot tell them apart.
              if (result.isNotOk() || result.getValue().isEmpty()) {
                throw new RuntimeException("Embedder not found: " + id);
              }
              return result.getValue().get();
            } catch (SQLException e) {
              // SQLException is checked and cannot leave the lambda, so it is wrapped with the
              // cause kept.
              throw new RuntimeException("Database error loading embedder: " + id, e);
            }
          },

          // Config comparison - true when all properties relevant to the EmbeddingInference object match
          (oldConfig, newConfig) ->
              // Compare fields that affect client creation
              Objects.equals(oldConfig.endpointUrl(), newConfig.endpointUrl()) &&
              Objects.equals(oldConfig.credentials(), newConfig.credentials()) &&
              Objects.equals(oldConfig.modelIdentifier(), newConfig.modelIdentifier()) &&
              Objects.equals(oldConfig.dimensionality(), newConfig.dimensionality()) &&
              Objects.equals(oldConfig.maxSequenceLength(), newConfig.maxSequenceLength()) &&
              oldConfig.providerType() == newConfig.providerType(),

          // Client creator factory - just creates client, no model downloading
          this::createClientForProvider
      );

      return StatusOr.ofValue(client);

    } catch (IllegalArgumentException e) {
      // This catch must come before the generic one, because Exception would otherwise absorb it.
      // Builder failures such as a missing API key, an unsupported dimension or a malformed URI
      // arrive here as invalid argument.
      return StatusOr.ofStatus(Status.invalidArgument(e.getMessage(), e));
    } catch (Exception e) {
      // Any other failure, such as the loader's RuntimeException or a cast error, is returned as
      // an exception status rather than thrown.
      return StatusOr.ofException(e);
    }
  }

  /**
   * Gets or creates an EmbeddingInference instance for the given embedder.
   *
   * @param embedder the embedder configuration
   * @return a StatusOr containing the EmbeddingInference instance, or an error
   */
  public StatusOr<EmbeddingInference> createInferenceClient(@Nullable Embedder embedder) {
    if (embedder == null) {
      return StatusOr.ofStatus(Status.invalidArgument("Embedder must not be null"));
    }
    // Only the ID is used: configuration is loaded or taken from cache by ID, so unsaved field
    // changes on this object have no effect on the client.
    return createInferenceClient(embedder.embedderId());
  }

  /**
   * Creates a client instance based on provider type (cache factory function).
   * Simply creates the appropriate client without any model downloading.
   */
  private EmbeddingInference createClientForProvider(Embedder embedder) {
    final ProviderType providerType = embedder.providerType();

    // A provider type with no case here throws IllegalArgumentException.
    switch (providerType) {
      case OPENAI:
        return createOpenAIClient(embedder);
      case VLLM:
        return createVLLMClient(embedder);
      case TEI:
        return createTEIClient(embedder);
      case COHERE:
        return createCohereClient(embedder);
      case JINA:
        return createJinaClient(embedder);
      case VOYAGE:
        return createVoyageClient(embedder);
      default:
        throw new IllegalArgumentException(
            "Unsupported provider type: " + providerType);
    }
  }

  private OpenAIInference createOpenAIClient(Embedder embedder) {
    // Embedder already has resolved values, just extract them
    final String endpointUrl = embedder.endpointUrl();
    final String apiKey = EndpointAuthentications.inlineApiKey(embedder.credentials());
    final String modelIdentifier = embedder.modelIdentifier();
    // A dimensionality of zero or below becomes null, leaving the output size unset. For example,
    // 0 gives null and 1536 stays 1536. The same rule is repeated in every builder.
    final Integer configuredDimension = embedder.dimensionality() > 0 ? embedder.dimensionality() : null;

    // OpenAI always needs a key, whereas the vLLM and TEI builders fall back to unauthenticated
    // constructors when the key is empty.
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("OpenAI provider requires API key credentials");
    }

    final EmbedderCapabilityProbe probe = new EmbedderCapabilityProbe(
        embedder.embedderId(),
        dynamicallyDetectedCapabilities);

    // If no endpoint URL provided, use default OpenAI public endpoint
    if (Strings.isNullOrEmpty(endpointUrl)) {
      // OpenAI client uses its default endpoint
      return new OpenAIInference(apiKey, modelIdentifier, configuredDimension, probe);
    }

    // A non-empty endpoint replaces the client's default. URI.create throws
    // IllegalArgumentException on malformed text, which is then reported as invalid argument.
    final URI baseUrl = URI.create(endpointUrl);
    return new OpenAIInference(baseUrl, apiKey, modelIdentifier, configuredDimension, probe);
  }

  private OpenAIInference createVLLMClient(Embedder embedder) {
    // Embedder already has resolved values, just extract them
    final String endpointUrl = embedder.endpointUrl();
    final String apiKey = EndpointAuthentications.inlineApiKey(embedder.credentials());
    final String modelIdentifier = embedder.modelIdentifier();
    final Integer configuredDimension = embedder.dimensionality() > 0 ? embedder.dimensionality() : null;

    // vLLM has no default host, so an endpoint is mandatory here while the API key stays optional.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("vLLM provider requires endpoint URL");
    }

    final URI baseUrl = URI.create(endpointUrl);

    final EmbedderCapabilityProbe probe = new EmbedderCapabilityProbe(
        embedder.embedderId(),
        dynamicallyDetectedCapabilities);

    // Check if API key is provided
    if (Strings.isNullOrEmpty(apiKey)) {
      // Use non-authenticated constructor
      return new OpenAIInference(baseUrl, modelIdentifier, configuredDimension, probe);
    } else {
      // Use authenticated constructor
      return new OpenAIInference(baseUrl, apiKey, modelIdentifier, configuredDimension, probe);
    }
  }

  private TextEmbeddingsInference createTEIClient(Embedder embedder) {
    // Embedder already has resolved values, just extract them
    final String endpointUrl = embedder.endpointUrl();
    final String apiKey = EndpointAuthentications.inlineApiKey(embedder.credentials());
    final Integer configuredDimension = embedder.dimensionality() > 0 ? embedder.dimensionality() : null;

    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("TEI provider requires endpoint URL");
    }

    // Unlike the other builders, TEI gets neither a model identifier nor a capability probe, only
    // the URI, an optional token and the dimension.
    final URI serverUri = URI.create(endpointUrl);

    // Check if API key is provided
    if (Strings.isNullOrEmpty(apiKey)) {
      // Use non-authenticated constructor (null token)
      return new TextEmbeddingsInference(serverUri, null, configuredDimension);
    } else {
      // Use authenticated constructor
      return new TextEmbeddingsInference(serverUri, apiKey, configuredDimension);
    }
  }

  private CohereInference createCohereClient(Embedder embedder) {
    final String apiKey = EndpointAuthentications.inlineApiKey(embedder.credentials());
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Cohere provider requires API key credentials");
    }

    final String endpointUrl = embedder.endpointUrl();
    final String modelIdentifier = embedder.modelIdentifier();
    final Integer maxTokens = embedder.maxSequenceLength();
    Integer configuredDimension = embedder.dimensionality() > 0 ? embedder.dimensionality() : null;

    // A model with a known profile is checked against it. An unknown identifier gives a null
    // profile, which skips every check and passes dimension and token limit through unchanged.
    final CohereEmbeddingModel profile = CohereEmbeddingModel.forModelId(modelIdentifier);
    if (profile != null) {
      if (!profile.supportsOutputDimension(configuredDimension)) {
        throw new IllegalArgumentException(
            "Dimensionality " + configuredDimension + " is not supported by Cohere model "
                + modelIdentifier + ". Supported values: " + profile.supportedDimensions());
      }
      // A null max sequence length is never rejected; only a value above the profile limit is.
      if (maxTokens != null && maxTokens > profile.maxTokens()) {
        throw new IllegalArgumentException(
            "Max sequence length " + maxTokens + " exceeds Cohere model " + modelIdentifier
                + " limit of " + profile.maxTokens());
      }

      // After validation, a dimension that cannot differ from the model's output is cleared. For
      // example, a model with a single supported size always gets null, and a configured value
      // equal to defaultDimension() also becomes null, while any other supported value is kept.
      if (profile.supportedDimensions().size() == 1) {
        configuredDimension = null;
      } else if (configuredDimension != null && configuredDimension.equals(profile.defaultDimension())) {
        configuredDimension = null;
      }
    }

    // An empty endpoint falls back to the public Cohere host.
    final URI baseUri = Strings.isNullOrEmpty(endpointUrl)
        ? URI.create("https://api.cohere.com")
        : URI.create(endpointUrl);

    // The input type is fixed at SEARCH_DOCUMENT when the client is built, and the cached client
    // is reused for every call on this embedder.
    return new CohereInference(
        baseUri,
        apiKey,
        modelIdentifier,
        EmbedInputType.SEARCH_DOCUMENT,
        configuredDimension,
        maxTokens,
        null,
        "lanvivio");
  }

  private JinaInference createJinaClient(Embedder embedder) {
    final String apiKey = EndpointAuthentications.inlineApiKey(embedder.credentials());
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Jina provider requires API key credentials");
    }

    final String endpointUrl = embedder.endpointUrl();
    final String modelIdentifier = embedder.modelIdentifier();
    Integer configuredDimension = embedder.dimensionality() > 0 ? embedder.dimensionality() : null;
    final Integer maxTokens = embedder.maxSequenceLength();

    // Same profile validation and dimension clearing as the Cohere builder, applied with the Jina
    // model profile.
    final JinaEmbeddingModel profile = JinaEmbeddingModel.forModelId(modelIdentifier);
    if (profile != null) {
      if (!profile.supportsOutputDimension(configuredDimension)) {
        throw new IllegalArgumentException(
            "Dimensionality " + configuredDimension + " is not supported by Jina model "
                + modelIdentifier + ". Supported values: " + profile.supportedDimensions());
      }
      if (maxTokens != null && maxTokens > profile.maxTokens()) {
        throw new IllegalArgumentException(
            "Max sequence length " + maxTokens + " exceeds Jina model " + modelIdentifier
                + " limit of " + profile.maxTokens());
      }

      if (profile.supportedDimensions().size() == 1) {
        configuredDimension = null;
      } else if (configuredDimension != null && configuredDimension.equals(profile.defaultDimension())) {
        configuredDimension = null;
      }
    }

    final URI baseUri = Strings.isNullOrEmpty(endpointUrl)
        ? URI.create("https://api.jina.ai")
        : URI.create(endpointUrl);

    // The Jina SDK client gets the base path, the bearer token under the HTTPBearer scheme and a
    // client-name header before EmbeddingsApi wraps it.
    final ApiClient apiClient = new ApiClient();
    apiClient.setBasePath(baseUri.toString());
    // If the scheme registered under this name is not HttpBearerAuth, the cast throws
    // ClassCastException, which ends up as an exception status rather than invalid argument.
    final HttpBearerAuth bearerAuth = (HttpBearerAuth) apiClient.getAuthentication("HTTPBearer");
    bearerAuth.setBearerToken(apiKey);
    apiClient.addDefaultHeader("X-Client-Name", "lanvivio");

    final EmbeddingsApi embeddingsApi = new EmbeddingsApi(apiClient);

    return new JinaInference(baseUri, modelIdentifier, configuredDimension, embeddingsApi);
  }

  /**
   * Voyage is served through the OpenAI-compatible client, so its endpoint must first be
   * normalised to a base URL that the OpenAI SDK accepts.
   */
  private OpenAIInference createVoyageClient(Embedder embedder) {
    final String endpointUrl = embedder.endpointUrl();
    final String apiKey = EndpointAuthentications.inlineApiKey(embedder.credentials());
    final String modelIdentifier = embedder.modelIdentifier();
    final Integer configuredDimension = embedder.dimensionality() > 0 ? embedder.dimensionality() : null;

    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Voyage provider requires API key credentials");
    }

    // Among these builders, only Voyage rejects an empty model identifier up front.
    if (Strings.isNullOrEmpty(modelIdentifier)) {
      throw new IllegalArgumentException("Voyage provider requires model identifier");
    }

    final String resolvedEndpoint = Strings.isNullOrEmpty(endpointUrl)
        ? "https://api.voyageai.com/v1"
        : endpointUrl;

    // Normalisation also runs on the default endpoint. A bad status is rethrown as
    // IllegalArgumentException carrying the status cause, so it is reported as invalid argument.
    final StatusOr<URI> baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForEmbedder(
        ProviderType.VOYAGE,
        resolvedEndpoint);
    if (baseUriOr.isNotOk()) {
      throw new IllegalArgumentException(
          "Voyage endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
          baseUriOr.getStatus().getCause());
    }

    final URI baseUri = baseUriOr.getValue();

    EmbedderCapabilityProbe probe = new EmbedderCapabilityProbe(
        embedder.embedderId(),
        dynamicallyDetectedCapabilities);

    return new OpenAIInference(baseUri, apiKey, modelIdentifier, configuredDimension, probe);
  }

}
