/*
 * Forwards every synchronous, asynchronous and close call unchanged to one OkHttp-based SDK
 * transport built with three interceptors.
 */
package com.lanvivio.embeddings.providers.openai;

import com.openai.client.okhttp.OkHttpClient;
import com.openai.core.RequestOptions;
import com.openai.core.http.HttpClient;
import com.openai.core.http.HttpRequest;
import com.openai.core.http.HttpResponse;

import java.util.concurrent.CompletableFuture;

/**
 * The SDK's OkHttp transport carrying this package's interceptors: on the way back, Voyage error
 * bodies are normalized before the generic OpenAI-compatible normalization sees them, and Voyage
 * requests get their dimension field renamed.
 */
final class InterceptorHttpClient implements HttpClient {

  /**
   * Built once per instance; the order of the addInterceptor calls fixes the order the class
   * comment describes, so reordering them changes which normalization sees a body first.
   */
  private final HttpClient delegate =
      OkHttpClient.builder()
          .addInterceptor(new OpenAICompatErrorNormalizationInterceptor())
          .addInterceptor(new VoyageErrorNormalizationInterceptor())
          .addInterceptor(new VoyageDimensionInterceptor())
          .build();

  @Override
  public HttpResponse execute(HttpRequest request, RequestOptions requestOptions) {
    return delegate.execute(request, requestOptions);
  }

  @Override
  public CompletableFuture<HttpResponse> executeAsync(
      HttpRequest request, RequestOptions requestOptions) {
    return delegate.executeAsync(request, requestOptions);
  }

  @Override
  public void close() {
    // Closes the one delegate shared by every call through this instance.
    delegate.close();
  }
}
