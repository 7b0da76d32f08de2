package com.lanvivio.doc.pdf;

import java.awt.image.BufferedImage;
import java.util.Objects;

/**
 * Rendered PDF page image and its metadata.
 *
 * @param source original PDF source
 * @param pageIndex zero-based page index
 * @param pageCount total number of pages in the source
 * @param dpi render DPI used to rasterize the page
 * @param image rasterized page image
 */
public record PdfPageImage(
    PdfSource source,
    int pageIndex,
    int pageCount,
    float dpi,
    BufferedImage image) {
  public PdfPageImage {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(image, "image");
    if (pageIndex < 0) {
      throw new IllegalArgumentException("pageIndex must be non-negative");
    }
    if (pageCount < 0) {
      throw new IllegalArgumentException("pageCount must be non-negative");
    }
    // With pageCount 0 the index is not range-checked. For example, index 5 is accepted with count
    // 0 but rejected with count 3.
    if (pageCount > 0 && pageIndex >= pageCount) {
      throw new IllegalArgumentException("pageIndex must be within pageCount");
    }
  }
}
