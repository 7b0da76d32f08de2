/*
 * Moves a top-level dimensions value in JSON request bodies sent to hosts ending in voyageai.com
 * into output_dimension. Anything else is forwarded unchanged: other hosts, a missing, empty or
 * non-JSON body, a non-object root, no dimensions, an existing output_dimension, or any parse or
 * write error.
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
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

/**
 * Voyage accepts {@code output_dimension} but the OpenAI SDK sends
 * {@code dimensions}. This interceptor rewrites embedding requests destined
 * for Voyage so that the SDK-provided {@code dimensions} field is translated
 * back to the expected {@code output_dimension} field.
 */
final class VoyageDimensionInterceptor implements Interceptor {

	/**
	 * One mapper is shared by every call; it keeps Jackson defaults and is only used to read trees
	 * and write strings.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@NotNull
	@Override
	public Response intercept(@NotNull Chain chain) throws IOException {
		Request originalRequest = chain.request();

		if (!isVoyageHost(originalRequest)) {
			return chain.proceed(originalRequest);
		}

		RequestBody originalBody = originalRequest.body();
		MediaType mediaType = originalBody != null ? originalBody.contentType() : null;

		if (originalBody == null || mediaType == null || !isJson(mediaType)) {
			return chain.proceed(originalRequest);
		}

		// The whole body is copied into memory as UTF-8 text so it can be parsed.
		Buffer buffer = new Buffer();
		originalBody.writeTo(buffer);
		String payload = buffer.readUtf8();
		if (payload.isEmpty()) {
			return chain.proceed(originalRequest);
		}

		try {
			JsonNode root = mapper.readTree(payload);
			if (!(root instanceof ObjectNode)) {
				return chain.proceed(originalRequest);
			}
			ObjectNode objectNode = (ObjectNode) root;
			// remove both detaches the field and returns its value, or null when absent, so one
			// call checks for the field and takes it out.
			JsonNode dimensionsNode = objectNode.remove("dimensions");
			if (dimensionsNode == null) {
				return chain.proceed(originalRequest);
			}

			if (!objectNode.has("output_dimension")) {
				objectNode.set("output_dimension", dimensionsNode);
			} else {
				// If both fields are present, favor the original Voyage field.
				return chain.proceed(originalRequest);
			}

			// The body keeps the original media type, and the request keeps its original method,
			// URL and headers.
			String rewrittenBody = mapper.writeValueAsString(objectNode);
			RequestBody newBody = RequestBody.create(mediaType, rewrittenBody);
			Request newRequest = originalRequest.newBuilder()
					.method(originalRequest.method(), newBody)
					.build();

			Logger.debug("Rewriting Voyage embedding request to use output_dimension.");
			return chain.proceed(newRequest);
		} catch (Exception e) {
			Logger.warn("Failed to rewrite Voyage embedding request: {}", e.getMessage());
			return chain.proceed(originalRequest);
		}
	}

	private static boolean isVoyageHost(Request request) {
		String host = request.url().host();
		if (host == null) {
			return false;
		}
		String lower = host.toLowerCase(Locale.ROOT);
		// Lowercasing first lets a host such as API.VoyageAI.com match the suffix.
		return lower.endsWith("voyageai.com");
	}

	/**
	 * Accepts application/json and subtypes such as vnd.api+json, but not text/json.
	 */
	private static boolean isJson(MediaType mediaType) {
		return mediaType.subtype() != null
				&& mediaType.type().equalsIgnoreCase("application")
				&& mediaType.subtype().toLowerCase(Locale.ROOT).contains("json");
	}
}
