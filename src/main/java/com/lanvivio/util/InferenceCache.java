/*
 * A lock-free read serves fresh entries straight from the map, and only a missing or stale entry
 * enters compute, which locks that one ID while it loads and builds. Each entry keeps its config,
 * client and load time from nanoTime, so age is measured on a monotonic clock unaffected by
 * wall-clock changes.
 */
package com.lanvivio.util;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.tinylog.Logger;

/**
 * Caches one inference client per configuration ID together with the configuration it was built
 * from.
 *
 * <p>Within the refresh interval the cached client is returned without loading the configuration.
 * After it, the configuration is loaded again: the client is kept when the reuse predicate accepts
 * the fresh configuration, and otherwise a new client is built and the old one is closed if it is
 * {@link AutoCloseable}. Exceptions from the loader and the creator reach the caller unchanged and
 * leave the previous entry in place.
 *
 * @param <C> configuration type (a database row)
 * @param <V> client type
 */
public final class InferenceCache<C, V> {
  private record Entry<C, V>(C config, V client, long loadedAtNanos) {}

  private final ConcurrentHashMap<UUID, Entry<C, V>> entries = new ConcurrentHashMap<>();
  private final long refreshNanos;

  public InferenceCache(Duration refreshInterval) {
    this.refreshNanos = Objects.requireNonNull(refreshInterval, "refreshInterval").toNanos();
  }

  /**
   * Returns the client for the ID, loading the configuration and building the client as needed.
   *
   * @param id configuration ID
   * @param loader loads the current configuration; called on a miss or after the refresh interval
   * @param reuse given (cached, fresh) configurations, true when the cached client still fits
   * @param creator builds a client from a configuration
   */
  public V get(
      UUID id,
      Function<UUID, C> loader,
      BiPredicate<C, C> reuse,
      Function<C, V> creator) {
    Entry<C, V> current = entries.get(id);
    // Subtracting rather than comparing two timestamps keeps the check correct across nanoTime
    // overflow; e.g. with a 30 s interval, an entry loaded 10 s ago returns here at once.
    if (current != null && System.nanoTime() - current.loadedAtNanos() < refreshNanos) {
      return current.client();
    }
    // compute holds the lock for this key while loader and creator run, so other refreshers of the
    // same ID wait, and the callbacks must not read or write this cache themselves.
    return entries.compute(id, (key, cached) -> {
      long now = System.nanoTime();
      // Another thread may have refreshed the entry while this one waited for the lock.
      if (cached != null && now - cached.loadedAtNanos() < refreshNanos) {
        return cached;
      }
      C fresh = loader.apply(key);
      if (cached != null && reuse.test(cached.config(), fresh)) {
        // The reused entry takes the fresh config and time, which restarts the interval and makes
        // the next reuse test compare against the newest config.
        return new Entry<>(fresh, cached.client(), now);
      }
      // Built before the old client is closed, so if creator throws, compute stores nothing new
      // and the old entry stays in place.
      V client = creator.apply(fresh);
      if (cached != null) {
        // Threads that earlier got the old client from the fast path may still hold it when it is
        // closed here.
        close(key, cached.client());
      }
      return new Entry<>(fresh, client, now);
    }).client();
  }

  private static void close(UUID id, Object client) {
    // Clients that are not AutoCloseable are simply dropped; a close failure is only logged, so
    // the new entry is still stored.
    if (client instanceof AutoCloseable closeable) {
      try {
        closeable.close();
      } catch (Exception e) {
        Logger.warn(e, "Failed to close replaced inference client for {}", id);
      }
    }
  }
}
