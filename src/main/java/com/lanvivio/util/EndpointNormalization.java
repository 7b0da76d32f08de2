/*
 * Checks and canonicalizes a provider's base endpoint URL and its api path, returning a StatusOr
 * that holds either an invalid-argument or internal status, or the canonical strings along with
 * short notices describing each change made. normalize first picks a default api path from the
 * resource kind and provider type, then normalizes the URL, then the path. All three steps share
 * one notices list, so URL notices come before path notices, and the first failing step ends the
 * call. The per-field entry points run just one of these steps, and the typed wrappers only fix
 * the resource kind.
 */
package com.lanvivio.util;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.LLMProviderType;
import com.lanvivio.db.ProviderType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** Shared normalization helpers for provider endpoint URLs and api paths. */
public final class EndpointNormalization {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private EndpointNormalization() {}

  /**
   * Chooses which default api path table defaultApiPath consults.
   */
  public enum ResourceKind {
    EMBEDDER,
    RERANKER,
    LLM,
  }

  /** Fully normalized endpoint configuration. */
  public record NormalizedEndpoint(
      String endpointUrl, String apiPath, ImmutableList<String> notices) {
    /**
     * Takes the mutable notices list the helpers build and copies it through ImmutableList.copyOf,
     * so changing the caller's list later does not change the record.
     */
    public NormalizedEndpoint(String endpointUrl, String apiPath, List<String> notices) {
      this(endpointUrl, apiPath, ImmutableList.copyOf(notices));
    }
  }

  /** Normalized value for a single field together with notices. */
  public record NormalizedField(String value, ImmutableList<String> notices) {
    public NormalizedField(String value, List<String> notices) {
      this(value, ImmutableList.copyOf(notices));
    }
  }

  public static StatusOr<NormalizedEndpoint> normalize(
      ResourceKind resourceKind,
      Enum<?> providerType,
      @Nullable String endpointUrl,
      @Nullable String apiPath) {
    // A null kind or provider throws NullPointerException instead of returning a status.
    Preconditions.checkNotNull(resourceKind, "resourceKind");
    Preconditions.checkNotNull(providerType, "providerType");

    StatusOr<String> defaultApiPathOr = defaultApiPath(resourceKind, providerType);
    if (defaultApiPathOr.isNotOk()) {
      return StatusOr.ofStatus(defaultApiPathOr.getStatus());
    }

    List<String> notices = new ArrayList<>();
    StatusOr<String> endpointUrlOr = normalizeEndpointUrl(endpointUrl, notices);
    if (endpointUrlOr.isNotOk()) {
      return StatusOr.ofStatus(endpointUrlOr.getStatus());
    }

    StatusOr<String> apiPathOr = normalizeApiPath(apiPath, defaultApiPathOr.getValue(), notices);
    if (apiPathOr.isNotOk()) {
      return StatusOr.ofStatus(apiPathOr.getStatus());
    }

    return StatusOr.ofValue(
        new NormalizedEndpoint(endpointUrlOr.getValue(), apiPathOr.getValue(), notices));
  }

  public static StatusOr<NormalizedEndpoint> normalizeEmbedder(
      ProviderType providerType, @Nullable String endpointUrl, @Nullable String apiPath) {
    return normalize(ResourceKind.EMBEDDER, providerType, endpointUrl, apiPath);
  }

  public static StatusOr<NormalizedEndpoint> normalizeReranker(
      ProviderType providerType, @Nullable String endpointUrl, @Nullable String apiPath) {
    return normalize(ResourceKind.RERANKER, providerType, endpointUrl, apiPath);
  }

  public static StatusOr<NormalizedEndpoint> normalizeLlm(
      LLMProviderType providerType, @Nullable String endpointUrl, @Nullable String apiPath) {
    return normalize(ResourceKind.LLM, providerType, endpointUrl, apiPath);
  }

  /**
   * Normalizes only the URL, so no provider type is needed.
   */
  public static StatusOr<NormalizedField> normalizeEndpointUrlValue(@Nullable String endpointUrl) {
    List<String> notices = new ArrayList<>();
    StatusOr<String> normalizedOr = normalizeEndpointUrl(endpointUrl, notices);
    if (normalizedOr.isNotOk()) {
      return StatusOr.ofStatus(normalizedOr.getStatus());
    }
    return StatusOr.ofValue(new NormalizedField(normalizedOr.getValue(), notices));
  }

  /**
   * Works the same way as normalize but skips the URL, so only the path is validated and
   * defaulted.
   */
  public static StatusOr<NormalizedField> normalizeApiPathValue(
      ResourceKind resourceKind, Enum<?> providerType, @Nullable String apiPath) {
    Preconditions.checkNotNull(resourceKind, "resourceKind");
    Preconditions.checkNotNull(providerType, "providerType");

    StatusOr<String> defaultApiPathOr = defaultApiPath(resourceKind, providerType);
    if (defaultApiPathOr.isNotOk()) {
      return StatusOr.ofStatus(defaultApiPathOr.getStatus());
    }

    List<String> notices = new ArrayList<>();
    StatusOr<String> normalizedOr = normalizeApiPath(apiPath, defaultApiPathOr.getValue(), notices);
    if (normalizedOr.isNotOk()) {
      return StatusOr.ofStatus(normalizedOr.getStatus());
    }
    return StatusOr.ofValue(new NormalizedField(normalizedOr.getValue(), notices));
  }

  public static StatusOr<NormalizedField> normalizeEmbedderApiPath(
      ProviderType providerType, @Nullable String apiPath) {
    return normalizeApiPathValue(ResourceKind.EMBEDDER, providerType, apiPath);
  }

  public static StatusOr<NormalizedField> normalizeRerankerApiPath(
      ProviderType providerType, @Nullable String apiPath) {
    return normalizeApiPathValue(ResourceKind.RERANKER, providerType, apiPath);
  }

  public static StatusOr<NormalizedField> normalizeLlmApiPath(
      LLMProviderType providerType, @Nullable String apiPath) {
    return normalizeApiPathValue(ResourceKind.LLM, providerType, apiPath);
  }

  /**
   * The provider arrives as Enum<?>, so the type check happens here. EMBEDDER and RERANKER need a
   * ProviderType, and LLM needs an LLMProviderType. Any ProviderType that is not listed falls
   * through to the generic "/embeddings" or "/rerank". Every LLMProviderType gets the same path.
   */
  private static StatusOr<String> defaultApiPath(ResourceKind resourceKind, Enum<?> providerType) {
    return switch (resourceKind) {
      case EMBEDDER ->
          providerType instanceof ProviderType typedProvider
              ? typedProvider == ProviderType.COHERE
                  ? StatusOr.ofValue("/v2/embed")
                  : typedProvider == ProviderType.JINA
                      ? StatusOr.ofValue("/v1/embeddings")
                      : typedProvider == ProviderType.TEI
                          ? StatusOr.ofValue("/embed")
                          : StatusOr.ofValue("/embeddings")
              : StatusOr.ofStatus(
                  Status.invalidArgument("provider_type must be a ProviderType for EMBEDDER"));
      case RERANKER ->
          providerType instanceof ProviderType typedProvider
              ? typedProvider == ProviderType.COHERE
                  ? StatusOr.ofValue("/v2/rerank")
                  : typedProvider == ProviderType.JINA
                      ? StatusOr.ofValue("/v1/rerank")
                      : StatusOr.ofValue("/rerank")
              : StatusOr.ofStatus(
                  Status.invalidArgument("provider_type must be a ProviderType for RERANKER"));
      case LLM ->
          providerType instanceof LLMProviderType
              ? StatusOr.ofValue("/chat/completions")
              : StatusOr.ofStatus(
                  Status.invalidArgument("provider_type must be a LLMProviderType for LLM"));
    };
  }

  private static StatusOr<String> normalizeEndpointUrl(
      @Nullable String endpointUrl, List<String> notices) {
    // Null input and input that is blank after trimming both produce the same "required" error.
    if (endpointUrl == null) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url is required"));
    }

    String trimmed = endpointUrl.trim();
    if (trimmed.isEmpty()) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url is required"));
    }
    // This notice is added only when trimming actually removed characters.
    if (!trimmed.equals(endpointUrl)) {
      notices.add("trimmed endpoint_url");
    }

    URI parsed;
    try {
      // Input without a scheme, such as "api.host/v1", still parses and is rejected just below.
      // "localhost:8080" parses with scheme "localhost" and fails the http/https check.
      parsed = new URI(trimmed);
    } catch (URISyntaxException e) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url must be a valid URI"));
    }

    String scheme = parsed.getScheme();
    if (scheme == null) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url must include a URI scheme"));
    }

    // The scheme is lowercased silently, with no notice, and only http and https pass.
    String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
    if (!normalizedScheme.equals("http") && !normalizedScheme.equals("https")) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url scheme must be http or https"));
    }

    if (parsed.getUserInfo() != null) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url must not include userinfo"));
    }
    if (parsed.getFragment() != null) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url must not include a fragment"));
    }

    // Opaque forms such as "http:foo" parse but have no host, so they fail here.
    String host = parsed.getHost();
    if (host == null || host.isBlank()) {
      return StatusOr.ofStatus(Status.invalidArgument("endpoint_url must include a host"));
    }

    String normalizedHost = host.toLowerCase(Locale.ROOT);
    if (!normalizedHost.equals(host)) {
      notices.add("lowercased endpoint_url host");
    }

    int normalizedPort = parsed.getPort();
    if ((normalizedScheme.equals("http") && normalizedPort == 80)
        || (normalizedScheme.equals("https") && normalizedPort == 443)) {
      // A port of -1 writes no port. Only the scheme's own default is
      // dropped, so http on 443 keeps its port.
      normalizedPort = -1;
      notices.add("removed default endpoint_url port");
    }

    // The raw path keeps percent-escapes as typed, so rebuilding neither decodes nor re-encodes
    // them. Every trailing slash is removed, so "/v1//" becomes "/v1".
    String rawPath = parsed.getRawPath();
    String normalizedPath = stripTrailingSlashes(rawPath);
    if (rawPath != null && !rawPath.equals(normalizedPath)) {
      notices.add("stripped endpoint_url trailing slash");
    }
    if (normalizedPath != null && normalizedPath.isEmpty()) {
      normalizedPath = null;
    }

    // The query is carried over verbatim in raw form, and no notice is added for it.
    String rawQuery = parsed.getRawQuery();
    URI rebuilt;
    try {
      // Userinfo and fragment are left out; both were already rejected above, so
      // nothing from the input is dropped silently.
      rebuilt =
          new URI(
              normalizedScheme + "://" + normalizedHost
                  + (normalizedPort != -1 ? ":" + normalizedPort : "")
                  + (normalizedPath != null ? normalizedPath : "")
                  + (rawQuery != null ? "?" + rawQuery : ""));
    } catch (URISyntaxException e) {
      // The input already parsed once, so a failure to reparse the rebuilt string is reported as
      // internal rather than as an invalid argument.
      return StatusOr.ofStatus(Status.internal("Failed to serialize canonical endpoint_url", e));
    }

    return StatusOr.ofValue(rebuilt.toString());
  }

  private static StatusOr<String> normalizeApiPath(
      @Nullable String apiPath, String defaultApiPath, List<String> notices) {
    // A null path and a blank path both fall back to the provider default and add the same notice.
    if (apiPath == null) {
      notices.add("defaulted api_path");
      return StatusOr.ofValue(defaultApiPath);
    }

    String trimmed = apiPath.trim();
    if (trimmed.isEmpty()) {
      notices.add("defaulted api_path");
      return StatusOr.ofValue(defaultApiPath);
    }

    // After trimming, any whitespace left is interior, as in "/chat completions". It is caught
    // here with a specific message before URI parsing.
    if (containsWhitespace(trimmed)) {
      return StatusOr.ofStatus(Status.invalidArgument("api_path must not contain whitespace"));
    }

    URI parsed;
    try {
      parsed = new URI(trimmed);
    } catch (URISyntaxException e) {
      return StatusOr.ofStatus(Status.invalidArgument("api_path must be a valid relative path"));
    }

    if (parsed.getScheme() != null) {
      return StatusOr.ofStatus(Status.invalidArgument("api_path must not include a URI scheme"));
    }
    if (parsed.getRawAuthority() != null) {
      return StatusOr.ofStatus(Status.invalidArgument("api_path must not include a host"));
    }
    if (parsed.getFragment() != null) {
      return StatusOr.ofStatus(Status.invalidArgument("api_path must not include a fragment"));
    }

    // The string is split by hand at the first '?' so the query stays exactly as typed. A fragment
    // cannot be present because it was rejected above.
    int queryIndex = trimmed.indexOf('?');
    String pathPart = queryIndex == -1 ? trimmed : trimmed.substring(0, queryIndex);
    String queryPart = queryIndex == -1 ? null : trimmed.substring(queryIndex + 1);

    // This catches any leading "//" that got past the authority check.
    if (pathPart.startsWith("//")) {
      return StatusOr.ofStatus(
          Status.invalidArgument("api_path must start with exactly one leading '/'"));
    }

    // A relative path such as "v1/embed" becomes "/v1/embed" and adds a notice.
    String normalizedPath = pathPart.startsWith("/") ? pathPart : "/" + pathPart;
    if (!normalizedPath.equals(pathPart)) {
      notices.add("added api_path leading slash");
    }
    // Only the path part is checked here, so a "//" inside the query is allowed.
    if (normalizedPath.contains("//")) {
      return StatusOr.ofStatus(Status.invalidArgument("api_path must not contain '//'"));
    }

    // Unlike the endpoint URL, the api path keeps its trailing slashes, so "/embed/" stays as it
    // is.
    String rebuilt = normalizedPath + (queryPart == null ? "" : "?" + queryPart);
    return StatusOr.ofValue(rebuilt);
  }

  /**
   * Null and empty strings are returned unchanged. A path of only slashes, such as "///", becomes
   * empty.
   */
  private static @Nullable String stripTrailingSlashes(@Nullable String rawPath) {
    if (rawPath == null || rawPath.isEmpty()) {
      return rawPath;
    }

    int end = rawPath.length();
    while (end > 0 && rawPath.charAt(end - 1) == '/') {
      end--;
    }
    return rawPath.substring(0, end);
  }

  /**
   * Character.isWhitespace also counts tabs and line breaks, so pasted multi-line values are
   * rejected.
   */
  private static boolean containsWhitespace(String value) {
    for (int i = 0; i < value.length(); i++) {
      if (Character.isWhitespace(value.charAt(i))) {
        return true;
      }
    }
    return false;
  }
}
