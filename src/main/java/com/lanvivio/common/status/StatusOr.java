/*
 * Lets database helpers return failures instead of throwing them. Callers test isOk or isNotOk
 * before calling getValue, which throws on a non-OK status. map chains further steps and carries
 * the status forward unchanged.
 */
package com.lanvivio.common.status;

import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Either a value (with an OK status) or a non-OK {@link Status}.
 */
public final class StatusOr<T> {
    private final Status status;
    private final @Nullable T value;

    private StatusOr(Status status, @Nullable T value) {
        // The status must never be null, but the value may be null even when the status is OK.
        this.status = Objects.requireNonNull(status);
        this.value = value;
    }

    public static <T> StatusOr<T> ofValue(T value) {
        return new StatusOr<>(Status.ok(), value);
    }

    public static <T> StatusOr<T> ofStatus(Status status) {
        return new StatusOr<>(status, null);
    }

    /** An INTERNAL status carrying the exception's message and the exception as its cause. */
    public static <T> StatusOr<T> ofException(Throwable e) {
        // Example: a NullPointerException with no message becomes an INTERNAL status whose message
        // is the exception's class name, "java.lang.NullPointerException".
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        return new StatusOr<>(Status.internal(message, e), null);
    }

    public boolean isOk() {
        return status.isOk();
    }

    public boolean isNotOk() {
        return !status.isOk();
    }

    public Status getStatus() {
        return status;
    }

    /** The value; throws IllegalStateException when the status is not OK. */
    @SuppressWarnings("NullAway")
    public T getValue() {
        if (!status.isOk()) {
            throw new IllegalStateException("No value: " + status);
        }
        return value;
    }

    @SuppressWarnings("NullAway")
    public T getOrDefault(T fallback) {
        // On OK this returns the stored value even when that value is null; the fallback is used
        // only when the status is not OK.
        return status.isOk() ? value : fallback;
    }

    public <U> StatusOr<U> map(Function<? super T, ? extends U> f) {
        // f runs only on an OK result; a non-OK status is passed on under the new type without
        // calling f.
        return status.isOk() ? ofValue(f.apply(getValue())) : ofStatus(status);
    }

    @Override
    public String toString() {
        return status.isOk() ? "StatusOr{" + value + "}" : "StatusOr{" + status + "}";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Two results are equal only when both their statuses and their values are equal.
        return obj instanceof StatusOr<?> other
                && status.equals(other.status)
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, value);
    }
}
