package com.lanvivio.doc.pdf.ocr;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Layout cells of one page, in the model's reading order. Cells that were not JSON objects are
 * null.
 */
public record DotsOcrLayout(@Nullable List<@Nullable DotsOcrCell> cells) {}
