package com.lanvivio.rest.validation;

import com.google.errorprone.annotations.FormatMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation error container.
 *
 * <p>Collects multiple validation errors before throwing.
 *
 * <p>Example usage:
 * <pre>
 * ValidationErrors errors = new ValidationErrors();
 * if (spaceId == null || spaceId.isEmpty()) {
 *     errors.add("spaceId", "required");
 * }
 * if (chunkingStrategy == null) {
 *     errors.add("chunkingStrategy", "required");
 * }
 * errors.throwIfPresent();
 * </pre>
 */
public class ValidationErrors {

    /**
     * Insertion order is kept, so errors are reported in the order they were added.
     */
    private final List<ValidationException.ValidationError> errors = new ArrayList<>();

    /**
     * Add a validation error.
     *
     * @param field field name
     * @param message error message
     */
    public void add(String field, String message) {
        // A two-argument call resolves here rather than to the varargs overload, so a message
        // containing '%' is stored verbatim.
        errors.add(new ValidationException.ValidationError(field, message));
    }

    /**
     * Add a validation error with formatted message.
     *
     * @param field field name
     * @param messageFormat message format template
     * @param args format arguments
     */
    @FormatMethod
    public void add(String field, String messageFormat, Object... args) {
        add(field, String.format(messageFormat, args));
    }

    /**
     * Check if any errors have been collected.
     *
     * @return true if validation errors exist
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Throw ValidationException if errors exist.
     *
     * @throws ValidationException if validation errors exist
     */
    public void throwIfPresent() throws ValidationException {
        if (hasErrors()) {
            // A copy is thrown, so a later add or clear on this collector does not change the
            // exception's list.
            throw new ValidationException(new ArrayList<>(errors));
        }
    }

    /**
     * Get all collected errors.
     *
     * @return list of validation errors
     */
    public List<ValidationException.ValidationError> getErrors() {
        // Returns a copy; changing it does not affect the collected errors.
        return new ArrayList<>(errors);
    }

    /**
     * Clear all errors.
     */
    public void clear() {
        // Lets one collector be reused after a check.
        errors.clear();
    }
}
