package com.lanvivio.util;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.LLMProviderType;
import com.lanvivio.db.ProviderType;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Shared utility for normalizing inference endpoint URLs and paths.
 */
public final class InferenceEndpointNormalization {

    /**
     * All members are static and report bad input as an invalid-argument Status instead of
     * throwing.
     */
    private InferenceEndpointNormalization() {}

    /**
     * Controls how query strings are handled when joining endpoint URL and API path.
     */
    public enum QueryPolicy {
        /** Disallow any query parameters in either part. */
        FORBID_ALL,
        /** Allow query parameters, but only on one side (either endpoint_url or api_path). */
        ALLOW_ONE_SIDE_ONLY
    }

    /**
     * Controls whether joining may create a duplicated base path when the endpoint URL already includes a path.
     */
    public enum BasePathOverlapPolicy {
        /** Reject when the apiPath duplicates a prefix already present in endpointUrl (e.g. /v1 + /v1/embeddings). */
        REJECT_PREFIX_OVERLAP,
        /** Allow path concatenation as-is. */
        ALLOW
    }

    /**
     * Canonical OpenAI SDK relative resource path segments appended under a base URL that ends in "/v1".
     */
    public enum OpenAiSdkSurface {
        EMBEDDINGS(List.of("embeddings")),
        CHAT_COMPLETIONS(List.of("chat", "completions"));

        private final ImmutableList<String> appendedPathSegments;

        OpenAiSdkSurface(List<String> appendedPathSegments) {
            // Copying into an ImmutableList keeps each constant's segments unmodifiable, because
            // appendedPathSegments() hands the list out directly.
            this.appendedPathSegments = ImmutableList.copyOf(appendedPathSegments);
        }

        public ImmutableList<String> appendedPathSegments() {
            return appendedPathSegments;
        }
    }

    /** Result type produced by {@link #joinEndpointAndPath(String, String)}. */
    public record JoinedUri(URI uri) {
    }

    /**
     * Join endpoint URL and API path into a single URI using strict semantics.
     * - endpointUrl must be absolute http(s) URI with host and no fragment/userInfo
     * - apiPath must be relative, start with '/', contain no scheme/authority/fragment
     * - duplicated base path prefixes are rejected
     * - at most one side may contain a query string
     */
    public static StatusOr<JoinedUri> joinEndpointAndPath(@Nullable String endpointUrl, @Nullable String apiPath) {
        // This is the strict default: a query is allowed on only one side, and an api_path that
        // repeats the endpoint's base path is rejected.
        return joinEndpointAndPath(
                endpointUrl,
                apiPath,
                QueryPolicy.ALLOW_ONE_SIDE_ONLY,
                BasePathOverlapPolicy.REJECT_PREFIX_OVERLAP
        );
    }

    /**
     * Join endpoint URL and API path into a single URI using explicit query and overlap policies.
     */
    public static StatusOr<JoinedUri> joinEndpointAndPath(
            @Nullable String endpointUrl,
            @Nullable String apiPath,
            @Nullable QueryPolicy queryPolicy,
            @Nullable BasePathOverlapPolicy overlapPolicy
    ) {
        if (endpointUrl == null || endpointUrl.trim().isEmpty()) {
            return StatusOr.ofStatus(Status.invalidArgument("endpoint_url must not be null or blank"));
        }
        if (apiPath == null || apiPath.trim().isEmpty()) {
            return StatusOr.ofStatus(Status.invalidArgument("api_path must not be null or blank"));
        }
        // Null policies are rejected rather than defaulted, so callers of this overload must
        // choose both.
        if (queryPolicy == null) {
            return StatusOr.ofStatus(Status.invalidArgument("queryPolicy must not be null"));
        }
        if (overlapPolicy == null) {
            return StatusOr.ofStatus(Status.invalidArgument("overlapPolicy must not be null"));
        }

        URI endpointUri;
        try {
            // Both inputs are trimmed before parsing, so surrounding whitespace is tolerated, but
            // inner spaces still fail as URI syntax errors.
            endpointUri = new URI(endpointUrl.trim());
        } catch (URISyntaxException e) {
            return StatusOr.ofStatus(Status.of(StatusCode.INVALID_ARGUMENT, "endpoint_url must be a valid URI", e));
        }
        Status endpointShapeStatus = validateAbsoluteHttpUri(endpointUri, "endpoint_url");
        if (!endpointShapeStatus.isOk()) {
            return StatusOr.ofStatus(endpointShapeStatus);
        }

        URI apiPathUri;
        try {
            apiPathUri = new URI(apiPath.trim());
        } catch (URISyntaxException e) {
            return StatusOr.ofStatus(Status.of(StatusCode.INVALID_ARGUMENT, "api_path must be a valid URI", e));
        }
        Status apiPathShapeStatus = validateRelativeApiPath(apiPathUri, "api_path");
        if (!apiPathShapeStatus.isOk()) {
            return StatusOr.ofStatus(apiPathShapeStatus);
        }

        // A query-only api_path such as "?x=1" parses with an empty path and is rejected here.
        String apiRawPath = apiPathUri.getRawPath();
        if (apiRawPath == null || apiRawPath.isEmpty()) {
            return StatusOr.ofStatus(Status.invalidArgument("api_path must include a path and start with '/'"));
        }
        if (!apiRawPath.startsWith("/")) {
            return StatusOr.ofStatus(Status.invalidArgument("api_path must start with '/' (relative absolute path)"));
        }

        String endpointPath = Optional.ofNullable(endpointUri.getRawPath()).orElse("");
        if (endpointPath.equals("/")) {
            endpointPath = "";
        }
        while (endpointPath.endsWith("/") && !endpointPath.isEmpty()) {
            endpointPath = endpointPath.substring(0, endpointPath.length() - 1);
        }

        String normalizedApiPath = apiRawPath;
        if (!normalizedApiPath.startsWith("/")) {
            normalizedApiPath = "/" + normalizedApiPath;
        }

        // Overlap is matched on whole segments. With endpoint path "/v1", the api paths "/v1" and
        // "/v1/embeddings" are rejected, while "/v10/embeddings" passes because "/" is appended
        // before comparing.
        if (overlapPolicy == BasePathOverlapPolicy.REJECT_PREFIX_OVERLAP && !endpointPath.isEmpty()) {
            if (normalizedApiPath.equals(endpointPath) || normalizedApiPath.startsWith(endpointPath + "/")) {
                return StatusOr.ofStatus(Status.invalidArgument(
                        "api_path duplicates the base path already present in endpoint_url; remove the duplicated prefix from api_path or remove it from endpoint_url"
                ));
            }
        }

        String combinedPath = endpointPath + normalizedApiPath;
        if (combinedPath.isEmpty()) {
            combinedPath = "/";
        }

        String endpointQuery = endpointUri.getRawQuery();
        String apiQuery = apiPathUri.getRawQuery();
        String combinedQuery = switch (queryPolicy) {
            case FORBID_ALL -> (endpointQuery == null && apiQuery == null) ? null : null;
            case ALLOW_ONE_SIDE_ONLY -> (endpointQuery == null || apiQuery == null)
                    ? (endpointQuery != null ? endpointQuery : apiQuery)
                    : null;
        };

        // The checks below decide whether the query combination is allowed at all, so
        // combinedQuery only reaches the URI when they pass.
        if (queryPolicy == QueryPolicy.FORBID_ALL && (endpointQuery != null || apiQuery != null)) {
            return StatusOr.ofStatus(Status.invalidArgument("Query parameters are not allowed for this endpoint"));
        }
        if (queryPolicy == QueryPolicy.ALLOW_ONE_SIDE_ONLY && endpointQuery != null && apiQuery != null) {
            return StatusOr.ofStatus(Status.invalidArgument(
                    "Both endpoint_url and api_path contain query parameters; move query parameters to a single field to avoid ambiguity"
            ));
        }

        try {
            // The authority is reused raw, so host and port carry over unchanged. The fragment is
            // always null because both inputs were checked to have none.
            URI combined = new URI(
                    endpointUri.getScheme() + "://"
                            + endpointUri.getRawAuthority()
                            + combinedPath
                            + (combinedQuery != null ? "?" + combinedQuery : "")
            );
            return StatusOr.ofValue(new JoinedUri(combined));
        } catch (URISyntaxException e) {
            // Both inputs were already validated, so a failure here is reported as internal rather
            // than as an invalid argument.
            return StatusOr.ofStatus(Status.internal("Failed to construct combined URI", e));
        }
    }

    /**
     * Validate and normalize an OpenAI SDK base URL so that SDK resource methods can safely append
     * canonical relative segments to the returned base URL without duplicating existing suffixes.
     *
     * Rules:
     * - The URL must be an absolute http(s) URI (no userinfo/query/fragment).
     * - The URL path must end with "/v1" (after removing trailing slashes).
     * - The URL path must not already end with the canonical appended suffix for the given surface
     *   (e.g. "/v1/embeddings", "/v1/chat/completions").
     *
     * The returned URI is normalized with:
     * - scheme/host/port preserved
     * - path trimmed of trailing slashes, ending at "/v1" (e.g. https://host/v1)
     * - query and fragment cleared
     */
    public static StatusOr<URI> ensureOpenAiSdkBaseUrl(
            @Nullable String endpointUrl,
            @Nullable OpenAiSdkSurface surface,
            String fieldName
    ) {
        // fieldName only labels error messages; the surface error always names "surface".
        if (endpointUrl == null || endpointUrl.trim().isEmpty()) {
            return StatusOr.ofStatus(Status.invalidArgument(fieldName + " must not be null or blank"));
        }
        if (surface == null) {
            return StatusOr.ofStatus(Status.invalidArgument("surface must not be null"));
        }

        URI uri;
        try {
            uri = new URI(endpointUrl.trim());
        } catch (URISyntaxException e) {
            return StatusOr.ofStatus(Status.of(StatusCode.INVALID_ARGUMENT, fieldName + " must be a valid URI", e));
        }

        Status shapeStatus = validateAbsoluteHttpUri(uri, fieldName);
        if (!shapeStatus.isOk()) {
            return StatusOr.ofStatus(shapeStatus);
        }

        // Unlike joinEndpointAndPath, any query is rejected here, because the returned base has
        // its query cleared before the SDK appends segments.
        if (uri.getRawQuery() != null) {
            return StatusOr.ofStatus(Status.invalidArgument(fieldName + " must not contain a query string"));
        }

        String rawPath = Optional.ofNullable(uri.getRawPath()).orElse("");
        String normalizedPath = rawPath;
        // The loop stops at one character, so a bare "/" stays "/" and is rejected below.
        // "/openai/v1//" becomes "/openai/v1".
        while (normalizedPath.endsWith("/") && normalizedPath.length() > 1) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }

        String appendedSuffix = "/" + String.join("/", surface.appendedPathSegments());
        if (normalizedPath.endsWith("/v1" + appendedSuffix)) {
            return StatusOr.ofStatus(Status.invalidArgument(
                    fieldName + " must not include the resource path suffix '" + appendedSuffix + "'; configure the base URL to end at '/v1'"
            ));
        }

        if (normalizedPath.isEmpty() || normalizedPath.equals("/")) {
            return StatusOr.ofStatus(Status.invalidArgument(
                    fieldName + " must include '/v1' in the path for OpenAI SDK usage"
            ));
        }

        if (!normalizedPath.endsWith("/v1")) {
            return StatusOr.ofStatus(Status.invalidArgument(
                    fieldName + " must end with '/v1' for OpenAI SDK usage (e.g. https://host/v1)"
            ));
        }

        try {
            URI normalized = new URI(uri.getScheme() + "://" + uri.getRawAuthority() + normalizedPath);
            return StatusOr.ofValue(normalized);
        } catch (URISyntaxException e) {
            return StatusOr.ofStatus(Status.internal("Failed to normalize OpenAI SDK base URL", e));
        }
    }

    /**
     * Compute the effective reranker URI following canonical precedence rules:
     *   - Cohere default endpoint: {@code https://api.cohere.com}
     *   - Cohere default apiPath:  {@code /v2/rerank}
     *   - Jina default apiPath:    {@code /v1/rerank}
     *   - Others default apiPath:  {@code /rerank}
     * Returns a joined URI using the standard {@link #joinEndpointAndPath(String, String)}.
     */
    public static StatusOr<URI> effectiveRerankerUri(
            @Nullable ProviderType provider,
            @Nullable String endpointUrl,
            @Nullable String apiPath
    ) {
        if (provider == null) {
            return StatusOr.ofStatus(Status.invalidArgument("provider must not be null"));
        }
        // A blank endpoint_url counts as absent. Only COHERE has a default host, so every other
        // provider must set endpoint_url.
        String effectiveEndpoint = (endpointUrl != null && !endpointUrl.isBlank())
                ? endpointUrl
                : (provider == ProviderType.COHERE ? "https://api.cohere.com" : null);
        if (effectiveEndpoint == null) {
            return StatusOr.ofStatus(Status.invalidArgument(
                    "endpoint_url is required for provider " + provider
            ));
        }

        String effectiveApiPath = (apiPath != null && !apiPath.isBlank())
                ? apiPath
                : switch (provider) {
            case COHERE -> "/v2/rerank"; // Cohere v2 rerank
            case JINA -> "/v1/rerank";  // Jina
            default -> "/rerank";
        };

        // The strict join applies, so an endpoint_url ending in "/v2" combined with the default
        // "/v2/rerank" is rejected as a duplicated prefix.
        return InferenceEndpointNormalization.joinEndpointAndPath(effectiveEndpoint, effectiveApiPath)
                .map(InferenceEndpointNormalization.JoinedUri::uri);
    }

    private static Status validateAbsoluteHttpUri(URI uri, String fieldName) {
        if (uri.getScheme() == null) {
            return Status.invalidArgument(fieldName + " must have a scheme");
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return Status.invalidArgument(fieldName + " must use http or https");
        }
        // getHost is null when the authority cannot be parsed as a server host, so such URLs fail
        // as having no host.
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            return Status.invalidArgument(fieldName + " must include a host");
        }
        if (uri.getRawUserInfo() != null) {
            return Status.invalidArgument(fieldName + " must not contain userinfo");
        }
        if (uri.getRawFragment() != null) {
            return Status.invalidArgument(fieldName + " must not contain a fragment");
        }
        return Status.ok();
    }

    /**
     * Validate and normalize an OpenAI SDK base URL for LLM inference providers.
     * The base URL must end at "/v1" and must not already include the chat completions
     * resource path ("/v1/chat/completions").
     */
    public static StatusOr<URI> ensureOpenAiSdkBaseUrlForLlm(
            @Nullable LLMProviderType provider,
            @Nullable String endpointUrl
    ) {
        // provider is only null-checked; the surface is always CHAT_COMPLETIONS whatever its
        // value.
        if (provider == null) {
            return StatusOr.ofStatus(Status.invalidArgument("provider must not be null"));
        }
        return ensureOpenAiSdkBaseUrl(endpointUrl, OpenAiSdkSurface.CHAT_COMPLETIONS, "endpoint_url");
    }

    /**
     * Validate and normalize an OpenAI SDK base URL for embedder providers.
     * The base URL must end at "/v1" and must not already include the embeddings
     * resource path ("/v1/embeddings").
     */
    public static StatusOr<URI> ensureOpenAiSdkBaseUrlForEmbedder(
            @Nullable ProviderType provider,
            @Nullable String endpointUrl
    ) {
        // provider is only null-checked; the surface is always EMBEDDINGS whatever its value.
        if (provider == null) {
            return StatusOr.ofStatus(Status.invalidArgument("provider must not be null"));
        }
        return ensureOpenAiSdkBaseUrl(endpointUrl, OpenAiSdkSurface.EMBEDDINGS, "endpoint_url");
    }

    /**
     * A network-path reference such as "//other-host/rerank" has no scheme but does have an
     * authority, so the second check rejects it. A query is allowed here, since the join applies
     * the query policy.
     */
    private static Status validateRelativeApiPath(URI uri, String fieldName) {
        if (uri.isAbsolute()) {
            return Status.invalidArgument(fieldName + " must be a relative URI (no scheme)");
        }
        if (uri.getRawAuthority() != null) {
            return Status.invalidArgument(fieldName + " must not include an authority/host");
        }
        if (uri.getRawFragment() != null) {
            return Status.invalidArgument(fieldName + " must not contain a fragment");
        }
        return Status.ok();
    }
}
