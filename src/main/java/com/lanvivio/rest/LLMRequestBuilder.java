package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateLLMRequest;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.lanvivio.rest.dto.LLMCapabilities;
import com.lanvivio.rest.dto.LLMProviderType;
import com.lanvivio.rest.dto.LLMSamplingParams;
import com.lanvivio.rest.dto.ListLLMsRequest;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.UpdateLLMRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.protobuf.ByteString;
import com.google.protobuf.NullValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.Llm;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Builder for creating gRPC protobuf requests from REST DTO objects.
 *
 * <p>This class handles the conversion from simplified REST DTO objects to full gRPC protobuf
 * request objects, including field mapping and validation. All methods are static and the class
 * cannot be instantiated.
 *
 * <p>The builder accumulates validation errors and throws a single {@link ValidationException}
 * containing all errors found during the build process, allowing clients to see all issues at once
 * rather than fixing them one by one.
 */
public final class LLMRequestBuilder {

  // Field name constants for validation errors
  private static final String KEY_DISPLAY_NAME = "displayName";
  private static final String KEY_LABELS = "labels";
  private static final String KEY_PROVIDER_TYPE = "providerType";
  private static final String KEY_ENDPOINT_URL = "endpointUrl";
  private static final String KEY_MODEL_IDENTIFIER = "modelIdentifier";
  private static final String KEY_CREDENTIALS = "credentials";
  private static final String KEY_CAPABILITIES = "capabilities";
  private static final String KEY_MAX_CONTEXT_LENGTH = "maxContextLength";
  private static final String KEY_OWNER_ID = "ownerId";
  private static final String KEY_LLM_ID = "llmId";
  private static final String KEY_REPLACE_LABELS = "replaceLabels";

  private LLMRequestBuilder() {
    // Utility class - cannot be instantiated
  }

  /**
   * Converts a REST {@link CreateLLMRequest} to gRPC {@link Llm.CreateLLMRequest}.
   *
   * <p>Performs field mapping and validation. All validation errors are accumulated and thrown as a
   * single ValidationException.
   *
   * @param dto the REST DTO containing LLM creation parameters
   * @return the converted gRPC CreateLLMRequest with all validations applied
   * @throws ValidationException if any validation errors are found
   */
  public static Llm.CreateLLMRequest fromCreateDto(CreateLLMRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    var builder = Llm.CreateLLMRequest.newBuilder();

    // Validate and set required fields
    validateAndSetDisplayName(dto.displayName(), builder, errors);
    validateAndSetProviderType(dto.providerType(), builder, errors);
    validateAndSetEndpointUrl(dto.endpointUrl(), builder, errors);
    validateAndSetModelIdentifier(dto.modelIdentifier(), builder, errors);
    // Capabilities are optional and need no validation. When null, the field stays unset.
    validateAndSetCapabilities(dto.capabilities(), builder);

    // Set optional string fields
    setOptionalString(dto.description(), builder::setDescription);
    setOptionalString(dto.apiPath(), builder::setApiPath);
    setOptionalString(dto.version(), builder::setVersion);
    setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);
    // Credential mapping errors are accumulated like the others, so a bad payload is reported
    // together with any missing required fields.
    setCreateCredentials(dto.credentials(), builder, errors);

    // Validate and set numeric fields
    if (dto.maxContextLength() != null) {
      if (dto.maxContextLength() <= 0) {
        errors.add(KEY_MAX_CONTEXT_LENGTH, "Max context length must be positive");
      } else {
        builder.setMaxContextLength(dto.maxContextLength());
      }
    }

    // Convert complex fields
    if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
      for (Modality modality : dto.supportedModalities()) {
        builder.addSupportedModalities(convertModalityToProto(modality));
      }
    }

    if (dto.defaultSamplingParams() != null) {
      builder.setDefaultSamplingParams(convertSamplingParamsToProto(dto.defaultSamplingParams()));
    }

    // On create an empty map is skipped, so no empty Struct is sent.
    if (dto.clientConfig() != null && !dto.clientConfig().isEmpty()) {
      builder.setClientConfig(convertMapToStruct(dto.clientConfig()));
    }

    if (dto.labels() != null && !dto.labels().isEmpty()) {
      // A protobuf map builder rejects null values; that becomes a labels error.
      try {
        builder.putAllLabels(dto.labels());
      } catch (NullPointerException e) {
        errors.add(KEY_LABELS, "Label values cannot be null");
      }
    }

    // Parse UUIDs (optional fields)
    if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
      extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors).ifPresent(builder::setOwnerId);
    }
    if (dto.llmId() != null && !dto.llmId().trim().isEmpty()) {
      extractUuidFromDto(dto.llmId(), KEY_LLM_ID, false, errors).ifPresent(builder::setLlmId);
    }

    // This must run before build() so that a request with missing or invalid fields is never
    // returned.
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a REST {@link UpdateLLMRequest} to gRPC {@link Llm.UpdateLLMRequest}.
   *
   * <p>Handles partial updates by only setting fields that are present in the DTO. The llmId is
   * taken from the separate parameter. All validation errors are accumulated and thrown together.
   *
   * @param dto the REST DTO containing LLM update parameters
   * @param llmIdHex the LLM ID as a hexadecimal string from the path parameter
   * @return the converted gRPC UpdateLLMRequest with all validations applied
   * @throws ValidationException if any validation errors are found
   */
  public static Llm.UpdateLLMRequest fromUpdateDto(UpdateLLMRequest dto, String llmIdHex)
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    var builder = Llm.UpdateLLMRequest.newBuilder();

    // Parse LLM ID (required field)
    extractUuidFromDto(llmIdHex, KEY_LLM_ID, true, errors).ifPresent(builder::setLlmId);

    // Validate label update strategy
    if (dto.replaceLabels() != null && dto.mergeLabels() != null) {
      errors.add(KEY_REPLACE_LABELS, "Only one of replaceLabels or mergeLabels can be provided");
    }

    // Set optional string fields with validation for non-empty values
    if (dto.displayName() != null) {
      if (dto.displayName().trim().isEmpty()) {
        errors.add(KEY_DISPLAY_NAME, "Display name cannot be empty");
      } else {
        builder.setDisplayName(dto.displayName().trim());
      }
    }

    // A blank description, endpointUrl or apiPath is silently ignored rather than rejected.
    // Through this path these fields can only be replaced, never set to empty.
    setOptionalString(dto.description(), builder::setDescription);
    setOptionalString(dto.endpointUrl(), builder::setEndpointUrl);
    setOptionalString(dto.apiPath(), builder::setApiPath);

    if (dto.modelIdentifier() != null) {
      if (dto.modelIdentifier().trim().isEmpty()) {
        errors.add(KEY_MODEL_IDENTIFIER, "Model identifier cannot be empty");
      } else {
        builder.setModelIdentifier(dto.modelIdentifier().trim());
      }
    }

    // A mapping failure is reported under "credentials" using the mapper's message, or a generic
    // one when that message is null.
    if (dto.credentials() != null) {
      var authOr = CredentialPayloadMapper.toProto(dto.credentials());
      if (authOr.isNotOk()) {
        String message =
            Optional.ofNullable(authOr.getStatus().getMessage()).orElse("Invalid credentials payload");
        errors.add(KEY_CREDENTIALS, message);
      } else {
        builder.setCredentials(authOr.getValue());
      }
    }

    setOptionalString(dto.version(), builder::setVersion);
    setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);

    // Set numeric fields with validation
    if (dto.maxContextLength() != null) {
      if (dto.maxContextLength() <= 0) {
        errors.add(KEY_MAX_CONTEXT_LENGTH, "Max context length must be positive");
      } else {
        builder.setMaxContextLength(dto.maxContextLength());
      }
    }

    // Convert complex fields (optional for updates)
    if (dto.supportedModalities() != null) {
      for (Modality modality : dto.supportedModalities()) {
        builder.addSupportedModalities(convertModalityToProto(modality));
      }
    }

    if (dto.capabilities() != null) {
      builder.setCapabilities(convertCapabilityToProto(dto.capabilities()));
    }

    if (dto.defaultSamplingParams() != null) {
      builder.setDefaultSamplingParams(convertSamplingParamsToProto(dto.defaultSamplingParams()));
    }

    // Unlike create, an empty map is not skipped here: it sets an empty Struct, so the field is
    // sent as present but empty rather than left unset.
    if (dto.clientConfig() != null) {
      builder.setClientConfig(convertMapToStruct(dto.clientConfig()));
    }

    // Handle label update strategy - either replace or merge, never both
    if (dto.replaceLabels() != null) { // Validated above that both are not set
      var labelsBuilder = Common.StringMap.newBuilder();
      labelsBuilder.putAllLabels(dto.replaceLabels());
      builder.setReplaceLabels(labelsBuilder.build());
    } else if (dto.mergeLabels() != null) {
      var labelsBuilder = Common.StringMap.newBuilder();
      labelsBuilder.putAllLabels(dto.mergeLabels());
      builder.setMergeLabels(labelsBuilder.build());
    }

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a REST {@link ListLLMsRequest} to gRPC {@link Llm.ListLLMsRequest}.
   *
   * <p>Applies filtering criteria if provided. All validation errors are accumulated and thrown
   * together.
   *
   * @param dto the REST DTO containing list parameters
   * @return the converted gRPC ListLLMsRequest with all validations applied
   * @throws ValidationException if any validation errors are found
   */
  public static Llm.ListLLMsRequest fromListDto(ListLLMsRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    var builder = Llm.ListLLMsRequest.newBuilder();

    // Parse owner ID filter (optional)
    if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
      extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors).ifPresent(builder::setOwnerId);
    }

    // Set provider type filter (optional)
    if (dto.providerType() != null) {
      // The provider type filter is converted through the DTO enum's own mapping.
      builder.setProviderType(convertLLMProviderTypeToProto(dto.providerType()));
    }

    // Add label selectors (optional)
    if (dto.labelSelectors() != null && !dto.labelSelectors().isEmpty()) {
      // Label selectors are copied as given, and an empty map adds no filter.
      builder.putAllLabelSelectors(dto.labelSelectors());
    }

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a hex-encoded LLM ID to gRPC {@link Llm.GetLLMRequest}.
   *
   * @param llmIdHex the LLM ID as a hexadecimal string
   * @return the converted gRPC GetLLMRequest
   * @throws ValidationException if validation fails
   */
  public static Llm.GetLLMRequest fromGetDto(String llmIdHex) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    var builder = Llm.GetLLMRequest.newBuilder();

    // Parse LLM ID (required)
    extractUuidFromDto(llmIdHex, KEY_LLM_ID, true, errors).ifPresent(builder::setLlmId);

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a hex-encoded LLM ID to gRPC {@link Llm.DeleteLLMRequest}.
   *
   * @param llmIdHex the LLM ID as a hexadecimal string
   * @return the converted gRPC DeleteLLMRequest
   * @throws ValidationException if validation fails
   */
  public static Llm.DeleteLLMRequest fromDeleteDto(String llmIdHex) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    var builder = Llm.DeleteLLMRequest.newBuilder();

    // Parse LLM ID (required)
    extractUuidFromDto(llmIdHex, KEY_LLM_ID, true, errors).ifPresent(builder::setLlmId);

    errors.throwIfPresent();
    return builder.build();
  }

  // ===== Helper Methods =====

  /**
   * Extracts and validates a UUID from a hex string representation.
   *
   * @param value the hex string representation of the UUID
   * @param fieldName the field name for error reporting
   * @param required whether the field is required
   * @param errors the error accumulator
   * @return Optional containing the UUID bytes, or empty if invalid/missing
   */
  private static Optional<ByteString> extractUuidFromDto(
      String value, String fieldName, boolean required, ValidationErrors errors) {

    // Check if required field is missing or empty
    if (value == null || value.trim().isEmpty()) {
      if (required) {
        errors.add(fieldName, "Field is required");
      }
      return Optional.empty();
    }

    // Attempt conversion to ByteString
    StatusOr<ByteString> uuidOr = convertHexToUuidBytes(value.trim());

    if (uuidOr.isNotOk()) {
      // The parser's own status message is replaced by a fixed message keyed to the field.
      errors.add(fieldName, "Invalid UUID format");
      return Optional.empty();
    }

    return Optional.of(uuidOr.getValue());
  }

  /**
   * Converts a hex string representation of a UUID to protobuf ByteString.
   *
   * @param hexUuid the hex string representation of the UUID
   * @return StatusOr containing the UUID bytes or error status
   */
  private static StatusOr<ByteString> convertHexToUuidBytes(String hexUuid) {
    StatusOr<byte[]> bytesOr = UuidUtil.hexToBytes(hexUuid);
    if (bytesOr.isNotOk()) {
      return StatusOr.ofStatus(bytesOr.getStatus());
    }
    // copyFrom copies the array, so later changes to the source bytes do not affect the request.
    return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
  }

  /** Validates and sets the display name field for create requests. */
  private static void validateAndSetDisplayName(
      @Nullable String displayName, Llm.CreateLLMRequest.Builder builder, ValidationErrors errors) {
    // The trimmed value is stored, and whitespace-only names count as missing.
    if (displayName != null && !displayName.trim().isEmpty()) {
      builder.setDisplayName(displayName.trim());
    } else {
      errors.add(KEY_DISPLAY_NAME, "Display name is required");
    }
  }

  /** Validates and sets the provider type field for create requests. */
  private static void validateAndSetProviderType(
      @Nullable LLMProviderType providerType,
      Llm.CreateLLMRequest.Builder builder,
      ValidationErrors errors) {
    if (providerType == null) {
      errors.add(KEY_PROVIDER_TYPE, "Provider type is required");
    } else {
      builder.setProviderType(convertLLMProviderTypeToProto(providerType));
    }
  }

  /** Validates and sets the endpoint URL field for create requests. */
  private static void validateAndSetEndpointUrl(
      @Nullable String endpointUrl, Llm.CreateLLMRequest.Builder builder, ValidationErrors errors) {
    if (endpointUrl != null && !endpointUrl.trim().isEmpty()) {
      builder.setEndpointUrl(endpointUrl.trim());
    } else {
      errors.add(KEY_ENDPOINT_URL, "Endpoint URL is required");
    }
  }

  /** Validates and sets the model identifier field for create requests. */
  private static void validateAndSetModelIdentifier(
      @Nullable String modelIdentifier,
      Llm.CreateLLMRequest.Builder builder,
      ValidationErrors errors) {
    if (modelIdentifier != null && !modelIdentifier.trim().isEmpty()) {
      builder.setModelIdentifier(modelIdentifier.trim());
    } else {
      errors.add(KEY_MODEL_IDENTIFIER, "Model identifier is required");
    }
  }

  /** Validates and sets the capabilities field for create requests. */
  private static void validateAndSetCapabilities(
      @Nullable LLMCapabilities capabilities, Llm.CreateLLMRequest.Builder builder) {
    if (capabilities != null) {
      builder.setCapabilities(convertCapabilityToProto(capabilities));
    }
  }

  /** Sets credentials for create requests, appending validation errors where necessary. */
  private static void setCreateCredentials(
      @Nullable EndpointAuthenticationDto credentials,
      Llm.CreateLLMRequest.Builder builder,
      ValidationErrors errors) {
    if (credentials == null) {
      return;
    }
    var authOr = CredentialPayloadMapper.toProto(credentials);
    if (authOr.isNotOk()) {
      String message =
          Optional.ofNullable(authOr.getStatus().getMessage()).orElse("Invalid credentials payload");
      errors.add(KEY_CREDENTIALS, message);
    } else {
      builder.setCredentials(authOr.getValue());
    }
  }

  /**
   * Sets an optional string field if the value is not null and not empty after trimming.
   *
   * @param value the string value to set
   * @param setter the consumer to invoke with the trimmed value
   */
  private static void setOptionalString(@Nullable String value, Consumer<String> setter) {
    // Null and whitespace-only values are both treated as absent. Non-blank values are stored
    // trimmed.
    if (value != null && !value.trim().isEmpty()) {
      setter.accept(value.trim());
    }
  }

  /**
   * Converts REST LLMProviderType to gRPC LLMProviderType.
   *
   * @param providerType the REST provider type
   * @return the gRPC provider type
   */
  private static Llm.LLMProviderType convertLLMProviderTypeToProto(LLMProviderType providerType) {
    return providerType.toProtoLLMProviderType();
  }

  /**
   * Converts REST Modality to gRPC Modality.
   *
   * @param modality the REST modality
   * @return the gRPC modality
   */
  private static Common.Modality convertModalityToProto(Modality modality) {
    // The switch expression has no default, so adding a Modality constant will not compile until
    // it is mapped here. A null element in the list throws NullPointerException.
    return switch (modality) {
      case TEXT -> Common.Modality.MODALITY_TEXT;
      case IMAGE -> Common.Modality.MODALITY_IMAGE;
      case AUDIO -> Common.Modality.MODALITY_AUDIO;
      case VIDEO -> Common.Modality.MODALITY_VIDEO;
    };
  }

  /**
   * Converts REST LLMCapabilities to gRPC LLMCapabilities.
   *
   * @param capabilities the REST capabilities object
   * @return the gRPC capabilities object, or null if input is null
   */
  private static Llm.@Nullable LLMCapabilities convertCapabilityToProto(
      @Nullable LLMCapabilities capabilities) {
    // Protobuf setters do not accept null, so callers must check for null before passing this
    // result to a setter.
    if (capabilities == null) {
      return null;
    }

    var builder = Llm.LLMCapabilities.newBuilder();
    // Each flag is copied only when it is non-null. A null flag leaves the proto field unset.
    if (capabilities.supportsChat() != null) {
      builder.setSupportsChat(capabilities.supportsChat());
    }
    if (capabilities.supportsCompletion() != null) {
      builder.setSupportsCompletion(capabilities.supportsCompletion());
    }
    if (capabilities.supportsFunctionCalling() != null) {
      builder.setSupportsFunctionCalling(capabilities.supportsFunctionCalling());
    }
    if (capabilities.supportsSystemMessages() != null) {
      builder.setSupportsSystemMessages(capabilities.supportsSystemMessages());
    }
    if (capabilities.supportsStreaming() != null) {
      builder.setSupportsStreaming(capabilities.supportsStreaming());
    }
    if (capabilities.supportsSamplingParameters() != null) {
      builder.setSupportsSamplingParameters(capabilities.supportsSamplingParameters());
    }

    return builder.build();
  }

  /**
   * Converts REST LLMSamplingParams to gRPC LLMSamplingParams.
   *
   * @param samplingParams the REST sampling parameters
   * @return the gRPC sampling parameters, or null if input is null
   */
  private static Llm.@Nullable LLMSamplingParams convertSamplingParamsToProto(
      @Nullable LLMSamplingParams samplingParams) {
    if (samplingParams == null) {
      return null;
    }

    var builder = Llm.LLMSamplingParams.newBuilder();
    // Null sampling values are left unset rather than being sent as zero.
    if (samplingParams.maxTokens() != null) {
      builder.setMaxTokens(samplingParams.maxTokens());
    }
    if (samplingParams.temperature() != null) {
      builder.setTemperature(samplingParams.temperature());
    }
    if (samplingParams.topP() != null) {
      builder.setTopP(samplingParams.topP());
    }
    if (samplingParams.topK() != null) {
      builder.setTopK(samplingParams.topK());
    }
    if (samplingParams.frequencyPenalty() != null) {
      builder.setFrequencyPenalty(samplingParams.frequencyPenalty());
    }
    if (samplingParams.presencePenalty() != null) {
      builder.setPresencePenalty(samplingParams.presencePenalty());
    }
    // An empty stop-sequence list adds nothing.
    if (samplingParams.stopSequences() != null && !samplingParams.stopSequences().isEmpty()) {
      builder.addAllStopSequences(samplingParams.stopSequences());
    }

    return builder.build();
  }

  /**
   * Converts a Map<String, Object> to a protobuf Struct.
   *
   * <p>This is a basic implementation that handles common JSON-like types.
   *
   * @param map the map to convert
   * @return the protobuf Struct
   */
  private static Struct convertMapToStruct(Map<String, Object> map) {
    var structBuilder = Struct.newBuilder();

    for (var entry : map.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      structBuilder.putFields(key, convertObjectToValue(value));
    }

    return structBuilder.build();
  }

  /**
   * Converts an Object to a protobuf Value.
   *
   * <p>Handles basic JSON-like types: String, Number, Boolean, null. Any other object is stored as
   * its string representation.
   *
   * @param obj the object to convert
   * @return the protobuf Value
   */
  private static Value convertObjectToValue(Object obj) {
    var builder = Value.newBuilder();

    switch (obj) {
      // The explicit null case keeps a null map value as a JSON null entry instead of dropping the
      // key; a pattern switch without it would throw NullPointerException.
      case null -> builder.setNullValue(NullValue.NULL_VALUE);
      case String str -> builder.setStringValue(str);
      // Number is widened to double, so long values above 2^53 lose precision; for example,
      // 9007199254740993 is stored as 9007199254740992. BigDecimal and BigInteger values are
      // rounded the same way.
      case Number num -> builder.setNumberValue(num.doubleValue());
      case Boolean bool -> builder.setBoolValue(bool);
      // Nested maps, lists and any other objects fall through to here and are stored as their
      // toString() text, not as nested Struct or ListValue entries.
      default -> builder.setStringValue(obj.toString());
    }

    return builder.build();
  }
}
