/*
 * Pairs a space ID with an optional filter expression that vector search applies within that
 * space. Construction guarantees a non-null ID and a non-null Optional.
 */
package com.lanvivio.retrieval.vector;

import com.lanvivio.retrieval.filter.ast.Expr;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents a space ID along with an optional filter expression to be applied during vector search.
 * This allows filters to be applied at the embedder table level instead of to the final results,
 * improving performance for complex filters.
 *
 * @param spaceId The unique identifier of the space to search within
 * @param filterAst An optional filter expression to apply during the vector search
 */
public record SpaceFilter(UUID spaceId, Optional<Expr> filterAst) {
    
    /**
     * Creates a new SpaceFilter; a null filter is treated as no filter.
     *
     * @param spaceId The unique identifier of the space to search within
     */
    public SpaceFilter {
        // A missing space ID fails at construction with a NullPointerException whose message names
        // the field.
        Objects.requireNonNull(spaceId, "spaceId");
        // Turns a null Optional into an empty one, so filterAst() can always be used with
        // isPresent or map without a null check.
        filterAst = (filterAst == null) ? Optional.empty() : filterAst;
    }
    
    /**
     * Creates a new SpaceFilter with the given space ID and no filter.
     *
     * @param spaceId The unique identifier of the space to search within
     * @return A new SpaceFilter instance
     */
    public static SpaceFilter withoutFilter(UUID spaceId) {
        return new SpaceFilter(spaceId, Optional.empty());
    }
    
    /**
     * Creates a new SpaceFilter with the given space ID and filter expression.
     *
     * @param spaceId The unique identifier of the space to search within
     * @param filterAst The filter expression to apply during the vector search
     * @return A new SpaceFilter instance
     */
    public static SpaceFilter withFilter(UUID spaceId, Expr filterAst) {
        // Optional.of throws on a null expression, so callers with no filter must use
        // withoutFilter.
        return new SpaceFilter(spaceId, Optional.of(filterAst));
    }
}
