/*
 * Leaf node for CURRENT_DATE that holds no state; both accept methods dispatch straight to
 * visitCurrentDate.
 */
package com.lanvivio.retrieval.filter.ast;

/**
 * CURRENT_DATE node (no arguments).
 */
public final class CurrentDate implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitCurrentDate(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitCurrentDate(this);
    }
}
