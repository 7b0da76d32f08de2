package com.lanvivio.bgjob;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.common.status.StatusOr;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Helper that enqueues background jobs with strongly typed payloads.
 *
 * <p>This scheduler provides a type-safe API for enqueuing jobs by serializing payloads
 * using the provided {@link ObjectMapper} instance.
 *
 * @see EnqueueRequest for per-job configuration
 * @see JobRequestOptions for additional job options
 */
public class BgJobScheduler {

  private final Jobs jobs;
  private final ObjectMapper objectMapper;

  /**
   * Creates a scheduler with the provided jobs helper and Jackson-based JSON mapper.
   *
   * @param jobs the job store facade used to persist enqueued records
   * @param objectMapper the mapper used to serialise job payloads
   */
  public BgJobScheduler(Jobs jobs, ObjectMapper objectMapper) {
    this.jobs = Objects.requireNonNull(jobs, "jobs");
    this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
  }

  /**
   * Enqueues a job with default options using a type-safe payload.
   *
   * @param jobType strongly-typed job enumeration
   * @param payload payload compatible with {@link BgJobType#payloadClass()}
   * @return job identifier on success or an error status
   */
  public StatusOr<Long> enqueue(BgJobType jobType, Object payload) {
    return enqueue(jobType, payload, JobRequestOptions.builder().build());
  }

  /**
   * Enqueues a job with explicit options using a type-safe payload.
   *
   * @param jobType strongly-typed job enumeration
   * @param payload payload compatible with {@link BgJobType#payloadClass()}
   * @param options per-job options such as priority, schedule, or references
   * @return job identifier on success or an error status
   */
  public StatusOr<Long> enqueue(BgJobType jobType, Object payload, JobRequestOptions options) {
    Objects.requireNonNull(jobType, "jobType");
    // The payload is validated against the enum before delegating. The string overload then also
    // rejects a blank type identifier.
    Object validatedPayload = ensurePayloadCompatibility(jobType, payload);
    return enqueue(jobType.jobType(), validatedPayload, options);
  }

  /**
   * Enqueues a batch of jobs with default options using the same validated type and options.
   *
   * @param jobType strongly-typed job enumeration
   * @param payloads payloads compatible with {@link BgJobType#payloadClass()}
   * @return list of job identifiers on success or an error status
   */
  public StatusOr<List<Long>> enqueueAll(BgJobType jobType, Collection<?> payloads) {
    return enqueueAll(jobType, payloads, JobRequestOptions.builder().build());
  }

  /**
   * Enqueues a batch of jobs of the same validated type, applying the same options to each.
   * All payloads are validated before the batch is submitted.
   *
   * @param jobType strongly-typed job enumeration
   * @param payloads payloads compatible with {@link BgJobType#payloadClass()}
   * @param options options applied to all enqueued jobs
   * @return list of job identifiers on success or an error status
   */
  public StatusOr<List<Long>> enqueueAll(
      BgJobType jobType, Collection<?> payloads, JobRequestOptions options) {
    Objects.requireNonNull(options, "options");
    // An empty batch returns an empty list without touching the store.
    if (payloads.isEmpty()) {
      return StatusOr.ofValue(List.of());
    }
    List<EnqueueRequest> requests = new ArrayList<>(payloads.size());
    // Every payload is validated before any insert, so one bad payload throws and nothing is
    // enqueued. EnqueueRequest.of rejects null, so null entries fail here even for types that need
    // no payload.
    for (Object payload : payloads) {
      Object validated = ensurePayloadCompatibility(jobType, payload);
      requests.add(EnqueueRequest.of(validated, options));
    }
    return enqueueAllRequests(jobType, requests);
  }

  /**
   * Enqueues a batch of job requests for a specific type, validating each payload
   * against {@code jobType} before submission.
   *
   * <p>This is the most flexible batch enqueue method, allowing different options
   * (priority, schedule, max attempts, etc.) per job.
   *
   * @param jobType the strongly-typed job enumeration
   * @param requests collection of enqueue requests with custom options per job
   * @return list of job identifiers on success, or an error status
   */
  public StatusOr<List<Long>> enqueueAllRequests(
      BgJobType jobType, Collection<EnqueueRequest> requests) {
    Objects.requireNonNull(jobType, "jobType");
    Objects.requireNonNull(requests, "requests");
    if (requests.isEmpty()) {
      return StatusOr.ofValue(List.of());
    }
    List<Jobs.JobInsertRequest> inserts = new ArrayList<>(requests.size());
    for (EnqueueRequest request : requests) {
      Objects.requireNonNull(request, "request");
      Object validated = ensurePayloadCompatibility(jobType, request.payload());
      inserts.add(buildJobInsertRequest(jobType.jobType(), validated, request.options()));
    }
    // The whole batch is submitted in a single store call.
    return jobs.enqueueJobs(inserts);
  }

  /**
   * Enqueues a job using a string type identifier and arbitrary payload.
   *
   * @param jobType job type identifier string
   * @param payload object to be serialised to JSON using the configured mapper
   * @return job identifier on success or an error status
   */
  public StatusOr<Long> enqueue(String jobType, Object payload) {
    return enqueue(jobType, payload, JobRequestOptions.builder().build());
  }

  /**
   * Enqueues a job using a string type identifier, payload, and options.
   *
   * @param jobType job type identifier string
   * @param payload object to be serialised to JSON using the configured mapper
   * @param options per-job options
   * @return job identifier on success or an error status
   * @throws IllegalArgumentException if jobType is null or blank, or if payload serialization fails
   * @throws NullPointerException if options is null
   */
  public StatusOr<Long> enqueue(String jobType, Object payload, JobRequestOptions options) {
    Objects.requireNonNull(options, "options");
    // A runtime guard as well, since callers outside null-checked code can still pass null.
    if (jobType == null || jobType.isBlank()) {
      throw new IllegalArgumentException("jobType must be provided");
    }
    Jobs.JobInsertRequest request = buildJobInsertRequest(jobType, payload, options);
    return jobs.enqueueJob(request);
  }

  private Jobs.JobInsertRequest buildJobInsertRequest(
      String jobType, Object payload, JobRequestOptions options) {
    String payloadJson = serializePayload(payload);
    return new Jobs.JobInsertRequest(
        jobType,
        payloadJson,
        options.runAt(),
        options.expiresAt(),
        options.priority(),
        options.maxAttempts(),
        options.references());
  }

  private Object ensurePayloadCompatibility(BgJobType jobType, Object payload) {
    // A type that needs no payload passes any value through unchecked, including objects of other
    // classes.
    if (!jobType.requiresPayload()) {
      return payload;
    }
    if (payload == null) {
      throw new IllegalArgumentException(
          "Payload required for job type: " + jobType.jobType());
    }
    if (!jobType.payloadClass().isInstance(payload)) {
      throw new IllegalArgumentException(
          "Payload for job type "
              + jobType.jobType()
              + " must be instance of "
              + jobType.payloadClass().getName());
    }
    return payload;
  }

  private String serializePayload(Object payload) {
    try {
      // A null payload is stored as the empty JSON object "{}", never as JSON null.
      Object value = payload == null ? objectMapper.createObjectNode() : payload;
      return objectMapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // Serialization failure is thrown, not returned as an error StatusOr.
      throw new IllegalArgumentException("Failed to serialize job payload", e);
    }
  }

  /**
   * Pairing of payload and {@link JobRequestOptions} used for batch enqueue operations.
   *
   * <p>This class encapsulates a job payload along with its scheduling and execution options,
   * allowing flexible batch job submission where each job can have different attributes.
   */
  public static final class EnqueueRequest {
    private final Object payload;
    private final JobRequestOptions options;

    private EnqueueRequest(Object payload, JobRequestOptions options) {
      // Null payloads are rejected, including for types that require no payload.
      this.payload = Objects.requireNonNull(payload, "payload");
      this.options = Objects.requireNonNull(options, "options");
    }

    /** Returns the job payload. */
    public Object payload() {
      return payload;
    }

    /** Returns the job options. */
    public JobRequestOptions options() {
      return options;
    }

    /** Creates a new enqueue request with the given payload and options. */
    public static EnqueueRequest of(Object payload, JobRequestOptions options) {
      return new EnqueueRequest(payload, options);
    }
  }

  /** Options applied to enqueued jobs such as scheduling and priority. */
  public static final class JobRequestOptions {
    /**
     * Defaults: run time and expiry unset, priority 0, 10 attempts and no references.
     */
    private @Nullable Instant runAt;
    private @Nullable Instant expiresAt;
    private int priority = 0;
    private int maxAttempts = 10;
    private List<Jobs.JobReference> references = List.of();

    private JobRequestOptions() {}

    public static Builder builder() {
      return new Builder();
    }

    public @Nullable Instant runAt() {
      return runAt;
    }

    public @Nullable Instant expiresAt() {
      return expiresAt;
    }

    public int priority() {
      return priority;
    }

    public int maxAttempts() {
      return maxAttempts;
    }

    public List<Jobs.JobReference> references() {
      return references;
    }

    /** Builder for {@link JobRequestOptions}. */
    public static final class Builder {
      /**
       * build() returns this same instance, so setter calls made after build() change the options
       * already handed out.
       */
      private final JobRequestOptions options = new JobRequestOptions();

      public Builder runAt(@Nullable Instant runAt) {
        options.runAt = runAt;
        return this;
      }

      public Builder expiresAt(@Nullable Instant expiresAt) {
        options.expiresAt = expiresAt;
        return this;
      }

      public Builder priority(int priority) {
        options.priority = priority;
        return this;
      }

      public Builder maxAttempts(int maxAttempts) {
        options.maxAttempts = maxAttempts;
        return this;
      }

      public Builder references(List<Jobs.JobReference> references) {
        Objects.requireNonNull(references, "references");
        // The copy makes the list immutable and unaffected by later changes to the caller's list.
        options.references = List.copyOf(references);
        return this;
      }

      public Builder addReference(Jobs.JobReference reference) {
        Objects.requireNonNull(reference, "reference");
        // The list is rebuilt as an immutable copy each time, so an options instance never holds a
        // mutable list.
        if (options.references.isEmpty()) {
          options.references = List.of(reference);
        } else {
          List<Jobs.JobReference> updated = new ArrayList<>(options.references);
          updated.add(reference);
          options.references = List.copyOf(updated);
        }
        return this;
      }

      public JobRequestOptions build() {
        if (options.maxAttempts <= 0) {
          throw new IllegalArgumentException("maxAttempts must be positive");
        }
        // The range is inclusive: -1000 and 1000 are both accepted.
        if (options.priority < -1_000 || options.priority > 1_000) {
          throw new IllegalArgumentException("priority out of range");
        }
        // Checked only when both are set. Equal instants are accepted.
        if (options.expiresAt != null
            && options.runAt != null
            && options.expiresAt.isBefore(options.runAt)) {
          throw new IllegalArgumentException("expiresAt must be after runAt");
        }
        return options;
      }
    }
  }
}
