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

/**
 * Normalizes Voyage AI error responses to follow the standard OpenAI error schema.
 *
 * Voyage returns errors in the format: {"detail":"error message"}
 * but the OpenAI SDK expects: {"error": {"message": "...", "type": "...", "code": "...", "param": ...}}
 */
final class VoyageErrorNormalizationInterceptor implements Interceptor {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

	@SuppressWarnings("null")
	@NotNull
	@Override
	public Response intercept(@NotNull Chain chain) throws IOException {
		Request request = chain.request();
		// The request is always sent unchanged. Only Voyage error responses are rewritten
		// afterwards.
		Response response = chain.proceed(request);

		if (!isVoyageHost(request)) {
			return response;
		}

		int statusCode = response.code();
		// Only process error responses (4xx and 5xx status codes)
		if (statusCode < 400 || statusCode > 599) {
			return response;
		}

		ResponseBody originalBody = response.body();
		if (originalBody == null) {
			return response;
		}

		// string() consumes the body, so from here on every return must attach a fresh body.
		// Returning the original response would give callers an exhausted stream.
		String bodyString = originalBody.string();
		if (bodyString.isEmpty()) {
			// The body has been consumed, so attach a fresh copy of it
			return response.newBuilder()
					.body(ResponseBody.create(bodyString, originalBody.contentType()))
					.build();
		}

		MediaType mediaType = originalBody.contentType();
		if (mediaType == null || !isJson(mediaType)) {
			// Not JSON, return as-is
			return response.newBuilder()
					.body(ResponseBody.create(bodyString, mediaType))
					.build();
		}

		try {
			// Try to parse the error response
			JsonNode rootNode = mapper.readTree(bodyString);

			// Check if it's a Voyage-style error response: {"detail":"..."}
			if (rootNode.has("detail") && !rootNode.has("error")) {
				// The message comes from asText, so a non-string detail is converted rather than
				// rejected.
				String detailMessage = rootNode.get("detail").asText();
				Logger.debug("Normalizing Voyage AI error response: {}", detailMessage);

				// Create OpenAI-style error response
				ObjectNode openaiRoot = mapper.createObjectNode();
				ObjectNode errorObject = mapper.createObjectNode();
				errorObject.put("message", detailMessage);
				// The type is always invalid_request_error, whatever the status. The code is the
				// HTTP status as text, so 429 becomes "429".
				errorObject.put("type", "invalid_request_error");
				errorObject.put("code", String.valueOf(statusCode));
				errorObject.putNull("param");
				openaiRoot.set("error", errorObject);

				String normalizedBody = mapper.writeValueAsString(openaiRoot);
				// Status and headers come from the original response. Only the body is replaced,
				// and it is always tagged as UTF-8 JSON.
				return response.newBuilder()
						.body(ResponseBody.create(normalizedBody, JSON_MEDIA_TYPE))
						.build();
			}

			// Not a Voyage-style error, return as-is
			return response.newBuilder()
					.body(ResponseBody.create(bodyString, originalBody.contentType()))
					.build();
		} catch (Exception e) {
			// If we can't parse it, just return the original
			Logger.warn("Failed to parse error response for normalization: {}", e.getMessage());
			return response.newBuilder()
					.body(ResponseBody.create(bodyString, originalBody.contentType()))
					.build();
		}
	}

	/**
	 * This must match VoyageDimensionInterceptor's host rule so both interceptors act on the same
	 * requests.
	 */
	private static boolean isVoyageHost(Request request) {
		String host = request.url().host();
		if (host == null) {
			return false;
		}
		String lower = host.toLowerCase(Locale.ROOT);
		return lower.endsWith("voyageai.com");
	}

	private static boolean isJson(MediaType mediaType) {
		return mediaType.type().equalsIgnoreCase("application")
				&& mediaType.subtype() != null
				&& mediaType.subtype().toLowerCase(Locale.ROOT).contains("json");
	}
}
