/*
 * Renders PDF pages through PDFBox, opening the document afresh from its source on each call, so
 * pageCount and renderPage share no open document and each closes its own. The config sets the
 * stream cache, render DPI, image type and whether annotations are drawn. Rendering goes through a
 * renderer subclass whose page drawer lets some content-stream operator errors pass instead of
 * failing the whole page.
 */
package com.lanvivio.doc.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.zip.DataFormatException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.MissingOperandException;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.EmptyGraphicsStackException;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.MissingResourceException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

final class PdfBoxPageImageEngine implements PdfPageImageEngine {

  private final PdfPageImagePipeline.Config config;

  PdfBoxPageImageEngine(PdfPageImagePipeline.Config config) {
    this.config = Objects.requireNonNull(config, "config");
  }

  @Override
  public String name() {
    return "PDFBox";
  }

  @Override
  public int pageCount(PdfSource source) throws IOException {
    // The document is closed by try-with-resources as soon as the count is read.
    try (var document = openDocument(source)) {
      return document.getNumberOfPages();
    }
  }

  @Override
  public BufferedImage renderPage(PdfSource source, int pageIndex, int pageCount)
      throws IOException {
    try (var document = openDocument(source)) {
      PDFRenderer renderer = new QuietPdfRenderer(document);
      // A filter that rejects every annotation leaves all of them out of the image.
      if (!config.renderAnnotations()) {
        renderer.setAnnotationsFilter(annotation -> false);
      }
      return renderer.renderImageWithDPI(pageIndex, config.dpi(), config.imageType());
    }
  }

  private PDDocument openDocument(PdfSource source) throws IOException {
    return switch (source.kind()) {
      // PATH loads from the file, while BYTES wraps the in-memory array in a read buffer; both use
      // the configured stream cache.
      case PATH -> Loader.loadPDF(source.path().toFile(), config.memoryUsageSetting().streamCache);
      case BYTES -> Loader.loadPDF(new RandomAccessReadBuffer(source.bytes()),
          config.memoryUsageSetting().streamCache);
    };
  }

  /**
   * Exists only to swap in the quieter page drawer for every page it renders.
   */
  private static final class QuietPdfRenderer extends PDFRenderer {

    private QuietPdfRenderer(PDDocument document) {
      super(document);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
      return new QuietPageDrawer(parameters);
    }
  }

  private static final class QuietPageDrawer extends PageDrawer {

    private QuietPageDrawer(PageDrawerParameters parameters) throws IOException {
      super(parameters);
    }

    @Override
    protected void operatorException(
        Operator operator, List<COSBase> operands, IOException exception) throws IOException {
      // Returning without rethrowing lets the drawer move on to the next operator; anything not
      // suppressed propagates and fails the page render.
      if (shouldSuppressOperatorException(operator, exception)) {
        return;
      }
      throw exception;
    }
  }

  /**
   * Checked in order: any of the four listed exception types is suppressed for any operator, then
   * any error raised by the "Do" operator, and otherwise only one whose direct cause is a zip
   * DataFormatException.
   */
  private static boolean shouldSuppressOperatorException(
      Operator operator, IOException exception) {
    if (exception instanceof MissingImageReaderException
        || exception instanceof MissingResourceException
        || exception instanceof EmptyGraphicsStackException
        || exception instanceof MissingOperandException) {
      return true;
    }
    if (operator != null && "Do".equals(operator.getName())) {
      return true;
    }
    return exception.getCause() instanceof DataFormatException;
  }
}
