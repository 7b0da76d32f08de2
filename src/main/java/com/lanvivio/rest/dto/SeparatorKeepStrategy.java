package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;

/**
 * Strategy for handling separators after text splitting
 */
@OpenApiDescription("Strategy for handling separators after text splitting")
public enum SeparatorKeepStrategy {
    /** Remove separators when splitting */
    KEEP_NONE,
    /** Keep separators at the start of chunks */
    KEEP_START,
    /** Keep separators at the end of chunks */
    KEEP_END;

    /**
     * An exhaustive switch with no default, so adding a constant here fails compilation until it
     * is mapped.
     */
    public com.lanvivio.db.SeparatorKeepStrategy toDb() {
        return switch (this) {
            case KEEP_NONE -> com.lanvivio.db.SeparatorKeepStrategy.KEEP_NONE;
            case KEEP_START -> com.lanvivio.db.SeparatorKeepStrategy.KEEP_START;
            case KEEP_END -> com.lanvivio.db.SeparatorKeepStrategy.KEEP_END;
        };
    }

    /**
     * A null argument throws NullPointerException from the switch. Both enums must keep matching
     * constants.
     */
    public static SeparatorKeepStrategy fromDb(com.lanvivio.db.SeparatorKeepStrategy dbEnum) {
        return switch (dbEnum) {
            case KEEP_NONE -> KEEP_NONE;
            case KEEP_START -> KEEP_START;
            case KEEP_END -> KEEP_END;
        };
    }
}
