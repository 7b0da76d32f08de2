package com.lanvivio.doc;

import com.lanvivio.common.status.Status;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunk;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.doc.splitting.TextSplitter;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.tinylog.Logger;
import org.xml.sax.SAXException;

/** Base class for content extractors. */
public abstract class BaseContentExtractor implements ContentExtractor {

  protected final Tika tika;
  protected final AutoDetectParser parser;

  /**
   * Loads tika-config.xml from the classpath. If it is missing or fails to parse, this falls back
   * to default Tika and AutoDetectParser instances instead of failing construction.
   */
  public BaseContentExtractor() {
    Tika tempTika;
    AutoDetectParser tempParser;
    try {
      InputStream configStream =
          getClass().getClassLoader().getResourceAsStream("tika-config.xml");
      // getResourceAsStream returns null for an absent resource; throwing here sends that case
      // into the same fallback as a parse error.
      if (configStream == null) {
        throw new IOException("Failed to fetch tika-config.xml");
      }
      Logger.info("Loading Tika configuration from tika-config.xml");
      TikaConfig config = new TikaConfig(configStream);
      tempTika = new Tika(config);
      tempParser = new AutoDetectParser(config);
    } catch (TikaException | IOException | SAXException e) {
      Logger.error("Error loading Tika configuration: {}", e.getMessage(), e);
      if (e.getCause() != null) {
        Logger.error("Caused by: {}", e.getCause().getMessage(), e.getCause());
      }
      tempTika = new Tika();
      tempParser = new AutoDetectParser();
    }
    // Assigned once after the try/catch so both final fields are definitely assigned on either
    // path.
    this.tika = tempTika;
    this.parser = tempParser;
  }

  /**
   * Checks if this extractor supports the given MIME type.
   */
  protected abstract boolean canHandle(String contentType);

  /**
   * Processes text content into memory chunks.
   *
   * @param memory the memory being processed
   * @param extractedText the extracted text content
   * @param splitter the text splitter to use
   * @param metadata the metadata for the document
   * @return list of created MemoryChunk instances
   */
  protected abstract List<MemoryChunk> processContent(
      Memory memory,
      String extractedText,
      TextSplitter splitter,
      Metadata metadata,
      UUID createdByUserId);

  /** Main entry point for processing content. */
  @Override
  public ContentExtractor.Extraction run(
      Memory memory,
      TextSplitter chunker,
      String contentType,
      UUID createdByUserId) {
    // A null memory or MIME type reports not handled, with an invalid-argument status.
    if (memory == null || contentType == null) {
      return new ContentExtractor.Extraction(
          false,
          Collections.emptyList(),
          List.of(Status.invalidArgument("Memory or MIME type is null")));
    }
    // If memory content type is set, use it to decide whether this extractor applies
    if (!Strings.isNullOrEmpty(memory.contentType())) {
      // A stored content type takes precedence; the detected contentType is consulted only when
      // the stored one is null or empty.
      if (!canHandle(memory.contentType())) {
        return new ContentExtractor.Extraction(
            false, Collections.emptyList(), Collections.emptyList());
      }
    } else if (!canHandle(contentType)) {
      // Memory content type is not set, and this extractor isn't interested in the
      // detected type of content
      return new ContentExtractor.Extraction(
          false, Collections.emptyList(), Collections.emptyList());
    }

    // This extractor will handle the memory.
    List<Status> statuses = new ArrayList<>(); // Statuses corresponding to memory processing.

    // From here the memory counts as handled, so empty content, blank text and exceptions all
    // return isHandled true and no other extractor gets it.
    try {
      byte[] content = memory.originalContent();
      if (content == null || content.length == 0) {
        return new ContentExtractor.Extraction(
            true,
            Collections.emptyList(),
            List.of(Status.invalidArgument("Memory content is empty")));
      }
      String extractedText = extractText(content, contentType);
      if (extractedText == null || extractedText.isBlank()) {
        statuses.add(Status.failedPrecondition("No text could be extracted from content"));
        return new ContentExtractor.Extraction(true, Collections.emptyList(), statuses);
      }

      Metadata metadata = new Metadata();
      metadata.set("Content-Type", contentType);

      List<MemoryChunk> chunks =
          processContent(memory, extractedText, chunker, metadata, createdByUserId);

      return new ContentExtractor.Extraction(true, chunks, statuses);
    } catch (Exception e) {
      Logger.error("Error processing content", e);
      statuses.add(Status.internal("Error processing content: " + e.getMessage()));
      return new ContentExtractor.Extraction(true, Collections.emptyList(), statuses);
    }
  }

  /**
   * Extracts text from the binary content using Tika.
   *
   * @param content the binary content
   * @param mimeType the MIME type of the content
   * @return the extracted text
   * @throws IOException if there's an error reading the content
   * @throws TikaException if there's an error extracting text
   * @throws SAXException if there's an error parsing the content
   */
  protected String extractText(byte[] content, String mimeType)
      throws IOException, TikaException, SAXException {
    Metadata metadata = new Metadata();
    metadata.set("Content-Type", mimeType);

    // A limit of -1 disables the write limit, so the whole extracted text is buffered in memory
    // regardless of document size.
    BodyContentHandler handler = new BodyContentHandler(-1);
    ParseContext context = new ParseContext();
    // Registering the parser in the context lets embedded documents be parsed by the same
    // configured parser.
    context.set(Parser.class, parser);

    try (InputStream stream = new ByteArrayInputStream(content)) {
      parser.parse(stream, handler, metadata, context);
      return handler.toString();
    }
  }

  protected MemoryChunk createChunk(UUID createdById, Memory memory, String content, int order) {
    UUID chunkId = UuidUtil.newV7();
    return new MemoryChunk(
        chunkId,
        memory.memoryId(),
        order,
        content,
        Memory.ProcessingStatus.PENDING,
        0,
        0,
        new AuditInfo(Instant.now(), Instant.now(), createdById, createdById));
  }
}
