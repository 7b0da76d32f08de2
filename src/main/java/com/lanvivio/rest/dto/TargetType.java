package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Target types for ping operations.
 *
 * <p>Specifies the type of target to ping (embedder vs reranker vs llm).</p>
 */
@OpenApiDescription("Target types for ping operations")
@OpenApiName("PingTargetType")
@ProtobufEquivalent(Ping.TargetType.class)
public enum TargetType {
    TARGET_TYPE_UNSPECIFIED,
    EMBEDDER,
    RERANKER,
    LLM;

    /**
     * Convert from protobuf enum to REST enum.
     *
     * @param protoTargetType protobuf target type
     * @return REST target type
     */
    public static TargetType fromProtoTargetType(Ping.@Nullable TargetType protoTargetType) {
        // Null maps to unspecified, so this method never returns null.
        if (protoTargetType == null) {
            return TARGET_TYPE_UNSPECIFIED;
        }
        // The default arm covers TARGET_TYPE_UNSPECIFIED and any other constant of the protobuf
        // enum, including ones added later.
        return switch (protoTargetType) {
            case TARGET_TYPE_EMBEDDER -> EMBEDDER;
            case TARGET_TYPE_RERANKER -> RERANKER;
            case TARGET_TYPE_LLM -> LLM;
            default -> TARGET_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Convert from REST enum to protobuf enum.
     *
     * @return protobuf target type
     */
    public Ping.TargetType toProtoTargetType() {
        // Today only TARGET_TYPE_UNSPECIFIED reaches the default arm. A new constant here would
        // silently map to unspecified.
        return switch (this) {
            case EMBEDDER -> Ping.TargetType.TARGET_TYPE_EMBEDDER;
            case RERANKER -> Ping.TargetType.TARGET_TYPE_RERANKER;
            case LLM -> Ping.TargetType.TARGET_TYPE_LLM;
            default -> Ping.TargetType.TARGET_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Convert from string to REST enum.
     *
     * @param targetTypeStr target type as string
     * @return REST target type or null if not found
     */
    public static @Nullable TargetType fromString(@Nullable String targetTypeStr) {
        // Returns null, not TARGET_TYPE_UNSPECIFIED, for null or unknown input. Whitespace is not
        // trimmed, so " llm" gives null.
        if (targetTypeStr == null) {
            return null;
        }
        // Locale.ROOT keeps uppercasing locale-independent. Under a Turkish default locale,
        // "unspecified" would uppercase with a dotted İ and fall through to null.
        return switch (targetTypeStr.toUpperCase(Locale.ROOT)) {
            case "EMBEDDER", "TARGET_TYPE_EMBEDDER" -> EMBEDDER;
            case "RERANKER", "TARGET_TYPE_RERANKER" -> RERANKER;
            case "LLM", "TARGET_TYPE_LLM" -> LLM;
            case "UNSPECIFIED", "TARGET_TYPE_UNSPECIFIED" -> TARGET_TYPE_UNSPECIFIED;
            default -> null;
        };
    }
}
