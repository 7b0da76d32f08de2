package com.lanvivio.rest;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateSpaceRequest;
import com.lanvivio.rest.dto.ListSpacesRequest;
import com.lanvivio.rest.dto.SpaceEmbedderConfig;
import com.lanvivio.rest.dto.UpdateSpaceRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;

import lanvivio.v1.Common;
import lanvivio.v1.SpaceOuterClass;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Utility class for building gRPC Space request messages from REST DTOs.
 * Handles the conversion of REST API DTOs to gRPC protobuf messages for space-related operations.
 */
public final class SpaceRequestBuilder {
  
  // Field keys used in validation errors
  private static final String KEY_NAME = "name";
  private static final String KEY_LABELS = "labels";
  private static final String KEY_SPACE_EMBEDDERS = "spaceEmbedders";
  private static final String KEY_OWNER_ID = "ownerId";
  private static final String KEY_DEFAULT_CHUNKING_CONFIG = "defaultChunkingConfig";
  private static final String KEY_REPLACE_LABELS = "replaceLabels";
  private static final String KEY_MERGE_LABELS = "mergeLabels";
  private static final String KEY_SPACE_ID = "spaceId";
  private static final String KEY_EMBEDDER_ID = "embedderId";
  private static final String KEY_DEFAULT_RETRIEVAL_WEIGHT = "defaultRetrievalWeight";
  private static final String KEY_LABEL_SELECTORS = "labelSelectors";
  private static final String KEY_NAME_FILTER = "nameFilter";
  private static final String KEY_MAX_RESULTS = "maxResults";
  private static final String KEY_NEXT_TOKEN = "nextToken";
  private static final String KEY_SORT_BY = "sortBy";
  private static final String KEY_SORT_ORDER = "sortOrder";
  
  /**
   * All members are static, so no instances are needed.
   */
  private SpaceRequestBuilder() {
    // Utility class should not be instantiated
  }

  /**
   * Converts a CreateSpaceRequest DTO to a gRPC CreateSpaceRequest proto.
   * 
   * @param dto The CreateSpaceRequest DTO
   * @return A gRPC CreateSpaceRequest proto
   * @throws ValidationException if validation fails
   */
  public static SpaceOuterClass.CreateSpaceRequest fromCreateDto(CreateSpaceRequest dto) 
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    SpaceOuterClass.CreateSpaceRequest.Builder builder = SpaceOuterClass.CreateSpaceRequest.newBuilder();
    
    // Validate and set name (required)
    if (Strings.isNullOrEmpty(dto.name())) {
      errors.add(KEY_NAME, "Name is required");
    } else if (dto.name().trim().isEmpty()) {
      errors.add(KEY_NAME, "Name cannot be empty or whitespace only");
    } else if (dto.name().length() > 255) {
      // Length is measured before trimming, so a name padded past 255 characters is rejected even
      // if its trimmed form would fit. The stored name is the trimmed one.
      errors.add(KEY_NAME, "Name must be 255 characters or less");
    } else {
      builder.setName(dto.name().trim());
    }
    
    // Validate and set space embedders (required)
    if (dto.spaceEmbedders() == null || dto.spaceEmbedders().isEmpty()) {
      errors.add(KEY_SPACE_EMBEDDERS, "At least one space embedder is required");
    } else {
      for (int i = 0; i < dto.spaceEmbedders().size(); i++) {
        SpaceEmbedderConfig embedderConfig = dto.spaceEmbedders().get(i);
        // Gives per-entry error keys such as "spaceEmbedders[2].embedderId" for a bad third entry.
        // An entry is added to the proto only when its ID and weight both pass, so the proto list
        // can be shorter than the DTO list when errors exist.
        String fieldPrefix = KEY_SPACE_EMBEDDERS + "[" + i + "]";
        
        // Validate embedder ID
        if (Strings.isNullOrEmpty(embedderConfig.embedderId())) {
          errors.add(fieldPrefix + "." + KEY_EMBEDDER_ID, "Embedder ID is required");
        } else {
          StatusOr<ByteString> embedderIdOr = convertHexToUuidBytes(embedderConfig.embedderId());
          if (embedderIdOr.isNotOk()) {
            errors.add(fieldPrefix + "." + KEY_EMBEDDER_ID, "Invalid embedder ID format");
          } else {
            // Validate retrieval weight
            double retrievalWeight = embedderConfig.defaultRetrievalWeight() != null ? 
                embedderConfig.defaultRetrievalWeight() : 1.0;
            // A missing weight defaults to 1.0. NaN compares false against 0.0, so it passes this
            // test and is caught by the next branch. Negative infinity is rejected here as
            // negative, so only positive infinity reaches the next check.
            if (retrievalWeight < 0.0) {
              errors.add(fieldPrefix + "." + KEY_DEFAULT_RETRIEVAL_WEIGHT, 
                  "Default retrieval weight must be non-negative");
            } else if (Double.isNaN(retrievalWeight) || Double.isInfinite(retrievalWeight)) {
              errors.add(fieldPrefix + "." + KEY_DEFAULT_RETRIEVAL_WEIGHT, 
                  "Default retrieval weight must be a valid number");
            } else {
              // Create SpaceEmbedderConfig
              SpaceOuterClass.SpaceEmbedderConfig.Builder spaceEmbedderBuilder = 
                  SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
                      .setEmbedderId(embedderIdOr.getValue())
                      .setDefaultRetrievalWeight(retrievalWeight);
              builder.addSpaceEmbedders(spaceEmbedderBuilder.build());
            }
          }
        }
      }
    }
    
    // Set public read flag
    if (dto.publicRead() != null) {
      // When the flag is absent the proto field stays unset and keeps its default.
      builder.setPublicRead(dto.publicRead());
    }
    
    // Set owner ID if present and valid
    if (!Strings.isNullOrEmpty(dto.ownerId())) {
      StatusOr<ByteString> ownerIdOr = convertHexToUuidBytes(dto.ownerId());
      if (ownerIdOr.isNotOk()) {
        errors.add(KEY_OWNER_ID, "Invalid owner ID format");
      } else {
        builder.setOwnerId(ownerIdOr.getValue());
      }
    }
    
    // Set labels if present and valid
    if (dto.labels() != null && !dto.labels().isEmpty()) {
      // Validate label keys and values
      for (String key : dto.labels().keySet()) {
        if (Strings.isNullOrEmpty(key)) {
          errors.add(KEY_LABELS, "Label keys cannot be null or empty");
        } else if (key.length() > 255) {
          errors.add(KEY_LABELS, "Label key '" + key + "' must be 255 characters or less");
        }
        
        String value = dto.labels().get(key);
        if (value == null) {
          errors.add(KEY_LABELS, "Label value for key '" + key + "' cannot be null");
        } else if (value.length() > 255) {
          errors.add(KEY_LABELS, "Label value for key '" + key + "' must be 255 characters or less");
        }
      }
      // This tests every error collected so far, not just label errors. An invalid name or
      // embedder earlier also keeps labels off the builder, which is never returned when any error
      // exists.
      if (!errors.hasErrors()) {
        builder.putAllLabels(dto.labels());
      }
    }
    
    // Validate and set chunking config (required, exactly one strategy)
    if (dto.defaultChunkingConfig() == null) {
      errors.add(KEY_DEFAULT_CHUNKING_CONFIG, "Default chunking config is required");
    } else {
      // Validate exactly one chunking strategy is present
      int strategyCount = 0;
      if (dto.defaultChunkingConfig().none() != null) {
        strategyCount++;
      }
      if (dto.defaultChunkingConfig().recursive() != null) {
        strategyCount++;
      }
      if (dto.defaultChunkingConfig().sentence() != null) {
        strategyCount++;
      }
      
      // Exactly one of none, recursive or sentence must be present. Zero and two or more get
      // different messages.
      if (strategyCount == 0) {
        errors.add(KEY_DEFAULT_CHUNKING_CONFIG, "Chunking strategy is required");
      } else if (strategyCount > 1) {
        errors.add(KEY_DEFAULT_CHUNKING_CONFIG, "Exactly one chunking strategy must be provided");
      } else {
        // Convert the chunking config to its proto form
        lanvivio.v1.Common.ChunkingConfig chunkingConfig = RestMapper.chunkingConfigToProto(
            dto.defaultChunkingConfig(), errors);
        // The mapper is handed the shared collector, so anything it reports is thrown together
        // with the other field errors.
        builder.setDefaultChunkingConfig(chunkingConfig);
      }
    }
    
    // Set space ID if present and valid (for custom space IDs)
    if (!Strings.isNullOrEmpty(dto.spaceId())) {
      StatusOr<ByteString> spaceIdOr = convertHexToUuidBytes(dto.spaceId());
      if (spaceIdOr.isNotOk()) {
        errors.add(KEY_SPACE_ID, "Invalid space ID format");
      } else {
        builder.setSpaceId(spaceIdOr.getValue());
      }
    }
    
    // Every check runs before this throw, so the caller gets all field errors in a single
    // exception. A partly filled builder is never returned.
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts an UpdateSpaceRequest DTO to a gRPC UpdateSpaceRequest proto.
   * 
   * @param dto The UpdateSpaceRequest DTO
   * @param spaceIdHex The space ID from the path parameter
   * @return A gRPC UpdateSpaceRequest proto
   * @throws ValidationException if validation fails
   */
  public static SpaceOuterClass.UpdateSpaceRequest fromUpdateDto(UpdateSpaceRequest dto, String spaceIdHex) 
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    SpaceOuterClass.UpdateSpaceRequest.Builder builder = SpaceOuterClass.UpdateSpaceRequest.newBuilder();
    
    // Validate and set space ID (required, from path)
    if (Strings.isNullOrEmpty(spaceIdHex)) {
      errors.add(KEY_SPACE_ID, "Space ID is required");
    } else {
      StatusOr<ByteString> spaceIdOr = convertHexToUuidBytes(spaceIdHex);
      if (spaceIdOr.isNotOk()) {
        errors.add(KEY_SPACE_ID, "Invalid space ID format");
      } else {
        builder.setSpaceId(spaceIdOr.getValue());
      }
    }
    
    // Check for mutually exclusive label fields
    boolean hasReplaceLabels = dto.replaceLabels() != null;
    boolean hasMergeLabels = dto.mergeLabels() != null;
    
    // When both maps are given, neither label block below runs. These two entries are then the
    // only label errors reported.
    if (hasReplaceLabels && hasMergeLabels) {
      errors.add(KEY_REPLACE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
      errors.add(KEY_MERGE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
    }
    
    // Set optional name if present and valid
    if (dto.name() != null) {
      // Here null means "leave the name unchanged". An empty or whitespace-only string is rejected
      // rather than treated as absent.
      if (dto.name().trim().isEmpty()) {
        errors.add(KEY_NAME, "Name cannot be empty or whitespace only");
      } else if (dto.name().length() > 255) {
        errors.add(KEY_NAME, "Name must be 255 characters or less");
      } else {
        builder.setName(dto.name().trim());
      }
    }
    
    // Set public read flag if present
    if (dto.publicRead() != null) {
      builder.setPublicRead(dto.publicRead());
    }
    
    // Set replace labels if present and validate
    if (dto.replaceLabels() != null && dto.mergeLabels() == null) {
      // The guard above already excludes null, so this never throws here.
      Map<String, String> safeReplaceLabels = Objects.requireNonNull(dto.replaceLabels(), "replaceLabels");
      
      // 100 labels are accepted and 101 are rejected. Over the limit, individual keys and values
      // are not inspected.
      if (safeReplaceLabels.size() > 100) {
        errors.add(KEY_REPLACE_LABELS, "Cannot have more than 100 labels");
      } else {
        // Validate keys and values
        for (Map.Entry<String, String> entry : safeReplaceLabels.entrySet()) {
          // These checks are independent rather than chained. A null key yields only the empty-key
          // error, because the length checks skip nulls.
          if (Strings.isNullOrEmpty(entry.getKey())) {
            errors.add(KEY_REPLACE_LABELS, "Label keys cannot be null or empty");
          }
          if (entry.getKey() != null && entry.getKey().length() > 255) {
            errors.add(KEY_REPLACE_LABELS, "Label key '" + entry.getKey() + "' must be 255 characters or less");
          }
          if (entry.getValue() != null && entry.getValue().length() > 255) {
            errors.add(KEY_REPLACE_LABELS, "Label value for key '" + entry.getKey() + "' must be 255 characters or less");
          }
        }
        
        // As in create, any earlier error, such as a bad space ID or name, also keeps these labels
        // off the builder.
        if (!errors.hasErrors()) {
          Common.StringMap.Builder stringMapBuilder = Common.StringMap.newBuilder();
          stringMapBuilder.putAllLabels(safeReplaceLabels);
          builder.setReplaceLabels(stringMapBuilder.build());
        }
      }
    }
    
    // Set merge labels if present and validate
    if (dto.mergeLabels() != null && dto.replaceLabels() == null) {
      Map<String, String> safeMergeLabels = Objects.requireNonNull(dto.mergeLabels(), "mergeLabels");
      
      if (safeMergeLabels.size() > 100) {
        errors.add(KEY_MERGE_LABELS, "Cannot have more than 100 labels");
      } else {
        // Validate keys and values
        for (Map.Entry<String, String> entry : safeMergeLabels.entrySet()) {
          if (Strings.isNullOrEmpty(entry.getKey())) {
            errors.add(KEY_MERGE_LABELS, "Label keys cannot be null or empty");
          }
          if (entry.getKey() != null && entry.getKey().length() > 255) {
            errors.add(KEY_MERGE_LABELS, "Label key '" + entry.getKey() + "' must be 255 characters or less");
          }
          if (entry.getValue() != null && entry.getValue().length() > 255) {
            errors.add(KEY_MERGE_LABELS, "Label value for key '" + entry.getKey() + "' must be 255 characters or less");
          }
        }
        
        if (!errors.hasErrors()) {
          Common.StringMap.Builder stringMapBuilder = Common.StringMap.newBuilder();
          stringMapBuilder.putAllLabels(safeMergeLabels);
          builder.setMergeLabels(stringMapBuilder.build());
        }
      }
    }
    
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a delete space request path parameter to a gRPC DeleteSpaceRequest proto.
   * 
   * @param spaceIdHex The space ID from the path parameter
   * @return A gRPC DeleteSpaceRequest proto
   * @throws ValidationException if validation fails
   */
  public static SpaceOuterClass.DeleteSpaceRequest fromDeleteDto(String spaceIdHex) 
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    SpaceOuterClass.DeleteSpaceRequest.Builder builder = SpaceOuterClass.DeleteSpaceRequest.newBuilder();
    
    // Validate and set space ID (required, from path)
    if (Strings.isNullOrEmpty(spaceIdHex)) {
      errors.add(KEY_SPACE_ID, "Space ID is required");
    } else {
      StatusOr<ByteString> spaceIdOr = convertHexToUuidBytes(spaceIdHex);
      if (spaceIdOr.isNotOk()) {
        errors.add(KEY_SPACE_ID, "Invalid space ID format");
      } else {
        builder.setSpaceId(spaceIdOr.getValue());
      }
    }
    
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a get space request path parameter to a gRPC GetSpaceRequest proto.
   * 
   * @param spaceIdHex The space ID from the path parameter
   * @return A gRPC GetSpaceRequest proto
   * @throws ValidationException if validation fails
   */
  public static SpaceOuterClass.GetSpaceRequest fromGetDto(String spaceIdHex) 
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    SpaceOuterClass.GetSpaceRequest.Builder builder = SpaceOuterClass.GetSpaceRequest.newBuilder();
    
    // Validate and set space ID (required, from path)
    if (Strings.isNullOrEmpty(spaceIdHex)) {
      errors.add(KEY_SPACE_ID, "Space ID is required");
    } else {
      StatusOr<ByteString> spaceIdOr = convertHexToUuidBytes(spaceIdHex);
      if (spaceIdOr.isNotOk()) {
        errors.add(KEY_SPACE_ID, "Invalid space ID format");
      } else {
        builder.setSpaceId(spaceIdOr.getValue());
      }
    }
    
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a ListSpacesRequest DTO to a gRPC ListSpacesRequest proto.
   * 
   * @param dto The ListSpacesRequest DTO
   * @return A gRPC ListSpacesRequest proto
   * @throws ValidationException if validation fails
   */
  public static SpaceOuterClass.ListSpacesRequest fromListDto(ListSpacesRequest dto) 
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    SpaceOuterClass.ListSpacesRequest.Builder builder = SpaceOuterClass.ListSpacesRequest.newBuilder();
    
    // Set owner ID if present and valid
    if (!Strings.isNullOrEmpty(dto.ownerId())) {
      StatusOr<ByteString> ownerIdOr = convertHexToUuidBytes(dto.ownerId());
      if (ownerIdOr.isNotOk()) {
        errors.add(KEY_OWNER_ID, "Invalid owner ID format");
      } else {
        builder.setOwnerId(ownerIdOr.getValue());
      }
    }
    
    // Set label selectors if present and validate
    if (dto.labelSelectors() != null && !dto.labelSelectors().isEmpty()) {
      // Validate label keys and values
      for (String key : dto.labelSelectors().keySet()) {
        if (Strings.isNullOrEmpty(key)) {
          errors.add(KEY_LABEL_SELECTORS, "Label selector keys cannot be null or empty");
        } else if (key.length() > 255) {
          errors.add(KEY_LABEL_SELECTORS, "Label selector key '" + key + "' must be 255 characters or less");
        }
        
        String value = dto.labelSelectors().get(key);
        if (value != null && value.length() > 255) {
          errors.add(KEY_LABEL_SELECTORS, "Label selector value for key '" + key + "' must be 255 characters or less");
        }
      }
      if (!errors.hasErrors()) {
        builder.putAllLabelSelectors(dto.labelSelectors());
      }
    }
    
    // Set name filter if present
    if (!Strings.isNullOrEmpty(dto.nameFilter())) {
      // An empty filter is treated as absent, not as a filter on the empty string.
      if (dto.nameFilter().length() > 255) {
        errors.add(KEY_NAME_FILTER, "Name filter must be 255 characters or less");
      } else {
        builder.setNameFilter(dto.nameFilter());
      }
    }
    
    // Set max results if present and valid
    if (dto.maxResults() != null) {
      // The bounds are inclusive: 0 and 1000 are both accepted.
      if (dto.maxResults() < 0) {
        errors.add(KEY_MAX_RESULTS, "Max results must be non-negative");
      } else if (dto.maxResults() > 1000) {
        errors.add(KEY_MAX_RESULTS, "Max results cannot exceed 1000");
      } else {
        builder.setMaxResults(dto.maxResults());
      }
    }
    
    // Set next token if present
    if (!Strings.isNullOrEmpty(dto.nextToken())) {
      // An empty token is treated as absent. Tokens up to 10000 characters are forwarded
      // unchanged.
      if (dto.nextToken().length() > 10000) {
        errors.add(KEY_NEXT_TOKEN, "Next token is too long");
      } else {
        builder.setNextToken(dto.nextToken());
      }
    }
    
    // Set sort by if present and valid
    if (!Strings.isNullOrEmpty(dto.sortBy())) {
      // Locale.ROOT keeps lowercasing independent of the server locale, so "NAME" always matches
      // "name".
      String sortBy = dto.sortBy().toLowerCase(Locale.ROOT);
      if (!sortBy.equals("created_time") && !sortBy.equals("name") && !sortBy.equals("updated_time")) {
        errors.add(KEY_SORT_BY, "Sort by must be one of: created_time, name, updated_time");
      } else {
        // Only the check is case-insensitive. The value is forwarded with the caller's original
        // casing.
        builder.setSortBy(dto.sortBy());
      }
    }
    
    // Set sort order if present and valid
    if (dto.sortOrder() != null) {
      // An IllegalArgumentException from the conversion becomes a field error instead of
      // propagating to the caller.
      try {
        builder.setSortOrder(dto.sortOrder().toProtoSortOrder());
      } catch (IllegalArgumentException e) {
        errors.add(KEY_SORT_ORDER, "Invalid sort order");
      }
    }
    
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a string representation of a UUID to ByteString format.
   * Accepts a UUID string in standard hyphenated format,
   * converts it to a UUID object, and then converts to ByteString format.
   * 
   * @param hexString The UUID as a string
   * @return StatusOr containing ByteString representation of the UUID
   */
  private static StatusOr<ByteString> convertHexToUuidBytes(String hexString) {
    // UUID.fromString throws NullPointerException on null, which the catch below would not handle.
    // This check turns null and empty input into an invalid-argument status instead.
    if (Strings.isNullOrEmpty(hexString)) {
      return StatusOr.ofStatus(
          Status.invalidArgument("UUID cannot be null or empty"));
    }
    
    try {
      // Expects the hyphenated 8-4-4-4-12 form and throws IllegalArgumentException on malformed
      // input. The message of that exception is embedded in the returned status.
      UUID uuid = UUID.fromString(hexString);
      return StatusOr.ofValue(UuidUtil.toProtoBytes(uuid));
    } catch (IllegalArgumentException e) {
      return StatusOr.ofStatus(
          Status.invalidArgument("Invalid UUID format: " + e.getMessage()));
    }
  }
}
