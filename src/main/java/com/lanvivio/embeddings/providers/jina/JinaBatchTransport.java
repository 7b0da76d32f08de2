/*
 * Sends one batch of texts to the Jina embeddings endpoint and turns the reply into dense float
 * vectors or a failure Status. embedBatch builds a text-matching request with the configured model
 * and optional dimension. It checks that one embedding came back per input, then reads each
 * untyped data element as a map holding a numeric embedding list. ApiException failures go through
 * mapExceptionToStatus, which maps the HTTP code to a StatusCode and keeps the exception as cause.
 * For 422 and 429 it adds parsed validation detail or a Retry-After hint, and any other exception
 * is handed back unchanged.
 */
package com.lanvivio.embeddings.providers.jina;

import ai.melteria.jina4j.client.ApiException;
import ai.melteria.jina4j.client.api.EmbeddingsApi;
import ai.melteria.jina4j.client.model.EmbeddingInput;
import ai.melteria.jina4j.client.model.Input;
import ai.melteria.jina4j.client.model.ModelEmbeddingOutput;
import ai.melteria.jina4j.client.model.TextEmbeddingInput;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.pipeline.BatchEmbeddingExecutor;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class JinaBatchTransport implements BatchEmbeddingExecutor {

  private final EmbeddingsApi embeddingsApi;
  private final String model;
  /**
   * Null means the request is sent without a dimensions field.
   */
  private final @Nullable Integer outputDimension;
  /**
   * Shared by all instances and used only to parse 422 response bodies.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  JinaBatchTransport(EmbeddingsApi embeddingsApi, String model, @Nullable Integer outputDimension) {
    this.embeddingsApi = Objects.requireNonNull(embeddingsApi, "embeddingsApi");
    this.model = Objects.requireNonNull(model, "model");
    this.outputDimension = outputDimension;
  }

  @Override
  public StatusOr<List<DenseFloat32Vector>> embedBatch(List<String> texts) {
    Objects.requireNonNull(texts, "texts");
    // An empty batch returns an empty list without a network call.
    if (texts.isEmpty()) {
      return StatusOr.ofValue(List.of());
    }

    try {
      TextEmbeddingInput textInput = new TextEmbeddingInput();
      textInput.setModel(model);
      textInput.setInput(new Input(texts));
      textInput.setTask(TextEmbeddingInput.TaskEnum.TEXT_MATCHING);
      if (outputDimension != null) {
        textInput.setDimensions(outputDimension);
      }

      EmbeddingInput request = new EmbeddingInput(textInput);
      ModelEmbeddingOutput response = embeddingsApi.createEmbeddingV1EmbeddingsPost(request);
      // The client types data as a list of Object, so the shape of each element is checked by hand
      // below.
      List<Object> data = response.getData();
      if (data == null) {
        return StatusOr.ofStatus(Status.of(StatusCode.INTERNAL,
            "Jina response did not include embedding data"));
      }
      // A count mismatch fails the whole batch, because vectors are matched to input texts by
      // position.
      if (data.size() != texts.size()) {
        return StatusOr.ofStatus(Status.of(StatusCode.INTERNAL,
            "Jina returned " + data.size() + " embeddings for " + texts.size() + " inputs"));
      }

      List<DenseFloat32Vector> embeddings = new ArrayList<>(data.size());
      // Each element must be a map whose embedding value is a list of numbers. The first bad
      // element or value ends the batch with INTERNAL, and no partial list is returned.
      for (Object element : data) {
        if (element instanceof Map<?, ?> map) {
          Object embeddingField = map.get("embedding");
          if (embeddingField instanceof List<?> values) {
            float[] vector = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
              Object value = values.get(i);
              if (!(value instanceof Number number)) {
                return StatusOr.ofStatus(Status.of(StatusCode.INTERNAL,
                    "Embedding element is not numeric (index " + i + "): " + value));
              }
              // Values are narrowed to float, so a double such as 0.1 keeps only float precision.
              vector[i] = number.floatValue();
            }
            embeddings.add(new DenseFloat32Vector(vector));
          } else {
            return StatusOr.ofStatus(Status.of(StatusCode.INTERNAL,
                "Jina embedding payload missing 'embedding' array"));
          }
        } else {
          return StatusOr.ofStatus(Status.of(StatusCode.INTERNAL,
              "Unexpected embedding payload type: " + element.getClass().getName()));
        }
      }
      return StatusOr.ofValue(embeddings);
    } catch (ApiException e) {
      return StatusOr.ofStatus(mapExceptionToStatus(e));
    } catch (Exception e) {
      return StatusOr.ofException(e);
    }
  }

  Status mapExceptionToStatus(ApiException exception) {
    // A code of zero or below is treated as having no HTTP status, which maps to UNAVAILABLE
    // below.
    @Nullable Integer httpStatus = exception.getCode() > 0 ? exception.getCode() : null;
    @Nullable String detail = exception.getResponseBody();
    // The message comes from a non-blank response body, then the exception message, then "HTTP "
    // plus the code. For example, a 503 with an empty body and a null message gives "HTTP 503".
    if (detail == null || detail.isBlank()) {
      detail = exception.getMessage();
    }
    String message = detail != null ? detail : "HTTP " + httpStatus;

    if (httpStatus == null) {
      return Status.of(StatusCode.UNAVAILABLE, "Transport error: " + message, exception);
    }

    // Only RESOURCE_EXHAUSTED, produced here for 402 and 429, is retried by the policy built in
    // JinaInference, so every other mapping fails the batch at once.
    return switch (httpStatus) {
      case 400, 415 ->
        Status.of(StatusCode.INVALID_ARGUMENT, "Invalid request parameters: " + message, exception);
      case 401 ->
        Status.of(StatusCode.UNAUTHENTICATED, "Authentication failed: " + message, exception);
      case 402 -> Status.of(StatusCode.RESOURCE_EXHAUSTED, "Payment required or quota exhausted: "
          + message, exception);
      case 403 ->
        Status.of(StatusCode.PERMISSION_DENIED, "Permission denied: " + message, exception);
      case 404 -> Status.of(StatusCode.NOT_FOUND, "Resource not found: " + message, exception);
      case 405 -> Status.of(StatusCode.UNIMPLEMENTED, "Method not allowed: " + message, exception);
      case 406, 412, 413, 416, 431 ->
        Status.of(StatusCode.INVALID_ARGUMENT, "Invalid request: " + message, exception);
      case 408 -> Status.of(StatusCode.DEADLINE_EXCEEDED, "Request timed out: " + message, exception);
      case 409 -> Status.of(StatusCode.ABORTED, "Request conflict: " + message, exception);
      // The raw detail is passed so the JSON body can be parsed; when detail holds the exception
      // message, parsing fails and message is used.
      case 422 ->
        Status.of(StatusCode.INVALID_ARGUMENT,
            "Invalid request parameters: " + formatValidationError(detail, message), exception);
      case 429 ->
        Status.of(StatusCode.RESOURCE_EXHAUSTED,
            "Rate limit exceeded: " + appendRetryAfterHint(exception, message), exception);
      case 500 ->
        Status.of(StatusCode.INTERNAL, "Embedding provider error: " + message, exception);
      case 501 ->
        Status.of(StatusCode.UNIMPLEMENTED, "Not implemented: " + message, exception);
      case 502, 503 ->
        Status.of(StatusCode.UNAVAILABLE, "Service unavailable: " + message, exception);
      case 504 ->
        Status.of(StatusCode.DEADLINE_EXCEEDED, "Gateway timeout: " + message, exception);
      // Unlisted codes fall into ranges: other 4xx codes become INVALID_ARGUMENT and codes of 500
      // and above become UNAVAILABLE. Anything below 400, such as 302, becomes UNKNOWN.
      default -> {
        if (httpStatus >= 400 && httpStatus < 500) {
          yield Status.of(StatusCode.INVALID_ARGUMENT, "Unexpected client error " + httpStatus + ": " + message, exception);
        }
        if (httpStatus >= 500) {
          yield Status.of(StatusCode.UNAVAILABLE, "Upstream error " + httpStatus + ": " + message, exception);
        }
        yield Status.of(StatusCode.UNKNOWN, "Unexpected status " + httpStatus + ": " + message, exception);
      }
    };
  }

  /**
   * Reads only the first entry of a top-level detail array. For example,
   * {"detail":[{"loc":["body","input"],"msg":"field required"}]} yields Validation error at
   * ["body","input"]: field required. A missing or empty array, an empty msg or unparsable JSON
   * all return fallback.
   */
  private String formatValidationError(@Nullable String body, String fallback) {
    if (body == null || body.isBlank()) {
      return fallback;
    }
    try {
      JsonNode root = OBJECT_MAPPER.readTree(body);
      JsonNode detailNode = root.path("detail");
      if (!detailNode.isArray() || detailNode.size() <= 0) {
        return fallback;
      }
      JsonNode first = detailNode.get(0);
      String location = first.path("loc").isArray() ? first.path("loc").toString() : first.path("loc").asText("");
      String message = first.path("msg").asText("");
      if (message.isEmpty()) {
        return fallback;
      }
      return "Validation error" + (location.isEmpty() ? "" : " at " + location) + ": " + message;
    } catch (Exception e) {
      return fallback;
    }
  }

  /**
   * Header names match case-insensitively, and the first value of a matching header is appended
   * when it is non-blank. For example, "Too many requests" with Retry-After 5 becomes "Too many
   * requests (retry after 5)".
   */
  private String appendRetryAfterHint(ApiException exception, String message) {
    Map<String, List<String>> headers = exception.getResponseHeaders();
    if (headers == null || headers.isEmpty()) {
      return message;
    }
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      if ("retry-after".equalsIgnoreCase(entry.getKey())) {
        List<String> values = entry.getValue();
        String value = values != null && !values.isEmpty() ? values.get(0) : "";
        if (value != null && !value.isBlank()) {
          return message + " (retry after " + value + ")";
        }
      }
    }
    return message;
  }
}
