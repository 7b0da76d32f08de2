package com.lanvivio.retrieval.filter.ast;

/**
 * Void visitor interface for side-effect operations on the expression AST.
 */
public interface ExprVoidVisitor {
    
    /**
     * Visit a binary expression.
     */
    void visitBinary(Binary expr);
    
    /**
     * Visit a unary expression.
     */
    void visitUnary(Unary expr);
    
    /**
     * Visit a function call.
     */
    void visitCall(Call expr);
    
    /**
     * Visit a literal value.
     */
    void visitLiteral(Literal expr);
    
    /**
     * Visit a parenthesized expression.
     */
    void visitParen(Paren expr);

    /**
     * Visit an IS NULL/IS NOT NULL expression.
     */
    void visitIsNull(IsNull expr);

    /**
     * Visit an IN/NOT IN list expression.
     */
    void visitInList(InList expr);

    /**
     * Visit a cast expression.
     */
    void visitCast(Cast expr);

    /**
     * Visit an EXTRACT function call.
     */
    void visitExtract(Extract expr);

    /**
     * Visit a CURRENT_DATE keyword expression.
     */
    void visitCurrentDate(CurrentDate expr);

    /**
     * Visit a CURRENT_TIME keyword expression.
     */
    void visitCurrentTime(CurrentTime expr);

    /**
     * Visit a CHAR_LENGTH/LENGTH function call.
     */
    void visitCharLength(CharLength expr);

    /**
     * Visit a SUBSTRING function call.
     */
    void visitSubstring(Substring expr);

    /**
     * Visit a POSITION(substring IN value) function call.
     */
    void visitPosition(Position expr);

    /**
     * Visit a TRIM function call.
     */
    void visitTrim(Trim expr);

    /**
     * Visit an array literal expression.
     */
    void visitArrayLiteral(ArrayLiteral expr);

    /**
     * Visit an array access expression.
     */
    void visitArrayAccess(ArrayAccess expr);
}
