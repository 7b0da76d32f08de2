package com.lanvivio.embeddings.providers.openai;

import com.openai.core.RequestOptions;
import com.openai.core.Timeout;
import com.openai.core.http.HttpClient;
import com.openai.core.http.HttpMethod;
import com.openai.core.http.HttpRequest;
import com.openai.core.http.HttpRequestBody;
import com.openai.core.http.HttpResponse;
import com.openai.errors.OpenAIIoException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

/**
 * The SDK's HTTP layer, sending its requests through an OkHttp client that carries this package's
 * interceptors: on the way back, Voyage error bodies are normalized before the generic
 * OpenAI-compatible normalization sees them, and Voyage requests get their dimension field
 * renamed.
 */
final class InterceptorHttpClient implements HttpClient {

  private final OkHttpClient okHttpClient =
      new OkHttpClient.Builder()
          .addInterceptor(new OpenAICompatErrorNormalizationInterceptor())
          .addInterceptor(new VoyageErrorNormalizationInterceptor())
          .addInterceptor(new VoyageDimensionInterceptor())
          .build();

  @Override
  public HttpResponse execute(HttpRequest request, RequestOptions requestOptions) {
    try {
      return new OkHttpResponse(newCall(request, requestOptions).execute());
    } catch (IOException e) {
      throw new OpenAIIoException("Request failed", e);
    }
  }

  @Override
  public CompletableFuture<HttpResponse> executeAsync(
      HttpRequest request, RequestOptions requestOptions) {
    CompletableFuture<HttpResponse> future = new CompletableFuture<>();
    Call call = newCall(request, requestOptions);
    call.enqueue(
        new Callback() {
          @Override
          public void onResponse(@NotNull Call call, @NotNull Response response) {
            future.complete(new OkHttpResponse(response));
          }

          @Override
          public void onFailure(@NotNull Call call, @NotNull IOException e) {
            future.completeExceptionally(new OpenAIIoException("Request failed", e));
          }
        });
    future.whenComplete(
        (response, error) -> {
          if (future.isCancelled()) {
            call.cancel();
          }
        });
    return future;
  }

  @Override
  public void close() {
    okHttpClient.dispatcher().executorService().shutdown();
    okHttpClient.connectionPool().evictAll();
  }

  private Call newCall(HttpRequest request, RequestOptions requestOptions) {
    OkHttpClient client = okHttpClient;
    Timeout timeout = requestOptions.getTimeout();
    if (timeout != null) {
      client =
          okHttpClient
              .newBuilder()
              .connectTimeout(timeout.connect())
              .readTimeout(timeout.read())
              .writeTimeout(timeout.write())
              .callTimeout(timeout.request())
              .build();
    }
    return client.newCall(toOkHttpRequest(request));
  }

  private static Request toOkHttpRequest(HttpRequest request) {
    RequestBody body = request.body() == null ? null : new SdkRequestBody(request.body());
    HttpMethod method = request.method();
    if (body == null
        && (method == HttpMethod.POST || method == HttpMethod.PUT || method == HttpMethod.PATCH)) {
      body = RequestBody.create(new byte[0], null);
    }
    Request.Builder builder = new Request.Builder().url(request.url()).method(method.name(), body);
    for (String name : request.headers().names()) {
      for (String value : request.headers().values(name)) {
        builder.addHeader(name, value);
      }
    }
    return builder.build();
  }

  /** Streams the SDK's request body into OkHttp. */
  private static final class SdkRequestBody extends RequestBody {
    private final HttpRequestBody body;

    SdkRequestBody(HttpRequestBody body) {
      this.body = body;
    }

    @Override
    public @Nullable MediaType contentType() {
      String contentType = body.contentType();
      return contentType == null ? null : MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
      return body.contentLength();
    }

    @Override
    public boolean isOneShot() {
      return !body.repeatable();
    }

    @Override
    public void writeTo(@NotNull BufferedSink sink) {
      body.writeTo(sink.outputStream());
    }
  }

  /** Presents an OkHttp response to the SDK. */
  private static final class OkHttpResponse implements HttpResponse {
    private final Response response;
    private final com.openai.core.http.Headers headers;

    OkHttpResponse(Response response) {
      this.response = response;
      com.openai.core.http.Headers.Builder builder = com.openai.core.http.Headers.builder();
      Headers okHeaders = response.headers();
      for (int i = 0; i < okHeaders.size(); i++) {
        builder.put(okHeaders.name(i), okHeaders.value(i));
      }
      this.headers = builder.build();
    }

    @Override
    public int statusCode() {
      return response.code();
    }

    @Override
    public com.openai.core.http.Headers headers() {
      return headers;
    }

    @Override
    public InputStream body() {
      ResponseBody body = response.body();
      return body == null ? InputStream.nullInputStream() : body.byteStream();
    }

    @Override
    public void close() {
      response.close();
    }
  }
}
