package com.lanvivio.retrieval.postprocess;

import com.google.protobuf.Struct;

/**
 * Works on the results of a retrieval before they reach the client. Implementations are created
 * by a {@link PostProcessorFactory} found through ServiceLoader.
 */
public interface PostProcessor {

  /**
   * Processes the retrieved results.
   *
   * @param context the result set, request, caller and services of this retrieval
   * @param config the post-processor configuration sent with the request
   */
  void process(PostProcessorContext context, Struct config);
}
