/*
 * Sends a batch of texts to the OpenAI embeddings endpoint through the SDK client and turns the
 * reply into one DenseFloat32Vector per returned embedding. Failures never escape as exceptions:
 * SDK error types are mapped to Status codes, UnexpectedStatusCodeException goes through a
 * per-HTTP-code table, and anything else is wrapped in the StatusOr. The model and the optional
 * output dimension are fixed per instance, so a request without dimensions needs a separate
 * instance.
 */
package com.lanvivio.embeddings.providers.openai;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.embeddings.pipeline.BatchEmbeddingExecutor;
import com.lanvivio.vector.DenseFloat32Vector;
import com.openai.client.OpenAIClient;
import com.openai.errors.BadRequestException;
import com.openai.errors.InternalServerException;
import com.openai.errors.NotFoundException;
import com.openai.errors.OpenAIServiceException;
import com.openai.errors.PermissionDeniedException;
import com.openai.errors.RateLimitException;
import com.openai.errors.UnauthorizedException;
import com.openai.errors.UnexpectedStatusCodeException;
import com.openai.errors.UnprocessableEntityException;
import com.openai.models.embeddings.CreateEmbeddingResponse;
import com.openai.models.embeddings.Embedding;
import com.openai.models.embeddings.EmbeddingCreateParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class OpenAIBatchTransport implements BatchEmbeddingExecutor {

  private final OpenAIClient client;
  private final String model;
  /**
   * Null means the request carries no dimensions field.
   */
  private final Integer outputDimension;

  OpenAIBatchTransport(
      OpenAIClient client, String model, @Nullable Integer outputDimension) {
    this.client = Objects.requireNonNull(client, "client");
    this.model = Objects.requireNonNull(model, "model");
    this.outputDimension = outputDimension;
  }

  @Override
  public StatusOr<List<DenseFloat32Vector>> embedBatch(List<String> texts) {
    Objects.requireNonNull(texts, "texts");
    // An empty batch returns an empty list without contacting the provider.
    if (texts.isEmpty()) {
      return StatusOr.ofValue(List.of());
    }

    try {
      EmbeddingCreateParams.Builder builder = EmbeddingCreateParams.builder().model(model);
      if (outputDimension != null) {
        builder.dimensions(outputDimension.longValue());
      }
      // One text goes as a plain string input and more go as an array; the endpoint accepts both
      // shapes.
      if (texts.size() == 1) {
        builder.input(texts.getFirst());
      } else {
        builder.inputOfArrayOfStrings(texts);
      }

      // The SDK call throws on an error response, and the catches below turn that into a Status.
      CreateEmbeddingResponse response = client.embeddings().create(builder.build());
      List<DenseFloat32Vector> results = new java.util.ArrayList<>(response.data().size());
      // Vectors are appended in the order response.data() lists them.
      for (Embedding embedding : response.data()) {
        results.add(new DenseFloat32Vector(embedding.embedding()));
      }
      return StatusOr.ofValue(results);
    } catch (UnauthorizedException e) {
      return StatusOr.ofStatus(Status.unauthenticated("Authentication failed: " + e.getMessage()));
    } catch (PermissionDeniedException e) {
      return StatusOr.ofStatus(
          Status.permissionDenied("Permission denied for model access: " + e.getMessage()));
    } catch (RateLimitException e) {
      return StatusOr.ofStatus(
          Status.of(StatusCode.RESOURCE_EXHAUSTED, "Rate limit exceeded: " + e.getMessage(), e));
    } catch (BadRequestException e) {
      // The provider's text stays in the message, which CapabilityAwareBatchTransport reads to
      // spot a rejected dimensions parameter. The exception kept as cause lets
      // OpenAIBatchConstraintDetector read the HTTP code.
      return StatusOr.ofStatus(
          Status.of(
              StatusCode.INVALID_ARGUMENT,
              "Invalid request parameters: " + e.getMessage(),
              e));
    } catch (NotFoundException e) {
      return StatusOr.ofStatus(Status.of(StatusCode.NOT_FOUND, "Model not found: " + e.getMessage(), e));
    } catch (UnprocessableEntityException e) {
      // An unprocessable request is also INVALID_ARGUMENT, so it too can trigger the dimensions
      // fallback if its message matches.
      return StatusOr.ofStatus(
          Status.of(StatusCode.INVALID_ARGUMENT, "Request cannot be processed: " + e.getMessage(), e));
    } catch (InternalServerException e) {
      return StatusOr.ofStatus(
          Status.of(StatusCode.INTERNAL, "Embedding provider error: " + e.getMessage(), e));
    } catch (UnexpectedStatusCodeException e) {
      return StatusOr.ofStatus(mapUnexpectedStatus(e));
    } catch (OpenAIServiceException e) {
      return StatusOr.ofStatus(
          Status.of(StatusCode.UNAVAILABLE, "Embedding service unavailable: " + e.getMessage(), e));
    } catch (Exception e) {
      return StatusOr.ofException(e);
    }
  }

  /**
   * Strips a leading "<code>: " from the SDK message and builds the detail as the code plus the
   * text. For example, 413 with "413: body too big" gives "413 body too big", and 413 with a null
   * or empty message gives "413 HTTP status 413".
   */
  private Status mapUnexpectedStatus(UnexpectedStatusCodeException exception) {
    int httpStatus = exception.statusCode();
    String rawMessage = exception.getMessage();
    String prefix = httpStatus + ": ";
    String detail = rawMessage != null ? rawMessage : "";
    // The prefix is removed only when it is this exact code followed by a colon and a space; other
    // messages are kept whole.
    if (detail.startsWith(prefix)) {
      detail = detail.substring(prefix.length()).trim();
    }
    if (detail.isEmpty()) {
      detail = "HTTP status " + httpStatus;
    }
    String fullDetail = httpStatus + " " + detail;
    // Each listed code maps to the closest Status code with a readable prefix; for example, 408
    // becomes DEADLINE_EXCEEDED and 413 becomes INVALID_ARGUMENT.
    return switch (httpStatus) {
      case 402 -> Status.of(
          StatusCode.PERMISSION_DENIED,
          "Payment required by embedding provider: " + fullDetail,
          exception);
      case 405 -> Status.of(
          StatusCode.UNIMPLEMENTED,
          "HTTP method not allowed by embedding provider: " + fullDetail,
          exception);
      case 406 -> Status.of(
          StatusCode.INVALID_ARGUMENT,
          "Embedding provider cannot produce acceptable response: " + fullDetail,
          exception);
      case 407 -> Status.of(
          StatusCode.UNAUTHENTICATED,
          "Proxy authentication required by embedding provider: " + fullDetail,
          exception);
      case 408 -> Status.of(
          StatusCode.DEADLINE_EXCEEDED,
          "Embedding request timed out: " + fullDetail,
          exception);
      case 409 -> Status.of(
          StatusCode.ABORTED,
          "Embedding provider reported a conflict: " + fullDetail,
          exception);
      case 410 -> Status.of(
          StatusCode.NOT_FOUND,
          "Embedding resource no longer available: " + fullDetail,
          exception);
      case 411 -> Status.of(
          StatusCode.INVALID_ARGUMENT,
          "Content length required by embedding provider: " + fullDetail,
          exception);
      case 412 -> Status.of(
          StatusCode.FAILED_PRECONDITION,
          "Precondition failed while calling embedding provider: " + fullDetail,
          exception);
      case 413 -> Status.of(
          StatusCode.INVALID_ARGUMENT,
          "Payload too large for embedding provider: " + fullDetail,
          exception);
      case 414 -> Status.of(
          StatusCode.INVALID_ARGUMENT,
          "Request URI too long for embedding provider: " + fullDetail,
          exception);
      case 415 -> Status.of(
          StatusCode.INVALID_ARGUMENT,
          "Unsupported media type for embedding provider: " + fullDetail,
          exception);
      case 416 -> Status.of(
          StatusCode.OUT_OF_RANGE,
          "Requested range not satisfiable by embedding provider: " + fullDetail,
          exception);
      case 417 -> Status.of(
          StatusCode.FAILED_PRECONDITION,
          "Expectation failed while calling embedding provider: " + fullDetail,
          exception);
      case 418 -> Status.of(
          StatusCode.INVALID_ARGUMENT,
          "Embedding provider rejected request: " + fullDetail,
          exception);
      case 421 -> Status.of(
          StatusCode.FAILED_PRECONDITION,
          "Misdirected request to embedding provider: " + fullDetail,
          exception);
      case 423 -> Status.of(
          StatusCode.PERMISSION_DENIED,
          "Embedding provider reports resource is locked: " + fullDetail,
          exception);
      case 424 -> Status.of(
          StatusCode.FAILED_PRECONDITION,
          "Embedding provider dependency failure: " + fullDetail,
          exception);
      case 425 -> Status.of(
          StatusCode.FAILED_PRECONDITION,
          "Embedding request was sent too early: " + fullDetail,
          exception);
      case 426 -> Status.of(
          StatusCode.FAILED_PRECONDITION,
          "Protocol upgrade required by embedding provider: " + fullDetail,
          exception);
      case 428 -> Status.of(
          StatusCode.FAILED_PRECONDITION,
          "Precondition required by embedding provider: " + fullDetail,
          exception);
      case 431 -> Status.of(
          StatusCode.INVALID_ARGUMENT,
          "Request headers too large for embedding provider: " + fullDetail,
          exception);
      case 451 -> Status.of(
          StatusCode.PERMISSION_DENIED,
          "Embedding request blocked for legal reasons: " + fullDetail,
          exception);
      // Every code not listed, including any 5xx that reaches this exception, is reported as
      // UNAVAILABLE.
      default -> Status.of(
          StatusCode.UNAVAILABLE,
          "Embedding provider returned unexpected status " + fullDetail,
          exception);
    };
  }
}
