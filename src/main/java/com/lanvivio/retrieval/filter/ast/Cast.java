package com.lanvivio.retrieval.filter.ast;

/**
 * SQL cast expression. The target type is held as a normalized {@link TypeSpec}.
 */
public record Cast(Expr expression, TypeSpec type) implements Expr {
    /**
     * The visitor, not this node, decides how the target type is rendered.
     */
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitCast(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitCast(this);
    }
}
