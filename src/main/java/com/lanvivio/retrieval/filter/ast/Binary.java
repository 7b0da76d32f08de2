/*
 * A filter syntax tree node pairing one operator with two operand expressions, handed to visitors
 * through two accept overloads: one that returns a value and one for side effects only. The
 * operator's predicates let consumers classify it by group without listing constants themselves.
 */
package com.lanvivio.retrieval.filter.ast;

/**
 * Binary expressions: logical (AND, OR), comparisons, array comparisons, string concatenation and
 * arithmetic.
 */
public record Binary(Binary.BinaryOp operator, Expr left, Expr right) implements Expr {
    /**
     * Double dispatch: the visitor chooses its handling by being called back on its
     * Binary-specific method, so every visitor must provide visitBinary.
     */
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitBinary(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitBinary(this);
    }

    /**
     * Binary operator enumeration. Each constant belongs to exactly one of the groups below.
     */
    public enum BinaryOp {
        /**
         * A new constant must be added to exactly one of the five predicates below, or no group
         * will claim it and consumers branching on the predicates will not handle it.
         */
        OR,
        AND,
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        LESS_EQUAL,
        GREATER_THAN,
        GREATER_EQUAL,
        LIKE,
        NOT_LIKE,
        ILIKE,
        NOT_ILIKE,
        IN,
        CONTAINS,
        OVERLAPS,
        CONCAT,
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE,
        MODULO;

        /**
         * Whether this is an arithmetic operator (+, -, *, /, %).
         */
        public boolean isArithmetic() {
            return this == ADD || this == SUBTRACT || this == MULTIPLY || this == DIVIDE || this == MODULO;
        }

        /**
         * Whether this is a scalar comparison, including the LIKE/ILIKE pattern matches.
         */
        public boolean isComparison() {
            // The LIKE family counts as a comparison, so a consumer checking isComparison handles
            // pattern matches together with equality and ordering; the array operators are not
            // included.
            return switch (this) {
                case EQUAL, NOT_EQUAL, LESS_THAN, LESS_EQUAL, GREATER_THAN, GREATER_EQUAL,
                        LIKE, NOT_LIKE, ILIKE, NOT_ILIKE -> true;
                default -> false;
            };
        }

        /**
         * Whether this is a logical operator (AND, OR).
         */
        public boolean isLogical() {
            return this == AND || this == OR;
        }

        /**
         * Whether this is string concatenation (||).
         */
        public boolean isConcat() {
            return this == CONCAT;
        }

        /**
         * Whether this compares against an array value (IN, CONTAINS, OVERLAPS).
         */
        public boolean isArrayComparison() {
            return this == IN || this == CONTAINS || this == OVERLAPS;
        }
    }
}
