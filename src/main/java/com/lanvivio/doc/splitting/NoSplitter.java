package com.lanvivio.doc.splitting;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Splitter that performs no splitting, returning the document unchanged.
 *
 * <p>This splitter is useful when you want to index an entire document as a single unit without
 * chunking. The split method simply returns a list containing the original document.
 */
public final class NoSplitter implements TextSplitter {
  /** Singleton instance of the pass-through splitter. */
  public static final NoSplitter INSTANCE = new NoSplitter();

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private NoSplitter() {}

  /**
   * Returns a list containing the original document unchanged.
   *
   * <p>If the input is null, returns a list containing null so that every supplied document maps
   * to at least one chunk.
   *
   * @param input the document to include as-is.
   * @return a list containing exactly the original document.
   */
  @Override
  public List<@Nullable String> split(@Nullable String input) {
    if (input == null) {
      // A mutable list is used because List.of rejects null elements.
      var result = new ArrayList<@Nullable String>(1);
      result.add(null);
      return result;
    }
    // One-element immutable list; callers cannot add to it or change it.
    return List.of(input);
  }

  /**
   * Returns the singleton instance.
   *
   * @return {@link #INSTANCE}.
   */
  public static NoSplitter getInstance() {
    // Returns the same object as INSTANCE on every call.
    return INSTANCE;
  }
}
