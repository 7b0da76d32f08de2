package com.lanvivio.retrieval.filter.ast;

/**
 * Base interface for all expression nodes in the SQL filter AST.
 */
public interface Expr {
    /**
     * Accept method for visitor pattern implementation.
     * 
     * @param visitor The visitor to accept
     * @param <T> The return type of the visitor
     * @return The result of the visitor operation
     */
    <T> T accept(ExprVisitor<T> visitor);
    
    /**
     * Accept method for void visitor pattern implementation.
     * 
     * @param visitor The void visitor to accept
     */
    void accept(ExprVoidVisitor visitor);
    
    /**
     * Get a pretty-printed representation of this expression for debugging.
     * 
     * @return Pretty-printed string representation
     */
    default String toPrettyString() {
        // Every node gets the same debug format through AstPrinter; the output is for debugging.
        return AstPrinter.toString(this);
    }
}
