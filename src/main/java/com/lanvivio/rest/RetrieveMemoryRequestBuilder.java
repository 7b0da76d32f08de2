/*
 * Converts REST retrieval input into a protobuf RetrieveMemoryRequest, taking either a JSON-bound
 * DTO or raw query-string values. Both entry points follow the same pattern. Every validation
 * problem is collected into a ValidationErrors keyed by a field path, and the protobuf builder
 * keeps filling from whatever input is usable. Errors are thrown only at the end through
 * throwIfPresent, so a caller sees all problems in one exception. Space and embedder IDs pass
 * through convertHexToUuidBytes. The query-parameter path always attaches a fixed chat
 * post-processor built from flat parameters, while the DTO path attaches a post-processor only
 * when the client supplies one by name.
 */
package com.lanvivio.rest;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.BinaryContent;
import com.lanvivio.rest.dto.ContextItem;
import com.lanvivio.rest.dto.EmbedderWeight;
import com.lanvivio.rest.dto.PostProcessor;
import com.lanvivio.rest.dto.RetrieveMemoryRequest;
import com.lanvivio.rest.dto.SpaceKey;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.util.RestMapper;
import com.google.common.base.Splitter;
import com.google.protobuf.ByteString;

import lanvivio.v1.MemoryOuterClass;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Builds {@link MemoryOuterClass.RetrieveMemoryRequest} instances from REST DTOs
 * and query parameters.
 */
public final class RetrieveMemoryRequestBuilder {
  /**
   * Base keys for error paths. Indexed paths are built by appending "[i]" and sub-field suffixes,
   * for example spaceKeys[2].spaceId or context[0].binary.data.
   */
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_SPACE_KEYS = "spaceKeys";
  private static final String KEY_CONTEXT = "context";
  private static final String KEY_REQUESTED_SIZE = "requestedSize";
  private static final String KEY_FETCH_MEMORY_CONTENT = "fetchMemoryContent";
  private static final String KEY_POST_PROCESSOR = "postProcessor";
  private static final String KEY_SPACE_IDS = "spaceIds";
  private static final String KEY_PP_RERANKER_ID = "postProcessorRerankerId";
  private static final String KEY_PP_LLM_ID = "postProcessorLlmId";
  private static final String KEY_PP_RELEVANCE_THRESHOLD = "postProcessorRelevanceThreshold";
  private static final String KEY_PP_LLM_TEMP = "postProcessorLlmTemp";
  private static final String KEY_PP_MAX_RESULTS = "postProcessorMaxResults";

  /**
   * Not instantiable; all behaviour is in static methods.
   */
  private RetrieveMemoryRequestBuilder() {
  }

  /**
   * Validates the DTO field by field, recording problems rather than stopping at the first one,
   * and returns the built request only when no error was recorded. Message and at least one space
   * key are required. Context, size, fetch flags and post-processor are optional.
   */
  public static MemoryOuterClass.RetrieveMemoryRequest fromDto(RetrieveMemoryRequest dto)
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    MemoryOuterClass.RetrieveMemoryRequest.Builder builder =
        MemoryOuterClass.RetrieveMemoryRequest.newBuilder();

    String message = dto.message();
    // A whitespace-only message counts as missing, and the stored message is the trimmed text.
    if (message == null || message.trim().isEmpty()) {
      errors.add(KEY_MESSAGE, "Message field is required");
    } else {
      builder.setMessage(message.trim());
    }

    List<SpaceKey> spaceKeys = dto.spaceKeys();
    if (spaceKeys == null || spaceKeys.isEmpty()) {
      errors.add(KEY_SPACE_KEYS, "At least one space key is required");
    } else {
      // Passing KEY_SPACE_KEYS as the prefix makes nested errors read spaceKeys[i].spaceId or
      // spaceKeys[i].embedderWeights[j].
      addSpaceKeys(spaceKeys, builder, errors, KEY_SPACE_KEYS);
    }

    List<ContextItem> contextItems = dto.context();
    if (contextItems != null) {
      addContextItems(contextItems, builder, errors, KEY_CONTEXT);
    }

    // A zero or negative size is dropped without an error, which leaves the protobuf field unset.
    if (dto.requestedSize() != null && dto.requestedSize() > 0) {
      builder.setRequestedSize(dto.requestedSize());
    }

    if (dto.fetchMemory() != null) {
      builder.setFetchMemory(dto.fetchMemory());
    }

    if (dto.fetchMemoryContent() != null) {
      builder.setFetchMemoryContent(dto.fetchMemoryContent());
    }

    // Cross-field rule: content may only be fetched together with the memory itself, and an absent
    // fetchMemory counts as false. For example, fetchMemoryContent=true with fetchMemory omitted
    // records an error even though both setters above already ran.
    if (dto.fetchMemoryContent() != null && dto.fetchMemoryContent()
        && (dto.fetchMemory() == null || !dto.fetchMemory())) {
      errors.add(KEY_FETCH_MEMORY_CONTENT,
          "fetchMemoryContent=true requires fetchMemory=true");
    }

    PostProcessor postProcessor = dto.postProcessor();
    if (postProcessor != null) {
      addPostProcessor(postProcessor, builder, errors);
    }

    // The builder may be partly filled at this point, but it is never returned when any error was
    // recorded.
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Builds the same request from string-valued query parameters, parsing each value itself. Space
   * IDs arrive as one comma-separated list, and the single filter is copied onto every space key.
   * An absent or blank spaceIds yields no space keys and no error. Unlike fromDto, this path
   * checks no dependency between fetchMemory and fetchMemoryContent.
   */
  public static MemoryOuterClass.RetrieveMemoryRequest fromQueryParams(QueryParams params)
      throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    MemoryOuterClass.RetrieveMemoryRequest.Builder builder =
        MemoryOuterClass.RetrieveMemoryRequest.newBuilder();

    String message = params.message();
    if (message == null || message.trim().isEmpty()) {
      errors.add(KEY_MESSAGE, "Message parameter is required");
    } else {
      builder.setMessage(message.trim());
    }

    // Blank filters become null, so no empty filter string is ever set on a space key.
    String filter = normalizeFilter(params.filter());
    String spaceIdsParam = params.spaceIds();
    if (spaceIdsParam != null && !spaceIdsParam.trim().isEmpty()) {
      // The splitter trims each part and drops empty ones, so " a, ,b " yields "a" and "b". The
      // index therefore counts only the surviving parts. For "x,,zz", the entry "zz" is reported
      // as spaceIds[1].
      Iterable<String> spaceIdStrings =
          Splitter.on(',').trimResults().omitEmptyStrings().split(spaceIdsParam);
      int index = 0;
      for (String trimmedId : spaceIdStrings) {
        if (trimmedId == null || trimmedId.isEmpty()) {
          index++;
          continue;
        }
        StatusOr<ByteString> spaceIdOr = convertHexToUuidBytes(trimmedId);
        if (spaceIdOr.isNotOk()) {
          errors.add(KEY_SPACE_IDS + "[" + index + "]",
              "Invalid space ID format: " + trimmedId);
          index++;
          continue;
        }
        MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.Builder spaceKeyBuilder =
            MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.newBuilder()
                .setSpaceId(spaceIdOr.getValue());
        if (filter != null) {
          spaceKeyBuilder.setFilter(filter);
        }
        builder.addSpaceIds(spaceKeyBuilder.build());
        index++;
      }
    }

    String requestedSizeParam = params.requestedSize();
    if (requestedSizeParam != null) {
      try {
        // Integer.parseInt does not trim, so " 5" is reported as invalid. A parsed value of 0 or
        // -3 is dropped without an error; only text that fails to parse records one.
        int requestedSize = Integer.parseInt(requestedSizeParam);
        if (requestedSize > 0) {
          builder.setRequestedSize(requestedSize);
        }
      } catch (NumberFormatException e) {
        errors.add(KEY_REQUESTED_SIZE, "Invalid requestedSize: must be a positive integer");
      }
    }

    String fetchMemoryParam = params.fetchMemory();
    if (fetchMemoryParam != null) {
      // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text, such
      // as "yes" or "1", silently becomes false.
      builder.setFetchMemory(Boolean.parseBoolean(fetchMemoryParam));
    }

    String fetchMemoryContentParam = params.fetchMemoryContent();
    if (fetchMemoryContentParam != null) {
      builder.setFetchMemoryContent(Boolean.parseBoolean(fetchMemoryContentParam));
    }

    // Called unconditionally, so every query-parameter request carries the chat post-processor
    // even when no pp parameter is given.
    addChatPostProcessor(params, builder, errors);

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts each context item into its protobuf form, recording an error and skipping the item
   * when it is null, fails isValid, or has unusable binary content. Later items are still
   * processed after a failed one.
   */
  private static void addContextItems(List<ContextItem> contextItems,
      MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
      ValidationErrors errors,
      String fieldPrefix) {
    for (int i = 0; i < contextItems.size(); i++) {
      ContextItem contextItem = contextItems.get(i);
      String contextField = fieldPrefix + "[" + i + "]";
      if (contextItem == null) {
        errors.add(contextField, "Context item cannot be null");
        continue;
      }
      if (!contextItem.isValid()) {
        errors.add(contextField,
            "Context item must have exactly one of 'text' or 'binary' content");
        continue;
      }
      MemoryOuterClass.RetrieveMemoryRequest.ContextItem.Builder contextBuilder =
          MemoryOuterClass.RetrieveMemoryRequest.ContextItem.newBuilder();
      // Text takes precedence in this branch; the isValid check above is relied on to reject items
      // that carry both or neither.
      if (contextItem.text() != null) {
        contextBuilder.setText(contextItem.text());
      } else if (contextItem.binary() != null) {
        BinaryContent binary = contextItem.binary();
        if (binary.contentType() == null || binary.contentType().trim().isEmpty()) {
          errors.add(contextField + ".binary.contentType", "Binary content type is required");
          continue;
        }
        // Blank data is rejected before decoding, because the decoder would turn an empty string
        // into an empty byte array without complaint.
        if (binary.data() == null || binary.data().trim().isEmpty()) {
          errors.add(contextField + ".binary.data", "Binary content data is required");
          continue;
        }
        byte[] binaryData;
        try {
          // The basic Base64 decoder rejects characters outside the standard alphabet, including
          // embedded line breaks and URL-safe '-' or '_'. Any of these leads to the base64 error
          // for this item.
          binaryData = Base64.getDecoder().decode(binary.data());
        } catch (IllegalArgumentException e) {
          errors.add(contextField + ".binary.data", "Invalid base64 data in binary context item");
          continue;
        }
        // The content type is stored untrimmed; trimming above was used only for the emptiness
        // check.
        MemoryOuterClass.RetrieveMemoryRequest.BinaryContent binaryContent =
            MemoryOuterClass.RetrieveMemoryRequest.BinaryContent.newBuilder()
                .setContentType(binary.contentType())
                .setData(ByteString.copyFrom(binaryData))
                .build();
        contextBuilder.setBinary(binaryContent);
      }
      builder.addContext(contextBuilder.build());
    }
  }

  /**
   * Converts each space key, requiring a spaceId that parses as hex after trimming. Embedder
   * weights are optional, but each listed weight needs both an ID and a value. A bad weight is
   * recorded and skipped while the space key itself is still added. This does not matter for the
   * result, since any recorded error causes the outer method to throw.
   */
  private static void addSpaceKeys(List<SpaceKey> spaceKeys,
      MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
      ValidationErrors errors,
      String fieldPrefix) {
    for (int i = 0; i < spaceKeys.size(); i++) {
      SpaceKey spaceKey = spaceKeys.get(i);
      String spaceField = fieldPrefix + "[" + i + "]";
      if (spaceKey == null) {
        errors.add(spaceField, "Space key cannot be null");
        continue;
      }
      String spaceId = spaceKey.spaceId();
      if (spaceId == null || spaceId.trim().isEmpty()) {
        errors.add(spaceField + ".spaceId", "Space ID is required for each space key");
        continue;
      }
      StatusOr<ByteString> spaceIdOr = convertHexToUuidBytes(spaceId.trim());
      if (spaceIdOr.isNotOk()) {
        // The message echoes the original untrimmed input so the client can recognise it.
        errors.add(spaceField + ".spaceId", "Invalid space ID format: " + spaceId);
        continue;
      }
      MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.Builder spaceKeyBuilder =
          MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.newBuilder()
              .setSpaceId(spaceIdOr.getValue());
      List<EmbedderWeight> embedderWeights = spaceKey.embedderWeights();
      if (embedderWeights != null) {
        for (int j = 0; j < embedderWeights.size(); j++) {
          EmbedderWeight embedderWeight = embedderWeights.get(j);
          String weightField = spaceField + ".embedderWeights[" + j + "]";
          if (embedderWeight == null) {
            errors.add(weightField, "Embedder weight cannot be null");
            continue;
          }
          String embedderId = embedderWeight.embedderId();
          Double weight = embedderWeight.weight();
          // Only null is checked here; an empty or malformed embedder ID is left for the hex
          // conversion to reject.
          if (embedderId == null || weight == null) {
            errors.add(weightField, "Embedder ID and weight are required for embedder weights");
            continue;
          }
          StatusOr<ByteString> embedderIdOr = convertHexToUuidBytes(embedderId.trim());
          if (embedderIdOr.isNotOk()) {
            errors.add(weightField, "Invalid embedder ID format: " + embedderId);
            continue;
          }
          // The Double weight is narrowed to a float. For example, 0.1 becomes the nearest float
          // value, and a magnitude beyond float range such as 1e40 becomes infinity.
          MemoryOuterClass.RetrieveMemoryRequest.EmbedderWeight protoWeight =
              MemoryOuterClass.RetrieveMemoryRequest.EmbedderWeight.newBuilder()
                  .setEmbedderId(embedderIdOr.getValue())
                  .setWeight(weight.floatValue())
                  .build();
          spaceKeyBuilder.addEmbedderWeights(protoWeight);
        }
      }
      // A blank filter is omitted, and a non-blank filter is stored trimmed.
      if (spaceKey.filter() != null && !spaceKey.filter().isBlank()) {
        spaceKeyBuilder.setFilter(spaceKey.filter().trim());
      }
      builder.addSpaceIds(spaceKeyBuilder.build());
    }
  }

  /**
   * Requires a non-blank post-processor name and stores it trimmed. If a config is present, it is
   * converted into a protobuf Struct. A conversion failure is recorded with the exception's
   * message, while the named post-processor is still set on the builder.
   */
  private static void addPostProcessor(PostProcessor postProcessor,
      MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
      ValidationErrors errors) {
    if (postProcessor.name() == null || postProcessor.name().trim().isEmpty()) {
      errors.add(KEY_POST_PROCESSOR + ".name", "Post-processor name is required");
      return;
    }
    MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.Builder postProcessorBuilder =
        MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.newBuilder()
            .setName(postProcessor.name().trim());
    if (postProcessor.config() != null) {
      try {
        // The broad catch turns any failure while converting the free-form config into a
        // validation error instead of letting it escape.
        postProcessorBuilder.setConfig(RestMapper.convertToProtobufStruct(postProcessor.config()));
      } catch (Exception e) {
        errors.add(KEY_POST_PROCESSOR + ".config",
            "Invalid post-processor config: " + e.getMessage());
      }
    }
    builder.setPostProcessor(postProcessorBuilder.build());
  }

  /**
   * Gathers the optional pp query parameters into a config map with snake_case keys and attaches
   * it to a post-processor with a fixed factory name. Each parameter is parsed independently, so
   * one bad value adds an error without preventing the others from being read.
   */
  private static void addChatPostProcessor(QueryParams params,
      MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
      ValidationErrors errors) {
    Map<String, Object> postProcessorConfig = new HashMap<>();
    String ppRerankerId = params.ppRerankerId();
    if (ppRerankerId != null && !ppRerankerId.trim().isEmpty()) {
      StatusOr<ByteString> rerankerIdOr = convertHexToUuidBytes(ppRerankerId.trim());
      if (rerankerIdOr.isNotOk()) {
        errors.add(KEY_PP_RERANKER_ID,
            "Invalid postProcessorRerankerId format: " + ppRerankerId);
      } else {
        // The reranker ID is stored as re-encoded by UuidUtil.bytesToHex from the parsed bytes,
        // not as the raw input text; the LLM ID below is handled the same way.
        postProcessorConfig.put("reranker_id", UuidUtil.bytesToHex(rerankerIdOr.getValue()));
      }
    }
    String ppLlmId = params.ppLlmId();
    if (ppLlmId != null && !ppLlmId.trim().isEmpty()) {
      StatusOr<ByteString> llmIdOr = convertHexToUuidBytes(ppLlmId.trim());
      if (llmIdOr.isNotOk()) {
        errors.add(KEY_PP_LLM_ID, "Invalid postProcessorLlmId format: " + ppLlmId);
      } else {
        postProcessorConfig.put("llm_id", UuidUtil.bytesToHex(llmIdOr.getValue()));
      }
    }
    String ppRelevanceThreshold = params.ppRelevanceThreshold();
    if (ppRelevanceThreshold != null && !ppRelevanceThreshold.trim().isEmpty()) {
      try {
        // Double.parseDouble tolerates surrounding whitespace and accepts "NaN" and "Infinity". No
        // range is enforced, so a threshold such as 7.5 is passed through unchanged.
        double threshold = Double.parseDouble(ppRelevanceThreshold);
        postProcessorConfig.put("relevance_threshold", threshold);
      } catch (NumberFormatException e) {
        errors.add(KEY_PP_RELEVANCE_THRESHOLD,
            "Invalid postProcessorRelevanceThreshold: must be a valid number");
      }
    }
    String ppLlmTemp = params.ppLlmTemp();
    if (ppLlmTemp != null && !ppLlmTemp.trim().isEmpty()) {
      try {
        double temperature = Double.parseDouble(ppLlmTemp);
        postProcessorConfig.put("llm_temp", temperature);
      } catch (NumberFormatException e) {
        errors.add(KEY_PP_LLM_TEMP, "Invalid postProcessorLlmTemp: must be a valid number");
      }
    }
    String ppMaxResults = params.ppMaxResults();
    if (ppMaxResults != null && !ppMaxResults.trim().isEmpty()) {
      try {
        // Unlike the decimal fields, Integer.parseInt rejects surrounding whitespace, so " 10"
        // records an error.
        int maxResults = Integer.parseInt(ppMaxResults);
        postProcessorConfig.put("max_results", maxResults);
      } catch (NumberFormatException e) {
        errors.add(KEY_PP_MAX_RESULTS,
            "Invalid postProcessorMaxResults: must be a valid integer");
      }
    }
    String ppChronologicalResort = params.ppChronologicalResort();
    if (ppChronologicalResort != null && !ppChronologicalResort.trim().isEmpty()) {
      // Any non-blank value other than "true" is stored explicitly as false rather than being
      // omitted.
      postProcessorConfig.put("chronological_resort", Boolean.parseBoolean(ppChronologicalResort));
    }
    MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.Builder postProcessorBuilder =
        MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.newBuilder()
            .setName("com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory");
    // The config Struct is attached only when at least one parameter was accepted; otherwise the
    // post-processor carries just its name.
    if (!postProcessorConfig.isEmpty()) {
      postProcessorBuilder.setConfig(RestMapper.convertToProtobufStruct(postProcessorConfig));
    }
    builder.setPostProcessor(postProcessorBuilder.build());
  }

  /**
   * Maps null or whitespace-only input to null and otherwise returns the trimmed text. For
   * example, "  " gives null and " tag " gives "tag".
   */
  private static @Nullable String normalizeFilter(@Nullable String filter) {
    if (filter == null) {
      return null;
    }
    String trimmed = filter.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Wraps UuidUtil.hexToBytes so that callers receive a protobuf ByteString. A failing status is
   * passed through unchanged, and on success the bytes are copied into the immutable ByteString.
   */
  private static StatusOr<ByteString> convertHexToUuidBytes(String hexUuid) {
    StatusOr<byte[]> bytesOr = UuidUtil.hexToBytes(hexUuid);
    if (bytesOr.isNotOk()) {
      return StatusOr.ofStatus(bytesOr.getStatus());
    }
    return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
  }

  /**
   * Query parameters for retrieval requests.
   *
   * @param message                     the query message
   * @param spaceIds                    the comma-separated space IDs
   * @param filter                      filter applied to each space key
   * @param requestedSize               the requested number of results
   * @param fetchMemory                 whether to fetch full memory objects
   * @param fetchMemoryContent          whether to fetch memory content
   * @param ppRerankerId                optional reranker ID
   * @param ppLlmId                     optional LLM ID
   * @param ppRelevanceThreshold        optional relevance threshold
   * @param ppLlmTemp                   optional LLM temperature
   * @param ppMaxResults                optional max results
   * @param ppChronologicalResort       optional chronological resort flag
   */
  public record QueryParams(
      @Nullable String message,
      @Nullable String spaceIds,
      @Nullable String filter,
      @Nullable String requestedSize,
      @Nullable String fetchMemory,
      @Nullable String fetchMemoryContent,
      @Nullable String ppRerankerId,
      @Nullable String ppLlmId,
      @Nullable String ppRelevanceThreshold,
      @Nullable String ppLlmTemp,
      @Nullable String ppMaxResults,
      @Nullable String ppChronologicalResort) {
  }
}
