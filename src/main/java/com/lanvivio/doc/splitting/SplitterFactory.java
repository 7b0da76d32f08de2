/*
 * Builds a TextSplitter from a chunking configuration message. create rejects a null message and
 * then switches on which strategy is set. The private helpers copy the message fields into each
 * splitter's builder or config and map protobuf enums to splitter options. A null message or an
 * unset strategy comes back as an error status, but an UNRECOGNIZED enum value throws
 * IllegalArgumentException instead.
 */
package com.lanvivio.doc.splitting;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;

import lanvivio.v1.Common;

import java.util.List;
import java.util.function.ToIntFunction;

public final class SplitterFactory {
  private SplitterFactory() {}

  /**
   * Creates a TextSplitter from a ChunkingConfig protobuf message.
   *
   * @param config the chunking configuration
   * @return a StatusOr containing the TextSplitter or an error
   */
  public static StatusOr<TextSplitter> create(Common.ChunkingConfig config) {
    if (config == null) {
      return StatusOr.ofStatus(Status.invalidArgument("ChunkingConfig cannot be null"));
    }

    // The switch expression names every strategy case without a default, so a strategy added to
    // the message will not compile here until it is handled.
    return switch (config.getStrategyCase()) {
      case NONE -> StatusOr.ofValue(NoSplitter.getInstance());
      case RECURSIVE -> StatusOr.ofValue(createRecursiveSplitter(config.getRecursive()));
      case SENTENCE -> StatusOr.ofValue(createSentenceSplitter(config.getSentence()));
      case STRATEGY_NOT_SET -> StatusOr.ofStatus(
        Status.unimplemented("ChunkingConfig strategy not set - must specify none, recursive, or sentence")
      );
    };
  }

  private static RecursiveHierarchicalSplitter createRecursiveSplitter(
      Common.ChunkingConfig.RecursiveChunking config) {
    var builder = new RecursiveHierarchicalSplitter.Builder()
      .chunkSize(config.getChunkSize())
      .chunkOverlap(config.getChunkOverlap())
      .separatorIsRegex(config.getSeparatorIsRegex())
      .keep(mapKeepStrategy(config.getKeepStrategy()))
      .lengthFn(mapLengthMeasurement(config.getLengthMeasurement()));

    List<String> separators = config.getSeparatorsList();
    // An empty separator list leaves the builder's separators unset, so its own default applies
    // instead of an empty list.
    if (!separators.isEmpty()) {
      builder.separators(separators);
    }

    return builder.build();
  }

  private static SentenceBasedSplitter createSentenceSplitter(
      Common.ChunkingConfig.SentenceChunking config) {
    var sentenceConfig = SentenceBasedSplitter.Config.builder()
      .maxChunkSize(config.getMaxChunkSize())
      .minChunkSize(config.getMinChunkSize())
      .enableLanguageDetection(config.getEnableLanguageDetection())
      .build();

    return new SentenceBasedSplitter(sentenceConfig);
  }

  private static RecursiveHierarchicalSplitter.Keep mapKeepStrategy(
      Common.ChunkingConfig.SeparatorKeepStrategy strategy) {
    return switch (strategy) {
      case KEEP_NONE -> RecursiveHierarchicalSplitter.Keep.NONE;
      case KEEP_START -> RecursiveHierarchicalSplitter.Keep.START;
      case KEEP_END -> RecursiveHierarchicalSplitter.Keep.END;
      // An unspecified keep strategy behaves exactly like KEEP_END.
      case SEPARATOR_KEEP_STRATEGY_UNSPECIFIED -> RecursiveHierarchicalSplitter.Keep.END;
      case UNRECOGNIZED -> throw new IllegalArgumentException("Unrecognized separator keep strategy: " + strategy);
    };
  }

  private static ToIntFunction<String> mapLengthMeasurement(
      Common.ChunkingConfig.LengthMeasurement measurement) {
    return switch (measurement) {
      // Every known measurement resolves to String::length, so TOKEN_COUNT and CUSTOM also count
      // characters; only UNRECOGNIZED throws.
      case CHARACTER_COUNT -> String::length;
      case TOKEN_COUNT -> String::length; // Fallback: character count
      case CUSTOM -> String::length; // Fallback: character count
      case LENGTH_MEASUREMENT_UNSPECIFIED -> String::length;
      case UNRECOGNIZED -> throw new IllegalArgumentException("Unrecognized length measurement: " + measurement);
    };
  }
}
