/*
 * Runs one background document-processing job. The JSON payload is parsed into a
 * DocumentProcessorJobPayload, a fresh DocumentProcessor is obtained from the factory, and it runs
 * on the payload together with the job handle. The outcome is then mapped to a job transition:
 * success and a DocProcessingException with code NO_CONTENT both end in succeed, while a retryable
 * DocProcessingException or any other exception schedules a retry after 30 seconds. Unparsable
 * payloads and non-retryable failures fail permanently. Each transition reports problems through a
 * returned Status, which is only logged and never thrown.
 */
package com.lanvivio.doc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.bgjob.BgJobHandle;
import com.lanvivio.bgjob.BgJobRunner;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.embeddings.EmbeddingInferenceFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import javax.sql.DataSource;

import org.apache.tika.Tika;
import org.tinylog.Logger;

/**
 * Adapts {@link DocumentProcessor} to the {@link BgJobRunner.BgJobHandler} contract by running
 * the processor on job payloads and mapping processing outcomes to background job transitions.
 */
public class DocumentProcessorJobHandler implements BgJobRunner.BgJobHandler {

  /**
   * Fixed delay passed to every retry transition; the wait does not grow across attempts.
   */
  private static final Duration DEFAULT_RETRY_DELAY = Duration.ofSeconds(30);
  private final DocumentProcessorFactory processorFactory;
  private final ObjectMapper objectMapper;

  public DocumentProcessorJobHandler(
      List<ContentExtractor> extractors,
      DataSource dataSource,
      Tika tika,
      EmbeddingInferenceFactory inferenceFactory,
      int defaultDimensions,
      int sparseDimensions,
      int connAcquireMaxAttempts,
      Duration connAcquireBackoff,
      ObjectMapper objectMapper) {
    // Copied once, so every processor this handler creates shares the same immutable extractor
    // list and is unaffected by later changes to the caller's list.
    var extractorsCopy = List.copyOf(extractors);
    // No processor is built here; each call to create, made once per handled job, constructs a new
    // DocumentProcessor from the captured arguments.
    this.processorFactory =
        () -> new DocumentProcessor(
            extractorsCopy,
            dataSource,
            tika,
            inferenceFactory,
            defaultDimensions,
            sparseDimensions,
            connAcquireMaxAttempts,
            connAcquireBackoff);
    this.objectMapper = objectMapper;
  }

  private DocumentProcessorJobHandler(
      DocumentProcessorFactory processorFactory, ObjectMapper objectMapper) {
    this.processorFactory = processorFactory;
    this.objectMapper = objectMapper;
  }

  public static DocumentProcessorJobHandler forTesting(
      DocumentProcessorFactory processorFactory, ObjectMapper objectMapper) {
    return new DocumentProcessorJobHandler(processorFactory, objectMapper);
  }

  @Override
  public void handle(BgJobHandle job, String payloadJson) throws Exception {
    DocumentProcessorJobPayload payload;
    try {
      // Malformed JSON, or content the payload record rejects such as an empty memoryIds list, is
      // failed permanently before any processor is created, since a rerun would fail the same way.
      payload = objectMapper.readValue(payloadJson, DocumentProcessorJobPayload.class);
    } catch (IOException | IllegalArgumentException parseError) {
      Logger.error(parseError, "Failed to deserialize document processor payload for job {}", job.jobId());
      failPermanent(job, "Invalid document processor payload", parseError);
      return;
    }

    DocumentProcessor processor = processorFactory.create();
    try {
      processor.process(payload, job);
      Status status = job.succeed();
      if (!status.isOk()) {
        Logger.warn("Job {} succeed transition returned {}: {}", job.jobId(), status.getCode(), status.getMessage());
      }
    } catch (DocProcessingException dpe) {
      Status dpeStatus = dpe.getStatus();
      // Falls back to a generic message when the exception carries no status or the status has no
      // message.
      String error = dpeStatus != null && dpeStatus.getMessage() != null
          ? dpeStatus.getMessage()
          : "Document processing failure";
      // NO_CONTENT is treated as a finished job rather than a failure, so it is neither retried
      // nor marked failed.
      if (dpeStatus != null && dpeStatus.getCode() == StatusCode.NO_CONTENT) {
        Logger.info("Job {} skipped (memory deleted): {}", job.jobId(), error);
        Status skip = job.succeed();
        if (!skip.isOk()) {
          Logger.warn("Job {} skip transition returned {}: {}", job.jobId(), skip.getCode(), skip.getMessage());
        }
        return;
      }
      // When the exception was built from a status alone, its retryability comes from the status
      // code: INTERNAL, UNAVAILABLE and DEADLINE_EXCEEDED retry, and every other code fails
      // permanently.
      if (dpe.isRetryable()) {
        failRetry(job, error, dpe);
      } else {
        failPermanent(job, error, dpe);
      }
    } catch (Exception unexpected) {
      Logger.error(unexpected, "Unexpected exception while processing document job {}", job.jobId());
      // Exceptions outside the DocProcessingException contract carry no retry classification, so
      // they are treated as transient and retried.
      failRetry(job, "Unexpected document processing error", unexpected);
    }
  }

  private void failRetry(BgJobHandle job, String error, Throwable throwable) {
    Status status = job.failRetry(error, DEFAULT_RETRY_DELAY, stackTrace(throwable));
    if (!status.isOk()) {
      Logger.warn("Job {} retry transition returned {}: {}", job.jobId(), status.getCode(), status.getMessage());
    }
  }

  private void failPermanent(BgJobHandle job, String error, Throwable throwable) {
    Status status = job.failPermanent(error, stackTrace(throwable));
    if (!status.isOk()) {
      Logger.warn("Job {} permanent-failure transition returned {}: {}", job.jobId(), status.getCode(), status.getMessage());
    }
  }

  /**
   * The limit is checked after each frame is appended, so the output can exceed 4,000 characters
   * by one frame plus the marker; causes and suppressed exceptions are not included.
   */
  private static String stackTrace(Throwable throwable) {
    StringBuilder sb = new StringBuilder();
    sb.append(throwable.getClass().getName()).append(": ").append(throwable.getMessage()).append('\n');
    for (StackTraceElement element : throwable.getStackTrace()) {
      sb.append("  at ").append(element).append('\n');
      if (sb.length() > 4_000) {
        sb.append("... truncated ...");
        break;
      }
    }
    return sb.toString();
  }

  /** Visible for testing to supply a mock or stub {@link DocumentProcessor}. */
  @FunctionalInterface
  public interface DocumentProcessorFactory {
    DocumentProcessor create();
  }
}
