package com.lanvivio.http;

import io.javalin.plugin.bundled.CorsPluginConfig;

import java.util.Objects;

/** Canonical CORS policy for the Lanvivio REST API. */
public final class CorsPolicy {

  private CorsPolicy() {}

  /**
   * Apply the Lanvivio CORS defaults to the supplied rule: allow any host and cache preflight
   * responses.
   *
   * @param rule mutable Javalin CORS rule to configure
   */
  public static void apply(CorsPluginConfig.CorsRule rule) {
    // anyHost() puts "*" in the allowed origins, so a rule built here must keep allowCredentials
    // false. Otherwise CorsPreflightFilter.validateRule rejects it.
    CorsPluginConfig.CorsRule target = Objects.requireNonNull(rule, "rule");

    target.anyHost();

    // Preflight caching (seconds)
    target.maxAge = 3600;
  }
}
