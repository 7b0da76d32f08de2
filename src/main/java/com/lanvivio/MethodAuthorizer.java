/*
 * Holds full method names added through chainable allowMethod calls and reports whether a given
 * name was added; matching is exact.
 */
package com.lanvivio;

import java.util.HashSet;
import java.util.Set;

public class MethodAuthorizer {
    private final Set<String> allowedMethods = new HashSet<>();

    public MethodAuthorizer allowMethod(String fullMethodName) {
        allowedMethods.add(fullMethodName);
        return this;
    }

    public boolean isMethodAllowed(String fullMethodName) {
        return allowedMethods.contains(fullMethodName);
    }
}
