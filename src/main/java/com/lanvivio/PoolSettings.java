package com.lanvivio;

/**
 * Database pool sizing settings.
 *
 * @param minIdle minimum number of idle connections to retain
 * @param maxPool maximum number of concurrent connections allowed
 */
public record PoolSettings(int minIdle, int maxPool) {
}
