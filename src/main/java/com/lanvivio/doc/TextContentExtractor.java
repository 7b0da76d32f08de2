/*
 * Decides which content types go through text extraction and turns the extracted text of such a
 * document into chunks by running it through the given splitter. Each non-blank piece becomes one
 * chunk through the inherited createChunk, carrying its position in the splitter output.
 */
package com.lanvivio.doc;

import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunk;
import com.lanvivio.doc.splitting.TextSplitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.jspecify.annotations.Nullable;

/**
 * Extracts the text of plain-text documents and of every format Tika can parse (PDF, Office, HTML
 * and so on), splits it and turns each piece into a chunk.
 */
public class TextContentExtractor extends BaseContentExtractor {

  /** Types the configured parser has a parser for, fixed at construction. */
  private final Set<MediaType> parsableTypes;

  public TextContentExtractor() {
    super();
    // Runs after super() so the inherited parser already exists; its supported types are read once
    // here and kept.
    this.parsableTypes = parser.getSupportedTypes(new ParseContext());
  }

  /**
   * Any text type, JSON, and any type the parser supports. Parameters such as charset are not
   * looked at.
   */
  @Override
  protected boolean canHandle(String contentType) {
    MediaType mediaType = MediaType.parse(contentType);
    if (mediaType == null) {
      return false;
    }
    // getBaseType drops parameters, so "application/json; charset=utf-8" matches; an unparseable
    // type string is never handled.
    return mediaType.getType().equals("text")
        || mediaType.getBaseType().equals(MediaType.application("json"))
        || parsableTypes.contains(mediaType.getBaseType());
  }

  /** One chunk per non-blank piece of the splitter's output, in order. */
  @Override
  protected List<MemoryChunk> processContent(
      Memory memory,
      String extractedText,
      TextSplitter splitter,
      Metadata metadata,
      UUID createdByUserId) {
    List<MemoryChunk> chunks = new ArrayList<>();
    List<@Nullable String> pieces = splitter.split(extractedText);
    for (int i = 0; i < pieces.size(); i++) {
      String piece = pieces.get(i);
      if (piece == null || piece.isBlank()) {
        continue;
      }
      // i is the piece's position in the splitter output, so skipped pieces leave gaps: pieces
      // "a", " ", "b" give chunks with indices 0 and 2.
      chunks.add(createChunk(createdByUserId, memory, piece, i));
    }
    return chunks;
  }
}
