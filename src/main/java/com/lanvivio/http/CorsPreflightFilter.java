/*
 * Matches each HTTP request's URI against an ordered list of path-scoped Javalin CORS rules and
 * applies only the first rule that matches. Rules are built through fromConfig or fromPolicy;
 * CorsFilterConfig validates each rule as it is added and freezes the list, and an empty list is
 * refused. When a matched request carries a valid Origin, the filter resolves the allowed origin:
 * a disallowed origin gets a 400 JSON body and the chain stops. An allowed origin is stored as a
 * CorsContext request attribute for downstream code. OPTIONS requests that pass these checks are
 * answered here in full, while other methods continue down the chain with only the attribute set.
 */
package com.lanvivio.http;

import io.javalin.plugin.bundled.CorsPluginConfig;
import io.javalin.plugin.bundled.CorsUtils;
import io.javalin.plugin.bundled.OriginParts;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Servlet filter that implements Javalin-compatible CORS handling with path-specific rules.
 *
 * <p>This filter answers OPTIONS preflight requests itself and sets the Access-Control-* headers
 * on them.
 */
public final class CorsPreflightFilter implements Filter {

  /**
   * The key is the class name plus ".context", i.e.
   * "com.lanvivio.http.CorsPreflightFilter.context".
   */
  public static final String CORS_CONTEXT_ATTRIBUTE = CorsPreflightFilter.class.getName() + ".context";

  /** Snapshot of the matched CORS rule, retained as a request attribute for downstream logic. */
  public record CorsContext(
      String allowOrigin, boolean allowCredentials, List<String> exposedHeaders) {
    /**
     * Rejects a null origin or list and copies the exposed headers into an unmodifiable list, so
     * the stored context does not change if the rule's list is later changed.
     */
    public CorsContext {
      allowOrigin = Objects.requireNonNull(allowOrigin, "allowOrigin");
      exposedHeaders = List.copyOf(Objects.requireNonNull(exposedHeaders, "exposedHeaders"));
    }
  }

  /**
   * Returns null when no context was stored: no rule matched, or the Origin was missing, invalid
   * or rejected, since those paths remove or never set the attribute. The instanceof check also
   * yields null if some other object sits under the same key.
   */
  @Nullable
  public static CorsContext getCorsContext(HttpServletRequest request) {
    Object attr = request.getAttribute(CORS_CONTEXT_ATTRIBUTE);
    if (attr instanceof CorsContext context) {
      return context;
    }
    return null;
  }

  /**
   * Kept in the order addRule was called, because matchingRule returns the first entry that
   * matches.
   */
  private final List<CorsRuleEntry> corsRules;

  private CorsPreflightFilter(List<CorsRuleEntry> corsRules) {
    this.corsRules = Objects.requireNonNull(corsRules, "corsRules");
  }

  /**
   * Creates a filter with a single CORS rule.
   *
   * @param configurator Consumer that configures the CORS rule
   * @return A configured CORS preflight filter
   */
  public static CorsPreflightFilter fromPolicy(Consumer<CorsPluginConfig.CorsRule> configurator) {
    Objects.requireNonNull(configurator, "configurator");
    // Wraps the single rule in a one-rule config, so it gets the same validation and empty check
    // as fromConfig.
    return fromConfig(
        cfg -> {
          cfg.addRule(configurator);
        });
  }

  /**
   * Creates a filter with multiple path-specific CORS rules.
   *
   * @param configurator Consumer that configures the filter's CORS rules
   * @return A configured CORS preflight filter
   */
  public static CorsPreflightFilter fromConfig(Consumer<CorsFilterConfig> configurator) {
    Objects.requireNonNull(configurator, "configurator");
    CorsFilterConfig config = new CorsFilterConfig();
    configurator.accept(config);
    // The copy is immutable, so the configurator cannot add rules after the filter is built.
    List<CorsRuleEntry> entries = config.build();
    // Also reached when the configurator runs but never calls addRule.
    if (entries.isEmpty()) {
      throw new IllegalArgumentException("At least one CORS rule must be configured");
    }
    return new CorsPreflightFilter(entries);
  }

  /**
   * Returns the dispatcher types this filter should apply to.
   *
   * @return EnumSet of dispatcher types
   */
  public static EnumSet<DispatcherType> requestDispatcher() {
    // Only direct client requests are filtered; forward, include and error dispatches are not run
    // through this filter again.
    return EnumSet.of(DispatcherType.REQUEST);
  }

  @Override
  public void init(FilterConfig filterConfig) {
    // No initialization required
  }

  @Override
  public void destroy() {
    // No cleanup required
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(response, "response");
    Objects.requireNonNull(chain, "chain");

    // Non-HTTP requests have no Origin header or URI, so they pass through untouched.
    if (!(request instanceof HttpServletRequest httpRequest)
        || !(response instanceof HttpServletResponse httpResponse)) {
      chain.doFilter(request, response);
      return;
    }

    // Matching uses the request URI, which includes any context path and excludes the query
    // string.
    CorsRuleEntry ruleEntry = matchingRule(httpRequest.getRequestURI());
    if (ruleEntry == null) {
      chain.doFilter(request, response);
      return;
    }

    CorsHandlingResult result = applyCors(ruleEntry, httpRequest, httpResponse);
    // Both outcomes have already written the full response, so the chain must not run.
    if (result == CorsHandlingResult.PREFLIGHT_COMPLETE) {
      return;
    }
    if (result == CorsHandlingResult.REJECTED_ORIGIN) {
      return;
    }
    chain.doFilter(request, response);
  }

  private enum CorsHandlingResult {
    NO_ACTION,
    PREFLIGHT_COMPLETE,
    REJECTED_ORIGIN
  }

  private CorsHandlingResult applyCors(
      CorsRuleEntry entry, HttpServletRequest request, HttpServletResponse response)
      throws IOException {

    String clientOrigin = request.getHeader("Origin");
    // Without a usable Origin this is not a CORS request; the attribute is cleared so
    // getCorsContext returns null.
    if (clientOrigin == null || !CorsUtils.INSTANCE.isValidOrigin$javalin(clientOrigin)) {
      request.removeAttribute(CORS_CONTEXT_ATTRIBUTE);
      return CorsHandlingResult.NO_ACTION;
    }

    String allowOrigin = determineAllowOrigin(entry.rule, clientOrigin);
    if (allowOrigin == null) {
      request.removeAttribute(CORS_CONTEXT_ATTRIBUTE);
      response.setStatus(400);
      response.setContentType("application/json");
      // The body is written here and the chain is skipped, so the target handler never sees a
      // disallowed cross-origin request.
      response.getWriter().write("{\"error\":\"CORS origin not allowed\"}");
      return CorsHandlingResult.REJECTED_ORIGIN;
    }

    boolean isOptions = "OPTIONS".equalsIgnoreCase(request.getMethod());
    CorsContext context =
        new CorsContext(
            allowOrigin, entry.rule.allowCredentials, entry.rule.headersToExpose());
    // Set before the OPTIONS split so actual requests also carry the context; for them this filter
    // sets no response headers itself.
    request.setAttribute(CORS_CONTEXT_ATTRIBUTE, context);

    if (!isOptions) {
      return CorsHandlingResult.NO_ACTION;
    }

    response.setHeader("Access-Control-Allow-Origin", context.allowOrigin());
    // The allowed origin depends on the request's Origin, so caches must key on it.
    response.setHeader("Vary", "Origin");
    if (context.allowCredentials()) {
      response.setHeader("Access-Control-Allow-Credentials", "true");
    }
    if (!context.exposedHeaders().isEmpty()) {
      response.setHeader(
          "Access-Control-Expose-Headers", String.join(",", context.exposedHeaders()));
    }

    // Tracks whether this looks like a real preflight; Max-Age is only sent then.
    boolean requestedHeader = false;
    String requestedHeaders = request.getHeader("Access-Control-Request-Headers");
    if (requestedHeaders != null) {
      // Requested headers and method are echoed back verbatim rather than checked against the
      // rule.
      response.setHeader("Access-Control-Allow-Headers", requestedHeaders);
      requestedHeader = true;
    }

    String requestedMethod = request.getHeader("Access-Control-Request-Method");
    if (requestedMethod != null) {
      response.setHeader("Access-Control-Allow-Methods", requestedMethod);
      requestedHeader = true;
    }

    // A negative maxAge suppresses the header; for example a request method of PUT with maxAge
    // 3600 yields Allow-Methods PUT and Max-Age 3600.
    if (requestedHeader && entry.rule.maxAge >= 0) {
      response.setHeader("Access-Control-Max-Age", Integer.toString(entry.rule.maxAge));
    }

    // An empty 200 completes the preflight, and the returned result stops the chain.
    response.setStatus(200);
    response.setContentLength(0);
    return CorsHandlingResult.PREFLIGHT_COMPLETE;
  }

  @Nullable
  private String determineAllowOrigin(CorsPluginConfig.CorsRule rule, String clientOrigin) {
    List<String> allowedOrigins = rule.allowedOrigins();
    if (allowedOrigins.contains("*")) {
      return "*";
    }
    if ("null".equals(clientOrigin)) {
      return null;
    }
    if (rule.reflectClientOrigin) {
      return clientOrigin;
    }
    if (allowedOrigins.isEmpty()) {
      return null;
    }
    try {
      String normalizedClient =
          CorsUtils.INSTANCE.normalizeOrigin$javalin(clientOrigin).toLowerCase(Locale.ROOT);
      OriginParts clientParts = CorsUtils.INSTANCE.parseAsOriginParts$javalin(normalizedClient);
      for (String origin : allowedOrigins) {
        String normalizedOrigin =
            CorsUtils.INSTANCE.normalizeOrigin$javalin(origin).toLowerCase(Locale.ROOT);
        OriginParts serverParts = CorsUtils.INSTANCE.parseAsOriginParts$javalin(normalizedOrigin);
        if (CorsUtils.INSTANCE.originsMatch$javalin(clientParts, serverParts)) {
          return clientOrigin;
        }
      }
    } catch (IllegalArgumentException e) {
      Logger.warn(e, "Failed to parse CORS origin {}", clientOrigin);
      return null;
    }
    return null;
  }

  /**
   * Run on each rule as it is added, so every stored rule has either allowed origins or reflection
   * but not both, and never "*" together with credentials.
   */
  private static void validateRule(CorsPluginConfig.CorsRule rule) {
    List<String> origins = rule.allowedOrigins();
    boolean hasOrigins = !origins.isEmpty();
    if (hasOrigins && rule.reflectClientOrigin) {
      throw new IllegalArgumentException(
          "Cannot set `allowedOrigins` if `reflectClientOrigin` is true");
    }
    if (origins.contains("*") && rule.allowCredentials) {
      throw new IllegalArgumentException(
          "Cannot use `anyHost()` / Origin: * if `allowCredentials` is true as that is rejected"
              + " by all browsers.");
    }
    if (!hasOrigins && !rule.reflectClientOrigin) {
      throw new IllegalArgumentException(
          "Origins cannot be empty if `reflectClientOrigin` is false.");
    }
  }

  @Nullable
  private CorsRuleEntry matchingRule(@Nullable String requestPath) {
    if (requestPath == null) {
      return null;
    }
    for (CorsRuleEntry entry : corsRules) {
      if (entry.matches(requestPath)) {
        return entry;
      }
    }
    return null;
  }

  /** Builder that collects CORS rules for the filter. */
  public static final class CorsFilterConfig {
    private final List<CorsRuleEntry> entries = new ArrayList<>();

    public CorsFilterConfig addRule(Consumer<CorsPluginConfig.CorsRule> ruleConfigurator) {
      Objects.requireNonNull(ruleConfigurator, "ruleConfigurator");
      CorsPluginConfig.CorsRule rule = new CorsPluginConfig.CorsRule();
      ruleConfigurator.accept(rule);
      // Validation throws before the rule is stored, so an invalid rule never reaches the entries
      // list.
      validateRule(rule);
      entries.add(new CorsRuleEntry(rule));
      return this;
    }

    private List<CorsRuleEntry> build() {
      return List.copyOf(entries);
    }
  }

  /** Internal representation of a CORS rule applied to a path prefix. */
  private static final class CorsRuleEntry {
    private final CorsPluginConfig.CorsRule rule;
    private final String path;

    private CorsRuleEntry(CorsPluginConfig.CorsRule rule) {
      this.rule = rule;
      // The path is normalized once here, so matches works on the fixed form.
      this.path = normalizePath(rule.path);
    }

    private boolean matches(String requestPath) {
      if ("/*".equals(path) || "*".equals(path)) {
        return true;
      }
      if (path.endsWith("/*")) {
        String prefix = path.substring(0, path.length() - 1);
        return requestPath.startsWith(prefix);
      }
      return Objects.equals(path, requestPath);
    }

    private static String normalizePath(@Nullable String rawPath) {
      if (rawPath == null || rawPath.isBlank() || "*".equals(rawPath)) {
        return "/*";
      }
      if (!rawPath.startsWith("/")) {
        return "/" + rawPath;
      }
      return rawPath;
    }
  }
}
