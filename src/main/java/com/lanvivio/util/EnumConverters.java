/*
 * Uses two mapping styles: processing status goes through explicit switches, while provider types
 * and modalities are mapped by adding or stripping a fixed name prefix, so the proto and database
 * enums must keep matching constant names. The enum switches have no default and stop compiling
 * when a constant is added, whereas the prefix methods fail only at run time through valueOf.
 */
package com.lanvivio.util;

import com.lanvivio.db.EmbedderModality;
import com.lanvivio.db.LLMProviderType;
import com.lanvivio.db.Memory;
import com.lanvivio.db.ProviderType;

import lanvivio.v1.Common;
import lanvivio.v1.Llm;
import lanvivio.v1.MemoryOuterClass;

/**
 * Conversions between the database enums, their stored strings and the proto enums. The stored
 * strings are the enum labels of the schema (PENDING, TEXT, ...). Unmappable values (UNSPECIFIED,
 * UNRECOGNIZED, unknown strings) throw IllegalArgumentException.
 */
public final class EnumConverters {

    private EnumConverters() {
        // Utility class, no instantiation
    }

    /**
     * Exact, case-sensitive match: e.g. "pending" throws instead of mapping to PENDING.
     */
    public static MemoryOuterClass.ProcessingStatus processingStatusFromDbString(String dbValue) {
        return switch (dbValue) {
            case "PENDING" -> MemoryOuterClass.ProcessingStatus.PENDING;
            case "PROCESSING" -> MemoryOuterClass.ProcessingStatus.PROCESSING;
            case "COMPLETED" -> MemoryOuterClass.ProcessingStatus.COMPLETED;
            case "FAILED" -> MemoryOuterClass.ProcessingStatus.FAILED;
            default -> throw new IllegalArgumentException("Unknown processing status: " + dbValue);
        };
    }

    public static String processingStatusToDbString(MemoryOuterClass.ProcessingStatus status) {
        return switch (status) {
            // For these constants the proto name equals the stored string, so name() is the stored
            // value, e.g. COMPLETED gives "COMPLETED".
            case PENDING, PROCESSING, COMPLETED, FAILED -> status.name();
            case PROCESSING_STATUS_UNSPECIFIED, UNRECOGNIZED ->
                    throw new IllegalArgumentException("Processing status has no stored value: " + status);
        };
    }

    public static MemoryOuterClass.ProcessingStatus toProtoProcessingStatus(Memory.ProcessingStatus status) {
        return switch (status) {
            case UNSPECIFIED -> MemoryOuterClass.ProcessingStatus.PROCESSING_STATUS_UNSPECIFIED;
            case PENDING -> MemoryOuterClass.ProcessingStatus.PENDING;
            case PROCESSING -> MemoryOuterClass.ProcessingStatus.PROCESSING;
            case COMPLETED -> MemoryOuterClass.ProcessingStatus.COMPLETED;
            case FAILED -> MemoryOuterClass.ProcessingStatus.FAILED;
        };
    }

    /**
     * Unlike processingStatusToDbString, the unmappable values do not throw here; they map to
     * UNSPECIFIED.
     */
    public static Memory.ProcessingStatus fromProtoProcessingStatus(MemoryOuterClass.ProcessingStatus status) {
        return switch (status) {
            case PENDING -> Memory.ProcessingStatus.PENDING;
            case PROCESSING -> Memory.ProcessingStatus.PROCESSING;
            case COMPLETED -> Memory.ProcessingStatus.COMPLETED;
            case FAILED -> Memory.ProcessingStatus.FAILED;
            case PROCESSING_STATUS_UNSPECIFIED, UNRECOGNIZED -> Memory.ProcessingStatus.UNSPECIFIED;
        };
    }

    /** Proto names are the database names with the LLM_PROVIDER_TYPE_ prefix. */
    public static Llm.LLMProviderType toLLMProtoProviderType(LLMProviderType providerType) {
        // A database constant FOO becomes LLM_PROVIDER_TYPE_FOO; valueOf throws
        // IllegalArgumentException when the proto enum has no such name.
        return Llm.LLMProviderType.valueOf("LLM_PROVIDER_TYPE_" + providerType.name());
    }

    public static LLMProviderType fromLLMProtoProviderType(Llm.LLMProviderType providerType) {
        String name = providerType.name();
        // The prefix check rejects UNRECOGNIZED, whose name lacks the prefix; UNSPECIFIED needs
        // its own check because its name does carry the prefix and would otherwise be stripped to
        // UNSPECIFIED.
        if (providerType == Llm.LLMProviderType.LLM_PROVIDER_TYPE_UNSPECIFIED
                || !name.startsWith("LLM_PROVIDER_TYPE_")) {
            throw new IllegalArgumentException("Unsupported LLM provider type: " + providerType);
        }
        // The prefix is 18 characters, so LLM_PROVIDER_TYPE_FOO yields FOO; valueOf throws when
        // the database enum has no such constant.
        return LLMProviderType.valueOf(name.substring("LLM_PROVIDER_TYPE_".length()));
    }

    /** Proto names are the database names with the PROVIDER_TYPE_ prefix. */
    public static Common.ProviderType toProtoProviderType(ProviderType providerType) {
        return Common.ProviderType.valueOf("PROVIDER_TYPE_" + providerType.name());
    }

    public static ProviderType fromProtoProviderType(Common.ProviderType providerType) {
        String name = providerType.name();
        if (providerType == Common.ProviderType.PROVIDER_TYPE_UNSPECIFIED
                || !name.startsWith("PROVIDER_TYPE_")) {
            // Same rule as the LLM variant: UNSPECIFIED is rejected explicitly, UNRECOGNIZED by
            // its missing prefix.
            throw new IllegalArgumentException("Unsupported provider type: " + providerType);
        }
        return ProviderType.valueOf(name.substring("PROVIDER_TYPE_".length()));
    }

    public static Common.Modality toProtoModality(EmbedderModality modality) {
        return Common.Modality.valueOf("MODALITY_" + modality.name());
    }

    public static EmbedderModality fromProtoModality(Common.Modality modality) {
        // Goes through the stored string, so the UNSPECIFIED and UNRECOGNIZED checks run before
        // the database lookup.
        return EmbedderModality.fromDatabaseValue(modalityToDbString(modality));
    }

    /** The stored modality name (TEXT, IMAGE, AUDIO, VIDEO) of a proto modality. */
    public static String modalityToDbString(Common.Modality modality) {
        String name = modality.name();
        if (modality == Common.Modality.MODALITY_UNSPECIFIED || !name.startsWith("MODALITY_")) {
            throw new IllegalArgumentException("Unsupported modality: " + modality);
        }
        // Strips the prefix, e.g. MODALITY_IMAGE yields IMAGE.
        return name.substring("MODALITY_".length());
    }
}
