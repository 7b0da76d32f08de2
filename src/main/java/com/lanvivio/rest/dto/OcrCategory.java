/*
 * Mirrors the protobuf OCR category enum for the REST layer; the mapper gives each proto constant
 * the REST value with the same name minus its OCR_CATEGORY_ prefix.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import org.jspecify.annotations.Nullable;

/**
 * Normalized OCR layout category.
 */
@OpenApiDescription("Normalized OCR layout category.")
@OpenApiName("OcrCategory")
@ProtobufEquivalent(Ocr.OcrCategory.class)
public enum OcrCategory {
    UNSPECIFIED,
    CAPTION,
    FOOTNOTE,
    FORMULA,
    LIST_ITEM,
    PAGE_FOOTER,
    PAGE_HEADER,
    PICTURE,
    SECTION_HEADER,
    TABLE,
    TEXT,
    TITLE,
    OTHER,
    UNKNOWN;

    /**
     * Returns null both for a null argument and for UNRECOGNIZED, so callers cannot tell a missing
     * category from an unknown wire value; for example, OCR_CATEGORY_SECTION_HEADER becomes
     * SECTION_HEADER.
     */
    public static @Nullable OcrCategory fromProtoCategory(Ocr.@Nullable OcrCategory protoCategory) {
        if (protoCategory == null) {
            return null;
        }
        return switch (protoCategory) {
            case OCR_CATEGORY_UNSPECIFIED -> UNSPECIFIED;
            case OCR_CATEGORY_CAPTION -> CAPTION;
            case OCR_CATEGORY_FOOTNOTE -> FOOTNOTE;
            case OCR_CATEGORY_FORMULA -> FORMULA;
            case OCR_CATEGORY_LIST_ITEM -> LIST_ITEM;
            case OCR_CATEGORY_PAGE_FOOTER -> PAGE_FOOTER;
            case OCR_CATEGORY_PAGE_HEADER -> PAGE_HEADER;
            case OCR_CATEGORY_PICTURE -> PICTURE;
            case OCR_CATEGORY_SECTION_HEADER -> SECTION_HEADER;
            case OCR_CATEGORY_TABLE -> TABLE;
            case OCR_CATEGORY_TEXT -> TEXT;
            case OCR_CATEGORY_TITLE -> TITLE;
            case OCR_CATEGORY_OTHER -> OTHER;
            case OCR_CATEGORY_UNKNOWN -> UNKNOWN;
            case UNRECOGNIZED -> null;
            // Any proto constant without a case above throws MatchException, so each new proto
            // category needs its own line here.
            default -> throw new MatchException(null, null);
        };
    }
}
