package com.lanvivio.retrieval.filter.ast;

/**
 * Unary expressions: -expr, +expr, NOT expr
 */
public record Unary(Unary.UnaryOp operator, Expr operand) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitUnary(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitUnary(this);
    }

    /**
     * Unary operator enumeration.
     */
    public enum UnaryOp {
        /**
         * The symbol is the SQL spelling; NOT is a keyword, unlike the two sign symbols.
         */
        PLUS("+"),
        MINUS("-"),
        NOT("NOT");

        private final String symbol;

        UnaryOp(String symbol) {
            this.symbol = symbol;
        }

        public String symbol() {
            return symbol;
        }

        /**
         * Whether this is an arithmetic unary operator (+ or -).
         */
        public boolean isArithmetic() {
            // Exactly one of isArithmetic and isLogical is true for each constant.
            return this == PLUS || this == MINUS;
        }

        /**
         * Whether this is a logical unary operator (NOT).
         */
        public boolean isLogical() {
            // Only NOT counts as logical; a constant added later must be added to one of these
            // checks.
            return this == NOT;
        }
    }
}
