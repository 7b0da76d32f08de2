/*
 * Maps the OCR model's layout labels onto a fixed set of category constants.
 */
package com.lanvivio.doc.pdf.ocr;

import java.util.Locale;
import java.util.Optional;

/** Layout categories of the OCR model, plus OTHER and UNKNOWN. */
public enum DotsOcrCategory {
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
   * Case-insensitive, with hyphens and spaces read as underscores: "Section-header" gives
   * SECTION_HEADER. A label matching no constant gives empty.
   */
  public static Optional<DotsOcrCategory> fromLabel(String label) {
    // The root locale keeps case mapping the same under every default locale; "list item" becomes
    // LIST_ITEM, and "other" and "unknown" match their own constants.
    String normalized = label.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    for (DotsOcrCategory category : values()) {
      if (category.name().equals(normalized)) {
        return Optional.of(category);
      }
    }
    return Optional.empty();
  }
}
