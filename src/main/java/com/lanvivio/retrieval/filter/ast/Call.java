package com.lanvivio.retrieval.filter.ast;

import java.util.List;

/**
 * Function call: name(arg1, arg2, ...)
 * 
 * <p>Also used for the JSONPath functions (VAL, EXISTS).
 */
public record Call(String name, List<Expr> arguments) implements Expr {
    @Override
    public <T> T accept(ExprVisitor<T> visitor) {
        return visitor.visitCall(this);
    }

    @Override
    public void accept(ExprVoidVisitor visitor) {
        visitor.visitCall(this);
    }

    /**
     * Whether this call's name matches the given function name, ignoring case.
     */
    public boolean isFunction(String functionName) {
        // Case-insensitive, so "VAL", "val" and "Val" all match the name "val".
        return name.equalsIgnoreCase(functionName);
    }

    /**
     * Returns the only argument of this call.
     * 
     * @throws IllegalStateException if the call does not have exactly one argument
     */
    public Expr singleArgument() {
        // Zero arguments and two or more arguments are both rejected here.
        if (arguments.size() != 1) {
            throw new IllegalStateException("Expected exactly 1 argument, got " + arguments.size());
        }
        return arguments.get(0);
    }

    /**
     * Whether this call is one of the JSONPath functions (VAL, EXISTS).
     */
    public boolean isJsonPathFunction() {
        // Only the name is checked; the argument count is not validated here.
        return isFunction("val") || isFunction("exists");
    }
}
