/*
 * Contract for turning one possibly-null text into a list of chunks.
 */
package com.lanvivio.doc.splitting;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface TextSplitter {
  List<@Nullable String> split(@Nullable String text);
}
