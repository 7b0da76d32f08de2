/*
 * Checks an OCR JSON DTO and copies it into an Ocr.OcrDocumentRequest proto. Problems found along
 * the way go into one ValidationErrors, so a single throwIfPresent at the end reports every bad
 * field together. The only early exit is a missing body.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.OcrDocumentRequest;
import com.lanvivio.rest.dto.OcrInputFormat;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.protobuf.ByteString;

import lanvivio.v1.Ocr;

import java.util.Base64;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Builds gRPC OCR requests from JSON DTOs.
 */
public final class OcrRequestBuilder {

  private OcrRequestBuilder() {
    // Utility class
  }

  /**
   * Translates the JSON DTO into the gRPC OCR request proto.
   */
  public static Ocr.OcrDocumentRequest fromDto(@Nullable OcrDocumentRequest dto)
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    Ocr.OcrDocumentRequest.Builder builder = Ocr.OcrDocumentRequest.newBuilder();

    // A missing body records its error and calls throwIfPresent before any field is read.
    // requireNonNull then narrows dto to non-null for the rest of the method.
    if (dto == null) {
      errors.add("request", "Request body is required");
      errors.throwIfPresent();
    }
    OcrDocumentRequest safeDto = Objects.requireNonNull(dto, "dto");

    String content = safeDto.content();
    if (content == null || content.isBlank()) {
      errors.add("content", "Content is required");
    } else {
      String trimmed = content.trim();
      if (trimmed.isEmpty()) {
        errors.add("content", "Content is required");
      } else {
        try {
          // The basic Base64 decoder does not accept embedded line breaks or the URL-safe
          // alphabet, so such input becomes a content error. The decoder's own message is not
          // passed on.
          byte[] decoded = Base64.getDecoder().decode(trimmed);
          builder.setContent(ByteString.copyFrom(decoded));
        } catch (IllegalArgumentException e) {
          errors.add("content", "Content must be base64 encoded");
        }
      }
    }

    // Optional settings are copied only when present; absent ones leave the proto defaults in
    // place.
    OcrInputFormat format = safeDto.format();
    if (format != null) {
      builder.setFormat(format.toProtoInputFormat());
    }
    if (safeDto.includeRawJson() != null) {
      builder.setIncludeRawJson(safeDto.includeRawJson());
    }
    if (safeDto.includeMarkdown() != null) {
      builder.setIncludeMarkdown(safeDto.includeMarkdown());
    }

    Integer startPage = safeDto.startPage();
    Integer endPage = safeDto.endPage();
    // Both page bounds are checked, and the order check runs only when both are given. For
    // example, startPage 3 with endPage 2 fails, while 2 and 2 pass as a one-page inclusive range.
    if (startPage != null && startPage < 0) {
      errors.add("startPage", "Start page must be non-negative");
    }
    if (endPage != null && endPage < 0) {
      errors.add("endPage", "End page must be non-negative");
    }
    if (startPage != null && endPage != null && endPage < startPage) {
      errors.add("endPage", "End page must be greater than or equal to start page");
    }
    if (startPage != null) {
      builder.setStartPage(startPage);
    }
    if (endPage != null) {
      builder.setEndPage(endPage);
    }

    errors.throwIfPresent();
    return builder.build();
  }
}
