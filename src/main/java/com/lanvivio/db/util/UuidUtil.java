/*
 * Converts UUIDs between the java.util.UUID value, a 16-byte big-endian array or ByteString, and
 * hex text, and makes version-7 UUIDs from the clock plus random bytes. Every conversion goes
 * through the private fromBytes and toBytes pair, so the byte order is the same everywhere: the
 * first eight bytes are the most significant half. Length and parse errors come back as an
 * invalid-argument StatusOr instead of an exception.
 */
package com.lanvivio.db.util;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.security.FipsSecureRandoms;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Conversions between {@link UUID}, its 16-byte proto form and its text form, plus UUIDv7
 * generation. The text form is the canonical lower-case hyphenated UUID string.
 */
public final class UuidUtil {

    private static final int UUID_BYTES = 16;

    private UuidUtil() {
        // Utility class, no instantiation
    }

    /**
     * Holder class, so the random source is created only when newV7 first runs, not when UuidUtil
     * loads.
     */
    private static final class RandomHolder {
        private static final SecureRandom RANDOM = FipsSecureRandoms.create();
    }

    /** A time-ordered UUID (RFC 9562 version 7): 48-bit Unix milliseconds, then random bits. */
    public static UUID newV7() {
        byte[] bytes = new byte[UUID_BYTES];
        // All 16 bytes start random; the steps below overwrite the first six and the version and
        // variant bits, leaving 74 random bits.
        RandomHolder.RANDOM.nextBytes(bytes);
        long millis = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            // Writes the low 48 bits of the clock big-endian, so millis 0x0123456789AB gives bytes
            // 01 23 45 67 89 AB; UUIDs made in the same millisecond sort only by their random
            // bits.
            bytes[i] = (byte) (millis >>> (40 - 8 * i));
        }
        // The top nibble of byte 6 becomes 7 (the version) and the top two bits of byte 8 become
        // binary 10 (the RFC variant); the lower bits stay random.
        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x70);
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
        return fromBytes(bytes);
    }

    public static StatusOr<UUID> fromProtoBytes(ByteString bytes) {
        if (bytes.size() != UUID_BYTES) {
            return StatusOr.ofStatus(Status.invalidArgument(
                    "UUID must be exactly 16 bytes, got " + bytes.size()));
        }
        return StatusOr.ofValue(fromBytes(bytes.toByteArray()));
    }

    public static ByteString toProtoBytes(UUID uuid) {
        return ByteString.copyFrom(toBytes(uuid));
    }

    /** The UUID string of 16 bytes; any other length (such as an unset id) is shown as plain hex. */
    public static String bytesToHex(ByteString bytes) {
        return bytesToHex(bytes.toByteArray());
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes.length != UUID_BYTES) {
            return HexFormat.of().formatHex(bytes);
        }
        return fromBytes(bytes).toString();
    }

    /** Accepts the hyphenated form and 32 plain hex digits, in either case. */
    public static StatusOr<byte[]> hexToBytes(String hex) {
        // Parsing and then re-encoding gives the same 16 bytes for both accepted spellings of one
        // UUID.
        return fromHexString(hex).map(UuidUtil::toBytes);
    }

    public static StatusOr<UUID> fromHexString(String hex) {
        String digits = hex.trim();
        // Hyphens are removed only at the four canonical positions of a 36-character string; a
        // hyphen anywhere else stays and fails the length check or the hex parse.
        if (digits.length() == 36 && digits.charAt(8) == '-' && digits.charAt(13) == '-'
                && digits.charAt(18) == '-' && digits.charAt(23) == '-') {
            digits = digits.replace("-", "");
        }
        if (digits.length() != 2 * UUID_BYTES) {
            return StatusOr.ofStatus(Status.invalidArgument("Invalid UUID: " + hex));
        }
        try {
            return StatusOr.ofValue(fromBytes(HexFormat.of().parseHex(digits)));
        } catch (IllegalArgumentException e) {
            return StatusOr.ofStatus(Status.invalidArgument("Invalid UUID: " + hex));
        }
    }

    /**
     * Needs at least 16 bytes; every caller passes exactly 16.
     */
    private static UUID fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    private static byte[] toBytes(UUID uuid) {
        return ByteBuffer.allocate(UUID_BYTES)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}
