/*
 * Node for TRIM, where the side, the character to strip and the source value are kept apart; the
 * first two may be absent and come back as Optionals.
 */
package com.lanvivio.retrieval.filter.ast;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * TRIM([spec] [char] FROM value) expression.
 */
public final class Trim implements Expr {
    /**
     * Null when no LEADING, TRAILING or BOTH keyword was given; the node itself picks no default.
     */
    private final @Nullable TrimSpec spec;
    private final @Nullable Expr trimChar;
    private final Expr value;

    public Trim(@Nullable TrimSpec spec, @Nullable Expr trimChar, Expr value) {
        this.spec = spec;
        this.trimChar = trimChar;
        this.value = value;
    }

    public Optional<TrimSpec> spec() {
        return Optional.ofNullable(spec);
    }

    public Optional<Expr> trimChar() {
        return Optional.ofNullable(trimChar);
    }

    public Expr value() {
        return value;
    }

    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitTrim(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitTrim(this);
    }
}
