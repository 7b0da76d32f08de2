package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.CreateApiKeyRequest;
import com.lanvivio.rest.dto.UpdateApiKeyRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;

import lanvivio.v1.Apikey;
import lanvivio.v1.Common;

import java.util.Locale;
import java.util.Optional;

/// Builder for converting Apikey REST API request DTOs into Apikey gRPC request messages.
///
/// This utility class handles the conversion layer between REST API requests and internal gRPC requests,
/// providing validation and a clean separation of concerns for API key operations.
///
/// ## Key Responsibilities
/// - Convert REST request DTOs to gRPC request messages
/// - Validate request parameters and collect all validation errors using ValidationErrors
/// - Handle UUID validation and conversion from hex strings
/// - Convert string status values to Apikey enum values
/// - Convert label maps to protobuf StringMap format
///
/// ## Usage Example
/// ```java
/// // In REST controller
/// CreateApiKeyRequest dto = ctx.bodyAsClass(CreateApiKeyRequest.class);
/// Apikey.CreateApiKeyRequest grpcRequest = ApiKeyRequestBuilder.fromCreateDto(dto);
///
/// UpdateApiKeyRequest updateDto = ctx.bodyAsClass(UpdateApiKeyRequest.class);
/// Apikey.UpdateApiKeyRequest updateRequest = ApiKeyRequestBuilder.fromUpdateDto(updateDto, apiKeyId);
/// ```
///
/// ## Rationale for Static Utility Pattern
/// This class uses static methods rather than instance methods to package related helper functions together.
///
/// ## Error Handling
/// Throws ValidationException for any invalid parameters with all specific error messages
/// collected using ValidationErrors.
///
/// ## Thread Safety
/// All methods are stateless and thread-safe.
///
/// @see CreateApiKeyRequest REST API request DTO for creation
/// @see UpdateApiKeyRequest REST API request DTO for updates
/// @see Apikey.CreateApiKeyRequest gRPC request message for creation
/// @see Apikey.UpdateApiKeyRequest gRPC request message for updates
/// @see Apikey.DeleteApiKeyRequest gRPC request message for deletion
public final class ApiKeyRequestBuilder {

    // Field names for validation error reporting
    private static final String KEY_LABELS = "labels";
    private static final String KEY_EXPIRES_AT = "expiresAt";
    private static final String KEY_STATUS = "status";
    private static final String KEY_REPLACE_LABELS = "replaceLabels";
    private static final String KEY_MERGE_LABELS = "mergeLabels";
    private static final String KEY_API_KEY_ID = "apiKeyId";

    // Status string constants
    private static final String STATUS_ACTIVE = "ACTIVE";
    private static final String STATUS_INACTIVE = "INACTIVE";

    // Private constructor - this is a static utility class
    private ApiKeyRequestBuilder() {
    }

    /// Converts CreateApiKeyRequest DTO to Apikey.CreateApiKeyRequest gRPC request.
    ///
    /// **Validation performed**:
    /// - Labels format validation
    /// - Timestamp format validation
    /// - UUID format validation (optional field)
    ///
    /// @param dto the REST API request DTO
    /// @return validated Apikey.CreateApiKeyRequest message
    /// @throws com.lanvivio.rest.validation.ValidationException if any validation errors occur
    public static Apikey.CreateApiKeyRequest fromCreateDto(CreateApiKeyRequest dto)
            throws com.lanvivio.rest.validation.ValidationException {
        // Errors are collected rather than thrown one by one, so the client sees every invalid
        // field in a single response.
        ValidationErrors errors = new ValidationErrors();
        Apikey.CreateApiKeyRequest.Builder builder = Apikey.CreateApiKeyRequest.newBuilder();

        // Process and validate labels
        if (dto.labels() != null && !dto.labels().isEmpty()) {
            try {
                // A protobuf map builder rejects entries such as null keys or values; that failure
                // is reported as a labels error instead of escaping.
                builder.putAllLabels(dto.labels());
            } catch (Exception e) {
                errors.add(KEY_LABELS, "Invalid labels format: " + e.getMessage());
            }
        }

        // Process and validate expiration timestamp
        if (dto.expiresAt() != null) {
            try {
                // expiresAt is epoch milliseconds, not seconds.
                Timestamp timestamp = convertMillisToTimestamp(dto.expiresAt());
                builder.setExpiresAt(timestamp);
            } catch (Exception e) {
                errors.add(KEY_EXPIRES_AT, "Invalid expiration timestamp: " + e.getMessage());
            }
        }
        
        // Process and validate optional API key ID
        if (!Strings.isNullOrEmpty(dto.apiKeyId())) {
            // Just validate the UUID format if provided
            extractUuidFromDto(dto.apiKeyId(), KEY_API_KEY_ID, /*required=*/false, errors)
                .ifPresent(builder::setApiKeyId);
        }

        // Throw validation exception if any errors were collected
        errors.throwIfPresent();

        // An apiKeyId that is only whitespace passes the emptiness check above but is treated as
        // absent, so no ID is set and no error is recorded.
        return builder.build();
    }

    /// Converts UpdateApiKeyRequest DTO and API key ID to Apikey.UpdateApiKeyRequest gRPC request.
    ///
    /// The API key ID is sourced from the URL path parameter and must be validated to ensure it is a valid UUID.
    ///
    /// **Validation performed**:
    /// - API key ID UUID format validation
    /// - Label loading strategy validation
    /// - Labels format validation
    ///
    /// @param dto the REST API request DTO
    /// @param apiKeyIdHex the API key ID from the URL path parameter
    /// @return validated Apikey.UpdateApiKeyRequest message
    /// @throws com.lanvivio.rest.validation.ValidationException if any validation errors occur
    public static Apikey.UpdateApiKeyRequest fromUpdateDto(UpdateApiKeyRequest dto, String apiKeyIdHex)
            throws com.lanvivio.rest.validation.ValidationException {
        ValidationErrors errors = new ValidationErrors();
        Apikey.UpdateApiKeyRequest.Builder builder = Apikey.UpdateApiKeyRequest.newBuilder();

        // Process and validate API key ID from path
        extractUuidFromDto(apiKeyIdHex, KEY_API_KEY_ID, /*required=*/true, errors)
            .ifPresent(builder::setApiKeyId);

        // Validate label loading strategy
        try {
            // The conflict is recorded under both field names, so each offending field is flagged
            // in the error response.
            dto.validateLabelStrategy();
        } catch (IllegalArgumentException e) {
            errors.add(KEY_REPLACE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
            errors.add(KEY_MERGE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
        }

        // Process and validate replace labels
        if (dto.replaceLabels() != null) {
            try {
                Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
                labelsBuilder.putAllLabels(dto.replaceLabels());
                builder.setReplaceLabels(labelsBuilder.build());
            } catch (Exception e) {
                errors.add(KEY_REPLACE_LABELS, "Invalid replace labels format: " + e.getMessage());
            }
        }
        // Process and validate merge labels
        else if (dto.mergeLabels() != null) {
            // mergeLabels is read only when replaceLabels is absent. When both are sent, the
            // conflict recorded above already makes the request fail.
            try {
                Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
                labelsBuilder.putAllLabels(dto.mergeLabels());
                builder.setMergeLabels(labelsBuilder.build());
            } catch (Exception e) {
                errors.add(KEY_MERGE_LABELS, "Invalid merge labels format: " + e.getMessage());
            }
        }

        // Process and validate API key status
        if (dto.status() != null) {
            // On bad input the conversion records an error and returns STATUS_UNSPECIFIED. That
            // value is never set, and the request is rejected below.
            Apikey.ApiKeyStatus status = convertToApiKeyStatus(dto.status(), errors);
            if (status != Apikey.ApiKeyStatus.STATUS_UNSPECIFIED) {
                builder.setStatus(status);
            }
        }

        // Throw validation exception if any errors were collected
        errors.throwIfPresent();

        return builder.build();
    }

    /// Converts API key ID from URL path to Apikey.DeleteApiKeyRequest gRPC request.
    ///
    /// **Validation performed**:
    /// - API key ID UUID format validation
    ///
    /// @param apiKeyIdHex the API key ID from the URL path parameter
    /// @return validated Apikey.DeleteApiKeyRequest message
    /// @throws com.lanvivio.rest.validation.ValidationException if any validation errors occur
    public static Apikey.DeleteApiKeyRequest fromDeleteDto(String apiKeyIdHex)
            throws com.lanvivio.rest.validation.ValidationException {
        ValidationErrors errors = new ValidationErrors();
        Apikey.DeleteApiKeyRequest.Builder builder = Apikey.DeleteApiKeyRequest.newBuilder();

        // Process and validate API key ID from path
        extractUuidFromDto(apiKeyIdHex, KEY_API_KEY_ID, /*required=*/true, errors)
            .ifPresent(builder::setApiKeyId);

        // Throw validation exception if any errors were collected
        errors.throwIfPresent();

        return builder.build();
    }

    /// Extracts and validates UUID from hex string in DTO.
    private static Optional<ByteString> extractUuidFromDto(
            String value, 
            String fieldName, 
            boolean required,
            ValidationErrors errors) {
        
        // Blank counts the same as missing. Only required fields turn that into an error; optional
        // ones are silently skipped.
        if (value == null || value.trim().isEmpty()) {
            if (required) {
                errors.add(fieldName, "Field is required");
            }
            return Optional.empty();
        }

        // Surrounding whitespace is tolerated because the value is trimmed before decoding.
        StatusOr<ByteString> uuidOr = convertHexToUuidBytes(value.trim());
        if (uuidOr.isNotOk()) {
            // Use static message for field-specific errors
            String fieldSpecificMessage = "Invalid UUID format";
            errors.add(fieldName, fieldSpecificMessage);
            return Optional.empty();
        }

        return Optional.of(uuidOr.getValue());
    }

    /// Converts hex UUID string to ByteString.
    private static StatusOr<ByteString> convertHexToUuidBytes(String hexUuid) {
        StatusOr<byte[]> bytesOr = UuidUtil.hexToBytes(hexUuid);
        if (bytesOr.isNotOk()) {
            return StatusOr.ofStatus(bytesOr.getStatus());
        }
        // copyFrom takes a copy of the decoded bytes.
        return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
    }

    /// Converts milliseconds since epoch to protobuf Timestamp.
    private static Timestamp convertMillisToTimestamp(long millis) {
        // Splits milliseconds into seconds and nanos, e.g. 1_500 ms becomes seconds 1 and nanos
        // 500_000_000.
        return Timestamp.newBuilder()
                .setSeconds(millis / 1000)
                .setNanos((int)((millis % 1000) * 1_000_000))
                .build();
    }


    /// Converts string status value to Apikey.ApiKeyStatus enum.
    ///
    /// Accepts "ACTIVE" and "INACTIVE", case-insensitive.
    private static Apikey.ApiKeyStatus convertToApiKeyStatus(String status, ValidationErrors errors) {
        // Empty or whitespace-only status is an error, not "leave unchanged"; only a null status
        // in the DTO skips the update.
        if (status == null || status.trim().isEmpty()) {
            errors.add(KEY_STATUS, "Status cannot be null or empty");
            return Apikey.ApiKeyStatus.STATUS_UNSPECIFIED;
        }

        // Case and surrounding whitespace are ignored, so " active " matches ACTIVE. Locale.ROOT
        // keeps the mapping locale-independent.
        String normalizedStatus = status.toUpperCase(Locale.ROOT).trim();
        
        Apikey.ApiKeyStatus apiKeyStatus;
        switch (normalizedStatus) {
            case STATUS_ACTIVE:
                apiKeyStatus = Apikey.ApiKeyStatus.ACTIVE;
                break;
            case STATUS_INACTIVE:
                apiKeyStatus = Apikey.ApiKeyStatus.INACTIVE;
                break;
            // Any other value is rejected, including names of other enum constants such as
            // STATUS_UNSPECIFIED.
            default:
                errors.add(KEY_STATUS, "Invalid status. Must be ACTIVE or INACTIVE");
                return Apikey.ApiKeyStatus.STATUS_UNSPECIFIED;
        }
        
        return apiKeyStatus;
    }
}
