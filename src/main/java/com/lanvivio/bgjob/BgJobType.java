package com.lanvivio.bgjob;

import com.lanvivio.doc.DocumentProcessorJobPayload;

/**
 * Enumeration of supported job types.
 *
 * <p>Each enum entry maps a canonical job type identifier to the Java payload class used when
 * serialising and deserialising job records.
 */
public enum BgJobType {
  /** Document processor job type identifier. */
  DOCUMENT_PROCESSOR("document-processor", DocumentProcessorJobPayload.class);

  private final String jobType;
  private final Class<?> payloadClass;

  BgJobType(String jobType, Class<?> payloadClass) {
    this.jobType = jobType;
    this.payloadClass = payloadClass;
  }

  /** Returns the canonical job type identifier. */
  public String jobType() {
    return jobType;
  }

  /** Returns the payload class associated with this job type. */
  public Class<?> payloadClass() {
    return payloadClass;
  }

  /** Indicates whether this job type requires a non-null payload. */
  public boolean requiresPayload() {
    // A payload class of Void.class marks a type that takes no payload.
    return payloadClass != Void.class;
  }

  /** Validates whether the provided payload matches the expected type. */
  public boolean isPayloadCompatible(Object payload) {
    if (!requiresPayload()) {
      // Void has no instances, so for such a type only a null payload is compatible.
      return payload == null || payloadClass.isInstance(payload);
    }
    return payload != null && payloadClass.isInstance(payload);
  }
}
