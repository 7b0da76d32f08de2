/*
 * Node for a constant value, tagged with a LiteralType so visitors can branch on the kind without
 * checking the Java class of value; each factory pairs one Java type with its tag.
 */
package com.lanvivio.retrieval.filter.ast;

/**
 * Literal values: numbers, strings, booleans and null.
 */
public record Literal(Object value, Literal.LiteralType type) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitLiteral(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitLiteral(this);
    }

    public enum LiteralType {
        STRING,
        NUMBER,
        BOOLEAN,
        NULL
    }

    // Factory methods for common literal types
    public static Literal string(String value) {
        return new Literal(value, LiteralType.STRING);
    }

    public static Literal number(Number value) {
        return new Literal(value, LiteralType.NUMBER);
    }

    public static Literal bool(Boolean value) {
        return new Literal(value, LiteralType.BOOLEAN);
    }

    public static Literal nullValue() {
        return new Literal(null, LiteralType.NULL);
    }

    /**
     * Returns null rather than the text "null" when value is null; numbers and booleans come back
     * in their toString form, so a number literal holding 3.5 gives "3.5".
     */
    public String asString() {
        return value != null ? value.toString() : null;
    }

    public boolean isNumeric() {
        return type == LiteralType.NUMBER;
    }

    public boolean isBoolean() {
        return type == LiteralType.BOOLEAN;
    }

    public boolean isNull() {
        return type == LiteralType.NULL;
    }
}
