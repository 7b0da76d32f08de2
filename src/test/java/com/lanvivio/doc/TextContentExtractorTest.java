/*
 * Checks TextContentExtractor on plain text and on a content type it cannot read. Each test builds
 * a Memory directly and passes it to run with a splitter, a content type and a user; the returned
 * Extraction reports whether the memory was handled, any statuses and the resulting chunks.
 */
package com.lanvivio.doc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunk;
import com.lanvivio.doc.splitting.NoSplitter;
import com.lanvivio.doc.splitting.TextSplitter;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TextContentExtractorTest {

  private static final UUID USER = UUID.randomUUID();
  private final TextContentExtractor extractor = new TextContentExtractor();

  private static Memory memory(byte[] content, String contentType) {
    return new Memory(UUID.randomUUID(), UUID.randomUUID(), content, (long) content.length, null,
        null, contentType, null, null, Memory.ProcessingStatus.PENDING,
        new AuditInfo(Instant.now(), Instant.now(), USER, USER));
  }

  private static List<String> texts(ContentExtractor.Extraction extraction) {
    // Strips each chunk text so the assertions ignore surrounding whitespace.
    return extraction.chunks().stream().map(MemoryChunk::chunkText).map(String::strip).toList();
  }

  @Test
  void chunksPlainTextSkippingBlankPieces() {
    // Splitting on blank lines turns the sample into "First part.", " " and "Second part."; the
    // extractor drops the whitespace-only middle piece, leaving two chunks and no statuses.
    TextSplitter paragraphs = text -> List.of(text.split("\n\n"));
    byte[] text = "First part.\n\n \n\nSecond part.".getBytes(UTF_8);

    // The memory's content type carries a charset parameter, while the third argument is the bare
    // text/plain type.
    var extraction = extractor.run(
        memory(text, "text/plain; charset=utf-8"), paragraphs, "text/plain", USER);

    assertTrue(extraction.isHandled());
    assertEquals(List.of(), extraction.statuses());
    assertEquals(List.of("First part.", "Second part."), texts(extraction));
  }

  @Test
  void passesOnTypesNoParserReads() {
    // Bytes of an unknown type give an unhandled extraction rather than an exception.
    assertFalse(extractor.run(memory(new byte[] {1, 2}, "application/x-lanvivio-unknown"),
        NoSplitter.getInstance(), "application/octet-stream", USER).isHandled());
  }
}
