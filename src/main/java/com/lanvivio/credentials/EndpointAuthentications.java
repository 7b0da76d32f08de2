/*
 * Static helpers that read the inline API key or GCP ADC settings from endpoint authentication.
 * They also check that a provider type has the credentials it needs, reporting problems as a
 * Status instead of throwing.
 */
package com.lanvivio.credentials;

import com.lanvivio.common.status.Status;
import com.lanvivio.db.LLMProviderType;
import com.lanvivio.db.ProviderType;

import lanvivio.v1.Credentials;

import org.jspecify.annotations.Nullable;

/** Helpers for working with {@link Credentials.EndpointAuthentication} messages. */
public final class EndpointAuthentications {
  private EndpointAuthentications() {}

  public static @Nullable String inlineApiKey(Credentials.@Nullable EndpointAuthentication auth) {
    if (auth == null) {
      return null;
    }
    // Returns null both when no API key is set and when a key is set but has no inline secret.
    if (auth.hasApiKey()) {
      var apiKey = auth.getApiKey();
      return apiKey.hasInlineSecret() ? apiKey.getInlineSecret() : null;
    }
    return null;
  }

  public static Status validate(
      Credentials.@Nullable EndpointAuthentication auth, ProviderType providerType) {
    return switch (providerType) {
      // Only these three provider types are checked; every other ProviderType passes with OK
      // whatever the credentials.
      case COHERE, JINA, VOYAGE -> requireApiKey(auth, providerType.name());
      default -> Status.ok();
    };
  }

  public static Status validate(
      Credentials.@Nullable EndpointAuthentication auth, LLMProviderType providerType) {
    // Returns OK for every LLM provider type regardless of the credentials.
    return Status.ok();
  }

  public static Credentials.@Nullable GcpAdcAuth gcpAdc(
      Credentials.@Nullable EndpointAuthentication auth) {
    if (auth == null || !auth.hasGcpAdc()) {
      return null;
    }
    return auth.getGcpAdc();
  }

  private static Status requireApiKey(
      Credentials.@Nullable EndpointAuthentication auth, String providerName) {
    if (auth == null || !auth.hasApiKey()) {
      return Status.invalidArgument(providerName + " provider requires API key credentials");
    }
    var apiKey = auth.getApiKey();
    // Rejects a missing or blank secret: COHERE with an inline secret of spaces gets
    // INVALID_ARGUMENT "COHERE provider requires an inline API key secret".
    if (!apiKey.hasInlineSecret() || apiKey.getInlineSecret().isBlank()) {
      return Status.invalidArgument(
          providerName + " provider requires an inline API key secret");
    }
    return Status.ok();
  }
}
