/*
 * Leaf node for CURRENT_TIME with an optional precision, which visitors read through precision()
 * after dispatch via visitCurrentTime.
 */
package com.lanvivio.retrieval.filter.ast;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * CURRENT_TIME node with optional precision parameter.
 */
public final class CurrentTime implements Expr {
    /**
     * Null means no precision was given, and the constructor does no range check, so any Integer
     * is kept.
     */
    private final @Nullable Integer precision;

    public CurrentTime(@Nullable Integer precision) {
        this.precision = precision;
    }

    public Optional<Integer> precision() {
        return Optional.ofNullable(precision);
    }

    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitCurrentTime(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitCurrentTime(this);
    }
}
