/*
 * Returns a new ChatPostProcessor on every create call, so no post-processor state is shared
 * between retrievals.
 */
package com.lanvivio.retrieval.postprocess;

/** Built-in factory of {@link ChatPostProcessor}, the post-processor of the GET retrieve route. */
public final class ChatPostProcessorFactory implements PostProcessorFactory {

  @Override
  public PostProcessor create() {
    return new ChatPostProcessor();
  }
}
