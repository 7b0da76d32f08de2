/*
 * Splits text by trying a ranked list of separators and recursing with finer ones until each piece
 * measures at most chunkSize under lengthFn, then packs the pieces into chunks. split calls
 * recursiveSplit, which picks a separator, cuts with splitWithKeeping and recurses on oversized
 * pieces. mergeSplits then fills a deque window up to softCap, emits it through flush and keeps
 * trailing pieces as overlap for the next chunk.
 */
package com.lanvivio.doc.splitting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

@SuppressWarnings("unused")
public final class RecursiveHierarchicalSplitter implements TextSplitter {

  /**
   * Decides where splitWithKeeping puts each matched separator.
   */
  public enum Keep {
    NONE, // discard separator entirely
    START, // keep separator alone at the beginning of next chunk
    END // attach separator to end of preceding chunk
  }

  public static final class Builder {
    /**
     * The empty string at the end matches any text and makes splitWithKeeping cut into single
     * characters.
     */
    private List<String> separators = List.of("\n\n", "\n", " ", "");
    private Keep keep = Keep.END;
    private boolean separatorIsRegex = false;
    private int chunkSize = 512;
    private int chunkOverlap = 64;
    private ToIntFunction<String> lengthFn = String::length;

    public Builder separators(List<String> seps) {
      // The list is copied, so later changes to the caller's list have no effect, and List.copyOf
      // rejects null elements.
      this.separators = List.copyOf(seps);
      return this;
    }

    public Builder keep(Keep k) {
      this.keep = k;
      return this;
    }

    public Builder separatorIsRegex(boolean b) {
      this.separatorIsRegex = b;
      return this;
    }

    public Builder chunkSize(int size) {
      this.chunkSize = size;
      return this;
    }

    public Builder chunkOverlap(int overlap) {
      this.chunkOverlap = overlap;
      return this;
    }

    public Builder lengthFn(ToIntFunction<String> fn) {
      this.lengthFn = fn;
      return this;
    }

    public RecursiveHierarchicalSplitter build() {
      return new RecursiveHierarchicalSplitter(this);
    }
  }

  /* ------------- configuration ------------- */

  private final List<String> separators;
  private final Keep keep;
  private final boolean separatorIsRegex;

  private final int chunkSize;
  private final int chunkOverlap;
  private final int softCap; // chunkSize + overlap
  private final ToIntFunction<String> lengthFn;

  private RecursiveHierarchicalSplitter(Builder b) {
    // With the defaults, 64 < 512 passes, and softCap becomes 576.
    if (b.chunkOverlap >= b.chunkSize) {
      throw new IllegalArgumentException("overlap must be smaller than chunkSize");
    }
    this.separators = b.separators;
    this.keep = b.keep;
    this.separatorIsRegex = b.separatorIsRegex;
    this.chunkSize = b.chunkSize;
    this.chunkOverlap = b.chunkOverlap;
    this.softCap = b.chunkSize + b.chunkOverlap;
    this.lengthFn = b.lengthFn;
  }

  /* ------------- public API ------------- */

  @Override
  public List<@Nullable String> split(@Nullable String text) {
    // Null or empty input comes back as a one-element mutable list holding that same value.
    if (text == null || text.isEmpty()) {
      var result = new ArrayList<@Nullable String>(1);
      result.add(text);
      return result;
    }
    List<String> splits = recursiveSplit(text, separators);
    return mergeSplits(splits);
  }

  /* ------------- core recursion ------------- */

  private List<String> recursiveSplit(String text, List<String> seps) {

    // base cases
    if (lengthFn.applyAsInt(text) <= chunkSize) {
      return List.of(text);
    }

    // choose first separator present (regex-aware)
    String sep = seps.getLast();
    List<String> tail = List.of();
    for (int i = 0; i < seps.size(); i++) {
      String candidate = seps.get(i);
      Pattern p = Pattern.compile(separatorIsRegex ? candidate : Pattern.quote(candidate));
      // An empty candidate is accepted without matching, so a trailing "" ends the search at the
      // latest there.
      if (candidate.isEmpty() || p.matcher(text).find()) {
        sep = candidate;
        // tail holds only the separators finer than the chosen one, and Math.min keeps the bounds
        // valid when i is the last index.
        tail = seps.subList(Math.min(i + 1, seps.size()), seps.size());
        break;
      }
    }

    List<String> pieces = splitWithKeeping(text, sep);
    List<String> out = new ArrayList<>();
    List<String> buffer = new ArrayList<>(); // small pieces that fit a chunk

    for (String piece : pieces) {
      // The test is strict, so a piece of exactly chunkSize recurses, and the base case then
      // returns it unchanged.
      if (lengthFn.applyAsInt(piece) < chunkSize) {
        buffer.add(piece); // will be merged later
      } else {
        if (!buffer.isEmpty()) {
          out.addAll(buffer); // flush tiny bucket first
          buffer.clear();
        }
        if (!tail.isEmpty()) {
          out.addAll(recursiveSplit(piece, tail));
        } else {
          // An oversized piece is kept whole here, and mergeSplits later hard-slices it.
          out.add(piece); // no finer separators left
        }
      }
    }
    if (!buffer.isEmpty()) {
      out.addAll(buffer); // any trailing tiny pieces
      buffer.clear();
    }
    return out;
  }

  private List<String> splitWithKeeping(String text, String sep) {
    if (sep.isEmpty()) { // char-level fallback
      // chars() yields UTF-16 units, so a surrogate pair is split into two pieces.
      return text.chars().mapToObj(c -> String.valueOf((char) c)).toList();
    }

    String regex = separatorIsRegex ? sep : Pattern.quote(sep);
    Pattern pat = Pattern.compile(regex);
    Matcher m = pat.matcher(text);
    List<String> parts = new ArrayList<>();
    int last = 0;

    while (m.find()) {
      String before = text.substring(last, m.start());
      String match = text.substring(m.start(), m.end());
      // For "a\n\nb" cut at "\n\n", NONE gives [a, b], START gives [a, "\n\n", b], and END gives
      // ["a\n\n", b].
      switch (keep) {
        case NONE -> parts.add(before);
        case START -> {
          parts.add(before);
          parts.add(match);
        }
        case END -> parts.add(before + match);
      }
      last = m.end();
    }
    String tail = text.substring(last);
    if (!tail.isEmpty()) parts.add(tail);

    // remove empty strings that may result from adjacent separators
    return parts.stream().filter(s -> !s.isEmpty()).toList();
  }

  /* ------------- merging ------------- */

  private List<String> mergeSplits(List<String> splits) {
    List<String> chunks = new ArrayList<>();
    Deque<String> window = new ArrayDeque<>();
    int curLen = 0;

    for (String split : splits) {
      int sLen = lengthFn.applyAsInt(split);

      // handle big single split…
      if (sLen > softCap) {
        if (!window.isEmpty()) {
          chunks.add(String.join("", window).strip());
          window.clear();
          curLen = 0;
        }
        // hard slice
        for (int i = 0; i < split.length(); i += softCap) {
          int end = Math.min(i + softCap, split.length());
          chunks.add(split.substring(i, end).strip());
        }
        continue;
      }

      // flush if limit reached
      int prospective = curLen + sLen;
      if (!window.isEmpty() && prospective > softCap) {
        // flush leaves the window intact, and front pieces are then dropped until at most
        // chunkOverlap remains, so those pieces also begin the next chunk.
        flush(chunks, window);
        // keep overlap
        while (!window.isEmpty() && curLen > chunkOverlap) {
          int frontLen = lengthFn.applyAsInt(window.getFirst());
          curLen -= frontLen;
          window.removeFirst();
        }
      }

      // rare case: last split overflows on its own
      if (!window.isEmpty() && curLen + sLen > softCap) {
        window.clear();
        curLen = 0;
      }

      window.addLast(split);
      curLen += sLen;
    }

    flush(chunks, window);
    return chunks;
  }

  private void flush(List<String> out, Deque<String> w) {
    if (!w.isEmpty()) {
      // Stripping trims leading and trailing whitespace, so an emitted chunk can be shorter than
      // curLen.
      out.add(String.join("", w).strip());
    }
  }

  /* ------------- builder access ------------- */

  public static Builder builder() {
    return new Builder();
  }
}
