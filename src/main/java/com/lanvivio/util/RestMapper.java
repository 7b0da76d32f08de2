/*
 * Translates backend protobuf messages into the DTOs and plain maps that the REST layer returns,
 * and turns REST inputs (metadata maps and chunking configuration DTOs) back into protobuf. Byte
 * identifiers become hex through UuidUtil.bytesToHex, and timestamps become epoch milliseconds
 * through formatTimestamp, so all response methods share those two encodings. Chunking
 * configuration takes a two-step path: chunkingConfigToMap turns protobuf into a camelCase map,
 * and mapToChunkingConfig turns that map into a DTO, so the keys written by the first must match
 * the literals read by the second. Streamed retrieval events are dispatched on their oneof case
 * and fill at most one slot of the resulting DTO. The only shared state is the static Jackson
 * mapper used when flattening protobuf Structs.
 */
package com.lanvivio.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.AbstractReply;
import com.lanvivio.rest.dto.BackgroundJobAttempt;
import com.lanvivio.rest.dto.BackgroundJobSummary;
import com.lanvivio.rest.dto.ChunkReference;
import com.lanvivio.rest.dto.ChunkingConfig;
import com.lanvivio.rest.dto.DistributionType;
import com.lanvivio.rest.dto.EmbedderResponse;
import com.lanvivio.rest.dto.LanviVioStatus;
import com.lanvivio.rest.dto.LLMCapabilities;
import com.lanvivio.rest.dto.LLMProviderType;
import com.lanvivio.rest.dto.LLMResponse;
import com.lanvivio.rest.dto.LLMSamplingParams;
import com.lanvivio.rest.dto.LengthMeasurement;
import com.lanvivio.rest.dto.MemoryChunkResponse;
import com.lanvivio.rest.dto.MemoryResponse;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.NoChunkingConfig;
import com.lanvivio.rest.dto.ProcessingHistory;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.RecursiveChunkingConfig;
import com.lanvivio.rest.dto.RerankerResponse;
import com.lanvivio.rest.dto.ResultSetBoundary;
import com.lanvivio.rest.dto.RetrieveMemoryEvent;
import com.lanvivio.rest.dto.RetrievedItem;
import com.lanvivio.rest.dto.SentenceChunkingConfig;
import com.lanvivio.rest.dto.SeparatorKeepStrategy;
import com.lanvivio.rest.dto.Space;
import com.lanvivio.rest.dto.SpaceEmbedder;
import com.lanvivio.rest.validation.ValidationErrors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ListValue;
import com.google.protobuf.NullValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Timestamp;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;

import lanvivio.v1.BackgroundJob;
import lanvivio.v1.Common;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.Llm;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.RerankerOuterClass;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.UserOuterClass;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Converts protobuf messages to JSON maps and DTOs for REST API responses,
 * and REST DTOs back to protobuf messages.
 *
 * <p>This mapper provides stateless, thread-safe conversions.
 */
public final class RestMapper {
    /**
     * Used by convertStructToMap, which is its only caller here, and only its constructor
     * configures it. It parses the JSON text that JsonFormat prints from a Struct into nested
     * maps, lists, strings, numbers, booleans and nulls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // User field names (canonical names)
    public static final String NAME_USER__USER_ID = "userId";
    public static final String NAME_USER__EMAIL = "email";
    public static final String NAME_USER__DISPLAY_NAME = "displayName";
    public static final String NAME_USER__USERNAME = "username";
    /**
     * Values stored under the two timestamp names are epoch milliseconds produced by
     * formatTimestamp, not formatted date strings.
     */
    public static final String NAME_USER__CREATED_AT = "createdAt";
    public static final String NAME_USER__UPDATED_AT = "updatedAt";

    // Memory field names (canonical names)
    public static final String NAME_MEMORY__MEMORY_ID = "memoryId";
    public static final String NAME_MEMORY__SPACE_ID = "spaceId";
    public static final String NAME_MEMORY__ORIGINAL_CONTENT_LENGTH = "originalContentLength";
    /**
     * If this name were passed through formatName with SNAKE_CASE it would become
     * original_content_sha256, because digits are copied unchanged and stay attached to the last
     * word.
     */
    public static final String NAME_MEMORY__ORIGINAL_CONTENT_SHA256 = "originalContentSha256";
    public static final String NAME_MEMORY__ORIGINAL_CONTENT_REF = "originalContentRef";
    public static final String NAME_MEMORY__CONTENT_TYPE = "contentType";
    public static final String NAME_MEMORY__METADATA = "metadata";
    public static final String NAME_MEMORY__PROCESSING_STATUS = "processingStatus";
    public static final String NAME_MEMORY__CREATED_AT = "createdAt";
    public static final String NAME_MEMORY__UPDATED_AT = "updatedAt";
    public static final String NAME_MEMORY__CREATED_BY_ID = "createdById";
    public static final String NAME_MEMORY__UPDATED_BY_ID = "updatedById";
    public static final String NAME_MEMORY__CHUNKING_CONFIG = "chunkingConfig";
    public static final String NAME_MEMORY__PROCESSING_HISTORY = "processingHistory";

    /**
     * Together with the final modifier, this leaves no way to create an instance or a subclass.
     * Every conversion is reached through the static methods.
     */
    private RestMapper() {
        // Utility class, no instances allowed
    }

    /**
     * Naming convention for JSON field names.
     */
    public enum NamingConvention {
        /** Default camelCase naming (userId, createdAt) */
        CAMEL_CASE,
        /** Snake case naming (user_id, created_at) */
        SNAKE_CASE
    }

    /** Default naming convention for all REST API responses */
    private static final NamingConvention DEFAULT_CONVENTION = NamingConvention.CAMEL_CASE;

    /**
     * Converts a protobuf User to a JSON map for REST API responses using camelCase naming.
     *
     * <p>The resulting map has the following structure:
     * <pre>{@code
     * {
     *   "userId": "123e4567-e89b-12d3-a456-426614174000",
     *   "email": "user@example.com",
     *   "displayName": "John Doe",
     *   "username": "johndoe",
     *   "createdAt": 1719999999999,
     *   "updatedAt": 1719999999999
     * }
     * }</pre>
     *
     * @param user the protobuf User to convert
     * @return a mutable Map<String, Object> representation
     */
    public static Map<String, Object> toJsonMap(final UserOuterClass.User user) {
        // Delegates with DEFAULT_CONVENTION, which is CAMEL_CASE, so the resulting keys are
        // exactly the values of the NAME_USER__ constants.
        return toJsonMap(user, DEFAULT_CONVENTION);
    }

    /**
     * Converts a protobuf User to a JSON map for REST API responses with specified naming convention.
     *
     * @param user the protobuf User to convert
     * @param convention the naming convention to use
     * @return a mutable Map<String, Object> representation
     */
    public static Map<String, Object> toJsonMap(final UserOuterClass.User user, final NamingConvention convention) {
        // A fresh HashMap is built on each call, so the caller may add or remove entries. Its
        // iteration order is not the insertion order of the puts below.
        final Map<String, Object> map = new HashMap<>();

        // The raw id bytes are rendered by UuidUtil.bytesToHex, the same encoding used for every
        // other identifier in this class.
        map.put(formatName(NAME_USER__USER_ID, convention), UuidUtil.bytesToHex(user.getUserId().toByteArray()));
        map.put(formatName(NAME_USER__EMAIL, convention), user.getEmail());
        map.put(formatName(NAME_USER__DISPLAY_NAME, convention), user.getDisplayName());
        map.put(formatName(NAME_USER__USERNAME, convention), user.getUsername());
        // An unset createdAt is the default Timestamp (zero seconds, zero nanos), which
        // formatTimestamp turns into 0 rather than null.
        map.put(formatName(NAME_USER__CREATED_AT, convention), formatTimestamp(user.getCreatedAt()));
        map.put(formatName(NAME_USER__UPDATED_AT, convention), formatTimestamp(user.getUpdatedAt()));

        return map;
    }

    /**
     * Converts a protobuf Space to a Space DTO for REST API responses.
     *
     * @param space the protobuf Space to convert
     * @return a Space REST response object
     */
    public static Space toSpaceResponse(final SpaceOuterClass.Space space) {
        // Convert space embedders
        List<SpaceEmbedder> spaceEmbedders;
        // An empty embedder list becomes the immutable List.of() instead of passing through an
        // empty stream. In both branches the DTO receives a list, never null.
        if (!space.getSpaceEmbeddersList().isEmpty()) {
            // Each space-embedder link carries its own audit fields. Both linked ids, the creator
            // and the updater are hexed separately, and both timestamps are converted to
            // milliseconds.
            spaceEmbedders = space.getSpaceEmbeddersList().stream()
                .map(se -> new SpaceEmbedder(
                    UuidUtil.bytesToHex(se.getSpaceId().toByteArray()),
                    UuidUtil.bytesToHex(se.getEmbedderId().toByteArray()),
                    se.getDefaultRetrievalWeight(),
                    formatTimestamp(se.getCreatedAt()),
                    formatTimestamp(se.getUpdatedAt()),
                    UuidUtil.bytesToHex(se.getCreatedById().toByteArray()),
                    UuidUtil.bytesToHex(se.getUpdatedById().toByteArray())
                ))
                .collect(Collectors.toList());
        } else {
            spaceEmbedders = List.of();
        }

        // Convert chunking config
        ChunkingConfig chunkingConfig = null;
        // A space without a default config leaves the DTO field null. The round trip must use
        // DEFAULT_CONVENTION because mapToChunkingConfig and its helpers look up literal camelCase
        // keys. With SNAKE_CASE, keepStrategy would be written as keep_strategy, the lookup would
        // return null, and SeparatorKeepStrategy.valueOf would throw NullPointerException.
        if (space.hasDefaultChunkingConfig()) {
            Map<String, Object> chunkingConfigMap = chunkingConfigToMap(
                space.getDefaultChunkingConfig(), DEFAULT_CONVENTION);
            chunkingConfig = mapToChunkingConfig(chunkingConfigMap);
        }

        // Create the Space DTO
        return new Space(
            UuidUtil.bytesToHex(space.getSpaceId().toByteArray()),
            space.getName(),
            space.getLabelsMap(),
            spaceEmbedders,
            formatTimestamp(space.getCreatedAt()),
            formatTimestamp(space.getUpdatedAt()),
            UuidUtil.bytesToHex(space.getOwnerId().toByteArray()),
            UuidUtil.bytesToHex(space.getCreatedById().toByteArray()),
            UuidUtil.bytesToHex(space.getUpdatedById().toByteArray()),
            space.getPublicRead(),
            chunkingConfig
        );
    }

    /**
     * Converts a protobuf Memory to a MemoryResponse for REST API responses.
     *
     * @param memory the protobuf Memory to convert
     * @return a MemoryResponse REST response object
     */
    public static MemoryResponse toMemoryResponse(final MemoryOuterClass.Memory memory) {
        // Convert chunking config
        ChunkingConfig chunkingConfig = null;
        // This is the same proto-to-map-to-DTO round trip as in toSpaceResponse and relies on the
        // same camelCase keys. A memory without its own config gets a null field; nothing is
        // inherited from its space here.
        if (memory.hasChunkingConfig()) {
            Map<String, Object> chunkingConfigMap = chunkingConfigToMap(
                memory.getChunkingConfig(), DEFAULT_CONVENTION);
            chunkingConfig = mapToChunkingConfig(chunkingConfigMap);
        }

        // Extract inline content if present
        byte[] originalContent = null;
        // Inline bytes are copied out only when the proto carries them. Otherwise the DTO gets
        // null content, and originalContentRef is passed through as it stands.
        if (memory.hasOriginalContent()) {
            originalContent = memory.getOriginalContent().toByteArray();
        }

        // Optional fields become null when not set
        Long originalContentLength = memory.hasOriginalContentLength() ? memory.getOriginalContentLength() : null;
        // The digest bytes become lowercase hex with no separators through HexFormat.of(); for
        // example, bytes 0x0a and 0xff give 0aff. Unlike ids, they do not go through UuidUtil.
        // Further down, metadata goes through convertStructToMap, so an unset Struct yields an
        // empty map, and the processing status is sent as its enum constant name.
        String originalContentSha256 = memory.hasOriginalContentSha256() ? 
            HexFormat.of().formatHex(memory.getOriginalContentSha256().toByteArray()) : null;

        // Convert processing history if present
        ProcessingHistory processingHistory =
            memory.hasProcessingHistory() ? toProcessingHistoryDto(memory.getProcessingHistory()) : null;

        // Create the MemoryResponse DTO
        return new MemoryResponse(
            UuidUtil.bytesToHex(memory.getMemoryId().toByteArray()),
            UuidUtil.bytesToHex(memory.getSpaceId().toByteArray()),
            originalContent,
            originalContentLength,
            originalContentSha256,
            memory.getOriginalContentRef(), // empty string if not set
            memory.getContentType(),
            memory.getProcessingStatus().name(),
            convertStructToMap(memory.getMetadata()),
            formatTimestamp(memory.getCreatedAt()),
            formatTimestamp(memory.getUpdatedAt()),
            UuidUtil.bytesToHex(memory.getCreatedById().toByteArray()),
            UuidUtil.bytesToHex(memory.getUpdatedById().toByteArray()),
            chunkingConfig,
            processingHistory
        );
    }

    /**
     * Converts a MemoryChunk protobuf message to a MemoryChunkResponse DTO.
     *
     * @param chunk the protobuf MemoryChunk
     * @return a MemoryChunkResponse REST response object
     */
    public static MemoryChunkResponse toMemoryChunkResponse(final MemoryOuterClass.MemoryChunk chunk) {
        // Start and end offsets are boxed and become null when absent, so a chunk whose offset is
        // set to 0 stays distinct from one with no offset. The vector status is sent as its enum
        // constant name.
        return new MemoryChunkResponse(
            UuidUtil.bytesToHex(chunk.getChunkId().toByteArray()),
            UuidUtil.bytesToHex(chunk.getMemoryId().toByteArray()),
            chunk.getChunkSequenceNumber(),
            chunk.getChunkText(),
            chunk.getVectorStatus().name(),
            chunk.hasStartOffset() ? chunk.getStartOffset() : null,
            chunk.hasEndOffset() ? chunk.getEndOffset() : null,
            formatTimestamp(chunk.getCreatedAt()),
            formatTimestamp(chunk.getUpdatedAt()),
            UuidUtil.bytesToHex(chunk.getCreatedById().toByteArray()),
            UuidUtil.bytesToHex(chunk.getUpdatedById().toByteArray())
        );
    }

    /**
     * Converts a protobuf Embedder to an EmbedderResponse for REST API responses.
     *
     * @param embedder the protobuf Embedder to convert
     * @return an EmbedderResponse REST response object
     */
    public static EmbedderResponse toEmbedderResponse(final EmbedderOuterClass.Embedder embedder) {
        // Convert supported modalities
        List<Modality> modalities = null;
        // An empty modality list leaves the field null here and in toLLMResponse, whereas
        // toRerankerResponse sends an empty list. Further down, the distribution type is found by
        // stripping the DISTRIBUTION_TYPE_ prefix from the proto constant name, so each remaining
        // name must be a DistributionType constant or valueOf throws IllegalArgumentException.
        // Description and apiPath pass through even when empty, and maxSequenceLength is null when
        // unset.
        if (!embedder.getSupportedModalitiesList().isEmpty()) {
            // Each proto modality is first turned into its database string by
            // EnumConverters.modalityToDbString and then looked up by that exact name in Modality.
            // The two spellings must agree, or Enum.valueOf throws IllegalArgumentException and
            // the whole conversion fails.
            modalities = embedder.getSupportedModalitiesList().stream()
                .map(modality -> Modality.valueOf(com.lanvivio.util.EnumConverters.modalityToDbString(modality)))
                .collect(Collectors.toList());
        }

        // Convert provider type
        ProviderType providerType = ProviderType.fromProtoProviderType(embedder.getProviderType());

        // Convert distribution type
        DistributionType distributionType =
            DistributionType.valueOf(embedder.getDistributionType().name().replace("DISTRIBUTION_TYPE_", ""));

        // Create the EmbedderResponse DTO
        return new EmbedderResponse(
            UuidUtil.bytesToHex(embedder.getEmbedderId().toByteArray()),
            embedder.getDisplayName(),
            embedder.getDescription(),
            // Enums from protos
            providerType,
            embedder.getEndpointUrl(),
            embedder.getApiPath(),
            embedder.getModelIdentifier(),
            embedder.getDimensionality(),
            distributionType,
            embedder.hasMaxSequenceLength() ? embedder.getMaxSequenceLength() : null,
            modalities,
            embedder.getLabelsMap(),
            embedder.getVersion(),
            embedder.getMonitoringEndpoint(),
            UuidUtil.bytesToHex(embedder.getOwnerId().toByteArray()),
            formatTimestamp(embedder.getCreatedAt()),
            formatTimestamp(embedder.getUpdatedAt()),
            UuidUtil.bytesToHex(embedder.getCreatedById().toByteArray()),
            UuidUtil.bytesToHex(embedder.getUpdatedById().toByteArray())
        );
    }

    /**
     * Converts a protobuf Reranker to a RerankerResponse for REST API responses.
     *
     * @param reranker the protobuf Reranker to convert
     * @return a RerankerResponse REST response object
     */
    public static RerankerResponse toRerankerResponse(final RerankerOuterClass.Reranker reranker) {
        // Convert supported modalities
        List<Modality> modalities;
        // Unlike the embedder and LLM mappings, an empty modality list yields List.of() rather
        // than null. In the DTO below, description, apiPath, version and monitoringEndpoint become
        // null when empty, while displayName, endpointUrl and modelIdentifier go through
        // unchanged.
        if (!reranker.getSupportedModalitiesList().isEmpty()) {
            modalities = reranker.getSupportedModalitiesList().stream()
                .map(modality -> Modality.valueOf(com.lanvivio.util.EnumConverters.modalityToDbString(modality)))
                .collect(Collectors.toList());
        } else {
            modalities = List.of();
        }

        // Convert provider type
        ProviderType providerType = ProviderType.fromProtoProviderType(reranker.getProviderType());

        // Create the RerankerResponse DTO
        return new RerankerResponse(
            UuidUtil.bytesToHex(reranker.getRerankerId().toByteArray()),
            reranker.getDisplayName(),
            reranker.getDescription().isEmpty() ? null : reranker.getDescription(),
            // Enums from protos
            providerType,
            reranker.getEndpointUrl(),
            reranker.getApiPath().isEmpty() ? null : reranker.getApiPath(),
            reranker.getModelIdentifier(),
            modalities,
            reranker.getLabelsMap(),
            reranker.getVersion().isEmpty() ? null : reranker.getVersion(),
            reranker.getMonitoringEndpoint().isEmpty() ? null : reranker.getMonitoringEndpoint(),
            UuidUtil.bytesToHex(reranker.getOwnerId().toByteArray()),
            formatTimestamp(reranker.getCreatedAt()),
            formatTimestamp(reranker.getUpdatedAt()),
            UuidUtil.bytesToHex(reranker.getCreatedById().toByteArray()),
            UuidUtil.bytesToHex(reranker.getUpdatedById().toByteArray())
        );
    }

    /**
     * Converts a protobuf Struct to a Map.
     *
     * @param struct the protobuf Struct
     * @return a Map representation
     */
    private static Map<String, Object> convertStructToMap(final Struct struct) {
        // Flattens the Struct by printing it as JSON text with JsonFormat and then parsing that
        // text with Jackson into a map tree. A default, empty Struct prints as an empty JSON
        // object and so yields an empty map.
        try {
            String jsonString = JsonFormat.printer().print(struct);
            return OBJECT_MAPPER.readValue(jsonString, new TypeReference<Map<String, Object>>() {});
        } catch (InvalidProtocolBufferException e) {
            // This catch handles the JsonFormat print step. It must come before the generic catch
            // because Exception is a supertype, and its distinct message tells which stage failed.
            throw new RuntimeException("Failed to convert protobuf Struct to JSON", e);
        } catch (Exception e) {
            // Catches Jackson parse failures and anything else thrown inside the try, and wraps
            // them unchecked like the print failure, so no checked exception escapes this helper.
            throw new RuntimeException("Failed to parse JSON from protobuf Struct", e);
        }
    }

    /**
     * Formats a field name according to the specified naming convention.
     *
     * @param camelCaseName the camelCase field name
     * @param convention the naming convention to apply
     * @return the formatted field name
     */
    private static String formatName(final String camelCaseName, final NamingConvention convention) {
        // CAMEL_CASE returns the input as is, since the names passed in here are already
        // camelCase.
        if (convention == NamingConvention.CAMEL_CASE) {
            return camelCaseName;
        } else if (convention == NamingConvention.SNAKE_CASE) {
            // Convert camelCase to snake_case
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < camelCaseName.length(); i++) {
                char c = camelCaseName.charAt(i);
                // Each uppercase letter becomes an underscore followed by its lowercase form, and
                // every other character, digits included, is copied. So displayName gives
                // display_name and chunkOverlap gives chunk_overlap. A leading capital would
                // produce a leading underscore, and consecutive capitals each get their own
                // underscore.
                if (Character.isUpperCase(c)) {
                    result.append('_').append(Character.toLowerCase(c));
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        }
        
        // Reached only when convention is null, since both enum constants return earlier. A null
        // convention therefore yields camelCase instead of failing.
        return camelCaseName;
    }

    /**
     * Formats a protobuf Timestamp to epoch milliseconds for JSON representation.
     *
     * @param timestamp the protobuf timestamp to format
     * @return timestamp as milliseconds since epoch
     */
    private static Long formatTimestamp(final Timestamp timestamp) {
        // Timestamps.toMillis combines seconds and nanos and drops sub-millisecond precision; for
        // example, 1 second plus 999999 nanos gives 1000. The result is boxed to Long to match the
        // DTO fields.
        return Timestamps.toMillis(timestamp);
    }

    // Chunking config helper methods

    /**
     * Converts a ChunkingConfig protobuf message to a Map representation.
     */
    private static Map<String, Object> chunkingConfigToMap(final Common.ChunkingConfig chunkingConfig, final NamingConvention convention) {
        // Builds a single-entry map whose key names the chosen strategy and whose value holds that
        // strategy's parameters. mapToChunkingConfig reads it back through the same keys.
        Map<String, Object> map = new HashMap<>();

        // Handle the oneof strategy
        switch (chunkingConfig.getStrategyCase()) {
            case NONE:
                // No chunking has no parameters, so its value is an empty map. Only the presence
                // of the key matters to mapToChunkingConfig.
                map.put(formatName("none", convention), new HashMap<>());
                break;
            case RECURSIVE:
                map.put(formatName("recursive", convention),
                    recursiveChunkingToMap(chunkingConfig.getRecursive(), convention));
                break;
            case SENTENCE:
                map.put(formatName("sentence", convention),
                    sentenceChunkingToMap(chunkingConfig.getSentence(), convention));
                break;
            // A config with no strategy chosen is written the same way as an explicit NONE, so it
            // reads back as NoChunkingConfig rather than as null.
            case STRATEGY_NOT_SET:
                // Default to NoChunking
                map.put(formatName("none", convention), new HashMap<>());
                break;
        }

        return map;
    }

    /**
     * Converts a RecursiveChunking protobuf message to a Map representation.
     */
    private static Map<String, Object> recursiveChunkingToMap(final Common.ChunkingConfig.RecursiveChunking recursive, final NamingConvention convention) {
        Map<String, Object> map = new HashMap<>();
        // Numeric and boolean parameters are stored boxed, matching the Integer and Boolean casts
        // in mapToRecursiveChunkingConfig. The separators value is the proto's repeated string
        // list.
        map.put(formatName("chunkSize", convention), recursive.getChunkSize());
        map.put(formatName("chunkOverlap", convention), recursive.getChunkOverlap());
        map.put(formatName("separators", convention), recursive.getSeparatorsList());
        // Both enums are stored by constant name, and mapToRecursiveChunkingConfig feeds those
        // names to the DTO enums' valueOf. Proto and DTO enums must therefore share constant
        // names, or the read-back throws IllegalArgumentException.
        map.put(formatName("keepStrategy", convention), recursive.getKeepStrategy().name());
        map.put(formatName("separatorIsRegex", convention), recursive.getSeparatorIsRegex());
        map.put(formatName("lengthMeasurement", convention), recursive.getLengthMeasurement().name());
        return map;
    }

    /**
     * Converts a SentenceChunking protobuf message to a Map representation.
     */
    private static Map<String, Object> sentenceChunkingToMap(final Common.ChunkingConfig.SentenceChunking sentence, final NamingConvention convention) {
        Map<String, Object> map = new HashMap<>();
        // Follows the same layout rules as the recursive map: boxed values and the length
        // measurement as its constant name, matching the casts in mapToSentenceChunkingConfig.
        map.put(formatName("maxChunkSize", convention), sentence.getMaxChunkSize());
        map.put(formatName("minChunkSize", convention), sentence.getMinChunkSize());
        map.put(formatName("enableLanguageDetection", convention), sentence.getEnableLanguageDetection());
        map.put(formatName("lengthMeasurement", convention), sentence.getLengthMeasurement().name());
        return map;
    }

    /**
     * Converts a Map representation back to a ChunkingConfig DTO.
     */
    @SuppressWarnings("unchecked")
    public static @Nullable ChunkingConfig mapToChunkingConfig(@Nullable final Map<String, Object> chunkingConfigMap) {
        // Null or empty input yields null, so a missing config stays distinguishable from an
        // explicit none. When several strategy keys are present, the checks below give none
        // priority, then recursive, then sentence; only camelCase keys are recognised.
        if (chunkingConfigMap == null || chunkingConfigMap.isEmpty()) {
            return null;
        }
        
        // Check which strategy is set
        if (chunkingConfigMap.containsKey("none")) {
            return new ChunkingConfig(new NoChunkingConfig(), null, null);
        } else if (chunkingConfigMap.containsKey("recursive")) {
            // The strategy value must be a Map, or the unchecked cast throws ClassCastException.
            // Maps written by chunkingConfigToMap always satisfy this.
            Map<String, Object> recursiveMap = (Map<String, Object>) chunkingConfigMap.get("recursive");
            return new ChunkingConfig(null, mapToRecursiveChunkingConfig(recursiveMap), null);
        } else if (chunkingConfigMap.containsKey("sentence")) {
            Map<String, Object> sentenceMap = (Map<String, Object>) chunkingConfigMap.get("sentence");
            return new ChunkingConfig(null, null, mapToSentenceChunkingConfig(sentenceMap));
        }
        
        // Default to NoChunking if strategy not recognized
        return new ChunkingConfig(new NoChunkingConfig(), null, null);
    }

    /**
     * Converts a Map to RecursiveChunkingConfig DTO.
     */
    private static RecursiveChunkingConfig mapToRecursiveChunkingConfig(final Map<String, Object> recursiveMap) {
        // A missing Integer, Boolean or separators entry comes through as null. A missing or null
        // keepStrategy or lengthMeasurement makes Enum.valueOf throw NullPointerException, and a
        // number stored as Long instead of Integer fails its cast with ClassCastException. Maps
        // built by recursiveChunkingToMap contain all six keys.
        return new RecursiveChunkingConfig(
            (Integer) recursiveMap.get("chunkSize"),
            (Integer) recursiveMap.get("chunkOverlap"),
            (java.util.List<String>) recursiveMap.get("separators"),
            SeparatorKeepStrategy.valueOf((String) recursiveMap.get("keepStrategy")),
            (Boolean) recursiveMap.get("separatorIsRegex"),
            LengthMeasurement.valueOf((String) recursiveMap.get("lengthMeasurement"))
        );
    }

    /**
     * Converts a Map to SentenceChunkingConfig DTO.
     */
    private static SentenceChunkingConfig mapToSentenceChunkingConfig(final Map<String, Object> sentenceMap) {
        // Same rules as the recursive reader: a missing number or flag gives null, a missing
        // lengthMeasurement gives NullPointerException, and a wrongly typed value gives
        // ClassCastException.
        return new SentenceChunkingConfig(
            (Integer) sentenceMap.get("maxChunkSize"),
            (Integer) sentenceMap.get("minChunkSize"),
            (Boolean) sentenceMap.get("enableLanguageDetection"),
            LengthMeasurement.valueOf((String) sentenceMap.get("lengthMeasurement"))
        );
    }

    /**
     * Converts a protobuf RetrieveMemoryEvent to a JSON-serializable DTO.
     *
     * @param event the protobuf RetrieveMemoryEvent to convert
     * @return a DTO suitable for JSON serialization
     */
    public static RetrieveMemoryEvent toDto(final MemoryOuterClass.RetrieveMemoryEvent event) {
        // Each slot starts null, and the switch fills at most the one that matches the event's
        // oneof case, so the resulting DTO has at most one non-null field.
        ResultSetBoundary resultSetBoundary = null;
        AbstractReply abstractReply = null;
        RetrievedItem retrievedItem = null;
        MemoryResponse memoryDefinition = null;
        LanviVioStatus status = null;

        switch (event.getEventCase()) {
            case RESULT_SET_BOUNDARY:
                final MemoryOuterClass.RetrieveMemoryEvent.ResultSetBoundary protoBoundary =
                    event.getResultSetBoundary();
                String resultSetId = null;
                // Empty id bytes become null instead of being passed to UuidUtil.bytesToHex.
                if (!protoBoundary.getResultSetId().isEmpty()) {
                    resultSetId = UuidUtil.bytesToHex(protoBoundary.getResultSetId().toByteArray());
                }
                // The kind is sent as its enum constant name. An expected item count of zero or
                // below becomes null: 0, the proto default, gives null, while 5 gives 5.
                resultSetBoundary = new ResultSetBoundary(
                    resultSetId,
                    protoBoundary.getKind().name(),
                    protoBoundary.getStageName(),
                    protoBoundary.getExpectedItems() > 0 ? protoBoundary.getExpectedItems() : null
                );
                break;

            case ABSTRACT_REPLY:
                final MemoryOuterClass.RetrieveMemoryEvent.AbstractReply protoAbstractReply =
                    event.getAbstractReply();
                String abstractResultSetId = null;
                // Here presence is tested with hasResultSetId, whereas the boundary and chunk
                // branches test whether the id bytes are empty.
                if (protoAbstractReply.hasResultSetId()) {
                    abstractResultSetId = UuidUtil.bytesToHex(protoAbstractReply.getResultSetId().toByteArray());
                }
                abstractReply = new AbstractReply(
                    protoAbstractReply.getText(),
                    protoAbstractReply.getRelevanceScore(),
                    abstractResultSetId
                );
                break;

            case RETRIEVED_ITEM:
                final MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem protoRetrievedItem =
                    event.getRetrievedItem();

                MemoryResponse memory = null;
                ChunkReference chunk = null;

                // A retrieved item carries either a full memory or a chunk reference. The one that
                // does not match stays null in the RetrievedItem.
                switch (protoRetrievedItem.getResultCase()) {
                    case MEMORY:
                        memory = toMemoryResponse(protoRetrievedItem.getMemory());
                        break;
                    case CHUNK:
                        final MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference protoChunkRef =
                            protoRetrievedItem.getChunk();
                        String chunkResultSetId = null;
                        if (!protoChunkRef.getResultSetId().isEmpty()) {
                            // Same empty-id handling as the boundary branch: empty bytes give a
                            // null result set id.
                            chunkResultSetId = UuidUtil.bytesToHex(protoChunkRef.getResultSetId().toByteArray());
                        }
                        // The chunk itself goes through toMemoryChunkResponse, while memoryIndex
                        // and relevanceScore are copied as they are.
                        MemoryChunkResponse chunkData = toMemoryChunkResponse(protoChunkRef.getChunk());
                        chunk = new ChunkReference(
                            chunkResultSetId,
                            chunkData,
                            protoChunkRef.getMemoryIndex(),
                            protoChunkRef.getRelevanceScore()
                        );
                        break;
                    case RESULT_NOT_SET:
                        // Logged rather than thrown, so the caller still receives a RetrievedItem,
                        // with memory and chunk both null.
                        Logger.warn("Retrieved item without memory or chunk data");
                        break;
                }

                retrievedItem = new RetrievedItem(memory, chunk);
                break;

            case MEMORY_DEFINITION:
                // A memory definition is converted in full through toMemoryResponse, including
                // inline content, chunking config and processing history when present.
                memoryDefinition = toMemoryResponse(event.getMemoryDefinition());
                break;

            case STATUS:
                final Common.LanviVioStatus protoStatus = event.getStatus();
                // The status code is sent as its enum constant name, alongside the free-text
                // message.
                status = new LanviVioStatus(protoStatus.getCode().name(), protoStatus.getMessage());
                break;

            case EVENT_NOT_SET:
                // Also logged rather than thrown, producing a RetrieveMemoryEvent whose five
                // fields are all null.
                Logger.warn("Received RetrieveMemoryEvent with no event case set");
                break;
        }

        return new RetrieveMemoryEvent(resultSetBoundary, abstractReply, retrievedItem, memoryDefinition, status);
    }

    /**
     * Converts a Map<String, Object> to a protobuf Struct.
     * 
     * <p>This method recursively converts Java objects to their Protocol Buffer equivalents,
     * supporting the full range of JSON-compatible value types.
     * 
     * @param map the map to convert to a protobuf Struct
     * @return a protobuf Struct representation
     */
    @SuppressWarnings("unchecked")
    public static Struct convertToProtobufStruct(@Nullable final Map<String, Object> map) {
        // Null and empty input both return the default empty Struct instead of building one, so a
        // missing metadata map and an empty one end up the same.
        if (map == null || map.isEmpty()) {
            return Struct.getDefaultInstance();
        }

        Struct.Builder structBuilder = Struct.newBuilder();
        
        // Each entry is converted by convertToProtobufValue, which calls back into this method for
        // nested maps, so JSON-like trees of any depth are converted recursively.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Value convertedValue = convertToProtobufValue(entry.getValue());
            structBuilder.putFields(entry.getKey(), convertedValue);
        }
        
        return structBuilder.build();
    }

    /**
     * Converts a Java Object to a protobuf Value.
     * 
     * <p>Supports all JSON-compatible types:
     * <ul>
     * <li>null → Value with NullValue</li>
     * <li>String → Value with StringValue</li>
     * <li>Number types → Value with NumberValue (converted to double)</li>
     * <li>Boolean → Value with BoolValue</li>
     * <li>Map/Iterable → Value with StructValue/ListValue (recursive)</li>
     * </ul>
     * 
     * @param value the Java object to convert
     * @return a protobuf Value representation
     */
    @SuppressWarnings("unchecked")
    public static Value convertToProtobufValue(@Nullable final Object value) {
        // The pattern switch tests its cases top to bottom and handles null explicitly, so a null
        // value never reaches the getClass call in the default branch.
        Value.Builder valueBuilder = Value.newBuilder();
        
        switch (value) {
            case null -> valueBuilder.setNullValue(NullValue.NULL_VALUE);
            case String s -> valueBuilder.setStringValue(s);
            case Number number -> {
                // Float and Double keep their fractional part. Every other Number goes through
                // longValue before being widened to double, so a BigDecimal of 2.75 is stored as
                // 2.0, and a long above 2^53 may not be represented exactly.
                if (number instanceof Float || number instanceof Double) {
                    valueBuilder.setNumberValue(number.doubleValue());
                } else {
                    valueBuilder.setNumberValue(number.longValue());
                }
            }
            case Boolean b -> valueBuilder.setBoolValue(b);
            case Map<?, ?> map -> {
                // Recursive conversion for nested maps
                Map<String, Object> stringMap = (Map<String, Object>) map;
                valueBuilder.setStructValue(convertToProtobufStruct(stringMap));
            }
            case Iterable<?> iterable -> {
                // Conversion for lists/arrays
                ListValue.Builder listBuilder = ListValue.newBuilder();
                // Each element is converted recursively, and null elements become NullValue
                // entries. Java arrays are not Iterable, so they fall through to the default
                // branch.
                for (Object item : iterable) {
                    listBuilder.addValues(convertToProtobufValue(item));
                }
                valueBuilder.setListValue(listBuilder.build());
            }
            default -> {
                // Fallback for unknown types - convert to string representation
                Logger.warn("Unknown value type in metadata conversion: {}, converting to string", value.getClass());
                valueBuilder.setStringValue(value.toString());
            }
        }
        
        return valueBuilder.build();
    }

    /**
     * Converts a protobuf LLM to an LLMResponse for REST API responses.
     *
     * @param llm the protobuf LLM to convert
     * @return an LLMResponse REST response object
     */
    public static LLMResponse toLLMResponse(final Llm.LLM llm) {
        // Convert supported modalities
        List<Modality> modalities = null;
        // As in toEmbedderResponse, an empty modality list leaves the field null, and each value
        // is looked up through EnumConverters.modalityToDbString and Modality.valueOf.
        if (!llm.getSupportedModalitiesList().isEmpty()) {
            modalities = llm.getSupportedModalitiesList().stream()
                .map(modality -> Modality.valueOf(com.lanvivio.util.EnumConverters.modalityToDbString(modality)))
                .collect(Collectors.toList());
        }

        // Convert provider type
        LLMProviderType providerType = LLMProviderType.fromProtoLLMProviderType(llm.getProviderType());

        // Convert capabilities
        LLMCapabilities capabilities = LLMCapabilities.fromProto(llm.getCapabilities());

        // Convert default sampling params
        LLMSamplingParams defaultSamplingParams = null;
        // Capabilities above are converted with no presence check, so an unset field reaches
        // LLMCapabilities.fromProto as the proto default. Sampling params are converted only when
        // present and otherwise stay null.
        if (llm.hasDefaultSamplingParams()) {
            defaultSamplingParams = LLMSamplingParams.fromProto(llm.getDefaultSamplingParams());
        }

        // Convert client config from protobuf Struct to Map
        Map<String, Object> clientConfig = null;
        // An unset client config stays null instead of becoming an empty map through
        // convertStructToMap. In the DTO below, description, version and monitoringEndpoint become
        // null when empty, apiPath and endpointUrl pass through, and maxContextLength is null when
        // unset.
        if (llm.hasClientConfig()) {
            clientConfig = convertStructToMap(llm.getClientConfig());
        }

        // Create the LLMResponse DTO
        return new LLMResponse(
            UuidUtil.bytesToHex(llm.getLlmId().toByteArray()),
            llm.getDisplayName(),
            llm.getDescription().isEmpty() ? null : llm.getDescription(),
            // Enums from protos
            providerType,
            llm.getEndpointUrl(),
            llm.getApiPath(),
            llm.getModelIdentifier(),
            modalities,
            llm.getLabelsMap(),
            llm.getVersion().isEmpty() ? null : llm.getVersion(),
            llm.getMonitoringEndpoint().isEmpty() ? null : llm.getMonitoringEndpoint(),
            capabilities,
            defaultSamplingParams,
            llm.hasMaxContextLength() ? llm.getMaxContextLength() : null,
            clientConfig,
            UuidUtil.bytesToHex(llm.getOwnerId().toByteArray()),
            formatTimestamp(llm.getCreatedAt()),
            formatTimestamp(llm.getUpdatedAt()),
            UuidUtil.bytesToHex(llm.getCreatedById().toByteArray()),
            UuidUtil.bytesToHex(llm.getUpdatedById().toByteArray())
        );
    }

    /**
     * Returns null when there is no history or the history has no latest job, which also drops any
     * attempts it lists. Otherwise the attempts keep their proto order.
     */
    private static @Nullable ProcessingHistory toProcessingHistoryDto(final BackgroundJob.@Nullable ProcessingHistory history) {
        if (history == null || !history.hasLatestJob()) {
            return null;
        }

        final BackgroundJobSummary latestJob = toBackgroundJobSummaryDto(history.getLatestJob());
        // The nonNull filter pairs with the nullable return of toBackgroundJobAttemptDto, which
        // yields null only for a null attempt.
        final List<BackgroundJobAttempt> attempts = history.getAttemptsList().stream()
            .map(RestMapper::toBackgroundJobAttemptDto)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        return new ProcessingHistory(latestJob, attempts);
    }

    private static @Nullable BackgroundJobSummary toBackgroundJobSummaryDto(final BackgroundJob.@Nullable BackgroundJobSummary summary) {
        if (summary == null) {
            return null;
        }

        // Each timestamp is null when unset rather than 0, so an unset time is told apart from the
        // epoch. lockedBy and lastError likewise map empty strings to null.
        final Long runAt = summary.hasRunAt() ? formatTimestamp(summary.getRunAt()) : null;
        final Long leaseUntil = summary.hasLeaseUntil() ? formatTimestamp(summary.getLeaseUntil()) : null;
        final Long updatedAt = summary.hasUpdatedAt() ? formatTimestamp(summary.getUpdatedAt()) : null;
        final String lockedBy = summary.getLockedBy().isEmpty() ? null : summary.getLockedBy();
        final String lastError = summary.getLastError().isEmpty() ? null : summary.getLastError();

        // jobId and jobType are copied unchanged, the status is sent as its enum constant name,
        // and attempts and maxAttempts are copied as they are.
        return new BackgroundJobSummary(
            summary.getJobId(),
            summary.getJobType(),
            summary.getStatus().name(),
            summary.getAttempts(),
            summary.getMaxAttempts(),
            runAt,
            leaseUntil,
            lockedBy,
            lastError,
            updatedAt
        );
    }

    private static @Nullable BackgroundJobAttempt toBackgroundJobAttemptDto(final BackgroundJob.@Nullable BackgroundJobAttempt attempt) {
        if (attempt == null) {
            return null;
        }

        final Long startedAt = attempt.hasStartedAt() ? formatTimestamp(attempt.getStartedAt()) : null;
        final Long finishedAt = attempt.hasFinishedAt() ? formatTimestamp(attempt.getFinishedAt()) : null;
        // ok is a boxed Boolean, so an unset flag stays null and stays distinct from an explicit
        // false. progressTotal is likewise null when unset.
        final Boolean ok = attempt.hasOk() ? attempt.getOk() : null;
        final Long progressTotal = attempt.hasProgressTotal() ? attempt.getProgressTotal() : null;
        final Long progressUpdatedAt = attempt.hasProgressUpdatedAt() ? formatTimestamp(attempt.getProgressUpdatedAt()) : null;
        // Every optional string maps empty to null. progressCurrent is copied below without a
        // presence check, so an unset value arrives as the proto default.
        final String workerId = attempt.getWorkerId().isEmpty() ? null : attempt.getWorkerId();
        final String statusMessage = attempt.getStatusMessage().isEmpty() ? null : attempt.getStatusMessage();
        final String progressUnit = attempt.getProgressUnit().isEmpty() ? null : attempt.getProgressUnit();
        final String errorMessage = attempt.getErrorMessage().isEmpty() ? null : attempt.getErrorMessage();
        final String errorStacktrace = attempt.getErrorStacktrace().isEmpty() ? null : attempt.getErrorStacktrace();

        return new BackgroundJobAttempt(
            attempt.getAttemptId(),
            attempt.getJobId(),
            startedAt,
            finishedAt,
            ok,
            workerId,
            statusMessage,
            attempt.getProgressCurrent(),
            progressTotal,
            progressUnit,
            progressUpdatedAt,
            errorMessage,
            errorStacktrace
        );
    }

    // ===== Conversion methods from DTO to protobuf =====

    /**
     * Converts a ChunkingConfig DTO to a protobuf ChunkingConfig message.
     *
     * @param dtoConfig the DTO chunking configuration
     * @param errors validation errors accumulator to collect any conversion errors
     * @return a protobuf ChunkingConfig message
     */
    public static Common.ChunkingConfig chunkingConfigToProto(final ChunkingConfig dtoConfig,
                                                             final ValidationErrors errors) {
        // dtoConfig must not be null. Each strategy is checked separately and set on the builder's
        // oneof, where setting one clears the others, so if the DTO fills several the last one
        // wins: sentence beats recursive, which beats none. This is the reverse of
        // mapToChunkingConfig's priority. With none filled, the message has no strategy set, and
        // chunkingConfigToMap reads that as no chunking.
        final Common.ChunkingConfig.Builder builder = Common.ChunkingConfig.newBuilder();

        // Handle strategy
        if (dtoConfig.none() != null) {
            builder.setNone(Common.ChunkingConfig.NoChunking.newBuilder().build());
        }
        if (dtoConfig.recursive() != null) {
            final RecursiveChunkingConfig dtoRecursive = dtoConfig.recursive();
            final Common.ChunkingConfig.RecursiveChunking.Builder recursiveBuilder =
                Common.ChunkingConfig.RecursiveChunking.newBuilder();

            // Null DTO fields are skipped and leave the proto default for that field, rather than
            // setting an explicit value.
            if (dtoRecursive.chunkSize() != null) {
                recursiveBuilder.setChunkSize(dtoRecursive.chunkSize());
            }
            if (dtoRecursive.chunkOverlap() != null) {
                recursiveBuilder.setChunkOverlap(dtoRecursive.chunkOverlap());
            }
            if (dtoRecursive.separators() != null) {
                recursiveBuilder.addAllSeparators(dtoRecursive.separators());
            }
            if (dtoRecursive.keepStrategy() != null) {
                // The DTO constant name is looked up in the proto enum. A name the proto lacks
                // throws IllegalArgumentException, which is recorded under its field path; the
                // field stays unset and conversion carries on, so several problems can be reported
                // at once.
                try {
                    final Common.ChunkingConfig.SeparatorKeepStrategy protoStrategy =
                        Common.ChunkingConfig.SeparatorKeepStrategy.valueOf(dtoRecursive.keepStrategy().name());
                    recursiveBuilder.setKeepStrategy(protoStrategy);
                } catch (IllegalArgumentException e) {
                    errors.add("chunkingConfig.recursive.keepStrategy",
                              "Unknown keep strategy: " + dtoRecursive.keepStrategy());
                }
            }
            if (dtoRecursive.separatorIsRegex() != null) {
                recursiveBuilder.setSeparatorIsRegex(dtoRecursive.separatorIsRegex());
            }
            if (dtoRecursive.lengthMeasurement() != null) {
                // Same by-name lookup and error recording as for keepStrategy, under the recursive
                // field path.
                try {
                    final Common.ChunkingConfig.LengthMeasurement protoMeasurement =
                        Common.ChunkingConfig.LengthMeasurement.valueOf(dtoRecursive.lengthMeasurement().name());
                    recursiveBuilder.setLengthMeasurement(protoMeasurement);
                } catch (IllegalArgumentException e) {
                    errors.add("chunkingConfig.recursive.lengthMeasurement",
                              "Unknown length measurement: " + dtoRecursive.lengthMeasurement());
                }
            }

            // Set after all parameters are applied, replacing any none strategy set above.
            builder.setRecursive(recursiveBuilder.build());
        }

        if (dtoConfig.sentence() != null) {
            final SentenceChunkingConfig dtoSentence = dtoConfig.sentence();
            final Common.ChunkingConfig.SentenceChunking.Builder sentenceBuilder =
                Common.ChunkingConfig.SentenceChunking.newBuilder();

            if (dtoSentence.maxChunkSize() != null) {
                sentenceBuilder.setMaxChunkSize(dtoSentence.maxChunkSize());
            }
            if (dtoSentence.minChunkSize() != null) {
                sentenceBuilder.setMinChunkSize(dtoSentence.minChunkSize());
            }
            if (dtoSentence.enableLanguageDetection() != null) {
                sentenceBuilder.setEnableLanguageDetection(dtoSentence.enableLanguageDetection());
            }
            if (dtoSentence.lengthMeasurement() != null) {
                // Same lookup, recorded under the sentence path, so errors from the two strategies
                // stay distinguishable.
                try {
                    final Common.ChunkingConfig.LengthMeasurement protoMeasurement =
                        Common.ChunkingConfig.LengthMeasurement.valueOf(dtoSentence.lengthMeasurement().name());
                    sentenceBuilder.setLengthMeasurement(protoMeasurement);
                } catch (IllegalArgumentException e) {
                    errors.add("chunkingConfig.sentence.lengthMeasurement",
                              "Unknown length measurement: " + dtoSentence.lengthMeasurement());
                }
            }

            // Set last, so a sentence config replaces any none or recursive strategy set above.
            builder.setSentence(sentenceBuilder.build());
        }

        // The message is built and returned even when errors were recorded, with failed fields
        // left at their defaults, so errors is the only sign that conversion failed.
        return builder.build();
    }
}
