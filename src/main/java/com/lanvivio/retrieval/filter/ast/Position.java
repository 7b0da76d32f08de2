/*
 * Node for POSITION(substring IN value); both operands are kept in that order and reached through
 * visitPosition.
 */
package com.lanvivio.retrieval.filter.ast;

/**
 * POSITION(substring IN value) expression.
 */
public record Position(Expr substring, Expr value) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitPosition(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitPosition(this);
    }
}
