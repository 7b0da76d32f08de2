package com.lanvivio.retrieval.embed;

import com.lanvivio.vector.Float32Vector;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for embedding client implementations.
 *
 * This abstraction allows for different implementations of query vector embedding:
 * - DefaultEmbedderClient: Production implementation that wraps existing embedder logic
 */
public interface EmbedderClient {

  /**
   * Embeds the given text using the specified embedder.
   *
   * @param embedderId the ID of the embedder to use
   * @param text the text to embed
   * @return the embedding vector
   * @throws Exception if embedding fails
   */
  Float32Vector embed(
      UUID embedderId,
      String text)
      throws Exception;

  /**
   * Async variant of embed() that returns a CompletableFuture.
   * For compatibility with async execution patterns.
   *
   * @param embedderId the ID of the embedder to use
   * @param text the text to embed
   * @return future completing with the embedding vector
   */
  default CompletableFuture<Float32Vector> embedAsync(
      UUID embedderId,
      String text) {
    // supplyAsync without an executor runs on the default async pool. A checked exception from
    // embed is wrapped in a RuntimeException, which the future then wraps in a
    // CompletionException, so the original exception sits two causes deep.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return embed(embedderId, text);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }
}
