package com.lanvivio.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Utility for computing Levenshtein edit distance between strings.
 * Optimized two-row dynamic programming with optional early termination when exceeding a max distance.
 */
public final class Levenshteins {
    private Levenshteins() {}

    /** Compute the full Levenshtein distance without early termination. */
    public static int distance(CharSequence a, CharSequence b) {
        return distance(a, b, -1);
    }

    /**
     * Compute Levenshtein distance with early termination. If the distance exceeds maxDistance (when >=0),
     * returns -1 to indicate early termination.
     * Handles arbitrary Unicode via code points (no supplementary split).
     */
    public static int distance(CharSequence a, CharSequence b, int maxDistance) {
        if (a == null || b == null) throw new NullPointerException("a/b");
        // Identical content returns 0 before any code-point arrays are built.
        if (a == b || a.toString().contentEquals(b)) return 0;

        // Working on code points makes a surrogate pair one character, so an emoji against a
        // letter costs 1, not 2.
        int[] s = a.toString().codePoints().toArray();
        int[] t = b.toString().codePoints().toArray();
        int m = s.length;
        int n = t.length;

        // Edge cases
        if (m == 0) return (maxDistance >= 0 && n > maxDistance) ? -1 : n;
        if (n == 0) return (maxDistance >= 0 && m > maxDistance) ? -1 : m;

        // Quick length-diff short-circuit when early-terminating
        int lenDiff = Math.abs(m - n);
        // The distance is at least the length difference, so "ab" against "abcdef" with
        // maxDistance 3 returns -1 without filling any rows.
        if (maxDistance >= 0 && lenDiff > maxDistance) return -1;

        // Ensure rows correspond to the shorter string for memory efficiency
        if (n > m) {
            // swap
            int[] tmpArr = s; s = t; t = tmpArr;
            int tmp = m; m = n; n = tmp;
        }

        // DP two-row
        int[] prev = new int[n + 1];
        int[] curr = new int[n + 1];
        // After the swap, t is the shorter string, so each row holds only its length plus one.
        for (int j = 0; j <= n; j++) prev[j] = j;

        for (int i = 1; i <= m; i++) {
            curr[0] = i;
            int minInRow = curr[0];
            int sc = s[i - 1];
            for (int j = 1; j <= n; j++) {
                int cost = (sc == t[j - 1]) ? 0 : 1;
                int del = prev[j] + 1;       // deletion
                int ins = curr[j - 1] + 1;   // insertion
                int sub = prev[j - 1] + cost; // substitution
                int val = Math.min(Math.min(del, ins), sub);
                curr[j] = val;
                if (val < minInRow) minInRow = val;
            }
            // Row minimums never decrease from one row to the next, so once a row's smallest value
            // exceeds maxDistance, the final result must too.
            if (maxDistance >= 0 && minInRow > maxDistance) {
                // Early termination: minimum possible remaining distance exceeds threshold
                return -1;
            }
            // swap rows
            int[] tmp = prev; prev = curr; curr = tmp;
        }
        int result = prev[n];
        // For example, "kitten" to "sitting" is 3: maxDistance 2 returns -1, while 3 returns 3.
        return (maxDistance >= 0 && result > maxDistance) ? -1 : result;
    }

    /** Compute similarity in [0,1] as 1 - dist/max(len) (1 if equal, 0 if either is null). */
    public static double similarity(@Nullable CharSequence a, @Nullable CharSequence b) {
        if (a == null || b == null) return 0.0;
        if (a == b || a.toString().contentEquals(b)) return 1.0;
        int maxLen = Math.max(a.length(), b.length());
        if (maxLen == 0) return 1.0;
        int dist = distance(a, b);
        // For example, "kitten" and "sitting" give 1 - 3/7, about 0.571.
        return 1.0 - ((double) dist / (double) maxLen);
    }

    /** Find the best (closest) candidate within maxDistance; returns null if none within threshold. */
    @Nullable
    public static String findClosest(@Nullable String target, @Nullable Iterable<String> candidates, int maxDistance) {
        if (target == null || candidates == null) return null;
        String closest = null;
        int bestDistance = Integer.MAX_VALUE;
        for (String candidate : candidates) {
            if (candidate == null) continue;
            int dist = distance(target, candidate, maxDistance);
            // Strict less-than keeps the earliest of equally close candidates. A negative
            // maxDistance disables the limit, so the nearest candidate always wins.
            if (dist >= 0 && dist < bestDistance) {
                bestDistance = dist;
                closest = candidate;
            }
        }
        return closest;
    }

    /** Return ordered list of candidates within maxDistance. */
    public static List<String> findAllWithin(String target, Iterable<String> candidates, int maxDistance) {
        if (target == null || candidates == null) return List.of();
        List<Map.Entry<String, Integer>> matches = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate == null) continue;
            int dist = distance(target, candidate, maxDistance);
            if (dist >= 0) {
                matches.add(Map.entry(candidate, dist));
            }
        }
        // List.sort is stable, so candidates at the same distance keep their iteration order.
        matches.sort(Map.Entry.comparingByValue());
        return matches.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }
}
