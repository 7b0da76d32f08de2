package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateRerankerRequest;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.UpdateRerankerRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.RerankerOuterClass;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds Reranker gRPC requests from REST Data Transfer Objects (DTOs).
 *
 * <p>Validation errors are accumulated and reported together, and credentials are decoded through
 * {@link CredentialPayloadMapper}.
 */
public final class RerankerRequestBuilder {

  private static final String KEY_DISPLAY_NAME = "displayName";
  private static final String KEY_PROVIDER_TYPE = "providerType";
  private static final String KEY_ENDPOINT_URL = "endpointUrl";
  private static final String KEY_MODEL_IDENTIFIER = "modelIdentifier";
  private static final String KEY_LABELS = "labels";
  private static final String KEY_CREDENTIALS = "credentials";
  private static final String KEY_OWNER_ID = "ownerId";
  private static final String KEY_REPLACE_LABELS = "replaceLabels";
  private static final String KEY_MERGE_LABELS = "mergeLabels";
  private static final String KEY_RERANKER_ID = "rerankerId";

  private RerankerRequestBuilder() {
    // Utility class - no instances
  }

  /**
   * Creates a CreateRerankerRequest gRPC message from a REST CreateRerankerRequest DTO.
   *
   * @param dto the REST DTO containing reranker creation parameters
   * @return the corresponding gRPC CreateRerankerRequest
   * @throws ValidationException if the DTO contains invalid data
   */
  public static RerankerOuterClass.CreateRerankerRequest fromCreateDto(CreateRerankerRequest dto)
      throws ValidationException {
    // All field problems are collected here and thrown together at the end, so a client with
    // several bad fields sees every error in one response, not just the first.
    ValidationErrors errors = new ValidationErrors();
    final RerankerOuterClass.CreateRerankerRequest.Builder builder =
        RerankerOuterClass.CreateRerankerRequest.newBuilder();

    // The null-or-empty check runs on the untrimmed value; only values that pass it are trimmed
    // before being set.
    if (Strings.isNullOrEmpty(dto.displayName())) {
      errors.add(KEY_DISPLAY_NAME, "Display name is required");
    } else {
      builder.setDisplayName(dto.displayName().trim());
    }

    if (dto.providerType() == null) {
      errors.add(KEY_PROVIDER_TYPE, "Provider type is required");
    } else {
      builder.setProviderType(convertProviderType(dto.providerType()));
    }

    if (Strings.isNullOrEmpty(dto.endpointUrl())) {
      errors.add(KEY_ENDPOINT_URL, "Endpoint URL is required");
    } else {
      builder.setEndpointUrl(dto.endpointUrl().trim());
    }

    if (Strings.isNullOrEmpty(dto.modelIdentifier())) {
      errors.add(KEY_MODEL_IDENTIFIER, "Model identifier is required");
    } else {
      builder.setModelIdentifier(dto.modelIdentifier().trim());
    }

    if (!Strings.isNullOrEmpty(dto.description())) {
      builder.setDescription(dto.description().trim());
    }

    if (!Strings.isNullOrEmpty(dto.apiPath())) {
      builder.setApiPath(dto.apiPath().trim());
    }

    if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
      for (Modality modality : dto.supportedModalities()) {
        // Modalities are added in the order given, with no de-duplication.
        builder.addSupportedModalities(convertModality(modality));
      }
    }

    // A credentials payload that fails to decode is recorded under "credentials" and the rest of
    // the DTO is still checked; the credentials field is then left unset.
    addOptionalCredentials(dto.credentials(), builder::setCredentials, errors);

    if (dto.labels() != null && !dto.labels().isEmpty()) {
      // Protobuf map builders reject null keys or values with an exception; it is turned into a
      // "labels" validation error instead of escaping as a server error.
      try {
        builder.putAllLabels(dto.labels());
      } catch (Exception e) {
        errors.add(KEY_LABELS, "Invalid labels format: " + e.getMessage());
      }
    }

    if (!Strings.isNullOrEmpty(dto.version())) {
      builder.setVersion(dto.version().trim());
    }

    if (!Strings.isNullOrEmpty(dto.monitoringEndpoint())) {
      builder.setMonitoringEndpoint(dto.monitoringEndpoint().trim());
    }

    if (!Strings.isNullOrEmpty(dto.ownerId())) {
      // The owner ID is optional here, so an absent value adds no error, but a malformed one still
      // does.
      extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors).ifPresent(builder::setOwnerId);
    }

    if (!Strings.isNullOrEmpty(dto.rerankerId())) {
      extractUuidFromDto(dto.rerankerId(), KEY_RERANKER_ID, false, errors)
          .ifPresent(builder::setRerankerId);
    }

    // Thrown before build() so a request with any invalid field is never returned, even partly
    // filled.
    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Creates an UpdateRerankerRequest gRPC message from a REST UpdateRerankerRequest DTO.
   *
   * <p>Partial-field updates: only fields present in the DTO are set on the gRPC request.
   */
  public static RerankerOuterClass.UpdateRerankerRequest fromUpdateDto(
      UpdateRerankerRequest dto, String rerankerIdHex) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    RerankerOuterClass.UpdateRerankerRequest.Builder builder =
        RerankerOuterClass.UpdateRerankerRequest.newBuilder();

    // The ID comes from the request path and is required, so missing or empty is an error, unlike
    // the optional IDs on create.
    extractUuidFromDto(rerankerIdHex, KEY_RERANKER_ID, true, errors)
        .ifPresent(builder::setRerankerId);

    // Both label keys get the same message so the client sees the conflict on each field it sent.
    try {
      dto.validateLabelStrategy();
    } catch (IllegalArgumentException e) {
      errors.add(KEY_REPLACE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
      errors.add(KEY_MERGE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
    }

    // Empty strings are treated like absent fields, so an update can never set a string field to
    // empty; the stored value is kept.
    if (!Strings.isNullOrEmpty(dto.displayName())) {
      builder.setDisplayName(dto.displayName().trim());
    }

    if (!Strings.isNullOrEmpty(dto.description())) {
      builder.setDescription(dto.description().trim());
    }

    if (!Strings.isNullOrEmpty(dto.endpointUrl())) {
      builder.setEndpointUrl(dto.endpointUrl().trim());
    }

    if (!Strings.isNullOrEmpty(dto.apiPath())) {
      builder.setApiPath(dto.apiPath().trim());
    }

    if (!Strings.isNullOrEmpty(dto.modelIdentifier())) {
      builder.setModelIdentifier(dto.modelIdentifier().trim());
    }

    if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
      for (Modality modality : dto.supportedModalities()) {
        builder.addSupportedModalities(convertModality(modality));
      }
    }

    addOptionalCredentials(dto.credentials(), builder::setCredentials, errors);

    // replaceLabels wins over mergeLabels. If both were sent, a conflict error is already recorded
    // and the throw below stops the request. A non-null empty replaceLabels map is still sent,
    // unlike create, where empty labels are skipped.
    if (dto.replaceLabels() != null) {
      try {
        builder.setReplaceLabels(
            Common.StringMap.newBuilder().putAllLabels(dto.replaceLabels()).build());
      } catch (Exception e) {
        errors.add(KEY_REPLACE_LABELS, "Invalid replace labels format: " + e.getMessage());
      }
    } else if (dto.mergeLabels() != null) {
      try {
        builder.setMergeLabels(
            Common.StringMap.newBuilder().putAllLabels(dto.mergeLabels()).build());
      } catch (Exception e) {
        errors.add(KEY_MERGE_LABELS, "Invalid merge labels format: " + e.getMessage());
      }
    }

    if (!Strings.isNullOrEmpty(dto.version())) {
      builder.setVersion(dto.version().trim());
    }

    if (!Strings.isNullOrEmpty(dto.monitoringEndpoint())) {
      builder.setMonitoringEndpoint(dto.monitoringEndpoint().trim());
    }

    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Decodes the credentials DTO, if present, and passes the result to the setter. Decoding
   * failures are recorded as validation errors.
   */
  private static void addOptionalCredentials(
      EndpointAuthenticationDto credentials,
      Consumer<Credentials.EndpointAuthentication> setter,
      ValidationErrors errors) {
    if (credentials == null) {
      return;
    }

    final StatusOr<Credentials.EndpointAuthentication> authOr =
        CredentialPayloadMapper.toProto(credentials);
    if (authOr.isNotOk()) {
      // The status message may be null; a generic message keeps the error entry non-empty.
      final String message =
          java.util.Optional.ofNullable(authOr.getStatus().getMessage())
              .orElse("Invalid credentials payload");
      errors.add(KEY_CREDENTIALS, message);
      return;
    }

    setter.accept(authOr.getValue());
  }

  /**
   * Creates a GetRerankerRequest gRPC message from a reranker ID hex string.
   *
   * @param rerankerIdHex the reranker ID as a hex string
   * @return the corresponding gRPC GetRerankerRequest
   * @throws ValidationException if the reranker ID is invalid
   */
  public static RerankerOuterClass.GetRerankerRequest fromGetDto(String rerankerIdHex)
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    RerankerOuterClass.GetRerankerRequest.Builder builder =
        RerankerOuterClass.GetRerankerRequest.newBuilder();

    extractUuidFromDto(rerankerIdHex, KEY_RERANKER_ID, true, errors).ifPresent(builder::setRerankerId);

    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Creates a DeleteRerankerRequest gRPC message from a reranker ID hex string.
   *
   * @param rerankerIdHex the reranker ID as a hex string
   * @return the corresponding gRPC DeleteRerankerRequest
   * @throws ValidationException if the reranker ID is invalid
   */
  public static RerankerOuterClass.DeleteRerankerRequest fromDeleteDto(String rerankerIdHex)
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    RerankerOuterClass.DeleteRerankerRequest.Builder builder =
        RerankerOuterClass.DeleteRerankerRequest.newBuilder();

    extractUuidFromDto(rerankerIdHex, KEY_RERANKER_ID, true, errors).ifPresent(builder::setRerankerId);

    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Creates a ListRerankersRequest gRPC message from REST query parameters.
   *
   * @param ownerIdHex the optional owner ID hex string, or null
   * @param providerType the optional provider type, or null
   * @param labelSelectors optional label selectors for filtering
   * @return the corresponding gRPC ListRerankersRequest
   * @throws ValidationException if any of the inputs contain invalid data
   */
  public static RerankerOuterClass.ListRerankersRequest fromListDto(
      String ownerIdHex, ProviderType providerType, Map<String, String> labelSelectors)
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    RerankerOuterClass.ListRerankersRequest.Builder builder =
        RerankerOuterClass.ListRerankersRequest.newBuilder();

    if (!Strings.isNullOrEmpty(ownerIdHex)) {
      extractUuidFromDto(ownerIdHex, KEY_OWNER_ID, false, errors).ifPresent(builder::setOwnerId);
    }

    if (providerType != null) {
      builder.setProviderType(convertProviderType(providerType));
    }

    if (labelSelectors != null && !labelSelectors.isEmpty()) {
      try {
        builder.putAllLabelSelectors(labelSelectors);
      } catch (Exception e) {
        // The field key is the query parameter name; null keys or values are reported here instead
        // of propagating.
        errors.add("labelSelectors", "Invalid label selectors format: " + e.getMessage());
      }
    }

    errors.throwIfPresent();

    return builder.build();
  }

  /**
   * Parses a hex UUID into bytes, recording a validation error when it is missing (and required)
   * or malformed.
   */
  private static java.util.Optional<ByteString> extractUuidFromDto(
      String value, String fieldName, boolean required, ValidationErrors errors) {
    // Null or empty yields no value. An error is added only when the field is required, so callers
    // decide whether absence is acceptable.
    if (Strings.isNullOrEmpty(value)) {
      if (required) {
        errors.add(fieldName, "Field is required");
      }
      return java.util.Optional.empty();
    }

    // Trimmed first, so surrounding whitespace in a path or body value does not make a valid UUID
    // fail to parse.
    StatusOr<ByteString> uuidOr = convertHexToUuidBytes(value.trim());
    if (uuidOr.isNotOk()) {
      // The underlying status message is replaced by a fixed one, so clients get the same text for
      // every malformed ID.
      errors.add(fieldName, "Invalid UUID format");
      return java.util.Optional.empty();
    }

    return java.util.Optional.of(uuidOr.getValue());
  }

  /**
   * Converts a hexadecimal UUID string to a protobuf ByteString.
   *
   * <p>Delegates hex parsing to {@link UuidUtil#hexToBytes(String)}.
   */
  private static StatusOr<ByteString> convertHexToUuidBytes(String hexUuid) {
    var bytesOr = UuidUtil.hexToBytes(hexUuid);
    if (bytesOr.isNotOk()) {
      return StatusOr.ofStatus(bytesOr.getStatus());
    }

    // copyFrom copies the array, so the ByteString does not share storage with the parsed bytes.
    return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
  }

  /**
   * Converts a REST ProviderType enum to the corresponding gRPC ProviderType.
   *
   * @param providerType the REST provider type
   * @return the corresponding gRPC provider type
   */
  private static Common.ProviderType convertProviderType(ProviderType providerType) {
    // The switch expression has no default, so adding a REST ProviderType constant without a case
    // here fails compilation rather than silently mapping to an unspecified type.
    return switch (providerType) {
      case OPENAI -> Common.ProviderType.PROVIDER_TYPE_OPENAI;
      case TEI -> Common.ProviderType.PROVIDER_TYPE_TEI;
      case VLLM -> Common.ProviderType.PROVIDER_TYPE_VLLM;
      case LLAMA_CPP -> Common.ProviderType.PROVIDER_TYPE_LLAMA_CPP;
      case VOYAGE -> Common.ProviderType.PROVIDER_TYPE_VOYAGE;
      case COHERE -> Common.ProviderType.PROVIDER_TYPE_COHERE;
      case JINA -> Common.ProviderType.PROVIDER_TYPE_JINA;
    };
  }

  /**
   * Converts a REST Modality enum to the corresponding gRPC Modality.
   *
   * @param modality the REST modality
   * @return the corresponding gRPC modality
   */
  private static Common.Modality convertModality(Modality modality) {
    // Exhaustive like the provider switch: a new REST Modality constant needs its own case before
    // this compiles.
    return switch (modality) {
      case TEXT -> Common.Modality.MODALITY_TEXT;
      case AUDIO -> Common.Modality.MODALITY_AUDIO;
      case VIDEO -> Common.Modality.MODALITY_VIDEO;
      case IMAGE -> Common.Modality.MODALITY_IMAGE;
    };
  }
}
