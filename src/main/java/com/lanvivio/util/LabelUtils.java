package com.lanvivio.util;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Utility helpers for working with label maps and label selectors.
 *
 * <p>Centralizes selector matching semantics so that callers across the
 * codebase behave consistently.</p>
 *
 * <h2>Null Handling Contract</h2>
 *
 * <p>{@code selectors=null} or empty selectors match any resource and return
 * {@code true}. Non-empty selectors perform real matching; with {@code labels=null}
 * they never match.</p>
 */
public final class LabelUtils {

    private LabelUtils() {
        // utility class
    }

    /**
     * Determine whether the given resource labels satisfy the provided selector map.
     *
     * <p>When {@code selectors} is {@code null} or empty, every resource is considered
     * to match. Otherwise every {@code key=value} entry in the selector
     * must match the corresponding label on the resource.</p>
     *
     * @param labels map of labels defined on the resource (may be {@code null})
     * @param selectors map of label selectors supplied by the caller (may be {@code null})
     * @return {@code true} if the labels satisfy the selectors; {@code false} otherwise
     */
    public static boolean matchesLabelSelectors(@Nullable Map<String, String> labels,
                                                @Nullable Map<String, String> selectors) {
        // A null or empty selector map matches everything, even when labels is null, while a
        // non-empty selector never matches null labels.
        if (labels == null || selectors == null || selectors.isEmpty()) {
            return selectors == null || selectors.isEmpty();
        }

        // Keys and values must match exactly. Labels not named in the selector are ignored, so
        // {env=prod, team=a} matches {env=prod}.
        for (Map.Entry<String, String> selector : selectors.entrySet()) {
            String key = selector.getKey();
            String value = selector.getValue();
            if (!labels.containsKey(key) || !labels.get(key).equals(value)) {
                return false;
            }
        }

        return true;
    }
}
