/*
 * Maps the separator keep strategy between the stored constant name and the chunking protobuf
 * enum, defaulting to KEEP_NONE when no value is given.
 */
package com.lanvivio.db;

import lanvivio.v1.Common;

public enum SeparatorKeepStrategy {

    KEEP_NONE,

    KEEP_START,

    KEEP_END;

    public String toDatabaseValue() {
        return this.name();
    }

    public static SeparatorKeepStrategy fromDatabaseValue(String value) {
        // A null column value means KEEP_NONE; an unknown name makes valueOf throw
        // IllegalArgumentException.
        if (value == null) {
            return SeparatorKeepStrategy.KEEP_NONE;
        }
        return SeparatorKeepStrategy.valueOf(value);
    }

    public static SeparatorKeepStrategy fromProto(Common.ChunkingConfig.SeparatorKeepStrategy protoValue) {
        return switch (protoValue) {
            case KEEP_NONE -> KEEP_NONE;
            case KEEP_START -> KEEP_START;
            case KEEP_END -> KEEP_END;
            // Unspecified and unrecognized proto values collapse to KEEP_NONE, so they do not
            // survive a round trip.
            case SEPARATOR_KEEP_STRATEGY_UNSPECIFIED, UNRECOGNIZED -> KEEP_NONE;
        };
    }

    public Common.ChunkingConfig.SeparatorKeepStrategy toProto() {
        return switch (this) {
            case KEEP_NONE -> Common.ChunkingConfig.SeparatorKeepStrategy.KEEP_NONE;
            case KEEP_START -> Common.ChunkingConfig.SeparatorKeepStrategy.KEEP_START;
            case KEEP_END -> Common.ChunkingConfig.SeparatorKeepStrategy.KEEP_END;
        };
    }

}
