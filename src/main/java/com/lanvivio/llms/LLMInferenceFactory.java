package com.lanvivio.llms;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.CredentialWrapper;
import com.lanvivio.credentials.EndpointAuthentications;
import com.lanvivio.credentials.GoogleAdcCredentialCache;
import com.lanvivio.db.LLM;
import com.lanvivio.db.LLMProviderType;
import com.lanvivio.db.LLMs;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.util.ConfigurationBinder;
import com.lanvivio.util.InferenceCache;
import com.lanvivio.util.InferenceEndpointNormalization;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protobuf.Struct;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;

import lanvivio.v1.Credentials;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/**
 * Factory for creating LLM inference clients based on stored LLM configurations.
 * 
 * <p>This factory loads LLM configurations from the database and creates
 * appropriate OpenAI clients for inference operations. Each provider type is
 * handled by its specific configuration approach.
 * 
 * <p>Supported providers:
 * <ul>
 *   <li>{@link LLMProviderType#OPENAI} - Uses native OpenAI Java SDK with type-safe builder configuration</li>
 *   <li>{@link LLMProviderType#OPEN_ROUTER} - Uses OpenAI SDK with custom base URL and minimal configuration</li>
 *   <li>{@link LLMProviderType#LITELLM_PROXY} - Uses OpenAI SDK with custom base URL and minimal configuration</li>
 *   <li>{@link LLMProviderType#VLLM} - Uses OpenAI SDK with custom base URL and minimal configuration</li>
 *   <li>{@link LLMProviderType#OLLAMA} - Uses OpenAI SDK with custom base URL and minimal configuration</li>
 *   <li>{@link LLMProviderType#LLAMA_CPP} - Uses OpenAI SDK with custom base URL and minimal configuration</li>
 *   <li>{@link LLMProviderType#CUSTOM_OPENAI_COMPATIBLE} - Uses OpenAI SDK with custom base URL and authentication</li>
 * </ul>
 * 
 * <p>Compatible providers (OPEN_ROUTER, LITELLM_PROXY, VLLM, OLLAMA, LLAMA_CPP) use the OpenAI Java SDK
 * against OpenAI-compatible endpoints, requiring only an endpoint URL rather than
 * provider-specific SDK wrappers.
 */
public class LLMInferenceFactory {
  /**
   * One cache per factory instance. A cached client is handed out again only when the reuse
   * predicate in createInferenceClient accepts it.
   */
  private final InferenceCache<LLM, LLMInference> cache = new InferenceCache<>(Duration.ofSeconds(30));

  private final DataSource dataSource;
  private final GoogleAdcCredentialCache googleAdcCredentialCache;
  private final DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities;

  /**
   * Creates a new LLM inference factory with the specified dependencies.
   * 
   * @param dataSource Data source to retrieve LLM definitions from. Must not be null.
   * @param googleAdcCredentialCache Google ADC credential cache for creating dynamic rebuild-on-invalid 
   *                                 credential providers. Must not be null.
   * @param dynamicallyDetectedCapabilities Cache for managing model capabilities detection. Must not be null.
   */
  public LLMInferenceFactory(
      DataSource dataSource,
      GoogleAdcCredentialCache googleAdcCredentialCache,
      DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.googleAdcCredentialCache = Objects.requireNonNull(googleAdcCredentialCache, "googleAdcCredentialCache");
    this.dynamicallyDetectedCapabilities = Objects.requireNonNull(dynamicallyDetectedCapabilities, "dynamicallyDetectedCapabilities");
  }

  /**
  * Creates an inference client for the specified LLM ID.
  * 
  * <p>Loads the LLM configuration from the database and creates a configured
  * OpenAI client.
  * 
  * @param llmId The LLM ID to create inference client for
  * @return StatusOr containing configured LLM inference client
  */
  public StatusOr<LLMInference> createInferenceClient(UUID llmId) {
    Preconditions.checkNotNull(llmId, "llmId");
    
    try {
      // The reuse predicate compares endpoint, credentials, model identifier, provider type and
      // client config. A change to any other LLM field keeps the cached client.
      var client = cache.get(
          llmId,
          id -> {
            try (var conn = dataSource.getConnection()) {
              var result = LLMs.loadById(conn, id);
              // A failed load and a missing row both raise the same not-found RuntimeException,
              // and the load status is not carried along. It reaches the caller through the
              // generic exception branch, not as invalid argument.
              if (result.isNotOk() || result.getValue().isEmpty()) {
                throw new RuntimeException("LLM not found: " + id);
              }
              return result.getValue().get();
            } catch (SQLException error) {
              // The SQLException is wrapped because the loader lambda cannot throw checked
              // exceptions.
              throw new RuntimeException("Database error loading LLM: " + id, error);
            }
          },
          (cached, fresh) -> {
            // Never reuse a cached client for Google ADC credentials
            if (EndpointAuthentications.gcpAdc(fresh.credentials()) != null) {
              // Because this returns false, every call for an ADC-backed LLM builds a new client
              // and resolves the credential supplier again.
              return false;
            }
            
            // Reuse the cached client only if the relevant configuration is unchanged
            return Objects.equals(cached.endpointUrl(), fresh.endpointUrl())
                   && Objects.equals(cached.credentials(), fresh.credentials())
                   && Objects.equals(cached.modelIdentifier(), fresh.modelIdentifier())
                   && cached.providerType() == fresh.providerType()
                   && Objects.equals(cached.clientConfig(), fresh.clientConfig());
          },
          this::createClientForProvider);
      return StatusOr.ofValue(client);
    } catch (IllegalArgumentException e) {
      // Configuration errors raised while building a client come back as invalid-argument
      // statuses. Examples are unsupported ADC, a missing key or endpoint, or a bad base URL.
      return StatusOr.ofStatus(Status.invalidArgument(e.getMessage(), e));
    } catch (Exception e) {
      // All other failures take this path. That includes not-found, database errors and
      // IllegalStateException from credential or rebuilder setup.
      return StatusOr.ofException(e);
    }
  }

  /**
  * Creates an inference client for the specified LLM configuration.
  * 
  * <p>Delegates to {@link #createInferenceClient(UUID)} using the LLM's ID.
  * 
  * @param llm The LLM configuration to create inference client for
  * @return StatusOr containing configured LLM inference client
  */
  public StatusOr<LLMInference> createInferenceClient(LLM llm) {
    Preconditions.checkNotNull(llm, "llm");
    
    // Only the ID is used. The configuration is reloaded from the database, so unsaved changes on
    // the passed object have no effect.
    return createInferenceClient(llm.llmId());
  }

  /**
   * Creates an inference client for a specific provider based on the LLM configuration.
   * 
   * @param llm The LLM configuration
   * @return Configured inference client
   */
  private LLMInference createClientForProvider(LLM llm) {
    var providerType = llm.providerType();
    var endpointUrl = llm.endpointUrl();
    var clientConfig = llm.clientConfig();
    var credentials = new CredentialWrapper(llm.credentials());
    
    // Validate authentication method per provider
    var isAdcAuth = credentials.isGcpAdc();
    // Only OPENAI and CUSTOM_OPENAI_COMPATIBLE accept ADC. The other providers are rejected here
    // with IllegalArgumentException, so the caller sees invalid argument.
    if (isAdcAuth) {
      if (providerType != LLMProviderType.OPENAI && providerType != LLMProviderType.CUSTOM_OPENAI_COMPATIBLE) {
        throw new IllegalArgumentException(
            providerType + " provider does not support Google ADC credentials");
      }
    }
    
    // The switch has no default, so a new enum constant will not compile until it gets a case.
    // Compatible providers receive only the inline API key, which may be null.
    return switch (providerType) {
      case OPENAI -> createOpenAIClient(endpointUrl, credentials, clientConfig, llm);
      case LITELLM_PROXY -> new BaseLlmInference(createLiteLLMClient(endpointUrl, credentials.getInlineApiKey(), clientConfig), llm);
      case OPEN_ROUTER -> new BaseLlmInference(createOpenRouterClient(endpointUrl, credentials.getInlineApiKey(), clientConfig), llm);
      case VLLM -> new BaseLlmInference(createVLLMClient(endpointUrl, credentials.getInlineApiKey(), clientConfig), llm);
      case OLLAMA -> new BaseLlmInference(createOllamaClient(endpointUrl, credentials.getInlineApiKey(), clientConfig), llm);
      case LLAMA_CPP -> new BaseLlmInference(createLlamaCppClient(endpointUrl, credentials.getInlineApiKey(), clientConfig), llm);
      case CUSTOM_OPENAI_COMPATIBLE -> createCustomClient(endpointUrl, credentials, clientConfig, llm);
    };
  }
  
  /**
   * Creates OpenAI inference client with type-safe builder configuration or dynamic credential rebuilding.
   */
  private BaseLlmInference createOpenAIClient(@Nullable String endpointUrl, CredentialWrapper credentials,
      @Nullable Struct clientConfig, LLM llm) {
    // The client config is bound first, so the API key and base URL set below take precedence over
    // any values it carries.
    var builder = ConfigurationBinder.bind(OpenAIOkHttpClient.builder(), clientConfig);
    
    // Set custom base URL if provided, normalized for the OpenAI SDK
    if (!Strings.isNullOrEmpty(endpointUrl)) {
      // The endpoint is optional for OPENAI. When it is empty, the builder keeps whatever base URL
      // the config or the SDK default gives.
      var baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForLlm(LLMProviderType.OPENAI, endpointUrl);
      if (baseUriOr.isNotOk()) {
        throw new IllegalArgumentException(
            "OpenAI endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
            baseUriOr.getStatus().getCause());
      }
      builder.baseUrl(baseUriOr.getValue().toString());
    }
    
    if (credentials.isGcpAdc()) {
      // We'll use a dynamic rebuilding approach where we capture the builder state
      // and can recreate the entire client when needed
      var effectiveGcpAdc = credentials.getGcpAdc();
      // ADC credentials without explicit settings fall back to the cloud-platform scope.
      if (effectiveGcpAdc == null) {
        effectiveGcpAdc = defaultGcpAdcAuth();
      }
      
      // Resolution failures surface as IllegalStateException, not as invalid argument.
      var supplierOr = googleAdcCredentialCache.resolve(effectiveGcpAdc);
      if (supplierOr.isNotOk()) {
        throw new IllegalStateException("Failed to construct ADC credential supplier: " + supplierOr.getStatus());
      }
      var supplier = supplierOr.getValue();
      
      // The rebuilder captures the builder as it stands, so config binding and base URL must be
      // applied before this call.
      var clientRebuilderOr = DynamicClientRebuilder.create(builder, supplier);
      if (!clientRebuilderOr.isOk()) {
        throw new IllegalStateException("Failed to construct OpenAI client: " + clientRebuilderOr.getStatus());
      }
      return new BaseLlmInference(clientRebuilderOr.getValue(), llm);
    } else if (credentials.isApiKey()) {
      String apiKey = credentials.getInlineApiKey();
      // OPENAI gets no placeholder key. A null or empty key is rejected here.
      if (Strings.isNullOrEmpty(apiKey)) {
        throw new IllegalArgumentException("OpenAI provider requires API key credentials");
      }
      builder.apiKey(apiKey);
      return new BaseLlmInference(builder.build(), llm);
    } else {
      // Reached when the credentials are neither ADC nor an API key.
      throw new IllegalStateException("Unsupported credentials: " + credentials);
    }
  }
  
  /**
   * Creates LiteLLM Proxy inference client using OpenAI Java SDK with provider-specific endpoint.
   *
   * <p>LiteLLM Proxy is OpenAI-compatible, so we can use the OpenAI Java SDK with a custom endpoint.
   * A placeholder API key is used when none is configured.</p>
   */
  private OpenAIClient createLiteLLMClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct clientConfig) {
    // The endpoint is mandatory for LiteLLM, while the API key is optional.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("LiteLLM proxy provider requires endpoint URL");
    }
    
    var builder = ConfigurationBinder.bind(OpenAIOkHttpClient.builder(), clientConfig);
    // A placeholder key is always set so the builder has a key even when the server needs none.
    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);
    var baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForLlm(LLMProviderType.LITELLM_PROXY, endpointUrl);
    if (baseUriOr.isNotOk()) {
      throw new IllegalArgumentException(
          "LiteLLM proxy endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
          baseUriOr.getStatus().getCause());
    }
    builder.baseUrl(baseUriOr.getValue().toString());
    
    return builder.build();
  }
  
  /**
   * Creates OpenRouter inference client using OpenAI Java SDK with provider-specific endpoint.
   */
  private OpenAIClient createOpenRouterClient(@Nullable String endpointUrl, @Nullable String apiKey, @Nullable Struct clientConfig) {
    // OpenRouter is the only compatible provider that rejects a missing key. Its endpoint, unlike
    // theirs, is optional.
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("OpenRouter provider requires API key credentials");
    }
    
    var builder = ConfigurationBinder.bind(OpenAIOkHttpClient.builder(), clientConfig)
        .apiKey(apiKey);
    
    // Without an endpoint, the builder keeps the base URL from the client config or the SDK
    // default.
    if (!Strings.isNullOrEmpty(endpointUrl)) {
      var baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForLlm(LLMProviderType.OPEN_ROUTER, endpointUrl);
      if (baseUriOr.isNotOk()) {
        throw new IllegalArgumentException(
            "OpenRouter endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
            baseUriOr.getStatus().getCause());
      }
      builder.baseUrl(baseUriOr.getValue().toString());
    }
    
    return builder.build();
  }
  
  /**
   * Creates vLLM inference client using OpenAI Java SDK with provider-specific endpoint.
   *
   * <p>vLLM is OpenAI-compatible, so we can use the OpenAI Java SDK with a custom endpoint.
   * A placeholder API key is used when none is configured.</p>
   */
  private OpenAIClient createVLLMClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct clientConfig) {
    // Same steps as LiteLLM: the endpoint is required and the placeholder key is used when none is
    // set.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("vLLM provider requires endpoint URL");
    }
    
    var builder = ConfigurationBinder.bind(OpenAIOkHttpClient.builder(), clientConfig);
    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);
    var baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForLlm(LLMProviderType.VLLM, endpointUrl);
    if (baseUriOr.isNotOk()) {
      throw new IllegalArgumentException(
          "vLLM endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
          baseUriOr.getStatus().getCause());
    }
    builder.baseUrl(baseUriOr.getValue().toString());
    
    return builder.build();
  }
  
  /**
   * Creates Ollama inference client using OpenAI Java SDK with provider-specific endpoint.
   *
   * <p>Ollama is OpenAI-compatible, so we can use the OpenAI Java SDK with a custom endpoint.
   * A placeholder API key is used when none is configured.</p>
   */
  private OpenAIClient createOllamaClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct clientConfig) {
    // Same steps as LiteLLM: the endpoint is required and the placeholder key is used when none is
    // set.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("Ollama provider requires endpoint URL");
    }
    
    var builder = ConfigurationBinder.bind(OpenAIOkHttpClient.builder(), clientConfig);
    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);
    var baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForLlm(LLMProviderType.OLLAMA, endpointUrl);
    if (baseUriOr.isNotOk()) {
      throw new IllegalArgumentException(
          "Ollama endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
          baseUriOr.getStatus().getCause());
    }
    builder.baseUrl(baseUriOr.getValue().toString());

    return builder.build();
  }

  /**
   * Creates llama-cpp inference client using OpenAI Java SDK with provider-specific endpoint.
   *
   * <p>llama-cpp is OpenAI-compatible, so we can use the OpenAI Java SDK with a custom endpoint.
   * A placeholder API key is used when none is configured.</p>
   */
  private OpenAIClient createLlamaCppClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct clientConfig) {
    // Same steps as LiteLLM: the endpoint is required and the placeholder key is used when none is
    // set.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("llama-cpp provider requires endpoint URL");
    }

    var builder = ConfigurationBinder.bind(OpenAIOkHttpClient.builder(), clientConfig);
    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);
    var baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForLlm(LLMProviderType.LLAMA_CPP, endpointUrl);
    if (baseUriOr.isNotOk()) {
      throw new IllegalArgumentException(
          "llama-cpp endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
          baseUriOr.getStatus().getCause());
    }
    builder.baseUrl(baseUriOr.getValue().toString());

    return builder.build();
  }

  /**
   * Creates custom OpenAI-compatible inference client.
   */
  private BaseLlmInference createCustomClient(String endpointUrl, CredentialWrapper credentials,
      @Nullable Struct clientConfig, LLM llm) {
    // The endpoint is required because a custom provider has no SDK default to fall back on.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("Custom provider requires endpoint URL");
    }
    
    var builder = ConfigurationBinder.bind(OpenAIOkHttpClient.builder(), clientConfig);
    var baseUriOr = InferenceEndpointNormalization.ensureOpenAiSdkBaseUrlForLlm(LLMProviderType.CUSTOM_OPENAI_COMPATIBLE, endpointUrl);
    if (baseUriOr.isNotOk()) {
      throw new IllegalArgumentException(
          "Custom provider endpoint_url is not a valid OpenAI SDK base URL: " + baseUriOr.getStatus(),
          baseUriOr.getStatus().getCause());
    }
    // The base URL is set before the credential branch so that both the rebuilt ADC client and the
    // API-key client use it.
    builder.baseUrl(baseUriOr.getValue().toString());

    if (credentials.isGcpAdc()) {
      // We'll use a dynamic rebuilding approach where we capture the builder state
      // and can recreate the entire client when needed
      var effectiveGcpAdc = credentials.getGcpAdc();
      if (effectiveGcpAdc == null) {
        effectiveGcpAdc = defaultGcpAdcAuth();
      }
      
      var supplierOr = googleAdcCredentialCache.resolve(effectiveGcpAdc);
      if (supplierOr.isNotOk()) {
        throw new IllegalStateException("Failed to construct ADC credential supplier: " + supplierOr.getStatus());
      }
      var supplier = supplierOr.getValue();
      
      var clientRebuilderOr = DynamicClientRebuilder.create(builder, supplier);
      if (!clientRebuilderOr.isOk()) {
        throw new IllegalStateException("Failed to construct client: " + clientRebuilderOr.getStatus());
      }
      return new BaseLlmInference(clientRebuilderOr.getValue(), llm);
    } else if (credentials.isApiKey()) {
      // For custom providers with API key, we can set it on the builder
      builder.apiKey(credentials.getInlineApiKey());
      return new BaseLlmInference(builder.build(), llm);
    } else {
      throw new IllegalStateException("Unsupported credentials: " + credentials);
    }
  }
  
  /**
   * Default GCP ADC authentication with Cloud Platform scope.
   */
  private static Credentials.GcpAdcAuth defaultGcpAdcAuth() {
    // Scope used whenever ADC credentials carry no explicit GcpAdcAuth.
    return Credentials.GcpAdcAuth.newBuilder()
        .addScopes("https://www.googleapis.com/auth/cloud-platform")
        .build();
  }
}
