/*
 * Authenticates and authorizes calls under /v1/proxy/{embedders|rerankers|llms}/{id}, looks up the
 * stored inference target for that id, and forwards the request to the target's endpoint through
 * Jetty's ProxyServlet. service runs the checks in a fixed order: user, path, lookup, type match,
 * proxy permission, read permission. Only after all of them pass does it store the resolved target
 * and provider path as request attributes and hand off to the base servlet. rewriteTarget,
 * copyRequestHeaders and the response callbacks read those attributes back to build the upstream
 * URL, swap client credentials for the provider's API key or Google ADC token, replace upstream
 * CORS headers with the CORS filter's values, and record Micrometer metrics.
 */
package com.lanvivio.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.CredentialWrapper;
import com.lanvivio.credentials.GoogleAdcCredentialCache;
import com.lanvivio.credentials.GoogleAdcCredentialSupplier;
import com.lanvivio.db.Embedder;
import com.lanvivio.db.InferenceTargetResolver;
import com.lanvivio.db.LLM;
import com.lanvivio.db.Reranker;
import com.lanvivio.http.CorsPreflightFilter;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import lanvivio.v1.Credentials;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * One instance serves concurrent requests, so per-request data travels in request attributes
 * rather than fields; the only mutable shared state is the in-flight counter.
 */
public final class ProviderProxyServlet extends ProxyServlet {

    /**
     * Entries are lower-case because filterServerResponseHeader lower-cases each name before the
     * lookup; dropping these upstream headers lets only the values set by applyCorsResponseHeaders
     * reach the client.
     */
    private static final Set<String> FILTERED_CORS_RESPONSE_HEADERS = Set.of(
            "access-control-allow-origin",
            "access-control-allow-credentials",
            "access-control-allow-headers",
            "access-control-allow-methods",
            "access-control-expose-headers",
            "access-control-max-age");

    /**
     * Group 1 is the resource segment, group 2 a 36-character run of hex digits and hyphens, group
     * 3 an optional remainder starting with "/". For
     * "/v1/proxy/llms/123e4567-e89b-12d3-a456-426614174000/chat" the groups are "llms", the id,
     * and "/chat"; a trailing character after the id that is not "/" makes the whole path fail to
     * match.
     */
    public static final String PROXY_PATH_REGEX = "^/v1/proxy/(embedders|rerankers|llms)/([0-9a-fA-F-]{36})"
            + "(?:(/.*))?$";
    private static final Pattern PATH_PATTERN = Pattern.compile(PROXY_PATH_REGEX);
    /**
     * Writes the {"error": message} bodies of locally generated error responses; one shared mapper
     * serves every request.
     */
    private static final ObjectMapper ERROR_MAPPER = new ObjectMapper();
    /**
     * Attribute keys carry the class name as a prefix so they cannot collide with attributes set
     * by filters or by the base proxy servlet.
     */
    private static final String ATTR_TARGET = ProviderProxyServlet.class.getName() + ".target";
    private static final String ATTR_PROVIDER_PATH = ProviderProxyServlet.class.getName() + ".providerPath";
    /**
     * Holds a System.nanoTime() value set on entry to service; recordMetrics subtracts it to get
     * the request duration.
     */
    private static final String ATTR_START_TIME =
            ProviderProxyServlet.class.getName() + ".startTime";
    /**
     * Holds the Content-Length seen on entry to service, which is -1 when the client sent no
     * length.
     */
    private static final String ATTR_REQUEST_SIZE =
            ProviderProxyServlet.class.getName() + ".requestSize";

    private final MeterRegistry meterRegistry;
    /**
     * Raised on entry to service and lowered in its finally block; this field also keeps the
     * object strongly reachable, which the gauge needs because Micrometer holds gauge state weakly
     * by default.
     */
    private final AtomicInteger activeRequests;
    /**
     * A NOT_FOUND status from this function becomes a 404, and any other non-OK status a 500.
     */
    private final Function<UUID, StatusOr<InferenceTargetResolver.ResolvedTarget>> targetResolver;
    private final GoogleAdcCredentialCache googleAdcCredentialCache;

    /**
     * Builds the lookup from the DataSource; a null registry is replaced with a
     * SimpleMeterRegistry so metric calls never need a null check.
     */
    public ProviderProxyServlet(
            @Nullable MeterRegistry meterRegistry,
            DataSource dataSource,
            GoogleAdcCredentialCache googleAdcCredentialCache) {
        // Fall back to a local registry when none is supplied.
        this.meterRegistry = (meterRegistry != null) ? meterRegistry : new SimpleMeterRegistry();
        Objects.requireNonNull(dataSource, "dataSource");
        InferenceTargetResolver resolver = new InferenceTargetResolver(dataSource);
        // Each proxied request triggers one resolveSingle lookup; nothing is cached in this class.
        this.targetResolver = resourceId -> resolver.resolveSingle(resourceId);
        this.activeRequests = new AtomicInteger();
        this.googleAdcCredentialCache =
                googleAdcCredentialCache;
        registerGauges();
    }

    /**
     * Same setup as the DataSource constructor, but any function can supply the id-to-target
     * lookup.
     */
    public ProviderProxyServlet(
            @Nullable MeterRegistry meterRegistry,
            Function<UUID, StatusOr<InferenceTargetResolver.ResolvedTarget>> targetResolver,
            GoogleAdcCredentialCache googleAdcCredentialCache) {
        // Fall back to a local registry when none is supplied.
        this.meterRegistry = (meterRegistry != null) ? meterRegistry : new SimpleMeterRegistry();
        this.targetResolver = Objects.requireNonNull(targetResolver, "targetResolver");
        this.activeRequests = new AtomicInteger();
        this.googleAdcCredentialCache =
                googleAdcCredentialCache;
        registerGauges();
    }

    private void registerGauges() {
        // The gauge reads the counter each time the registry is scraped, so it reports requests
        // currently inside service.
        Gauge.builder("lanvivio.proxy.active_requests", activeRequests, AtomicInteger::get)
                .description("Current number of in-flight proxy requests")
                .register(meterRegistry);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The counter, start time and request size are recorded before any early return, so every
        // exit path below can report duration and size and the finally block can balance the
        // increment.
        activeRequests.incrementAndGet();
        req.setAttribute(ATTR_START_TIME, System.nanoTime());
        req.setAttribute(ATTR_REQUEST_SIZE, req.getContentLengthLong());
        try {
            // The user is taken from the attribute set by the authentication filter first, then
            // from the interceptor's context key; if both are empty the request gets a 401.
            User user = (User) req.getAttribute(ProxyAuthenticationFilter.AUTHENTICATED_USER_ATTRIBUTE);
            if (user == null) {
                // Fallback: resolve the user from the auth interceptor's context
                user = AuthInterceptor.USER_CONTEXT_KEY.get();
            }
            if (user == null) {
                Logger.error("Proxy request without authenticated user");
                recordMetrics(req, resp, null, "401", "unknown", "unknown");
                respondJson(req, resp, HttpServletResponse.SC_UNAUTHORIZED,
                        "Authentication required");
                return;
            }

            ProxyRequestContext pathContext;
            try {
                // An unmatched path gives a bare 404 with no body; an id that matches the regex
                // but that UUID.fromString rejects surfaces as IllegalArgumentException and gives
                // a 400.
                Optional<ProxyRequestContext> contextOpt = parseProxyPath(req.getRequestURI());
                if (contextOpt.isEmpty()) {
                    recordMetrics(req, resp, null, "404", "unknown", "unknown");
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    applyCorsResponseHeaders(req, resp);
                    return;
                }
                pathContext = contextOpt.get();
            } catch (IllegalArgumentException e) {
                Logger.warn(e, "Invalid proxy path: {}", req.getRequestURI());
                recordMetrics(req, resp, null, "400", "unknown", "unknown");
                respondJson(req, resp, HttpServletResponse.SC_BAD_REQUEST,
                        "Invalid resource identifier");
                return;
            }

            ResourceKind resourceKind = pathContext.resourceKind();
            // The lower-case enum name ("embedder", "reranker" or "llm") becomes the resource_type
            // metric tag.
            String resourceType = resourceKind.name().toLowerCase(Locale.ROOT);

            StatusOr<InferenceTargetResolver.ResolvedTarget> resolvedOr =
                    targetResolver.apply(pathContext.resourceId());
            // Early exits pass explicit status and tag overrides to recordMetrics, because the
            // target attribute is not set yet and the metrics could otherwise only report
            // "unknown".
            if (!resolvedOr.isOk()) {
                Status status = resolvedOr.getStatus();
                if (status.getCode() == StatusCode.NOT_FOUND) {
                    Logger.warn("Proxy target not found for id {}", pathContext.resourceId());
                    recordMetrics(req, resp, null, "404", resourceType, "unknown");
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    applyCorsResponseHeaders(req, resp);
                    return;
                }
                Logger.error("Database lookup for proxy target {} failed: {}",
                        pathContext.resourceId(),
                        status.getMessage());
                recordMetrics(req, resp, null, "500", resourceType, "unknown");
                respondJson(req, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Internal server error");
                return;
            }
            InferenceTargetResolver.ResolvedTarget target = resolvedOr.getValue();
            // A target of a different kind than the URL segment answers 404 like a missing id, so
            // an LLM id requested under /embedders/ is not revealed to exist.
            if (target.targetType() != resourceKind.targetType()) {
                Logger.warn("Proxy target not found for type {} and id {}",
                        resourceKind,
                        pathContext.resourceId());
                recordMetrics(req, resp, null, "404", resourceType, "unknown");
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                applyCorsResponseHeaders(req, resp);
                return;
            }
            UUID ownerId = target.ownerId();
            // A target without an owner is treated as owned by nobody, so only the ANY-style
            // permissions can reach it.
            boolean isOwner = ownerId != null && ownerId.equals(user.getId());

            boolean canProxyAny = user.hasPermission(Permission.PROXY_INFERENCE_TARGET_ANY);
            boolean canProxyOwn = user.hasPermission(Permission.PROXY_INFERENCE_TARGET_OWN);

            // PROXY_INFERENCE_TARGET_ANY skips both ownership checks; without it the caller must
            // own the target and also hold PROXY_INFERENCE_TARGET_OWN. For example, a non-owner
            // holding only PROXY_INFERENCE_TARGET_OWN gets 403 at the first check.
            if (!canProxyAny) {
                if (!isOwner) {
                    Logger.warn("User {} lacks PROXY_ANY permission for target {}",
                            user.getId(),
                            pathContext.resourceId());
                    recordAuthFailure("missing_permission", resourceType);
                    recordMetrics(req, resp, null, "403", resourceType, target.providerName());
                    respondJson(req, resp, HttpServletResponse.SC_FORBIDDEN,
                            "Permission denied");
                    return;
                }
                if (!canProxyOwn) {
                    Logger.warn("User {} lacks PROXY_OWN permission for target {}",
                            user.getId(),
                            pathContext.resourceId());
                    recordAuthFailure("missing_permission", resourceType);
                    recordMetrics(req, resp, null, "403", resourceType, target.providerName());
                    respondJson(req, resp, HttpServletResponse.SC_FORBIDDEN,
                            "Permission denied");
                    return;
                }
            }

            // The read permission depends on ownership, not on which proxy permission passed: an
            // owner needs READ_*_OWN and anyone else READ_*_ANY. So a non-owner with
            // PROXY_INFERENCE_TARGET_ANY on an LLM still needs READ_LLM_ANY.
            Permission readPermission = resourceKind.readPermission(isOwner);
            if (!user.hasPermission(readPermission)) {
                Logger.warn("User {} lacks {} permission for target {}",
                        user.getId(),
                        readPermission,
                        pathContext.resourceId());
                recordAuthFailure("missing_permission", resourceType);
                recordMetrics(req, resp, null, "403", resourceType, target.providerName());
                respondJson(req, resp, HttpServletResponse.SC_FORBIDDEN,
                        "Permission denied");
                return;
            }

            // These attributes must be set before super.service, because the base servlet calls
            // rewriteTarget, copyRequestHeaders and the response callbacks, which read them back.
            req.setAttribute(ATTR_TARGET, target);
            req.setAttribute(ATTR_PROVIDER_PATH, pathContext.providerPath());
            super.service(req, resp);
        } finally {
            // Runs on every exit, including early returns and exceptions from the base servlet, so
            // the gauge returns to its previous value once service returns.
            activeRequests.decrementAndGet();
        }
    }

    @Override
    protected @Nullable String rewriteTarget(HttpServletRequest request) {
        InferenceTargetResolver.ResolvedTarget target =
                (InferenceTargetResolver.ResolvedTarget) request.getAttribute(ATTR_TARGET);
        if (target == null) {
            Logger.error("Missing resolved target in request attributes");
            return null;
        }
        String baseUrl = target.endpointUrl();
        if (Strings.isNullOrEmpty(baseUrl)) {
            Logger.error("Resolved target {} has no endpoint URL", target.targetId());
            return null;
        }
        String providerPath = (String) request.getAttribute(ATTR_PROVIDER_PATH);
        String targetUri = buildTargetUrl(baseUrl, providerPath, request.getQueryString());
        Logger.debug("Proxying request to {}", targetUri);
        return targetUri;
    }

    @Override
    protected void copyRequestHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
        InferenceTargetResolver.ResolvedTarget target =
                (InferenceTargetResolver.ResolvedTarget)
                        clientRequest.getAttribute(ATTR_TARGET);

        // Client Authorization and x-api-key headers are never forwarded; provider credentials are
        // attached below instead. Host is dropped so the upstream host comes from the rewritten
        // target URL. Cookies, hop-by-hop headers and those the Connection header names stay here.
        Set<String> connectionHeaders = findConnectionHeaders(clientRequest);
        Enumeration<String> headerNames = clientRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // Header names are compared in lower case against the set built from the client's
            // Connection header.
            if (shouldSkipHeader(headerName) || (connectionHeaders != null
                    && connectionHeaders.contains(headerName.toLowerCase(Locale.ROOT)))) {
                continue;
            }
            Enumeration<String> headerValues = clientRequest.getHeaders(headerName);
            // Each value of a repeated header is added separately, so multi-valued headers keep
            // all their values and their order.
            while (headerValues.hasMoreElements()) {
                String value = headerValues.nextElement();
                proxyRequest.headers(fields -> fields.add(headerName, value));
            }
        }

        // A null target or a target whose record has no credentials both end up here and get an
        // empty "Bearer " value.
        Credentials.EndpointAuthentication endpointAuth = credentialsFor(target);
        if (endpointAuth == null) {
            // Continue without credentials; the other headers have already been copied.
            Logger.warn("No endpoint authentication configuration found for "
                    + target + ". Passing through with empty Bearer.");
            proxyRequest.headers(fields -> fields.put("Authorization", "Bearer "));
            return;
        }

        CredentialWrapper creds =
                new CredentialWrapper(endpointAuth);
        // An API key is sent as a Bearer token; credentials that are neither an API key nor GCP
        // ADC leave no Authorization header, since the client's was not copied.
        if (creds.isApiKey()) {
            String apiKey = creds.getInlineApiKey();
            setAuthorizationHeader(proxyRequest, apiKey);
        } else if (creds.isGcpAdc()) {
            Status status =
                    setAuthorizationHeader(
                            proxyRequest,
                            adcAccessToken(
                                    creds.getGcpAdc()));
            // On an ADC failure the header has already been set to an empty "Bearer " by the
            // StatusOr overload; abort then stops the upstream exchange.
            if (!status.isOk()) {
                Logger.error("Failed to attach ADC credentials for proxy target {}: {}",
                        target != null ? target.targetId() : "<unknown>",
                        status.getMessage());
                proxyRequest.abort(new IllegalStateException("Unable to fetch ADC credentials"));
            }
        }
    }

    /**
     * Uses put, which replaces any existing Authorization field; on failure it still writes an
     * empty "Bearer " and hands the error status back to the caller.
     */
    private Status setAuthorizationHeader(Request proxyRequest, StatusOr<String> tokenOr) {
        if (tokenOr.isOk()) {
            proxyRequest.headers(
                    fields -> fields.put("Authorization", "Bearer "+ tokenOr.getValue()));
            return Status.ok();
        } else {
            proxyRequest.headers(
                (fields) -> {
                    fields.put("Authorization", "Bearer ");
                });
          return tokenOr.getStatus();
        }
    }

    /**
     * A null or empty key yields "Bearer " with nothing after it; this overload always reports OK.
     */
    private Status setAuthorizationHeader(Request proxyRequest, String token) {
        if (!Strings.isNullOrEmpty(token)) {
            proxyRequest.headers(
                    fields -> fields.put("Authorization", "Bearer "+ token));
        } else {
            proxyRequest.headers(
                    fields -> fields.put("Authorization", "Bearer "));
        }
        return Status.ok();
    }

    @Override
    protected @Nullable String filterServerResponseHeader(
            HttpServletRequest clientRequest,
            Response serverResponse,
            String headerName,
            String headerValue) {
        String lower = headerName.toLowerCase(Locale.ROOT);
        if (FILTERED_CORS_RESPONSE_HEADERS.contains(lower)) {
            return null;
        }
        return headerValue;
    }

    @Override
    protected void onServerResponseHeaders(
            HttpServletRequest clientRequest,
            HttpServletResponse proxyResponse,
            Response serverResponse) {
        // The base call copies the filtered upstream headers first, so the CORS headers set
        // afterwards are not overwritten by anything from upstream.
        super.onServerResponseHeaders(clientRequest, proxyResponse, serverResponse);
        applyCorsResponseHeaders(clientRequest, proxyResponse);
    }

    @Override
    protected void sendProxyResponseError(
            HttpServletRequest clientRequest,
            HttpServletResponse proxyResponse,
            int status) {
        // CORS headers go on before the base servlet writes the error, since headers cannot change
        // once the response is committed; without them browsers would hide the error from
        // cross-origin callers.
        applyCorsResponseHeaders(clientRequest, proxyResponse);
        super.sendProxyResponseError(clientRequest, proxyResponse, status);
    }

    @Override
    protected void onProxyResponseSuccess(
            HttpServletRequest clientRequest,
            HttpServletResponse proxyResponse,
            Response serverResponse) {
        // No overrides are passed here, so tags and status come from the target attribute and the
        // upstream response.
        recordMetrics(clientRequest, proxyResponse, serverResponse, null, null, null);
        InferenceTargetResolver.ResolvedTarget target =
                (InferenceTargetResolver.ResolvedTarget)
                        clientRequest.getAttribute(ATTR_TARGET);
        Logger.info(
                "Proxy request succeeded: type={} targetId={} method={} status={}",
                target != null ? target.targetType() : "unknown",
                target != null ? target.targetId() : "unknown",
                clientRequest.getMethod(),
                serverResponse.getStatus());
        super.onProxyResponseSuccess(clientRequest, proxyResponse, serverResponse);
    }

    @Override
    protected void onProxyResponseFailure(
            HttpServletRequest clientRequest,
            HttpServletResponse proxyResponse,
            Response serverResponse,
            Throwable failure) {
        // Failures reach recordMetrics the same way as successes; a 5xx status with a known target
        // also counts as a provider error.
        recordMetrics(clientRequest, proxyResponse, serverResponse, null, null, null);
        InferenceTargetResolver.ResolvedTarget target =
                (InferenceTargetResolver.ResolvedTarget)
                        clientRequest.getAttribute(ATTR_TARGET);
        Logger.error(
                failure,
                "Proxy request failed: type={} targetId={} method={} path={}",
                target != null ? target.targetType() : "unknown",
                target != null ? target.targetId() : "unknown",
                clientRequest.getMethod(),
                clientRequest.getRequestURI());
        super.onProxyResponseFailure(clientRequest, proxyResponse, serverResponse, failure);
    }

    /**
     * An empty result means the path is not a proxy path; an unparsable id throws instead, so
     * service can tell a 404 from a 400.
     */
    static Optional<ProxyRequestContext> parseProxyPath(String path) {
        Matcher matcher = PATH_PATTERN.matcher(path);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        ResourceKind kind = ResourceKind.fromSegment(matcher.group(1));
        if (kind == null) {
            return Optional.empty();
        }
        UUID resourceId;
        try {
            resourceId = UUID.fromString(matcher.group(2));
        } catch (IllegalArgumentException e) {
            // The exception is rethrown with a fixed message; service logs it and maps it to a
            // 400.
            throw new IllegalArgumentException("Invalid resource UUID", e);
        }
        // With no remainder after the id, group 3 is null and the provider path is empty, so the
        // request goes to the bare endpoint URL.
        String providerPath = Optional.ofNullable(matcher.group(3)).orElse("");
        return Optional.of(new ProxyRequestContext(kind, resourceId, providerPath));
    }

    /**
     * Client credentials and cookies are never forwarded; Host is dropped so the upstream host
     * comes from the rewritten URL, and names in the inherited hop-by-hop set are removed too.
     */
    private static boolean shouldSkipHeader(String headerName) {
        return "x-api-key".equalsIgnoreCase(headerName)
                || "host".equalsIgnoreCase(headerName)
                || "authorization".equalsIgnoreCase(headerName)
                || "cookie".equalsIgnoreCase(headerName)
                || HOP_HEADERS.contains(headerName.toLowerCase(Locale.ROOT));
    }

    static String buildTargetUrl(String baseUrl, @Nullable String providerPath, @Nullable String query) {
        String normalizedBase = Objects.requireNonNull(baseUrl, "baseUrl");
        String normalizedPath = providerPath == null ? "" : providerPath;
        if (!normalizedPath.isEmpty() && !normalizedPath.startsWith("/")) {
            normalizedPath = "/" + normalizedPath;
        }
        if (normalizedBase.endsWith("/") && !normalizedPath.isEmpty()) {
            normalizedBase = normalizedBase.substring(0, normalizedBase.length() - 1);
        }
        StringBuilder result = new StringBuilder(normalizedBase);
        result.append(normalizedPath);
        if (!Strings.isNullOrEmpty(query)) {
            result.append('?').append(query);
        }
        return result.toString();
    }

    /**
     * Picks the credentials from whichever record matches the target type; the switch covers each
     * TargetType, and an absent record yields null.
     */
    private static Credentials.@Nullable EndpointAuthentication credentialsFor(
            InferenceTargetResolver.@Nullable ResolvedTarget target) {
        if (target == null) {
            return null;
        }
        return switch (target.targetType()) {
            case EMBEDDER -> target.embedder()
                    .map(Embedder::credentials)
                    .orElse(null);
            case RERANKER -> target.reranker()
                    .map(Reranker::credentials)
                    .orElse(null);
            case LLM -> target.llm()
                    .map(LLM::credentials)
                    .orElse(null);
        };
    }

    /**
     * Does nothing when the CORS filter left no context on the request, so non-CORS requests get
     * no CORS headers. It also marks the response as varying by Origin, so caches do not serve one
     * origin's headers to another.
     */
    private void applyCorsResponseHeaders(HttpServletRequest request, HttpServletResponse response) {
        CorsPreflightFilter.CorsContext context = CorsPreflightFilter.getCorsContext(request);
        if (context == null) {
            return;
        }
        response.setHeader("Access-Control-Allow-Origin", context.allowOrigin());
        if (context.allowCredentials()) {
            response.setHeader("Access-Control-Allow-Credentials", "true");
        }
        if (!context.exposedHeaders().isEmpty()) {
            response.setHeader("Access-Control-Expose-Headers", String.join(",", context.exposedHeaders()));
        }
        ensureVaryIncludesOrigin(response);
    }

    /**
     * Sets Vary to "Origin" when no Vary header exists; otherwise adds a separate Vary: Origin
     * header only if no existing value already lists origin.
     */
    private static void ensureVaryIncludesOrigin(HttpServletResponse response) {
        Collection<String> varyValues = response.getHeaders("Vary");
        if (varyValues == null || varyValues.isEmpty()) {
            response.setHeader("Vary", "Origin");
            return;
        }
        boolean hasOrigin = varyValues.stream().anyMatch(value -> containsTokenIgnoreCase(value, "origin"));
        if (!hasOrigin) {
            response.addHeader("Vary", "Origin");
        }
    }

    private static boolean containsTokenIgnoreCase(String headerValue, String token) {
        if (headerValue == null) {
            return false;
        }
        // Vary values are comma-separated lists, so "Accept-Encoding, origin" splits into trimmed
        // tokens and matches "origin" regardless of case.
        Iterable<String> parts = Splitter.on(',').trimResults().split(headerValue);
        for (String part : parts) {
            if (part.equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status and CORS headers are set before the writer is obtained and the body written, because
     * headers cannot change once output starts.
     */
    private void respondJson(HttpServletRequest req, HttpServletResponse resp, int status, String message)
            throws IOException {
        resp.setStatus(status);
        applyCorsResponseHeaders(req, resp);
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        ERROR_MAPPER.writeValue(resp.getWriter(), Map.of("error", message));
    }

    /**
     * A non-null override wins over the value derived from the target or response; early exits in
     * service pass overrides, the upstream callbacks pass nulls. Meters are looked up or created
     * by name and tags on each call, so repeated calls increment the same counter.
     */
    private void recordMetrics(
            HttpServletRequest clientRequest,
            HttpServletResponse proxyResponse,
            @Nullable Response serverResponse,
            String statusOverride,
            String resourceTypeOverride,
            String providerTypeOverride) {
        InferenceTargetResolver.ResolvedTarget target =
                (InferenceTargetResolver.ResolvedTarget)
                        clientRequest.getAttribute(ATTR_TARGET);
        String resourceType =
                resourceTypeOverride != null
                        ? resourceTypeOverride
                        : target != null
                                ? target.targetType().name().toLowerCase(Locale.ROOT)
                                : "unknown";
        String providerType =
                providerTypeOverride != null
                        ? providerTypeOverride
                        : target != null ? target.providerName() : "unknown";
        String method = clientRequest.getMethod();
        // A missing status becomes "0", which gives the status class "0xx"; for "503" the class is
        // "5xx".
        String statusCode = statusOverride != null ? statusOverride : deriveStatus(serverResponse, proxyResponse);
        if (Strings.isNullOrEmpty(statusCode)) {
            statusCode = "0";
        }
        String statusClass = statusCode.charAt(0) + "xx";

        Counter.builder("lanvivio.proxy.requests.total")
                .description("Total number of proxy requests")
                .tag("resource_type", resourceType)
                .tag("method", method)
                .tag("status", statusCode)
                .tag("provider_type", providerType)
                .register(meterRegistry)
                .increment();

        // The per-resource counter only exists once a target has been resolved and stored on the
        // request.
        if (target != null) {
            Counter.builder("lanvivio.proxy.resource_usage.total")
                    .description("Total proxy usage per resource")
                    .tag("resource_type", resourceType)
                    .tag("resource_id", target.targetId().toString())
                    .register(meterRegistry)
                    .increment();
        }

        Long startTime = (Long) clientRequest.getAttribute(ATTR_START_TIME);
        if (startTime != null) {
            long durationNanos = System.nanoTime() - startTime;
            // A negative difference is skipped; a zero duration is raised to 1 ns so the timer
            // still records a measurement and count.
            if (durationNanos >= 0) {
                // Ensure a minimal observable duration (>0) so timers emit at least one measurement and count
                long recordedDuration = Math.max(durationNanos, 1L);
                Timer.builder("lanvivio.proxy.request.duration")
                        .description("Proxy request duration including upstream latency")
                        .tag("resource_type", resourceType)
                        .tag("provider_type", providerType)
                        .tag("status_class", statusClass)
                        .register(meterRegistry)
                        .record(recordedDuration, TimeUnit.NANOSECONDS);
            }
        }

        // An unknown request length (-1) is skipped by recordSizeSummary, so requests without a
        // Content-Length add nothing to the size summary.
        long requestSize = getRequestSize(clientRequest);
        recordSizeSummary("lanvivio.proxy.request.size.bytes", resourceType, method, requestSize);

        long responseSize = getResponseSize(serverResponse, proxyResponse);
        recordSizeSummary("lanvivio.proxy.response.size.bytes", resourceType, method, responseSize);

        // Only 5xx responses with a known target count as provider errors, so the local 500 from a
        // failed lookup is not counted here.
        if (statusCode.startsWith("5") && target != null) {
            Counter.builder("lanvivio.proxy.provider_errors.total")
                    .description("Errors returned by upstream providers")
                    .tag("provider_type", providerType)
                    .tag("status", statusCode)
                    .tag("resource_id", target.targetId().toString())
                    .register(meterRegistry)
                    .increment();
        }
    }

    /**
     * On a cache hit the supplier's own StatusOr is returned as is, so a token failure there
     * passes straight through. A cache miss is logged with the scopes and quota project (an empty
     * project logged as null) and turned into an internal status.
     */
    private StatusOr<String> adcAccessToken(Credentials.GcpAdcAuth config) {
        StatusOr<GoogleAdcCredentialSupplier> credsOr =
                googleAdcCredentialCache.resolve(config);
        if (credsOr.isOk()) {
            return credsOr.getValue().accessTokenValue();
        }
        Logger.warn(
                "Failed to fetch Google ADC access token for proxy target (scopes={}, quotaProject={})",
                config.getScopesList(),
                Strings.emptyToNull(config.getQuotaProjectId()));
        return StatusOr.ofStatus(Status.internal("Failed to fetch Google ADC access token"));
    }

    /**
     * Prefers the upstream status, then the status already set on the client response, and returns
     * "0" when neither is positive.
     */
    private String deriveStatus(Response serverResponse, HttpServletResponse proxyResponse) {
        if (serverResponse != null && serverResponse.getStatus() > 0) {
            return Integer.toString(serverResponse.getStatus());
        }
        if (proxyResponse != null && proxyResponse.getStatus() > 0) {
            return Integer.toString(proxyResponse.getStatus());
        }
        return "0";
    }

    /**
     * Prefers the length captured on entry to service; the value is stored as a boxed long, so the
     * pattern match holds. Otherwise it reads Content-Length again.
     */
    private long getRequestSize(HttpServletRequest request) {
        Object attr = request.getAttribute(ATTR_REQUEST_SIZE);
        if (attr instanceof Long size) {
            return size;
        }
        return request.getContentLengthLong();
    }

    /**
     * An unparsable upstream Content-Length falls through to the client response's header; -1
     * means the size is unknown and will not be recorded.
     */
    private long getResponseSize(Response serverResponse, HttpServletResponse proxyResponse) {
        if (serverResponse != null) {
            String value = serverResponse.getHeaders().get("Content-Length");
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (proxyResponse != null) {
            String value = proxyResponse.getHeader("Content-Length");
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private void recordSizeSummary(
            String metricName,
            String resourceType,
            String method,
            long size) {
        // Negative sizes mark an unknown length and are not recorded.
        if (size < 0) {
            return;
        }
        DistributionSummary.builder(metricName)
                .description("Proxy payload sizes in bytes")
                .baseUnit("bytes")
                .tag("resource_type", resourceType)
                .tag("method", method)
                .register(meterRegistry)
                .record(size);
    }

    /**
     * Counts authorization denials by failure type and resource type; service reports
     * "missing_permission" for each of its three 403 paths.
     */
    private void recordAuthFailure(String failureType, String resourceType) {
        Counter.builder("lanvivio.proxy.auth_failures.total")
                .description("Failed proxy authentication or authorization attempts")
                .tag("failure_type", failureType)
                .tag("resource_type", resourceType)
                .register(meterRegistry)
                .increment();
    }

    /**
     * The id in a proxy path split into its parts: kind, parsed id, and the path remainder passed
     * on to the provider.
     */
    record ProxyRequestContext(ResourceKind resourceKind, UUID resourceId, String providerPath) {
        public ProxyRequestContext {
            Objects.requireNonNull(resourceKind, "resourceKind");
            Objects.requireNonNull(resourceId, "resourceId");
            // A null provider path is stored as "", so buildTargetUrl and rewriteTarget always see
            // a string.
            providerPath = providerPath == null ? "" : providerPath;
        }
    }

    /**
     * Links each URL segment to the TargetType a resolved target must have, and to the pair of
     * read permissions checked for owners and non-owners.
     */
    enum ResourceKind {
        EMBEDDER("embedders", InferenceTargetResolver.TargetType.EMBEDDER,
                Permission.READ_EMBEDDER_OWN, Permission.READ_EMBEDDER_ANY),
        RERANKER("rerankers", InferenceTargetResolver.TargetType.RERANKER,
                Permission.READ_RERANKER_OWN, Permission.READ_RERANKER_ANY),
        LLM("llms", InferenceTargetResolver.TargetType.LLM,
                Permission.READ_LLM_OWN, Permission.READ_LLM_ANY);

        private final String segment;
        private final InferenceTargetResolver.TargetType targetType;
        private final Permission readOwnPermission;
        private final Permission readAnyPermission;

        ResourceKind(
                String segment,
                InferenceTargetResolver.TargetType targetType,
                Permission readOwnPermission,
                Permission readAnyPermission) {
            this.segment = segment;
            this.targetType = targetType;
            this.readOwnPermission = readOwnPermission;
            this.readAnyPermission = readAnyPermission;
        }

        /**
         * Exact, case-sensitive match against the segment; an unknown segment returns null.
         */
        static @Nullable ResourceKind fromSegment(String segment) {
            for (ResourceKind kind : values()) {
                if (kind.segment.equals(segment)) {
                    return kind;
                }
            }
            return null;
        }

        InferenceTargetResolver.TargetType targetType() {
            return targetType;
        }

        /**
         * Owners are checked against the OWN permission and everyone else against the ANY
         * permission.
         */
        Permission readPermission(boolean isOwner) {
            return isOwner ? readOwnPermission : readAnyPermission;
        }
    }
}
