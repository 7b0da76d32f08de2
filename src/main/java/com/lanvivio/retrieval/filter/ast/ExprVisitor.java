package com.lanvivio.retrieval.filter.ast;

/**
 * Visitor interface for traversing the expression AST.
 * 
 * @param <T> The return type of the visitor operations
 */
public interface ExprVisitor<T> {
    
    /**
     * Visit a binary expression (e.g., a + b, x = y).
     */
    T visitBinary(Binary expr);
    
    /**
     * Visit a unary expression (e.g., -x, NOT flag).
     */
    T visitUnary(Unary expr);
    
    /**
     * Visit a function call (e.g., VAL('path'), EXISTS('field')).
     */
    T visitCall(Call expr);
    
    /**
     * Visit a literal value (numbers, strings, booleans, null).
     */
    T visitLiteral(Literal expr);
    
    /**
     * Visit a parenthesized expression.
     */
    T visitParen(Paren expr);

    /**
     * Visit an IS NULL/IS NOT NULL unary predicate.
     */
    T visitIsNull(IsNull expr);

    /**
     * Visit an IN/NOT IN list predicate.
     */
    T visitInList(InList expr);

    /**
     * Visit a cast expression.
     */
    T visitCast(Cast expr);

    /**
     * Visit a standard SQL EXTRACT function call.
     */
    T visitExtract(Extract expr);

    /**
     * Visit a CURRENT_DATE keyword expression.
     */
    T visitCurrentDate(CurrentDate expr);

    /**
     * Visit a CURRENT_TIME keyword expression with optional precision.
     */
    T visitCurrentTime(CurrentTime expr);

    /**
     * Visit a CHAR_LENGTH/CHARACTER_LENGTH/LENGTH function call.
     */
    T visitCharLength(CharLength expr);

    /**
     * Visit a SUBSTRING function call.
     */
    T visitSubstring(Substring expr);

    /**
     * Visit a POSITION(substring IN value) function call.
     */
    T visitPosition(Position expr);

    /**
     * Visit a TRIM function call.
     */
    T visitTrim(Trim expr);

    /**
     * Visit an array literal expression.
     */
    T visitArrayLiteral(ArrayLiteral expr);

    /**
     * Visit an array access expression.
     */
    T visitArrayAccess(ArrayAccess expr);
}
