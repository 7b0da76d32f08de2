package com.lanvivio.rest.validation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Thrown when request validation fails.
 *
 * <p>Validation errors are collected and returned as a JSON array in the format:
 * {"errors": [{"field": "fieldName", "message": "error description"}]}
 */
public class ValidationException extends Exception {

    private final List<ValidationError> errors;

    /**
     * Create validation exception with error list.
     *
     * @param errors list of validation errors
     */
    public ValidationException(List<ValidationError> errors) {
        // The message summarizes the list. No errors gives "Validation failed", one gives "field:
        // message", and three give "Validation failed with 3 errors".
        super(formatMessage(errors));
        // The list is kept as passed, with no copy. The single-error constructor passes an
        // immutable List.of.
        this.errors = errors;
    }

    /**
     * Create validation exception with single error.
     *
     * @param field field name that failed validation
     * @param message error message
     */
    public ValidationException(String field, String message) {
        this(List.of(new ValidationError(field, message)));
    }

    /**
     * Get the validation errors.
     *
     * @return list of validation errors
     */
    public List<ValidationError> getErrors() {
        return errors;
    }

    /**
     * Convert to a JSON-serializable response object.
     *
     * @return response with "errors" array
     */
    public ValidationErrorResponse toJson() {
        // Serializes to {"errors":[{"field":...,"message":...}]} through the JsonProperty names.
        return new ValidationErrorResponse(errors);
    }

    /**
     * This is static and takes the list as a parameter because it runs inside the super call,
     * before the errors field is set.
     */
    private static String formatMessage(List<ValidationError> errors) {
        if (errors.isEmpty()) {
            return "Validation failed";
        }
        if (errors.size() == 1) {
            ValidationError error = errors.get(0);
            return error.field() + ": " + error.message();
        }
        return "Validation failed with " + errors.size() + " errors";
    }

    /**
     * Individual validation error with field and message.
     */
    public record ValidationError(
            @JsonProperty("field") String field,
            @JsonProperty("message") String message
    ) {}

    /**
     * JSON response wrapper for validation errors.
     */
    public record ValidationErrorResponse(
            @JsonProperty("errors") List<ValidationError> errors
    ) {}

}
