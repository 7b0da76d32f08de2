package com.lanvivio.retrieval.filter.ast;

/**
 * TRIM specification enum.
 */
public enum TrimSpec {
    /**
     * Names the side TRIM strips from: the start, the end, or both.
     */
    LEADING,
    TRAILING,
    BOTH
}
