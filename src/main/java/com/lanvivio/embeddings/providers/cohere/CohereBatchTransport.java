/*
 * Sends the texts of one call to Cohere's v2 embed endpoint in one request and turns the float
 * embeddings into DenseFloat32Vectors in response order. Optional settings go onto the request
 * only when non-null, and float output is always requested. Failures come back as a StatusOr
 * rather than a thrown exception. An ApiException becomes a Status chosen by its HTTP code, with
 * the exception kept as the cause. Any other exception is wrapped unchanged.
 */
package com.lanvivio.embeddings.providers.cohere;

import ai.melteria.cohere4j.client.ApiException;
import ai.melteria.cohere4j.client.api.DefaultApi;
import ai.melteria.cohere4j.client.model.EmbedByTypeResponse;
import ai.melteria.cohere4j.client.model.EmbedByTypeResponseEmbeddings;
import ai.melteria.cohere4j.client.model.EmbedInputType;
import ai.melteria.cohere4j.client.model.EmbeddingType;
import ai.melteria.cohere4j.client.model.Embedv2Request;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.pipeline.BatchEmbeddingExecutor;
import com.lanvivio.vector.DenseFloat32Vector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Transport-only embedding invoker for Cohere.
 *
 * <p>Performs a single provider call and maps errors to Status, no batching, no retry, no chunking.
 */
final class CohereBatchTransport implements BatchEmbeddingExecutor {

    private final DefaultApi client;
    private final String model;
    private final EmbedInputType inputType;
    /**
     * These three may be null, and a null one is left off the request so the provider applies its
     * own default.
     */
    private final @Nullable Integer outputDimension;
    private final @Nullable Integer maxTokens;
    private final Embedv2Request.@Nullable TruncateEnum truncateStrategy;
    /**
     * Passed as the first argument of every embed call, even when it is null.
     */
    private final @Nullable String clientName;

    /**
     * Constructs a transport invoker.
     */
    CohereBatchTransport(final DefaultApi client, final String model, final EmbedInputType inputType,
            final @Nullable Integer outputDimension, final @Nullable Integer maxTokens,
            final Embedv2Request.@Nullable TruncateEnum truncateStrategy, final @Nullable String clientName) {
        this.client = Objects.requireNonNull(client, "client");
        this.model = Objects.requireNonNull(model, "model");
        this.inputType = Objects.requireNonNull(inputType, "inputType");
        this.outputDimension = outputDimension;
        this.maxTokens = maxTokens;
        this.truncateStrategy = truncateStrategy;
        this.clientName = clientName;
    }

    @Override
    public StatusOr<List<DenseFloat32Vector>> embedBatch(final List<String> texts) {
        Objects.requireNonNull(texts, "texts");

        // An empty list returns an empty result without contacting the provider.
        if (texts.isEmpty()) {
            return StatusOr.ofValue(List.of());
        }

        try {
            final Embedv2Request request = new Embedv2Request();
            request.model(model);
            request.inputType(inputType);
            request.texts(texts);

            if (outputDimension != null) {
                request.outputDimension(outputDimension);
            }

            if (maxTokens != null) {
                request.maxTokens(maxTokens);
            }

            if (truncateStrategy != null) {
                request.truncate(truncateStrategy);
            }

            // Request float embeddings
            request.embeddingTypes(List.of(EmbeddingType.FLOAT));

            // Any exception from this call or from reading the response below is caught at the end
            // of the method.
            final EmbedByTypeResponse response = client.embedv2(clientName, request);

            // Extract float embeddings from response
            final EmbedByTypeResponseEmbeddings typedEmbeddings = response.getEmbeddings();
            // Checked before the size test so that the list read next is non-null.
            if (typedEmbeddings.getFloat() == null) {
                return StatusOr.ofStatus(Status.of(StatusCode.INTERNAL,
                        "Cohere response did not include float embeddings for model " + model));
            }

            final List<List<BigDecimal>> floatEmbeddings = typedEmbeddings.getFloat();
            // Results must match inputs one to one by position. For example, 3 texts and 2 vectors
            // give INTERNAL with "Cohere returned 2 embeddings for 3 inputs".
            if (floatEmbeddings.size() != texts.size()) {
                return StatusOr.ofStatus(Status.of(StatusCode.INTERNAL,
                        "Cohere returned " + floatEmbeddings.size() + " embeddings for " + texts.size() + " inputs"));
            }

            final List<DenseFloat32Vector> results = new ArrayList<>(floatEmbeddings.size());
            for (final List<BigDecimal> embedding : floatEmbeddings) {
                final float[] values = new float[embedding.size()];
                for (int i = 0; i < embedding.size(); i++) {
                    // Each BigDecimal is narrowed to float, so digits beyond float precision are
                    // dropped.
                    values[i] = embedding.get(i).floatValue();
                }
                results.add(new DenseFloat32Vector(values));
            }

            return StatusOr.ofValue(results);
        } catch (final ApiException e) {
            // Each mapped Status keeps the ApiException as its cause, which is what
            // CohereBatchConstraintDetector reads the HTTP code from.
            return StatusOr.ofStatus(mapExceptionToStatus(e));
        } catch (final Exception e) {
            // Anything else, such as a NullPointerException from a response without embeddings, is
            // returned through ofException rather than mapped.
            return StatusOr.ofException(e);
        }
    }

    private Status mapExceptionToStatus(final ApiException exception) {
        final int httpStatus = exception.getCode();
        final String message = exception.getMessage();

        return switch (httpStatus) {
            case 400 -> Status.of(StatusCode.INVALID_ARGUMENT, "Invalid request parameters: " + message, exception);
            case 401 -> Status.of(StatusCode.UNAUTHENTICATED, "Authentication failed: " + message, exception);
            // 402 gets the same PERMISSION_DENIED code and message as 403.
            case 402 -> Status.of(StatusCode.PERMISSION_DENIED, "Permission denied: " + message, exception);
            case 403 -> Status.of(StatusCode.PERMISSION_DENIED, "Permission denied: " + message, exception);
            case 404 -> Status.of(StatusCode.NOT_FOUND, "Model not found: " + message, exception);
            case 422 -> Status.of(StatusCode.INVALID_ARGUMENT, "Invalid request parameters: " + message, exception);
            // RESOURCE_EXHAUSTED, UNAVAILABLE, ABORTED and DEADLINE_EXCEEDED are the codes that
            // CohereInference's retry policy retries.
            case 429 -> Status.of(StatusCode.RESOURCE_EXHAUSTED, "Rate limit exceeded: " + message, exception);
            // 498 and 499 are not standard HTTP codes, and they are mapped explicitly here.
            case 498 -> Status.of(StatusCode.UNAUTHENTICATED, "Authentication failed: " + message, exception);
            case 499 -> Status.of(StatusCode.ABORTED, "Request cancelled: " + message, exception);
            case 500 -> Status.of(StatusCode.INTERNAL, "Embedding provider error: " + message, exception);
            case 501 -> Status.of(StatusCode.UNIMPLEMENTED, "Not implemented: " + message, exception);
            case 503 -> Status.of(StatusCode.UNAVAILABLE, "Service unavailable: " + message, exception);
            case 504 -> Status.of(StatusCode.DEADLINE_EXCEEDED, "Gateway timeout: " + message, exception);
            // Unlisted codes such as 502 become UNAVAILABLE with the code in the message, for
            // example "unexpected status 502: ...".
            default -> Status.of(StatusCode.UNAVAILABLE,
                    "Embedding provider returned unexpected status " + httpStatus + ": " + message, exception);
        };
    }
}
