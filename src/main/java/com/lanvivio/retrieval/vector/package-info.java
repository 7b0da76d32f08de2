/**
 * Treats unannotated types in this package as non-null by default.
 */
@NullMarked
package com.lanvivio.retrieval.vector;

import org.jspecify.annotations.NullMarked;
