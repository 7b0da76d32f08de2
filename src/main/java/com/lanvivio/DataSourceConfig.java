package com.lanvivio;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Holder for the two views of the Hikari connection pool: the {@link HikariConfig}
 * and the live {@link HikariDataSource}.
 */
public record DataSourceConfig(HikariConfig hikariConfig, HikariDataSource hikariDataSource) {
}
