/*
 * Maps text-length units between the stored constant name and the chunking protobuf enum,
 * defaulting to CHARACTER_COUNT when no value is given.
 */
package com.lanvivio.db;

import lanvivio.v1.Common;

public enum LengthMeasurement {

    CHARACTER_COUNT,

    TOKEN_COUNT,

    CUSTOM;

    public String toDatabaseValue() {
        return this.name();
    }

    public static LengthMeasurement fromDatabaseValue(String value) {
        // A missing column value means CHARACTER_COUNT; an unknown non-null name makes valueOf
        // throw IllegalArgumentException.
        if (value == null) {
            return LengthMeasurement.CHARACTER_COUNT;
        }
        return LengthMeasurement.valueOf(value);
    }

    public static LengthMeasurement fromProto(Common.ChunkingConfig.LengthMeasurement protoValue) {
        return switch (protoValue) {
            case CHARACTER_COUNT -> CHARACTER_COUNT;
            case TOKEN_COUNT -> TOKEN_COUNT;
            case CUSTOM -> CUSTOM;
            // Unspecified and unrecognized proto values also fall back, so toProto then yields
            // CHARACTER_COUNT, not the original value.
            case LENGTH_MEASUREMENT_UNSPECIFIED, UNRECOGNIZED -> CHARACTER_COUNT;
        };
    }

    public Common.ChunkingConfig.LengthMeasurement toProto() {
        return switch (this) {
            case CHARACTER_COUNT -> Common.ChunkingConfig.LengthMeasurement.CHARACTER_COUNT;
            case TOKEN_COUNT -> Common.ChunkingConfig.LengthMeasurement.TOKEN_COUNT;
            case CUSTOM -> Common.ChunkingConfig.LengthMeasurement.CUSTOM;
        };
    }

}
