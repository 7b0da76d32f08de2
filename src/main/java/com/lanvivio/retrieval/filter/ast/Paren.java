/*
 * Keeps explicit parentheses as their own node, so visitors can see and reproduce the grouping
 * from the source.
 */
package com.lanvivio.retrieval.filter.ast;

/**
 * Parenthesized expression: (expr)
 */
public record Paren(Expr inner) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitParen(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitParen(this);
    }
}
