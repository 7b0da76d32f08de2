/*
 * Node for SUBSTRING with a required value and an optional start and length, stored as nullable
 * fields and handed to visitors as Optionals.
 */
package com.lanvivio.retrieval.filter.ast;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * SUBSTRING(value FROM start [FOR length]) expression.
 */
public final class Substring implements Expr {
    private final Expr value;
    /**
     * Null when no FROM part was given; the constructor still accepts a length when from is null.
     */
    private final @Nullable Expr from;
    private final @Nullable Expr length;

    public Substring(Expr value, @Nullable Expr from, @Nullable Expr length) {
        this.value = value;
        this.from = from;
        this.length = length;
    }

    public Expr value() {
        return value;
    }

    public Optional<Expr> from() {
        return Optional.ofNullable(from);
    }

    public Optional<Expr> length() {
        return Optional.ofNullable(length);
    }

    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitSubstring(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitSubstring(this);
    }
}
