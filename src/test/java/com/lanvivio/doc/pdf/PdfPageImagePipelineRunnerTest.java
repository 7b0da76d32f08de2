package com.lanvivio.doc.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.standin.StandInServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class PdfPageImagePipelineRunnerTest {

  /** Writes a one-page PDF with a line of text. */
  public static Path writePdf(Path file, String text) throws Exception {
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage();
      document.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(document, page)) {
        content.beginText();
        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
        // Offsets are in PDF points from the bottom-left corner, placing the line near the top of
        // a default-size page.
        content.newLineAtOffset(72, 700);
        content.showText(text);
        content.endText();
      }
      document.save(file.toFile());
    }
    return file;
  }

  @ParameterizedTest
  @ValueSource(strings = {"pdfbox", "pdfium"})
  void rendersAndOcrsEveryPage(String engine, @TempDir Path dir) throws Exception {
    Path pdf = writePdf(dir.resolve("in.pdf"), "Quarterly report");
    Path out = dir.resolve("out");
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Autoflush keeps the buffer current, so the failure message holds everything printed so far.
    PrintStream stream = new PrintStream(log, true);

    int exit;
    try (StandInServer ocrModel = StandInServer.start(0)) {
      exit = PdfPageImagePipelineRunner.run(
          new String[] {pdf.toString(), "--engine", engine, "--output-dir", out.toString(),
              "--base-url", ocrModel.baseUrl() + "/dots/v1"},
          stream, stream);
    }

    // Exit code 0 means success; the supplier builds the captured log only when the assertion
    // fails.
    assertEquals(0, exit, log::toString);
    // Page files are named by zero-padded page index, so the single page is page-0000.
    assertTrue(hasDarkPixel(ImageIO.read(out.resolve("page-0000.png").toFile())));
    assertTrue(Files.readString(out.resolve("page-0000.layout.json")).contains("\"bbox\""));
    // ocr.txt holds a "page N:" header followed by the recognized text of each page.
    assertEquals("page 0:\nQuarterly report", Files.readString(out.resolve("ocr.txt")).strip());
  }

  private static boolean hasDarkPixel(BufferedImage image) {
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        // The low byte of getRGB is the blue channel; a value under 128 counts as dark, which the
        // black text gives on a white page.
        if ((image.getRGB(x, y) & 0xFF) < 128) {
          return true;
        }
      }
    }
    return false;
  }
}
