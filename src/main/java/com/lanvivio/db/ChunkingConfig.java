package com.lanvivio.db;

import lanvivio.v1.Common;

/** Represents a chunking configuration that can be used in various contexts. */
public sealed interface ChunkingConfig
    permits ChunkingConfig.None, ChunkingConfig.Recursive, ChunkingConfig.Sentence {

  /** Recursive chunking configuration. */
  record Recursive(RecursiveChunkingConfig config) implements ChunkingConfig {}

  /** Sentence-based chunking configuration. */
  record Sentence(SentenceChunkingConfig config) implements ChunkingConfig {}

  /** No chunking configuration. */
  record None(NoChunkingConfig config) implements ChunkingConfig {
    /**
     * Default used when a proto sets no strategy.
     */
    public None() {
      this(new NoChunkingConfig());
    }
  }

  /** Converts this chunking configuration to its proto representation. */
  default Common.ChunkingConfig toProto() {
    Common.ChunkingConfig.Builder builder = Common.ChunkingConfig.newBuilder();
    // The switch over the sealed type needs no default; a new permitted record will not compile
    // until it is handled here.
    switch (this) {
      case Recursive recursive -> builder.setRecursive(recursive.config().toProto());
      case Sentence sentence -> builder.setSentence(sentence.config().toProto());
      case None none -> builder.setNone(none.config().toProto());
    }
    return builder.build();
  }

  /** Converts a proto ChunkingConfig to its corresponding record implementation. */
  static ChunkingConfig fromProto(Common.ChunkingConfig proto) {
    return switch (proto.getStrategyCase()) {
      case RECURSIVE ->
          new Recursive(RecursiveChunkingConfig.fromProto(proto.getRecursive()));
      case SENTENCE ->
          new Sentence(SentenceChunkingConfig.fromProto(proto.getSentence()));
      case NONE -> new None(NoChunkingConfig.fromProto(proto.getNone()));
      // An unset strategy decodes as None, so converting back sets none explicitly instead of
      // leaving it unset.
      case STRATEGY_NOT_SET -> new None();
    };
  }
}
