/*
 * Keeps one GoogleAdcCredentialSupplier per distinct set of scopes and quota project, building
 * each on first request from base credentials fetched through a CredentialsSource. resolve
 * normalizes the proto config into a CacheKey, and the Guava loading cache calls createSupplier on
 * a miss. Configs that normalize alike share a supplier until it sits unused past the expiry or is
 * evicted by size. Load failures come back inside a StatusOr instead of being thrown.
 */
package com.lanvivio.credentials;

import com.lanvivio.common.status.StatusOr;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import lanvivio.v1.Credentials;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/** Caches {@link GoogleAdcCredentialSupplier} instances to avoid rebuilding credentials. */
public final class GoogleAdcCredentialCache {
  public static final String DEFAULT_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

  private final LoadingCache<CacheKey, GoogleAdcCredentialSupplier> cache;
  private final CredentialsSource credentialsSource;

  public GoogleAdcCredentialCache(@Nullable MeterRegistry meterRegistry) {
    // Defaults to Application Default Credentials, dropping entries after one hour without access
    // and holding at most 256.
    this(
        GoogleCredentials::getApplicationDefault,
        Duration.ofHours(1),
        256,
        meterRegistry);
  }

  public GoogleAdcCredentialCache(
      CredentialsSource credentialsSource,
      Duration expireAfterAccess,
      long maximumSize,
      @Nullable MeterRegistry meterRegistry) {
    this.credentialsSource = Objects.requireNonNull(credentialsSource, "credentialsSource");
    // recordStats is needed for the hit, miss and load counts that GuavaCacheMetrics reports.
    var builder =
        CacheBuilder.newBuilder()
            .expireAfterAccess(expireAfterAccess.toMillis(), TimeUnit.MILLISECONDS)
            .maximumSize(maximumSize)
            .recordStats();
    this.cache =
        builder.build(
            new CacheLoader<>() {
              @Override
              public GoogleAdcCredentialSupplier load(CacheKey key) throws Exception {
                return createSupplier(key);
              }
            });
    // Metrics are optional; with a null registry the cache works the same but nothing is reported.
    if (meterRegistry != null) {
      GuavaCacheMetrics.monitor(
          meterRegistry, cache, "lanvivio.credentials.adc.cache");
    }
  }

  public StatusOr<GoogleAdcCredentialSupplier> resolve(Credentials.GcpAdcAuth config) {
    var key = CacheKey.fromConfig(config);
    // Checked exceptions from the loader, such as the IOException from createSupplier, arrive
    // wrapped in ExecutionException; a failed load is not stored, so a later call retries.
    try {
      return StatusOr.ofValue(cache.get(key));
    } catch (ExecutionException e) {
      return StatusOr.ofException(e);
    }
  }

  public long size() {
    return cache.size();
  }

  private GoogleAdcCredentialSupplier createSupplier(CacheKey key) throws IOException {
    // Base credentials are fetched again on each cache miss, so the source is called once per new
    // key rather than once per resolve.
    var base = credentialsSource.get();
    if (base == null) {
      throw new IOException("GoogleCredentials.getApplicationDefault() returned null");
    }
    Logger.info(
        "Building scoped ADC credentials (scopes={}, quotaProject={})",
        key.scopes,
        key.quotaProjectId == null ? "<default>" : key.quotaProjectId);
    return GoogleAdcCredentialSupplier.from(base, key.scopes, key.quotaProjectId);
  }

  @FunctionalInterface
  public interface CredentialsSource {
    GoogleCredentials get() throws IOException;
  }

  static final class CacheKey {
    private final ImmutableList<String> scopes;
    private final @Nullable String quotaProjectId;
    /**
     * Computed once, because both fields are immutable and the key is hashed on every lookup.
     */
    private final int hashCode;

    private CacheKey(ImmutableList<String> scopes, @Nullable String quotaProjectId) {
      this.scopes = scopes;
      this.quotaProjectId = quotaProjectId;
      this.hashCode = Objects.hash(this.scopes, this.quotaProjectId);
    }

    static CacheKey fromConfig(Credentials.@Nullable GcpAdcAuth config) {
      // A null config gives the default scope and no quota project, the same key as an empty
      // config. The quota project is trimmed and an empty result becomes null, so unset, empty and
      // blank values share one key.
      var scopes = normalizeScopes(config == null ? List.of() : config.getScopesList());
      var quota = config == null ? null : Strings.emptyToNull(config.getQuotaProjectId().trim());
      return new CacheKey(scopes, quota);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj instanceof CacheKey other) {
        return scopes.equals(other.scopes) && Objects.equals(quotaProjectId, other.quotaProjectId);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }
  }

  private static ImmutableList<String> normalizeScopes(List<String> rawScopes) {
    // Example: ["b", " a ", "", "a"] drops the blank, trims and dedupes to {b, a}, then sorts to
    // [a, b], so scope order and repeats do not split cache entries. An empty list, or one holding
    // only blanks, becomes the single default scope.
    if (rawScopes.isEmpty()) {
      return ImmutableList.of(DEFAULT_SCOPE);
    }
    var unique = new ImmutableSet.Builder<String>();
    for (var scope : rawScopes) {
      if (scope == null || scope.isBlank()) {
        continue;
      }
      unique.add(scope.trim());
    }
    var resolved = unique.build();
    if (resolved.isEmpty()) {
      return ImmutableList.of(DEFAULT_SCOPE);
    }
    var sorted = new ArrayList<>(resolved);
    sorted.sort(String::compareTo);
    return ImmutableList.copyOf(sorted);
  }
}
