/*
 * Node for IS NULL and IS NOT NULL, where negated true means IS NOT NULL; the isNull and isNotNull
 * factories set that flag for callers.
 */
package com.lanvivio.retrieval.filter.ast;

/**
 * IS NULL/IS NOT NULL unary predicate.
 */
public record IsNull(Expr operand, boolean negated) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitIsNull(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitIsNull(this);
    }

    public static IsNull isNull(Expr operand) {
        return new IsNull(operand, false);
    }

    public static IsNull isNotNull(Expr operand) {
        return new IsNull(operand, true);
    }
}
