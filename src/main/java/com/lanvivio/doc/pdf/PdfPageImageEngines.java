/*
 * Maps the configured engine kind to a new engine instance bound to that config, one per call.
 */
package com.lanvivio.doc.pdf;

import java.util.Objects;

final class PdfPageImageEngines {

  private PdfPageImageEngines() {}

  static PdfPageImageEngine fromConfig(PdfPageImagePipeline.Config config) {
    Objects.requireNonNull(config, "config");
    return switch (config.engine()) {
      case PDFBOX -> new PdfBoxPageImageEngine(config);
      case PDFIUM -> new PdfiumPageImageEngine(config);
    };
  }
}
