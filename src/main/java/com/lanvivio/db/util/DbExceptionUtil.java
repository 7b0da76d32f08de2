package com.lanvivio.db.util;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;

import java.sql.SQLException;
import java.util.Optional;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.postgresql.util.ServerErrorMessage;

/**
 * Utility class for handling database exceptions and converting them to Status values.
 */
public final class DbExceptionUtil {

    private DbExceptionUtil() {
        // Utility class, no instantiation
    }

    /**
     * Converts a SQLException to a Status.
     *
     * @param e the SQLException to convert
     * @return Status appropriate for the SQLException
     */
    public static Status toStatus(SQLException e) {
        // Handle PostgreSQL-specific exceptions
        if (e instanceof PSQLException psqlException) {
            // PostgreSQL errors get SQLSTATE-specific statuses. Any other SQLException becomes an
            // internal status.
            return handlePSQLException(psqlException);
        }

        // Default database error handling
        return Status.internal("Database error: " + e.getMessage(), e);
    }

    /**
     * Converts a SQLException to a StatusOr error result.
     *
     * @param e the SQLException to convert
     * @param <T> the type for the StatusOr (doesn't matter since it's an error)
     * @return StatusOr with appropriate Status error
     */
    public static <T> StatusOr<T> toStatusOr(SQLException e) {
        // The result is always an error, so T can be anything the caller needs.
        return StatusOr.ofStatus(toStatus(e));
    }

    /**
     * Maps unique, foreign-key, not-null and check violations by SQLSTATE. Every other state falls
     * through to an internal status that keeps the exception as its cause.
     */
    private static Status handlePSQLException(PSQLException e) {
        String sqlState = e.getSQLState();
        ServerErrorMessage serverError = e.getServerErrorMessage();

        // Handle unique constraint violation (duplicate entry)
        if (PSQLState.UNIQUE_VIOLATION.getState().equals(sqlState)) {
            // The server message can be absent, in which case the status text names the constraint
            // as "unknown".
            final String constraintName = serverError != null ?
                serverError.getConstraint() : "unknown";

            return Status.alreadyExists(String.format(
                "Duplicate entry (constraint: %s)", constraintName));
        }

        // Handle foreign key constraint violation
        if (PSQLState.FOREIGN_KEY_VIOLATION.getState().equals(sqlState)) {
            final String constraintName = serverError != null ?
                serverError.getConstraint() : "unknown";

            // A foreign key violation depends on which rows exist at the time, so it maps to
            // failedPrecondition rather than invalidArgument.
            return Status.failedPrecondition(String.format(
                "Foreign key constraint violation: %s", constraintName));
        }

        // Handle NOT NULL constraint violation
        if (PSQLState.NOT_NULL_VIOLATION.getState().equals(sqlState)) {
            // NOT NULL violations are reported by column, not by constraint.
            final String columnName = serverError != null ?
                serverError.getColumn() : "unknown";

            return Status.invalidArgument(String.format(
                "Required field is null: %s", columnName));
        }

        // Handle CHECK constraint violation
        if (PSQLState.CHECK_VIOLATION.getState().equals(sqlState)) {
            final String constraintName = serverError != null ?
                serverError.getConstraint() : "unknown";

            return Status.invalidArgument(String.format(
                "Check constraint violation: %s", constraintName));
        }

        // Default database error
        return Status.internal("Database error: " + e.getMessage(), e);
    }

    /**
     * Checks whether a SQLException is a unique constraint violation.
     *
     * @param e the SQLException to check
     * @return true if the exception is a duplicate entry (unique violation)
     */
    public static boolean isUniqueViolation(SQLException e) {
        if (e instanceof PSQLException psqlException) {
            return PSQLState.UNIQUE_VIOLATION.getState().equals(psqlException.getSQLState());
        }
        return false;
    }

    /**
     * Extracts the constraint name from a SQLException if available.
     *
     * @param e the SQLException to extract constraint name from
     * @return the constraint name, or empty if not available
     */
    public static Optional<String> getConstraintName(SQLException e) {
        // Yields empty for non-PostgreSQL exceptions, for a missing server message, and for a
        // message with no constraint name.
        if (e instanceof PSQLException psqlException) {
            final ServerErrorMessage serverError = psqlException.getServerErrorMessage();
            if (serverError == null) {
                return Optional.empty();
            }
            final String constraintName = serverError.getConstraint();
            return Optional.ofNullable(constraintName);
        }
        return Optional.empty();
    }

    /**
     * Checks if a SQLException is a unique constraint violation on a specific constraint.
     *
     * @param e the SQLException to check
     * @param constraintName the name of the constraint to check for
     * @return true if the exception is a unique violation on the specified constraint
     */
    public static boolean isUniqueViolationOnConstraint(SQLException e, String constraintName) {
        // The state is checked first so that a constraint name from another error kind, such as a
        // foreign key violation, never counts as a match.
        if (!isUniqueViolation(e)) {
            return false;
        }
        return getConstraintName(e)
                .filter(constraintName::equals)
                .isPresent();
    }
}
