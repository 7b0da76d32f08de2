package com.lanvivio.util;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

/**
 * Encodes and decodes pagination tokens for list operations.
 *
 * <p>Tokens are represented as Protocol Buffer messages encoded using
 * URL-safe Base64 without padding. This keeps the wire format compact while
 * giving services a structured token type to work with internally.</p>
 */
public final class PaginationTokenCodec {

    /**
     * The URL-safe alphabet without '=' padding lets tokens sit in query strings without escaping.
     */
    private static final BaseEncoding BASE64_URL = BaseEncoding.base64Url().omitPadding();

    private PaginationTokenCodec() {
        // no instances
    }

    /**
     * Serialize a pagination token message to its Base64-URL string representation.
     *
     * @param token the token message to encode; if {@code null}, returns an empty string
     * @return Base64-URL-encoded bytes or an empty string when {@code token} is {@code null}
     */
    public static String encode(@Nullable MessageLite token) {
        // decode maps the empty string back to defaultInstance, so a null token round-trips to the
        // default.
        if (token == null) {
            return "";
        }
        return BASE64_URL.encode(token.toByteArray());
    }

    /**
     * Decode a pagination token string into a message of the given type.
     *
     * @param tokenString the Base64-URL encoded token string; may be {@code null} or empty
     * @param parser the parser used to decode the token into {@code T}
     * @param defaultInstance prototype instance providing the default token value
     * @param <T> the pagination token message type
     * @return {@link StatusOr} containing the decoded message, or a failure when tokenString is malformed
     */
    public static <T extends MessageLite> StatusOr<T> decode(@Nullable String tokenString,
                                                             Parser<T> parser,
                                                             T defaultInstance) {
        if (tokenString == null || tokenString.isEmpty()) {
            return StatusOr.ofValue(defaultInstance);
        }

        try {
            byte[] tokenBytes = BASE64_URL.decode(tokenString);
            // Bytes that are valid Base64 but not a valid T give the "content" error, kept
            // separate from the "format" error for bad Base64.
            return StatusOr.ofValue(parser.parseFrom(tokenBytes));
        } catch (IllegalArgumentException e) {
            return StatusOr.ofStatus(Status.invalid("Invalid pagination token format"));
        } catch (InvalidProtocolBufferException e) {
            return StatusOr.ofStatus(Status.invalid("Invalid pagination token content"));
        }
    }

    /**
     * Encode an integer offset to a Base64 URL-safe string.
     *
     * @param offset the zero-based offset
     * @return Base64 URL-safe encoded offset
     */
    public static String encodeOffset(int offset) {
        // The offset is encoded as decimal text, not binary: offset 20 becomes the bytes "20" and
        // the token "MjA".
        return BASE64_URL.encode(Integer.toString(offset).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Decode a Base64 URL-safe string to an integer offset.
     *
     * @param tokenString the Base64 URL-safe encoded offset string
     * @return {@link StatusOr} containing the decoded offset, or 0 for empty/null tokens
     */
    public static StatusOr<Integer> decodeOffset(@Nullable String tokenString) {
        if (tokenString == null || tokenString.isEmpty()) {
            return StatusOr.ofValue(0);
        }
        try {
            byte[] decoded = BASE64_URL.decode(tokenString);
            String decodedText = new String(decoded, java.nio.charset.StandardCharsets.UTF_8);
            // NumberFormatException extends IllegalArgumentException, so non-numeric decoded text
            // gets the same format error as bad Base64.
            return StatusOr.ofValue(Integer.parseInt(decodedText));
        } catch (IllegalArgumentException e) {
            return StatusOr.ofStatus(Status.invalid("Invalid pagination token format"));
        }
    }
}
