/**
 * Treats types in this package as non-null unless annotated nullable.
 */
@NullMarked
package com.lanvivio.retrieval.sql.emit;

import org.jspecify.annotations.NullMarked;
