/**
 * Marks the merge package under JSpecify, so its unannotated types default to non-null.
 */
@NullMarked
package com.lanvivio.retrieval.merge;

import org.jspecify.annotations.NullMarked;
