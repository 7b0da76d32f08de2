/*
 * Rewrites 4xx and 5xx HTTP responses from OpenAI-compatible servers into the OpenAI error shape:
 * an "error" object holding message, type, code and a null param. A message is pulled from JSON
 * bodies by extractMessage, or taken as raw text otherwise. normalize then picks the type and
 * code, and moves the status to 413 when the text describes an oversized payload. Bodies that
 * already hold an "error" object, and empty or blank ones, keep their text unchanged.
 */
package com.lanvivio.embeddings.providers.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

final class OpenAICompatErrorNormalizationInterceptor implements Interceptor {

  private static final ObjectMapper mapper = new ObjectMapper();

  private static final MediaType JSON_MEDIA_TYPE =
      MediaType.get("application/json; charset=utf-8");

  @Override
  @NotNull
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(request);

    int statusCode = response.code();
    // Responses outside 400 to 599 are returned untouched.
    if (statusCode >= 400 && statusCode <= 599) {
      ResponseBody originalBody = response.body();
      if (originalBody == null) {
        return response;
      }

      // Reading the body consumes it, so every return below this point builds a fresh body from
      // bodyString.
      String bodyString = originalBody.string();
      if (bodyString.isEmpty()) {
        return response.newBuilder()
            .body(ResponseBody.create(originalBody.contentType(), bodyString))
            .build();
      }

      MediaType mediaType = originalBody.contentType();
      boolean isJson = mediaType != null && isJson(mediaType);

      String extractedMessage = null;
      if (isJson) {
        try {
          JsonNode root = mapper.readTree(bodyString);
          JsonNode errorNode = root.get("error");
          // A body with an "error" object keeps its text as is; only the consumed body is
          // recreated.
          if (errorNode != null && errorNode.isObject()) {
            return response.newBuilder()
                .body(ResponseBody.create(mediaType, bodyString))
                .build();
          }
          extractedMessage = extractMessage(root, bodyString);
        } catch (Exception e) {
          Logger.warn("Failed to parse error payload for normalization: {}", e.getMessage());
          // Unparseable JSON falls back to the raw body as the message.
          extractedMessage = bodyString;
        }
      } else {
        extractedMessage = bodyString;
      }

      // A blank extracted message leaves nothing to normalize, so the original text is returned.
      if (extractedMessage == null || extractedMessage.trim().isEmpty()) {
        return response.newBuilder()
            .body(ResponseBody.create(mediaType, bodyString))
            .build();
      }

      NormalizedError normalized = normalize(statusCode, extractedMessage.trim());

      ObjectNode root = mapper.createObjectNode();
      ObjectNode error = root.putObject("error");
      error.put("message", normalized.message());
      error.put("type", normalized.type());
      error.put("code", normalized.code());
      error.putNull("param");

      String normalizedBody = mapper.writeValueAsString(root);
      Response.Builder builder =
          response
              .newBuilder()
              .body(ResponseBody.create(JSON_MEDIA_TYPE, normalizedBody));

      // The status line changes only when normalize moved the code, which happens only for
      // payload-too-large text. For example, a 400 saying "max request size exceeded" becomes 413
      // "Payload Too Large".
      if (normalized.statusCode() != statusCode) {
        builder.code(normalized.statusCode()).message(statusMessage(normalized.statusCode()));
      }

      return builder.build();
    }

    return response;
  }

  /**
   * Looks for the message in this order: a bare JSON string, then "error" (its text, or serialized
   * if it is not text), "detail", "message" and "errors", and otherwise returns the raw body. An
   * "error" object never reaches here, since intercept returns before calling this.
   */
  private static String extractMessage(JsonNode root, String fallback) {
    if (root == null) {
      return fallback;
    }
    if (root.isTextual()) {
      return root.asText();
    }

    JsonNode errorNode = root.get("error");
    if (errorNode != null && !errorNode.isNull()) {
      if (errorNode.isTextual()) {
        return errorNode.asText();
      }
      return errorNode.toString();
    }

    JsonNode detailNode = root.get("detail");
    if (detailNode != null && !detailNode.isNull()) {
      return detailNode.asText();
    }

    JsonNode messageNode = root.get("message");
    if (messageNode != null && !messageNode.isNull()) {
      return messageNode.asText();
    }

    JsonNode errorsNode = root.get("errors");
    if (errorsNode != null && !errorsNode.isNull()) {
      return errorsNode.isTextual() ? errorsNode.asText() : errorsNode.toString();
    }

    return fallback;
  }

  /**
   * A payload-too-large message forces status 413 and request_too_large regardless of the original
   * code. Otherwise the type and code follow the status: every remaining 5xx becomes server_error,
   * and every other status, such as 400 or 422, becomes bad_request.
   */
  private static NormalizedError normalize(int statusCode, String message) {
    boolean payloadTooLarge = isPayloadTooLarge(message);
    int effectiveStatus = payloadTooLarge ? 413 : statusCode;
    String normalizedMessage = message;

    // The prefix is added only once: "max request size exceeded" becomes "Payload too large: max
    // request size exceeded", while text already starting with "payload too large", in any case,
    // is kept.
    if (payloadTooLarge && !startsWithPayloadTooLarge(normalizedMessage)) {
      normalizedMessage = "Payload too large: " + normalizedMessage;
    }

    if (payloadTooLarge) {
      return new NormalizedError(
          effectiveStatus, normalizedMessage, "invalid_request_error", "request_too_large");
    }

    if (effectiveStatus == 429) {
      return new NormalizedError(
          effectiveStatus, normalizedMessage, "rate_limit_error", "rate_limit_exceeded");
    }
    if (effectiveStatus == 401) {
      return new NormalizedError(
          effectiveStatus, normalizedMessage, "authentication_error", "invalid_api_key");
    }
    if (effectiveStatus == 403) {
      return new NormalizedError(
          effectiveStatus, normalizedMessage, "permission_error", "not_permitted");
    }
    if (effectiveStatus == 404) {
      return new NormalizedError(
          effectiveStatus, normalizedMessage, "not_found_error", "not_found");
    }
    if (effectiveStatus >= 500) {
      return new NormalizedError(
          effectiveStatus, normalizedMessage, "server_error", "server_error");
    }

    return new NormalizedError(
        effectiveStatus, normalizedMessage, "invalid_request_error", "bad_request");
  }

  /**
   * Any of these phrases anywhere in the text, compared in lower case, counts as an oversized
   * payload.
   */
  private static boolean isPayloadTooLarge(String message) {
    String normalized = message.toLowerCase(java.util.Locale.ROOT);
    return normalized.contains("payload size")
        || normalized.contains("payload too large")
        || normalized.contains("request entity too large")
        || normalized.contains("content too large")
        || normalized.contains("body too large")
        || normalized.contains("max request size");
  }

  private static boolean startsWithPayloadTooLarge(String message) {
    return message.toLowerCase(java.util.Locale.ROOT).startsWith("payload too large");
  }

  /**
   * Gives the reason phrase for the rewritten status line; codes without an entry get "HTTP
   * <code>".
   */
  private static String statusMessage(int statusCode) {
    return switch (statusCode) {
      case 400 -> "Bad Request";
      case 401 -> "Unauthorized";
      case 403 -> "Forbidden";
      case 404 -> "Not Found";
      case 408 -> "Request Timeout";
      case 413 -> "Payload Too Large";
      case 429 -> "Too Many Requests";
      case 500 -> "Internal Server Error";
      case 502 -> "Bad Gateway";
      case 503 -> "Service Unavailable";
      case 504 -> "Gateway Timeout";
      default -> "HTTP " + statusCode;
    };
  }

  /**
   * Matches any application subtype containing "json", such as json or problem+json.
   */
  private static boolean isJson(MediaType mediaType) {
    return mediaType.type().equalsIgnoreCase("application")
        && mediaType.subtype() != null
        && mediaType.subtype().toLowerCase(java.util.Locale.ROOT).contains("json");
  }

  private record NormalizedError(int statusCode, String message, String type, String code) {}
}
