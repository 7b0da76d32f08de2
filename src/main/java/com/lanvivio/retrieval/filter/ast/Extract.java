/*
 * Node for EXTRACT; the field name is kept as an unchecked raw string, and the source expression
 * is reached through visitExtract.
 */
package com.lanvivio.retrieval.filter.ast;

/**
 * EXTRACT(field FROM expression) node representing date/time extraction.
 */
public record Extract(String field, Expr expression) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitExtract(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitExtract(this);
    }
}
