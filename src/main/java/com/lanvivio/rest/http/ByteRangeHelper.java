/*
 * Turns an HTTP Range header into a single inclusive byte range within a resource of known length.
 * An empty Optional means no header was sent, so the caller serves the whole resource. Every
 * malformed, multi-part or unsatisfiable header raises the checked InvalidRangeException, which
 * the caller must handle. Suffix ranges and open-ended ranges are both resolved to concrete start
 * and end offsets. An end beyond the resource is clamped to its last byte.
 */
package com.lanvivio.rest.http;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Helper for parsing single-part byte ranges.
 */
public final class ByteRangeHelper {

    private ByteRangeHelper() {}

    /**
     * Represents an inclusive byte range.
     */
    public record ByteRange(long startInclusive, long endInclusive) {
        public long length() {
            // Both ends are inclusive, so adding one gives the byte count: the range 0-499 yields
            // 500.
            return endInclusive - startInclusive + 1;
        }

        public String toContentRange(long totalLength) {
            // Formats the value for a Content-Range header; for example, 0-499 of 1000 gives
            // "bytes 0-499/1000".
            return "bytes " + startInclusive + "-" + endInclusive + "/" + totalLength;
        }
    }

    public static class InvalidRangeException extends Exception {
        public InvalidRangeException(String message) {
            super(message);
        }

        public InvalidRangeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Parse a Range header for streaming responses.
     *
     * @param rangeHeader the HTTP Range header value (may be null or blank)
     * @param totalLength total number of bytes available
     * @return Optional containing the requested range, or empty when no Range header is present
     * @throws InvalidRangeException when the header is malformed or unsatisfiable
     */
    public static Optional<ByteRange> parse(@Nullable String rangeHeader, long totalLength)
            throws InvalidRangeException {
        if (rangeHeader == null || rangeHeader.isBlank()) {
            return Optional.empty();
        }
        // A header sent for an empty resource is always rejected, because no byte offset can
        // satisfy it.
        if (totalLength <= 0) {
            throw new InvalidRangeException("Resource length is zero");
        }

        String value = rangeHeader.trim();
        int equalsIndex = value.indexOf('=');
        // A value of zero or less covers both a missing '=' (index -1) and an empty unit such as
        // "=0-10".
        if (equalsIndex <= 0) {
            throw new InvalidRangeException("Missing byte-range specification");
        }

        String unit = value.substring(0, equalsIndex).trim().toLowerCase(Locale.ROOT);
        if (!unit.equals("bytes")) {
            throw new InvalidRangeException("Unsupported range unit");
        }

        String spec = value.substring(equalsIndex + 1).trim();
        if (spec.isEmpty()) {
            throw new InvalidRangeException("Missing byte-range specification");
        }

        // No support for multiple ranges
        if (spec.contains(",")) {
            throw new InvalidRangeException("Multiple ranges are not supported");
        }

        try {
            // In a suffix spec the number is a count of trailing bytes: "-500" on 1000 bytes gives
            // 500-999. A suffix longer than the resource is clamped to start at 0, so "-5000"
            // gives 0-999.
            if (spec.startsWith("-")) {
                // Suffix-byte-range-spec
                long suffixLength = Long.parseLong(spec.substring(1).trim());
                // Rejects "-0", and also "--5", which parses to -5.
                if (suffixLength <= 0) {
                    throw new InvalidRangeException("Invalid suffix-byte-range-spec");
                }
                long start = Math.max(totalLength - suffixLength, 0);
                long end = totalLength - 1;
                if (start > end) {
                    throw new InvalidRangeException("Requested range not satisfiable");
                }
                return Optional.of(new ByteRange(start, end));
            }

            // The split limit of 2 keeps an empty end part, so "500-" yields ["500", ""]. A spec
            // with no dash, such as "500", yields one part and is rejected.
            String[] parts = spec.split("-", 2);
            if (parts.length != 2) {
                throw new InvalidRangeException("Invalid byte range format");
            }

            String startPart = parts[0].trim();
            String endPart = parts[1].trim();
            if (startPart.isEmpty()) {
                throw new InvalidRangeException("Invalid range start");
            }

            long start = Long.parseLong(startPart);
            if (start < 0) {
                throw new InvalidRangeException("Invalid range start");
            }
            // A start at or past the last byte cannot be served, for example "1000-" on a
            // 1000-byte resource.
            if (start >= totalLength) {
                throw new InvalidRangeException("Requested range not satisfiable");
            }

            // An open-ended spec runs to the last byte: "500-" on 1000 bytes becomes 500-999.
            long end = endPart.isEmpty() ? totalLength - 1 : Long.parseLong(endPart);
            if (end < start) {
                throw new InvalidRangeException("Invalid range end");
            }
            // Clamping happens after the end-before-start check, so "900-5000" on 1000 bytes
            // becomes 900-999 rather than failing.
            end = Math.min(end, totalLength - 1);
            return Optional.of(new ByteRange(start, end));
        } catch (NumberFormatException ex) {
            // Non-numeric or overflowing values, such as "abc-10", are reported as a format error,
            // with the parse failure kept as the cause.
            throw new InvalidRangeException("Invalid byte range format", ex);
        }
    }
}
