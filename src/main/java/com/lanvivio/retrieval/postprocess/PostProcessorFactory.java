package com.lanvivio.retrieval.postprocess;

/**
 * Service interface for post-processors. Implementations are listed in
 * META-INF/services/com.lanvivio.retrieval.postprocess.PostProcessorFactory, and a request names
 * one by the fully-qualified name of its class.
 */
public interface PostProcessorFactory {

  /** Creates a post-processor for one retrieval. */
  PostProcessor create();
}
