package com.lanvivio.retrieval.filter.ast;

import java.util.List;

/**
 * Represents an array literal expression.
 * Can be a simple list [expr1, expr2, ...] or nested lists for multi-dimensional arrays.
 */
public record ArrayLiteral(List<Expr> elements) implements Expr {
    /**
     * Elements may themselves be ArrayLiteral nodes, and the list is empty for [].
     */
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitArrayLiteral(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitArrayLiteral(this);
    }
}
