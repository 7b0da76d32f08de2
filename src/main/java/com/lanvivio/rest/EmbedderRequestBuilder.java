package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateEmbedderRequest;
import com.lanvivio.rest.dto.DistributionType;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.lanvivio.rest.dto.ListEmbeddersRequest;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.UpdateEmbedderRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.protobuf.ByteString;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;

import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Builder class for converting REST DTOs to gRPC Embedder requests.
 * 
 * This utility class handles the conversion from REST DTOs
 * to the corresponding gRPC protocol buffer messages for embedder operations.
 * It performs validation and ensures all required fields are properly set.
 */
public final class EmbedderRequestBuilder {

  private EmbedderRequestBuilder() {
    // Utility class - prevent instantiation
  }

  // Field name constants for validation error messages
  private static final String KEY_DISPLAY_NAME = "displayName";
  private static final String KEY_LABELS = "labels";
  private static final String KEY_PROVIDER_TYPE = "providerType";
  private static final String KEY_ENDPOINT_URL = "endpointUrl";
  private static final String KEY_MODEL_IDENTIFIER = "modelIdentifier";
  private static final String KEY_DIMENSIONALITY = "dimensionality";
  private static final String KEY_DISTRIBUTION_TYPE = "distributionType";
  private static final String KEY_MAX_SEQUENCE_LENGTH = "maxSequenceLength";
  private static final String KEY_CREDENTIALS = "credentials";
  
  private static final String KEY_OWNER_ID = "ownerId";
  private static final String KEY_EMBEDDER_ID = "embedderId";
  private static final String KEY_REPLACE_LABELS = "replaceLabels";

  /**
   * Converts CreateEmbedderRequest REST DTO to gRPC CreateEmbedderRequest.
   * 
   * @param dto The REST DTO containing embedder creation parameters
   * @return The corresponding gRPC CreateEmbedderRequest
   * @throws ValidationException if the input is invalid
   */
  public static EmbedderOuterClass.CreateEmbedderRequest fromDto(CreateEmbedderRequest dto) throws ValidationException {
    // Errors are collected for every field and thrown together at the end, so one response lists
    // all problems. The partly filled builder is never returned while any error is recorded.
    ValidationErrors errors = new ValidationErrors();
    EmbedderOuterClass.CreateEmbedderRequest.Builder builder = EmbedderOuterClass.CreateEmbedderRequest.newBuilder();

    // Required fields
    validateAndSetDisplayName(dto.displayName(), builder, errors);
    // Each validateAndSet helper either sets its field or records an error under that field's key,
    // never both.
    validateAndSetProviderType(dto.providerType(), builder, errors);
    validateAndSetEndpointUrl(dto.endpointUrl(), builder, errors);
    validateAndSetModelIdentifier(dto.modelIdentifier(), builder, errors);
    validateAndSetDimensionality(dto.dimensionality(), builder, errors);
    validateAndSetDistributionType(dto.distributionType(), builder, errors);
    // Credentials are optional on create: null is skipped, and only a payload that fails to map
    // adds an error.
    validateAndSetCredentials(dto.credentials(), builder, errors);

    // Optional fields
    setOptionalString(dto.description(), builder::setDescription);
    setOptionalString(dto.apiPath(), builder::setApiPath);
    setOptionalString(dto.version(), builder::setVersion);
    setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);

    // Null leaves the field unset. Zero or a negative value is rejected rather than silently
    // ignored.
    if (dto.maxSequenceLength() != null) {
      if (dto.maxSequenceLength() <= 0) {
        errors.add(KEY_MAX_SEQUENCE_LENGTH, "Max sequence length must be positive");
      } else {
        builder.setMaxSequenceLength(dto.maxSequenceLength());
      }
    }

    // Modalities are added in the order given, and duplicates are passed through unchanged.
    if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
      for (Modality modality : dto.supportedModalities()) {
        builder.addSupportedModalities(convertModalityToProto(modality));
      }
    }

    // Label keys and values are copied as given, without trimming.
    if (dto.labels() != null && !dto.labels().isEmpty()) {
      // A protobuf map builder rejects null values; that becomes a labels error.
      try {
        builder.putAllLabels(dto.labels());
      } catch (NullPointerException e) {
        errors.add(KEY_LABELS, "Label values cannot be null");
      }
    }

    // Optional: ownerId
    if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
      extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors)
          .ifPresent(builder::setOwnerId);
    }

    // Optional: embedderId
    if (dto.embedderId() != null && !dto.embedderId().trim().isEmpty()) {
      extractUuidFromDto(dto.embedderId(), KEY_EMBEDDER_ID, false, errors)
          .ifPresent(builder::setEmbedderId);
    }

    // Throws ValidationException if any check above recorded an error.
    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Converts UpdateEmbedderRequest REST DTO to gRPC UpdateEmbedderRequest.
   * 
   * @param dto The REST DTO containing embedder update parameters
   * @param embedderIdHex The embedder ID as a hex string
   * @return The corresponding gRPC UpdateEmbedderRequest
   * @throws ValidationException if the input is invalid
   */
  public static EmbedderOuterClass.UpdateEmbedderRequest fromUpdateDto(
      UpdateEmbedderRequest dto, String embedderIdHex) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    EmbedderOuterClass.UpdateEmbedderRequest.Builder builder = EmbedderOuterClass.UpdateEmbedderRequest.newBuilder();

    // Set embedder_id (required)
    Optional<ByteString> embedderIdBytes = extractUuidFromDto(embedderIdHex, KEY_EMBEDDER_ID, true, errors);
    embedderIdBytes.ifPresent(builder::setEmbedderId);

    // Both label modes at once are reported as an error. The else-if below would prefer
    // replaceLabels, but the throw at the end means such a request is never built.
    if (dto.replaceLabels() != null && dto.mergeLabels() != null) {
      errors.add(KEY_REPLACE_LABELS, "Only one of " + KEY_REPLACE_LABELS + " or mergeLabels can be provided");
    }

    // Add all optional update fields
    setOptionalString(dto.displayName(), builder::setDisplayName);
    setOptionalString(dto.description(), builder::setDescription);
    setOptionalString(dto.endpointUrl(), builder::setEndpointUrl);
    setOptionalString(dto.apiPath(), builder::setApiPath);
    setOptionalString(dto.modelIdentifier(), builder::setModelIdentifier);
    
    if (dto.credentials() != null) {
      // Convert the credential payload to proto
      StatusOr<Credentials.EndpointAuthentication> authOr = CredentialPayloadMapper.toProto(dto.credentials());
      
      if (authOr.isNotOk()) {
        // A failed mapping with no status message still yields a readable error instead of a null
        // text.
        String message = Optional.ofNullable(authOr.getStatus().getMessage())
            .orElse("Invalid credentials payload");
        errors.add(KEY_CREDENTIALS, message);
      } else {
        builder.setCredentials(authOr.getValue());
      }
    }
    
    setOptionalString(dto.version(), builder::setVersion);
    setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);

    // Unlike create, dimensionality is optional on update, but a supplied value must still be
    // positive.
    if (dto.dimensionality() != null) {
      if (dto.dimensionality() <= 0) {
        errors.add(KEY_DIMENSIONALITY, "Dimensionality must be positive");
      } else {
        builder.setDimensionality(dto.dimensionality());
      }
    }

    if (dto.maxSequenceLength() != null) {
      if (dto.maxSequenceLength() <= 0) {
        errors.add(KEY_MAX_SEQUENCE_LENGTH, "Max sequence length must be positive");
      } else {
        builder.setMaxSequenceLength(dto.maxSequenceLength());
      }
    }

    // An empty list adds nothing, so it has the same effect as null.
    if (dto.supportedModalities() != null) {
      for (Modality modality : dto.supportedModalities()) {
        builder.addSupportedModalities(convertModalityToProto(modality));
      }
    }

    // Handle label update semantics: replace_labels is a full replacement; merge_labels merges
    if (dto.replaceLabels() != null) {
      // An empty replaceLabels map still sets the message field, which differs from leaving it
      // unset when the map is null.
      Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
      labelsBuilder.putAllLabels(dto.replaceLabels());
      builder.setReplaceLabels(labelsBuilder.build());
    } else if (dto.mergeLabels() != null) {
      Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
      labelsBuilder.putAllLabels(dto.mergeLabels());
      builder.setMergeLabels(labelsBuilder.build());
    }

    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Converts ListEmbeddersRequest REST DTO to gRPC ListEmbeddersRequest.
   * 
   * @param dto The REST DTO containing list filtering parameters
   * @return The corresponding gRPC ListEmbeddersRequest
   * @throws ValidationException if the input is invalid
   */
  public static EmbedderOuterClass.ListEmbeddersRequest fromListDto(ListEmbeddersRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    EmbedderOuterClass.ListEmbeddersRequest.Builder builder = EmbedderOuterClass.ListEmbeddersRequest.newBuilder();

    // Optional fields
    if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
      extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors)
          .ifPresent(builder::setOwnerId);
    }

    // Null leaves providerType unset. The converter below must never receive null, because a
    // switch on a null enum throws.
    if (dto.providerType() != null) {
      builder.setProviderType(convertProviderTypeToProto(dto.providerType()));
    }

    if (dto.labelSelectors() != null && !dto.labelSelectors().isEmpty()) {
      builder.putAllLabelSelectors(dto.labelSelectors());
    }

    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Extracts and validates UUID from UUID string.
   * 
   * @param uuidString The UUID hex string to extract
   * @param fieldName The field name for error reporting
   * @param required Whether the field is required
   * @param errors Validation errors collector
   * @return ByteString UUID, or empty if invalid/missing
   */
  private static Optional<ByteString> extractUuidFromDto(
      @Nullable String uuidString, String fieldName, boolean required, ValidationErrors errors) {
    // Null and whitespace-only input are both treated as missing.
    if (uuidString == null || uuidString.trim().isEmpty()) {
      if (required) {
        errors.add(fieldName, "Field is required");
      }
      return Optional.empty();
    }

    // Surrounding whitespace is tolerated because the value is trimmed before parsing.
    StatusOr<ByteString> uuidOr = convertHexToUuidBytes(uuidString.trim());
    if (uuidOr.isNotOk()) {
      // The parser's own status message is dropped, and clients always see this generic text.
      errors.add(fieldName, "Invalid UUID format");
      return Optional.empty();
    }

    return Optional.of(uuidOr.getValue());
  }

  /**
   * Converts a hex UUID string to a ByteString.
   * 
   * @param hexUuid The hex UUID string
   * @return StatusOr containing ByteString UUID on success, or error status
   */
  private static StatusOr<ByteString> convertHexToUuidBytes(String hexUuid) {
    StatusOr<byte[]> bytesOr = UuidUtil.hexToBytes(hexUuid);
    if (bytesOr.isNotOk()) {
      return StatusOr.ofStatus(bytesOr.getStatus());
    }
    
    // ByteString.copyFrom copies the array, so later changes to the parsed bytes do not affect the
    // result.
    return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
  }



  /**
   * Validates and sets the display name field.
   */
  private static void validateAndSetDisplayName(
      @Nullable String displayName,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    // A whitespace-only name counts as missing. The stored name is trimmed.
    if (displayName == null || displayName.trim().isEmpty()) {
      errors.add(KEY_DISPLAY_NAME, "Display name is required");
    } else {
      builder.setDisplayName(displayName.trim());
    }
  }

  /**
   * Validates and sets the provider type field.
   */
  private static void validateAndSetProviderType(
      @Nullable ProviderType providerType,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (providerType == null) {
      errors.add(KEY_PROVIDER_TYPE, "Provider type is required");
    } else {
      builder.setProviderType(convertProviderTypeToProto(providerType));
    }
  }

  /**
   * Validates and sets the endpoint URL field.
   */
  private static void validateAndSetEndpointUrl(
      @Nullable String endpointUrl,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (endpointUrl == null || endpointUrl.trim().isEmpty()) {
      errors.add(KEY_ENDPOINT_URL, "Endpoint URL is required");
    } else {
      builder.setEndpointUrl(endpointUrl.trim());
    }
  }

  /**
   * Validates and sets the model identifier field.
   */
  private static void validateAndSetModelIdentifier(
      @Nullable String modelIdentifier,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (modelIdentifier == null || modelIdentifier.trim().isEmpty()) {
      errors.add(KEY_MODEL_IDENTIFIER, "Model identifier is required");
    } else {
      builder.setModelIdentifier(modelIdentifier.trim());
    }
  }

  /**
   * Validates and sets the dimensionality field.
   */
  private static void validateAndSetDimensionality(
      @Nullable Integer dimensionality,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    // Null and non-positive values get different messages under the same key.
    if (dimensionality == null) {
      errors.add(KEY_DIMENSIONALITY, "Dimensionality is required");
    } else if (dimensionality <= 0) {
      errors.add(KEY_DIMENSIONALITY, "Dimensionality must be positive");
    } else {
      builder.setDimensionality(dimensionality);
    }
  }

  /**
   * Validates and sets the distribution type field.
   */
  private static void validateAndSetDistributionType(
      @Nullable DistributionType distributionType,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (distributionType == null) {
      errors.add(KEY_DISTRIBUTION_TYPE, "Distribution type is required");
    } else {
      builder.setDistributionType(convertDistributionTypeToProto(distributionType));
    }
  }

  /**
   * Validates credentials payload and sets EndpointAuthentication field.
   *
   * @param credentials The credentials payload to convert/validate
   * @param builder The proto builder to mutate
   * @param errors The validation errors collector
   */
  private static void validateAndSetCredentials(
      @Nullable EndpointAuthenticationDto credentials,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    // A missing credentials payload is allowed and leaves the field unset.
    if (credentials == null) {
      return;
    }

    StatusOr<Credentials.EndpointAuthentication> authOr = CredentialPayloadMapper.toProto(credentials);

    if (authOr.isNotOk()) {
      String message = Optional.ofNullable(authOr.getStatus().getMessage())
          .orElse("Invalid credentials payload");
      errors.add(KEY_CREDENTIALS, message);
    } else {
      builder.setCredentials(authOr.getValue());
    }
  }

  /**
   * Sets an optional string field if the value is not null or empty.
   */
  private static void setOptionalString(
      @Nullable String value, 
      Consumer<String> setter) {
    if (value != null && !value.trim().isEmpty()) {
      setter.accept(value.trim());
    }
  }

  /**
   * Converts REST ProviderType to gRPC ProviderType.
   */
  private static Common.ProviderType convertProviderTypeToProto(ProviderType restType) {
    // This switch lists every constant and has no default, so adding a ProviderType constant fails
    // compilation until it is mapped here.
    return switch (restType) {
      case OPENAI -> Common.ProviderType.PROVIDER_TYPE_OPENAI;
      case VLLM -> Common.ProviderType.PROVIDER_TYPE_VLLM;
      case TEI -> Common.ProviderType.PROVIDER_TYPE_TEI;
      case LLAMA_CPP -> Common.ProviderType.PROVIDER_TYPE_LLAMA_CPP;
      case VOYAGE -> Common.ProviderType.PROVIDER_TYPE_VOYAGE;
      case COHERE -> Common.ProviderType.PROVIDER_TYPE_COHERE;
      case JINA -> Common.ProviderType.PROVIDER_TYPE_JINA;
    };
  }

  /**
   * Converts REST DistributionType to gRPC DistributionType.
   */
  private static EmbedderOuterClass.DistributionType convertDistributionTypeToProto(DistributionType restType) {
    // Exhaustive over DistributionType, so a new constant must be mapped before the code compiles.
    return switch (restType) {
      case DENSE -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE;
      case SPARSE -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE;
    };
  }

  /**
   * Converts REST Modality to gRPC Modality.
   */
  private static Common.Modality convertModalityToProto(Modality restType) {
    // Exhaustive over Modality. A null element reaching this switch throws NullPointerException.
    return switch (restType) {
      case TEXT -> Common.Modality.MODALITY_TEXT;
      case IMAGE -> Common.Modality.MODALITY_IMAGE;
      case AUDIO -> Common.Modality.MODALITY_AUDIO;
      case VIDEO -> Common.Modality.MODALITY_VIDEO;
    };
  }
}
