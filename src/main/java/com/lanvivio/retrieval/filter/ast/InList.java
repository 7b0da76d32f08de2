/*
 * Node for IN and NOT IN tests, where negated true means NOT IN; the in and notIn factories set
 * that flag so callers need not pass a bare boolean.
 */
package com.lanvivio.retrieval.filter.ast;

import java.util.List;

/**
 * IN / NOT IN list expressions.
 */
public record InList(Expr operand, List<Expr> values, boolean negated) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitInList(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitInList(this);
    }

    public static InList in(Expr operand, List<Expr> values) {
        return new InList(operand, values, false);
    }

    public static InList notIn(Expr operand, List<Expr> values) {
        return new InList(operand, values, true);
    }
}
