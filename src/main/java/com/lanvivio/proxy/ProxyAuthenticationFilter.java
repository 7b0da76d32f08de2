/*
 * Guards HTTP requests whose path names an embedder, reranker or llm proxy resource, and passes
 * all other requests through unchanged. For a matching path it reads the x-api-key header and asks
 * the authentication service for a user. A backend error is answered with a JSON 500 error, and a
 * missing user with a JSON 401 error; both are counted in a failure metric and the chain stops. On
 * success the user is stored as a request attribute and bound into the gRPC Context while the rest
 * of the chain runs, so downstream code on that thread can read it through
 * AuthInterceptor.USER_CONTEXT_KEY.
 */
package com.lanvivio.proxy;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.security.ApiKeyAuthenticationService;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.User;

import io.grpc.Context;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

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
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.tinylog.Logger;

public final class ProxyAuthenticationFilter implements Filter {
  /**
   * Request attribute under which the authenticated User is stored; the class-name prefix keeps
   * the key apart from attributes set by other components.
   */
  public static final String AUTHENTICATED_USER_ATTRIBUTE =
      ProxyAuthenticationFilter.class.getName() + ".authenticatedUser";
  /**
   * Needs /v1/proxy/, one of three resource kinds, exactly 36 hex-or-hyphen characters, then
   * optionally a suffix starting with a slash; for example /v1/proxy/llms/<36 chars>/chat matches,
   * while /v1/proxy/llms/abc does not.
   */
  private static final Pattern PROXY_PATH_PATTERN =
      Pattern.compile(
          "^/v1/proxy/(embedders|rerankers|llms)/([0-9a-fA-F-]{36})(?:(/.*))?$");

  private final ApiKeyAuthenticationService authenticationService;
  private final MeterRegistry meterRegistry;

  public ProxyAuthenticationFilter(MeterRegistry meterRegistry, DataSource dataSource) {
    this(meterRegistry, new ApiKeyAuthenticationService(dataSource));
  }

  public ProxyAuthenticationFilter(
      MeterRegistry meterRegistry, ApiKeyAuthenticationService authenticationService) {
    // Only the authentication service is null-checked; recordAuthFailure skips metrics when the
    // registry is null.
    this.meterRegistry = meterRegistry;
    this.authenticationService = Objects.requireNonNull(authenticationService, "authenticationService");
  }

  @Override
  public void init(FilterConfig filterConfig) {}

  @Override
  public void destroy() {}

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(response, "response");

    // Non-HTTP requests are not authenticated here and go straight down the chain.
    if (!(request instanceof HttpServletRequest httpRequest)
        || !(response instanceof HttpServletResponse httpResponse)) {
      chain.doFilter(request, response);
      return;
    }

    String pathInfo = httpRequest.getPathInfo();
    // Runs of slashes are collapsed before matching, so /v1//proxy/llms/<id> becomes
    // /v1/proxy/llms/<id> and is still authenticated rather than passed through.
    String path =
        (httpRequest.getServletPath() + (pathInfo != null ? pathInfo : ""))
            .replaceAll("/{2,}", "/");
    if (!PROXY_PATH_PATTERN.matcher(path).matches()) {
      chain.doFilter(request, response);
      return;
    }

    String apiKey = httpRequest.getHeader("x-api-key");
    // The header value may be null; it is passed to the service as is, and a null key is reported
    // later as missing_key.
    StatusOr<Optional<User>> userOr = authenticationService.authenticate(apiKey);

    // A backend failure is answered with 500 rather than 401, so an outage is not reported to
    // clients as a bad key.
    if (!userOr.isOk()) {
      Logger.error(
          "Proxy authentication failed due to backend error for path {}: {}",
          path,
          userOr.getStatus().getMessage());
      recordAuthFailure("backend_error", "unknown");
      writeError(httpResponse, 500, "Authentication error");
      return;
    }

    Optional<User> userOpt = userOr.getValue();

    if (userOpt.isEmpty()) {
      Logger.warn("Unauthorized proxy request (missing/invalid API key) for path {}", path);
      // The resource type tag is always unknown here, even though the path pattern captures the
      // resource kind.
      recordAuthFailure(apiKey == null ? "missing_key" : "invalid_key", "unknown");
      writeError(httpResponse, 401, "Authentication required");
      return;
    }

    User user = userOpt.get();
    httpRequest.setAttribute(AUTHENTICATED_USER_ATTRIBUTE, user);

    // attach returns the context that was current before; detaching in finally restores it even if
    // the chain throws, so the user is not left bound on the thread afterwards.
    Context context = Context.current().withValue(AuthInterceptor.USER_CONTEXT_KEY, user);
    Context previous = context.attach();
    try {
      chain.doFilter(request, response);
    } finally {
      context.detach(previous);
    }
  }

  /**
   * The message is placed between JSON quotes verbatim, so callers pass fixed text without quotes
   * or backslashes.
   */
  private static void writeError(HttpServletResponse response, int statusCode, String message)
      throws IOException {
    response.setStatus(statusCode);
    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    response.setContentType("application/json");
    response.getWriter().write("{\"error\":\"" + message + "\"}");
  }

  /**
   * For registering the filter so that it runs only on the initial request dispatch, and not on
   * forwards, includes or error dispatches.
   */
  public static EnumSet<DispatcherType> requestDispatcher() {
    return EnumSet.of(DispatcherType.REQUEST);
  }

  /** Record a failed authentication attempt for observability. */
  void recordAuthFailure(String failureType, String resourceType) {
    if (meterRegistry == null) {
      return;
    }
    String typeTag = failureType != null ? failureType : "unknown";
    String resourceTag = resourceType != null ? resourceType : "unknown";
    // Micrometer returns the already registered counter for the same name and tags, so repeated
    // failures of one type increment a single series.
    Counter.builder("lanvivio.proxy.auth_failures.total")
        .description("Failed proxy authentication attempts")
        .tag("failure_type", typeTag)
        .tag("resource_type", resourceTag)
        .register(meterRegistry)
        .increment();
  }
}
