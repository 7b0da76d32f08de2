/*
 * Names the strategy used to measure chunk length when splitting text, and converts one-to-one to
 * and from the database enum of the same constants.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;

@OpenApiDescription("Strategy for measuring chunk length during text splitting")
public enum LengthMeasurement {
    CHARACTER_COUNT,
    TOKEN_COUNT,
    CUSTOM;

    public com.lanvivio.db.LengthMeasurement toDb() {
        return switch (this) {
            case CHARACTER_COUNT -> com.lanvivio.db.LengthMeasurement.CHARACTER_COUNT;
            case TOKEN_COUNT -> com.lanvivio.db.LengthMeasurement.TOKEN_COUNT;
            case CUSTOM -> com.lanvivio.db.LengthMeasurement.CUSTOM;
        };
    }

    /**
     * Both switches are exhaustive with no default, so adding a constant to either enum stops
     * compilation until a case is added. Passing null throws NullPointerException.
     */
    public static LengthMeasurement fromDb(com.lanvivio.db.LengthMeasurement dbEnum) {
        return switch (dbEnum) {
            case CHARACTER_COUNT -> CHARACTER_COUNT;
            case TOKEN_COUNT -> TOKEN_COUNT;
            case CUSTOM -> CUSTOM;
        };
    }
}
