/*
 * Keeps three separate tables keyed by tag: rerankers, LLMs and embedders. Each entry pairs a
 * model UUID with the client used to call it. The put methods wrap their arguments in a record and
 * store it, and the get methods wrap lookups in Optional. The tables are independent, so one tag
 * may appear in all three.
 */
package com.lanvivio.retrieval.postprocess;

import com.lanvivio.llms.LLMInference;
import com.lanvivio.retrieval.embed.EmbedderClient;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class Resources {

  public record RerankerKey(UUID modelId, LLMInference inference) {}
  public record LlmKey(UUID modelId, LLMInference inference) {}
  public record EmbedderKey(UUID modelId, EmbedderClient embedder) {}

  private final Map<String, RerankerKey> rerankers;
  private final Map<String, LlmKey> llms;
  private final Map<String, EmbedderKey> embedders;

  public Resources() {
    this.rerankers = Maps.newHashMap();
    this.llms = Maps.newHashMap();
    this.embedders = Maps.newHashMap();
  }

  /**
   * Replaces any entry already under the tag and returns that earlier record, or null for a new
   * tag; putting "a" twice leaves the count at 1.
   */
  public RerankerKey putReranker(String tag, UUID modelId, LLMInference inference) {
    return rerankers.put(tag, new RerankerKey(modelId, inference));
  }

  public LlmKey putLlm(String tag, UUID modelId, LLMInference inference) {
    return llms.put(tag, new LlmKey(modelId, inference));
  }

  public EmbedderKey putEmbedder(String tag, UUID modelId, EmbedderClient embedder) {
    return embedders.put(tag, new EmbedderKey(modelId, embedder));
  }

  /**
   * A missing tag gives Optional.empty, because the put methods only ever store non-null records.
   */
  public Optional<RerankerKey> getReranker(String tag) {
    return Optional.ofNullable(rerankers.get(tag));
  }

  public Optional<LlmKey> getLlm(String tag) {
    return Optional.ofNullable(llms.get(tag));
  }

  public Optional<EmbedderKey> getEmbedder(String tag) {
    return Optional.ofNullable(embedders.get(tag));
  }

  public int getRerankerCount() {
    return rerankers.size();
  }

  public int getLlmCount() {
    return llms.size();
  }

  public int getEmbedderCount() {
    return embedders.size();
  }

  public boolean hasReranker(String tag) {
    return rerankers.containsKey(tag);
  }

  public boolean hasLlm(String tag) {
    return llms.containsKey(tag);
  }

  public boolean hasEmbedder(String tag) {
    return embedders.containsKey(tag);
  }

  public void clear() {
    rerankers.clear();
    llms.clear();
    embedders.clear();
  }

  @Override
  public String toString() {
    // Tags are listed in HashMap iteration order, not insertion order.
    return MoreObjects.toStringHelper(this)
        .add("rerankers", rerankers.size() + " items: " + rerankers.keySet())
        .add("llms", llms.size() + " items: " + llms.keySet())
        .add("embedders", embedders.size() + " items: " + embedders.keySet())
        .toString();
  }
}
