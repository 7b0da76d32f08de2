/**
 * jOOQ PostgreSQL integration for pgvector dense and sparse types.
 * Provides converters, bindings, and data types for vector-based embeddings.
 */
@NullMarked
package com.lanvivio.db.util.jooq;

import org.jspecify.annotations.NullMarked;
