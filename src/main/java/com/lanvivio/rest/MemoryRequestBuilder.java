package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.BatchCreateMemoryRequest;
import com.lanvivio.rest.dto.BatchDeleteMemoryRequest;
import com.lanvivio.rest.dto.BatchGetMemoryRequest;
import com.lanvivio.rest.dto.CreateMemoryRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Struct;

import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Builds gRPC memory request protos from JSON DTOs.
 * Handles content encoding and UUID conversion.
 */
public final class MemoryRequestBuilder {

  private static final String KEY_MEMORY_ID = "memoryId";
  private static final String KEY_SPACE_ID = "spaceId";
  private static final String KEY_ORIGINAL_CONTENT = "originalContent";
  private static final String KEY_ORIGINAL_CONTENT_B64 = "originalContentB64";
  private static final String KEY_CONTENT_TYPE = "contentType";
  private static final String KEY_METADATA = "metadata";
  private static final String KEY_MEMORY_IDS = "memoryIds";

  private MemoryRequestBuilder() {
    // Utility class
  }

  /**
   * Translates CreateMemoryRequest DTO to gRPC CreateMemoryRequest proto.
   * Accepts either textual (UTF-8) or base64-encoded binary content.
   *
   * @param dto the JSON DTO
   * @return the gRPC proto
   * @throws ValidationException if content is invalid or both content fields are provided
   */
  public static MemoryOuterClass.CreateMemoryRequest fromDto(CreateMemoryRequest dto)
      throws ValidationException {
    // Errors from every field are gathered into one accumulator and thrown together at the end, so
    // the client sees all problems in a single response, not just the first.
    ValidationErrors errors = new ValidationErrors();
    MemoryOuterClass.CreateMemoryRequest.Builder builder =
        MemoryOuterClass.CreateMemoryRequest.newBuilder();

    // Extract and set IDs if provided
    extractUuidFromDto(dto.memoryId(), KEY_MEMORY_ID, false, errors)
        .ifPresent(builder::setMemoryId);
    // spaceId is required and memoryId is optional. For both, a null or whitespace-only value
    // counts as absent.
    extractUuidFromDto(dto.spaceId(), KEY_SPACE_ID, true, errors)
        .ifPresent(builder::setSpaceId);

    // Extract content (either originalContent or originalContentB64)
    Content content = extractContentFromDto(dto, errors);
    // If content extraction failed, this sets ByteString.EMPTY. That placeholder is never
    // returned, because errors.throwIfPresent() runs before build().
    content.applyTo(builder);

    // Content type is required
    if (dto.contentType() != null && !dto.contentType().trim().isEmpty()) {
      builder.setContentType(dto.contentType().trim());
    } else {
      errors.add(KEY_CONTENT_TYPE, "Content type is required");
    }

    // Set optional originalContentRef if provided
    if (dto.originalContentRef() != null && !dto.originalContentRef().trim().isEmpty()) {
      builder.setOriginalContentRef(dto.originalContentRef().trim());
    }

    // Convert metadata Map<String, Object> to Struct if provided
    if (dto.metadata() != null) {
      try {
        // Any failure in the cast or in Struct conversion becomes a metadata field error instead
        // of propagating, so the other fields are still validated.
        @SuppressWarnings("unchecked")
        Map<String, Object> metadataMap = (Map<String, Object>) dto.metadata();
        Struct metadataStruct = RestMapper.convertToProtobufStruct(metadataMap);
        builder.setMetadata(metadataStruct);
      } catch (Exception e) {
        errors.add(KEY_METADATA, "Invalid metadata format: " + e.getMessage());
      }
    }

    // Convert chunkingConfig ChunkingConfig to proto if provided
    if (dto.chunkingConfig() != null) {
      try {
        // The same accumulator is passed in, so the mapper can record its own field errors. The
        // catch only handles exceptions it throws.
        Common.ChunkingConfig protoConfig = RestMapper.chunkingConfigToProto(
            dto.chunkingConfig(), errors);
        builder.setChunkingConfig(protoConfig);
      } catch (Exception e) {
        errors.add("chunkingConfig", "Invalid chunking config format: " + e.getMessage());
      }
    }

    // Throw accumulated validation errors
    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Translates BatchCreateMemoryRequest DTO to gRPC BatchCreateMemoryRequest proto.
   * Processes each nested CreateMemoryRequest and accumulates validation errors.
   *
   * @param dto the JSON DTO
   * @return the gRPC proto
   * @throws ValidationException if any request is invalid
   */
  public static MemoryOuterClass.BatchCreateMemoryRequest fromBatchDto(
      BatchCreateMemoryRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    List<CreateMemoryRequest> requests = dto.requests();

    // A null or empty batch is rejected at once, without looking at anything else.
    if (requests == null || requests.isEmpty()) {
      errors.add("requests", "Requests array cannot be null or empty");
      throw new ValidationException(errors.getErrors());
    }

    MemoryOuterClass.BatchCreateMemoryRequest.Builder batch =
        MemoryOuterClass.BatchCreateMemoryRequest.newBuilder();

    for (int i = 0; i < requests.size(); i++) {
      CreateMemoryRequest request = requests.get(i);
      // Each nested request is validated on its own. A failing item is left out, but the loop goes
      // on so every bad index is reported. For example, a missing spaceId in the third item is
      // reported as "requests[2].spaceId".
      try {
        MemoryOuterClass.CreateMemoryRequest grpcRequest = fromDto(request);
        batch.addRequests(grpcRequest);
      } catch (ValidationException ve) {
        // Accumulate errors from nested request with indexed field names
        for (ValidationException.ValidationError error : ve.getErrors()) {
          errors.add("requests[" + i + "]." + error.field(), error.message());
        }
      }
    }

    // Throw accumulated validation errors
    errors.throwIfPresent();

    return batch.build();
  }

  /**
   * Translates multipart upload into CreateMemoryRequest proto.
   * The originalContent and originalContentB64 fields are rejected; content is set from the uploaded bytes.
   */
  public static MemoryOuterClass.CreateMemoryRequest fromDtoWithBinary(
      CreateMemoryRequest dto,
      byte @Nullable [] contentBytes,
      @Nullable String fallbackContentType,
      @Nullable String filename) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    MemoryOuterClass.CreateMemoryRequest.Builder builder =
        MemoryOuterClass.CreateMemoryRequest.newBuilder();

    extractUuidFromDto(dto.memoryId(), KEY_MEMORY_ID, false, errors)
        .ifPresent(builder::setMemoryId);
    extractUuidFromDto(dto.spaceId(), KEY_SPACE_ID, true, errors)
        .ifPresent(builder::setSpaceId);

    // For multipart uploads, content comes only from the uploaded bytes. Any non-blank text or
    // base64 field is an error, even when bytes are present.
    if (dto.originalContent() != null && !dto.originalContent().trim().isEmpty()) {
      errors.add(KEY_ORIGINAL_CONTENT, "originalContent is not allowed for multipart uploads");
    }
    if (dto.originalContentB64() != null && !dto.originalContentB64().trim().isEmpty()) {
      errors.add(KEY_ORIGINAL_CONTENT_B64, "originalContentB64 is not allowed for multipart uploads");
    }

    // A zero-length upload counts as missing. copyFrom copies the array, so later changes to
    // contentBytes do not reach the request.
    if (contentBytes == null || contentBytes.length == 0) {
      errors.add("content", "File content is required");
    } else {
      builder.setOriginalContent(ByteString.copyFrom(contentBytes));
    }

    // A trimmed DTO content type wins. The fallback is used only when the DTO value is null or
    // blank. If both are blank, an error is recorded.
    String contentType = dto.contentType() == null ? null : dto.contentType().trim();
    if (contentType == null || contentType.isEmpty()) {
      contentType = fallbackContentType == null ? null : fallbackContentType.trim();
    }
    if (contentType != null && !contentType.isEmpty()) {
      builder.setContentType(contentType);
    } else {
      errors.add(KEY_CONTENT_TYPE, "Content type is required");
    }

    if (dto.originalContentRef() != null && !dto.originalContentRef().trim().isEmpty()) {
      builder.setOriginalContentRef(dto.originalContentRef().trim());
    }

    Map<String, Object> metadataMap = null;
    if (dto.metadata() != null) {
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> sourceMap = (Map<String, Object>) dto.metadata();
        // The map is copied so that adding "filename" below does not modify the DTO's own map.
        metadataMap = new HashMap<>(sourceMap);
      } catch (Exception e) {
        errors.add(KEY_METADATA, "Invalid metadata format: " + e.getMessage());
      }
    }
    // putIfAbsent means an explicit "filename" key in metadata wins over the upload's name. A
    // filename alone is enough to create metadata.
    if (filename != null && !filename.isBlank()) {
      if (metadataMap == null) {
        metadataMap = new HashMap<>();
      }
      metadataMap.putIfAbsent("filename", filename);
    }
    if (metadataMap != null) {
      try {
        Struct metadataStruct = RestMapper.convertToProtobufStruct(metadataMap);
        builder.setMetadata(metadataStruct);
      } catch (Exception e) {
        errors.add(KEY_METADATA, "Invalid metadata format: " + e.getMessage());
      }
    }

    if (dto.chunkingConfig() != null) {
      try {
        Common.ChunkingConfig protoConfig = RestMapper.chunkingConfigToProto(
            dto.chunkingConfig(), errors);
        builder.setChunkingConfig(protoConfig);
      } catch (Exception e) {
        errors.add("chunkingConfig", "Invalid chunking config format: " + e.getMessage());
      }
    }

    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Translates BatchGetMemoryRequest DTO to gRPC BatchGetMemoryRequest proto.
   *
   * @param dto the JSON DTO with hex UUID strings
   * @return the gRPC proto with binary UUIDs
   * @throws ValidationException if any memory ID is invalid
   */
  public static MemoryOuterClass.BatchGetMemoryRequest fromBatchGetDto(
      BatchGetMemoryRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    List<@Nullable String> memoryIds = dto.memoryIds();

    if (memoryIds == null || memoryIds.isEmpty()) {
      errors.add(KEY_MEMORY_IDS, "Memory IDs array cannot be null or empty");
      throw new ValidationException(errors.getErrors());
    }

    MemoryOuterClass.BatchGetMemoryRequest.Builder builder =
        MemoryOuterClass.BatchGetMemoryRequest.newBuilder();

    // Set includeContent field with proper null handling
    boolean includeContent = dto.includeContent() != null && dto.includeContent();
    builder.setIncludeContent(includeContent);

    boolean includeProcessingHistory = dto.includeProcessingHistory() != null
        && dto.includeProcessingHistory();
    builder.setIncludeProcessingHistory(includeProcessingHistory);

    // Convert each hex string memory ID to binary UUID and accumulate errors
    for (int i = 0; i < memoryIds.size(); i++) {
      String memoryIdHex = memoryIds.get(i);
      // Bad entries are reported by index and skipped, and the remaining IDs are still checked.
      // For example, a blank second entry is reported as "memoryIds[1]".
      if (memoryIdHex == null || memoryIdHex.trim().isEmpty()) {
        errors.add(KEY_MEMORY_IDS + "[" + i + "]", "Memory ID cannot be null or empty");
        continue;
      }
      // Parsing uses the trimmed value, but the error message quotes the original string as sent.
      StatusOr<ByteString> memoryIdOr = convertHexToUuidBytes(memoryIdHex.trim());
      if (memoryIdOr.isNotOk()) {
        errors.add(KEY_MEMORY_IDS + "[" + i + "]",
            "Invalid UUID format: " + memoryIdHex);
        continue;
      }
      // IDs are added in request order. Duplicates are kept as given.
      builder.addMemoryIds(memoryIdOr.getValue());
    }

    // Throw accumulated validation errors
    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Translates BatchDeleteMemoryRequest DTO to gRPC BatchDeleteMemoryRequest proto.
   *
   * @param dto the JSON DTO with hex UUID strings
   * @return the gRPC proto with binary UUIDs
   * @throws ValidationException if any memory ID is invalid
   */
  public static MemoryOuterClass.BatchDeleteMemoryRequest fromBatchDeleteDto(
      BatchDeleteMemoryRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    List<@Nullable String> memoryIds = dto.memoryIds();

    if (memoryIds == null || memoryIds.isEmpty()) {
      errors.add(KEY_MEMORY_IDS, "Memory IDs array cannot be null or empty");
      throw new ValidationException(errors.getErrors());
    }

    MemoryOuterClass.BatchDeleteMemoryRequest.Builder builder =
        MemoryOuterClass.BatchDeleteMemoryRequest.newBuilder();

    // Convert each hex string memory ID to binary UUID and accumulate errors
    for (int i = 0; i < memoryIds.size(); i++) {
      String memoryIdHex = memoryIds.get(i);
      if (memoryIdHex == null || memoryIdHex.trim().isEmpty()) {
        errors.add(KEY_MEMORY_IDS + "[" + i + "]", "Memory ID cannot be null or empty");
        continue;
      }
      StatusOr<ByteString> memoryIdOr = convertHexToUuidBytes(memoryIdHex.trim());
      if (memoryIdOr.isNotOk()) {
        errors.add(KEY_MEMORY_IDS + "[" + i + "]",
            "Invalid UUID format: " + memoryIdHex);
        continue;
      }
      builder.addMemoryIds(memoryIdOr.getValue());
    }

    // Throw accumulated validation errors
    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Extracts UUID from DTO field if present, validates format.
   *
   * @param value the hex UUID string (may be null or empty)
   * @param fieldName the field name for error messages
   * @param required whether the field is required
   * @param errors accumulator for validation errors
   * @return Optional containing ByteString of UUID if valid, empty if field not present
   */
  private static Optional<ByteString> extractUuidFromDto(
      @Nullable String value,
      String fieldName,
      boolean required,
      ValidationErrors errors) {
    // A whitespace-only value is treated exactly like null.
    if (value != null && !value.trim().isEmpty()) {
      // Convert hex string to binary UUID
      StatusOr<ByteString> uuidOr = convertHexToUuidBytes(value.trim());
      if (uuidOr.isNotOk()) {
        errors.add(fieldName, "Invalid UUID format");
        return Optional.empty();
      }
      return Optional.of(uuidOr.getValue());
    } else if (required) {
      errors.add(fieldName, "Field is required");
    }
    // If not provided and not required, skip it
    return Optional.empty();
  }

  /**
   * Extracts content from DTO (either originalContent or originalContentB64).
   * Ensures both textual and base64 forms are not provided simultaneously.
   *
   * @param dto the request DTO
   * @param errors accumulator for validation errors
   * @return the extracted content bytes, never null
   */
  private static Content extractContentFromDto(CreateMemoryRequest dto, ValidationErrors errors) {
    String originalContent = dto.originalContent();
    String originalContentB64 = dto.originalContentB64();
    String trimmedContent = originalContent == null ? null : originalContent.trim();
    String trimmedBase64 = originalContentB64 == null ? null : originalContentB64.trim();

    boolean hasText = trimmedContent != null && !trimmedContent.isEmpty();
    boolean hasBase64 = trimmedBase64 != null && !trimmedBase64.isEmpty();

    // Neither field and both fields are each errors. An empty Content is returned so the caller
    // can keep collecting errors for the other fields.
    if (!hasText && !hasBase64) {
      errors.add("content", "Either originalContent or originalContentB64 must be provided");
      return new Content(ByteString.EMPTY);
    }

    if (hasText && hasBase64) {
      errors.add("content", "Provide either originalContent or originalContentB64, but not both");
      return new Content(ByteString.EMPTY);
    }

    if (hasText) {
      // Text is trimmed before UTF-8 encoding, so leading and trailing whitespace is not stored.
      return new Content(ByteString.copyFromUtf8(trimmedContent));
    }

    try {
      // The basic decoder rejects line breaks and URL-safe characters inside the string. Only
      // surrounding whitespace was removed by the trim.
      byte[] decodedBytes = Base64.getDecoder().decode(trimmedBase64);
      return new Content(ByteString.copyFrom(decodedBytes));
    } catch (IllegalArgumentException e) {
      errors.add(KEY_ORIGINAL_CONTENT_B64, "Invalid base64 encoding: " + e.getMessage());
      return new Content(ByteString.EMPTY);
    }
  }

  /**
   * Converts a hex UUID string to binary ByteString for gRPC.
   *
   * @param hexUuid the hex string representation of UUID
   * @return StatusOr containing ByteString if valid, error status otherwise
   */
  private static StatusOr<ByteString> convertHexToUuidBytes(String hexUuid) {
    // The accepted hex layout is whatever UuidUtil.hexToBytes accepts. Its failure status is
    // passed through unchanged.
    StatusOr<byte[]> bytesOr = UuidUtil.hexToBytes(hexUuid);
    if (bytesOr.isNotOk()) {
      return StatusOr.ofStatus(bytesOr.getStatus());
    }
    return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
  }

  /**
   * Holds the decoded content bytes. They are ByteString.EMPTY whenever validation of the content
   * failed.
   */
  private record Content(ByteString bytes) {

    void applyTo(MemoryOuterClass.CreateMemoryRequest.Builder builder) {
      builder.setOriginalContent(bytes);
    }
  }
}
