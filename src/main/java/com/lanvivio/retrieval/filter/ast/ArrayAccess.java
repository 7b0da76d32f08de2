package com.lanvivio.retrieval.filter.ast;

/**
 * Represents array subscript access: array[index].
 * Accesses an element within an array by integer index.
 */
public record ArrayAccess(Expr array, Expr index) implements Expr {
    /**
     * Chained subscripts nest, so a[1][2] becomes ArrayAccess(ArrayAccess(a, 1), 2).
     */
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitArrayAccess(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitArrayAccess(this);
    }
}
