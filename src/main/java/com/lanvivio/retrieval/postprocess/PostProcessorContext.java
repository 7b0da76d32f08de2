package com.lanvivio.retrieval.postprocess;

import com.lanvivio.LanvivioResultSet;
import com.lanvivio.StreamHelper;
import com.lanvivio.llms.LLMInferenceFactory;
import com.lanvivio.rerankers.RerankerInferenceFactory;
import com.lanvivio.retrieval.embed.EmbedderClient;
import com.lanvivio.security.User;

import lanvivio.v1.MemoryOuterClass;

import io.grpc.stub.StreamObserver;
import io.pebbletemplates.pebble.PebbleEngine;

/**
 * Context object providing resources and dependencies to post-processors during execution.
 * This record aggregates all the infrastructure components a post-processor might need,
 * from embedder clients and LLM factories to the authenticated user and stream helpers.
 *
 * @param resultSet pipeline-owned structure containing the working chunks for post-processors
 * @param request the original retrieve memory request
 * @param authenticatedUser the authenticated user making the request
 * @param responseObserver gRPC stream observer for sending events to the client
 * @param streamHelper helper for converting production data models to protocol buffer messages
 * @param originalStageFlusher controller to replay buffered original memories
 * @param embedderClient client for generating embeddings during post-processing
 * @param llmInferenceFactory factory for creating LLM inference clients
 * @param rerankerInferenceFactory factory for creating reranker inference clients
 * @param templateEngine Pebble template engine for template substitution
 */
public record PostProcessorContext(
     LanvivioResultSet resultSet,
     MemoryOuterClass.RetrieveMemoryRequest request,
     User authenticatedUser,
     StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver,
     StreamHelper streamHelper,
     OriginalStageFlusher originalStageFlusher,
     EmbedderClient embedderClient,
     LLMInferenceFactory llmInferenceFactory,
     RerankerInferenceFactory rerankerInferenceFactory,
     PebbleEngine templateEngine
) {


  /**
   * Flushes any buffered original-stage results via the configured flusher.
   */
  public void flushOriginalStage() {
    // Whether a repeated flush re-emits anything depends on the flusher implementation.
    originalStageFlusher.flush();
  }

  /**
   * Reports the flusher's own state. With the no-op flusher, this is always true.
   */
  public boolean originalStageFlushed() {
    return originalStageFlusher.isFlushed();
  }

  /**
   * Encapsulates control over buffered original-stage results.
   */
  public interface OriginalStageFlusher {

    /**
     * Emits any buffered batches associated with the originals stage.
     */
    void flush();

    /**
     * Returns {@code true} when the originals stage has already been flushed.
     *
     * @return {@code true} if buffered originals were streamed previously.
     */
    boolean isFlushed();

    /**
     * Provides a no-op implementation that does nothing and reports itself as flushed.
     *
     * @return no-op flusher
     */
    static OriginalStageFlusher noop() {
      // One shared instance. It always reports flushed, so code that flushes only when nothing has
      // been flushed yet does nothing.
      return NoopOriginalStageFlusher.INSTANCE;
    }
  }

  /**
   * A single-element enum gives a stateless singleton with exactly one instance per class loader.
   */
  private enum NoopOriginalStageFlusher implements OriginalStageFlusher {
    INSTANCE;

    @Override
    public void flush() {
      /* No operation */
    }

    @Override
    public boolean isFlushed() {
      // Here true means nothing is pending, not that any data was streamed.
      return true;
    }
  }
}
