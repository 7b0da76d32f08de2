package com.lanvivio.embeddings.providers.openai;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * In-memory, per-embedder cache of dynamically detected model capabilities.
 *
 * <p>Currently, it tracks whether a capability context supports the OpenAI {@code dimensions}
 * request parameter. Results expire after a configurable TTL so that support is checked again
 * later.
 */
public final class DynamicallyDetectedCapabilities {

  // Cache of capability context IDs that are known to NOT support the "dimensions" parameter. Maps
  // capability context ID to last failure timestamp to enable TTL-based expiration.
  private final ConcurrentHashMap<UUID, Instant> unsupportedDimensionsCache =
      new ConcurrentHashMap<>();

  /**
   * Volatile so that a clock swapped in by tests is seen by every thread reading the cache.
   */
  private volatile Clock clock = Clock.systemUTC();

  // Time-to-live for "unsupportedDimensions" cache entries (default 1 day (24 hours)). After this
  // period, we will retry sending the dimensions parameter to check if provider has updated.
  private final Duration unsupportedTtl;

  /** Creates a detector with the default TTL. */
  public DynamicallyDetectedCapabilities() {
    this(Duration.ofDays(1));
  }

  /** Creates a detector with an explicit TTL. */
  public DynamicallyDetectedCapabilities(Duration unsupportedTtl) {
    // Must be non-null. It is first read when a recorded context is looked up, and Instant.minus
    // would throw there.
    this.unsupportedTtl = unsupportedTtl;
  }

  /**
   * Checks whether the capability context is believed to support the {@code dimensions} parameter.
   *
   * <p>Returns {@code true} if the context ID is missing (anonymous) or has no unsupported record,
   * {@code false} if it has a recent unsupported record, and also performs TTL-based expiration by
   * removing stale entries.
   *
   * @param capabilityContextUuid capability context ID, or {@code null} for anonymous contexts
   * @return {@code true} if {@code dimensions} should be sent, {@code false} otherwise
   */
  public boolean supportsDimensionsParameter(@Nullable UUID capabilityContextUuid) {
    // Anonymous contexts are never recorded, so dimensions are always sent for them.
    if (capabilityContextUuid == null) {
      return true;
    }

    // An entry expires only strictly after the TTL. With a 1-day TTL and a failure at 10:00, a
    // check at 10:00 the next day still returns false; any later instant removes the entry and
    // returns true.
    Instant lastFailure = unsupportedDimensionsCache.get(capabilityContextUuid);
    if (lastFailure == null) {
      return true;
    }

    // Check if TTL has expired
    if (Instant.now(clock).minus(unsupportedTtl).isAfter(lastFailure)) {
      // Expired - remove from cache and allow retry
      unsupportedDimensionsCache.remove(capabilityContextUuid);
      // After removal the next call sends dimensions again. A repeated rejection re-marks the
      // context with a new timestamp.
      return true;
    }

    // Not expired - still mark as unsupported
    return false;
  }

  /**
   * Marks the given capability context as not supporting the {@code dimensions} parameter.
   *
   * <p>This is typically called when the embedding provider returns an "unrecognized request
   * argument" error mentioning {@code dimensions}. The entry is stored as a timestamp to allow
   * TTL-based retry.
   */
  public void markDimensionsUnsupported(@Nullable UUID capabilityContextUuid) {
    // A null ID is ignored. An anonymous embedder therefore re-detects the rejection, and pays the
    // extra round trip, on every call.
    if (capabilityContextUuid != null) {
      // Store current timestamp for TTL-based expiration
      unsupportedDimensionsCache.put(capabilityContextUuid, Instant.now(clock));
    }
  }

  /**
   * Removes any cached capability flags for the given capability context.
   *
   * @return {@code true} if an entry was removed
   */
  public boolean expire(@Nullable UUID capabilityContextUuid) {
    if (capabilityContextUuid == null) {
      return false;
    }
    // Clears the verdict at once instead of waiting for the TTL. Returns false for null or unknown
    // IDs.
    return unsupportedDimensionsCache.remove(capabilityContextUuid) != null;
  }

  @Override
  public String toString() {
    // Reports only the entry count, never the context IDs.
    return MoreObjects.toStringHelper(this)
        .add("unsupportedDimensionsCacheSize", unsupportedDimensionsCache.size())
        .add("unsupportedTtl", unsupportedTtl)
        .toString();
  }

  @VisibleForTesting
  void setClock(Clock testClock) {
    this.clock = testClock;
  }

  @VisibleForTesting
  void clear() {
    unsupportedDimensionsCache.clear();
  }
}
