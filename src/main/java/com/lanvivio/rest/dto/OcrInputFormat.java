/*
 * Converts the OCR input format hint between the REST enum and the protobuf enum in both
 * directions. AUTO is paired with INPUT_FORMAT_UNSPECIFIED, so every REST value comes back
 * unchanged after a round trip.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import org.jspecify.annotations.Nullable;

/**
 * OCR input format hint.
 */
@OpenApiDescription("OCR input format hint.")
@OpenApiName("OcrInputFormat")
@ProtobufEquivalent(Ocr.InputFormat.class)
public enum OcrInputFormat {
    AUTO,
    PDF,
    TIFF,
    PNG,
    JPEG,
    BMP;

    /**
     * Covers all six constants; the default branch throws only if a constant is added here without
     * a matching case.
     */
    public Ocr.InputFormat toProtoInputFormat() {
        return switch (this) {
            case AUTO -> Ocr.InputFormat.INPUT_FORMAT_UNSPECIFIED;
            case PDF -> Ocr.InputFormat.INPUT_FORMAT_PDF;
            case TIFF -> Ocr.InputFormat.INPUT_FORMAT_TIFF;
            case PNG -> Ocr.InputFormat.INPUT_FORMAT_PNG;
            case JPEG -> Ocr.InputFormat.INPUT_FORMAT_JPEG;
            case BMP -> Ocr.InputFormat.INPUT_FORMAT_BMP;
            default -> throw new MatchException(null, null);
        };
    }

    /**
     * A null argument gives null, and UNRECOGNIZED also gives null rather than AUTO, which leaves
     * any fallback choice to the caller.
     */
    public static @Nullable OcrInputFormat fromProtoInputFormat(Ocr.@Nullable InputFormat protoFormat) {
        if (protoFormat == null) {
            return null;
        }
        return switch (protoFormat) {
            case INPUT_FORMAT_UNSPECIFIED -> AUTO;
            case INPUT_FORMAT_PDF -> PDF;
            case INPUT_FORMAT_TIFF -> TIFF;
            case INPUT_FORMAT_PNG -> PNG;
            case INPUT_FORMAT_JPEG -> JPEG;
            case INPUT_FORMAT_BMP -> BMP;
            case UNRECOGNIZED -> null;
            default -> throw new MatchException(null, null);
        };
    }
}
