package com.lanvivio.retrieval.filter.ast;

/**
 * CHAR_LENGTH/CHARACTER_LENGTH and LENGTH function calls.
 * 
 * @param value The expression to get length of
 * @param usingCharacters true for CHAR_LENGTH/CHARACTER_LENGTH,
 *                       false for LENGTH
 */
public record CharLength(Expr value, boolean usingCharacters) implements Expr {
    /**
     * Visitors must check usingCharacters to tell LENGTH from CHAR_LENGTH; the node type is
     * shared.
     */
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitCharLength(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitCharLength(this);
    }
}
