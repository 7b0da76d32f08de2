package com.lanvivio.doc;

import com.lanvivio.common.status.Status;
import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunk;
import com.lanvivio.doc.splitting.TextSplitter;

import java.util.List;
import java.util.UUID;

/**
 * A content extractor is an entity which takes the memory's original content and processes it in
 * one of the following possible ways: (a) it "takes it under its wing", i.e. it executes a
 * chunking logic and generates zero or more MemoryChunk objects; or (b) it "passes" on handling the
 * original content and allows subsequent processors (possibly other instances of this extractor) to
 * do their job.
 */
public interface ContentExtractor {
  /**
   * Extraction contains the results of running chunking code on a memory.
   *
   * @param isHandled set to false if this extractor "passes" on this memory.
   * @param chunks list of created chunks. May be empty if an extractor handled a memory but could
   *     not produce any chunks, or if an extractor did not handle a memory ("passes" on it).
   * @param statuses list of status information from running the extractor. It is empty if an
   *     extractor "passes" on content.
   */
  record Extraction(boolean isHandled, List<MemoryChunk> chunks, List<Status> statuses) {}

  /**
   * Run this content extractor on the original content associated with given Memory.
   *
   * @param memory the memory whose content we will chunk
   * @param chunker TextSplitter to use
   * @param effectiveMimeType the MIME type of content (auto-detected unless explicitly specified)
   * @param createdByUserId user ID of the user who initiated this operation
   */
  Extraction run(Memory memory, TextSplitter chunker, String effectiveMimeType, UUID createdByUserId);
}
