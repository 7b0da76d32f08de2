package com.lanvivio.retrieval.postprocess;

import com.lanvivio.LanvivioResultSet;
import com.lanvivio.StreamHelper;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.LLM;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.llms.LLMInference;
import com.lanvivio.rerankers.Reranker;
import com.lanvivio.retrieval.postprocess.template.TemplateRetrievalItem;
import com.lanvivio.util.Levenshteins;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.chat.completions.ChatCompletionMessage;
import com.openai.models.completions.CompletionUsage;

import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;

import io.grpc.Status;
import io.pebbletemplates.pebble.PebbleEngine;

import java.io.StringWriter;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * CHAT POST-PROCESSOR - Conversational RAG using an LLM for response generation
 * 
 * This post-processor enhances the initial retrieval results by:
 * 1. Optionally reranking the retrieved chunks for improved relevance
 * 2. Optionally filtering results based on a relevance score threshold (only after successful reranking)
 * 3. Optionally resorting chunks by memory creation time
 * 4. Optionally generating an abstract reply using an LLM to synthesize information from the chunks
 * 
 * PARAMETER SPECIFICATIONS:
 * - reranker_id (STRING UUID, optional): ID of the reranker used to reorder the results
 *   * When omitted or when reranking fails: the original result set is kept
 * 
 * - relevance_threshold (NUMBER, optional): Minimum reranked score a result must reach
 *   * Only applied when reranking succeeded
 * 
 * - chronological_resort (BOOLEAN, default: true): Sort chunks by memory creation time (oldest first)
 * 
 * - llm_id (STRING UUID, optional): ID of the LLM used for abstract reply generation
 *   * When omitted: only the retrieved chunks are returned and a FEATURE_DISABLED status is sent
 * 
 * - llm_temp (NUMBER 0.0-2.0, default: 0.3): Sampling temperature, used if the LLM supports sampling parameters
 * 
 * - sys_prompt (STRING, optional): Pebble template for the system message
 * 
 * - prompt (STRING, optional): Pebble template for the user message
 *   * Available variables: userQuery, dataSection, context, results
 * 
 * - max_results (INTEGER, optional): Maximum number of chunks kept after reranking
 *   * Defaults to the requested size, or 10 if none was requested
 *   * Only applied when reranking succeeded
 * 
 * - gen_token_budget (INTEGER, default: 512): Completion token budget, unless the request sets an output budget
 */
public class ChatPostProcessor extends BasePostProcessor {
  
  // Parameter constants with underscore naming convention
  public static final String CONFIG_RERANKER_ID = "reranker_id";
  public static final String CONFIG_RELEVANCE_THRESHOLD = "relevance_threshold";
  public static final String CONFIG_CHRONOLOGICAL_RESORT = "chronological_resort";
  public static final String CONFIG_LLM_ID = "llm_id";
  public static final String CONFIG_LLM_TEMP = "llm_temp";
  public static final String CONFIG_MAX_RESULTS = "max_results";
  public static final String CONFIG_SYSTEM_PROMPT = "sys_prompt";
  public static final String CONFIG_PROMPT = "prompt";
  public static final String CONFIG_GEN_TOKEN_BUDGET = "gen_token_budget";

  // Details map keys
  private static final String DETAIL_LLM_ID = "llm_id";
  private static final String DETAIL_RERANKER_ID = "reranker_id";
  
  // Default values
  private static final double DEFAULT_LLM_TEMPERATURE = 0.3;

  private static final boolean DEFAULT_CHRONOLOGICAL_RESORT = true;
  private static final int DEFAULT_MAX_RESULTS = 10;
  private static final int DEFAULT_GEN_TOKEN_BUDGET = 512;

  private static final String DEFAULT_SYSTEM_PROMPT_TEMPLATE =
      "You are an AI assistant helping to synthesize retrieved memory content to answer a specific user query.\n" +
      "\n" +
      "Your task is to analyze the retrieved data and provide insights that directly address the user's question.\n" +
      "\n" +
      "IMPORTANT GUIDELINES:\n" +
      "- Preserve specific details, numbers, dates, and facts that are relevant to answering the query\n" +
      "- Do NOT generalize or abstract away important specifics (e.g., \"$788.45\" should stay \"$788.45\", not \"a lot of money\")\n" +
      "- Focus on information that would help the user make decisions or understand the answer to their query\n" +
      "- If the retrieved data doesn't contain relevant information, simply state that the available data doesn't address the query\n" +
      "- Do NOT offer suggestions, recommendations, or volunteer additional help beyond what's in the retrieved data\n" +
      "- Do NOT suggest alternative sources or next steps - stick strictly to what's in the memory data\n" +
      "- Keep the response under 4 sentences but prioritize completeness and accuracy over brevity\n" +
      "- Use a conversational but informative tone\n";
      
  private static final String DEFAULT_PROMPT_TEMPLATE =
      "{% if context|length > 0 -%}\n" +
      "Previous conversation context:\n" +
      "{%- for contextItem in context %}\n" +
      "- {{ contextItem }}\n" +
      "{%- endfor %}\n\n" +
      "{% endif -%}\n" +
      "User's Query: \"{{ userQuery }}\"\n\n" +
      "Retrieved Memory Data:\n" +
      "{{ dataSection }}\n\n" +
      "Based on the retrieved memory data above, provide a targeted response that addresses the user's query.\n" +
      "Include all relevant specific details, numbers, and facts that would help answer their question.\n";

  @Override
  public void process(PostProcessorContext context, Struct config) {
    Logger.info("ChatPostProcessor processing {} results", context.resultSet().size());
    
    try {
      // Early validation - check for typos and config issues before any processing
      validateConfiguration(config, context);
      
      // Extract configuration
      UUID rerankerId = extractUuid(config, CONFIG_RERANKER_ID);
      // Null when the key is absent or not a number. In both cases no threshold applies even after
      // a successful rerank.
      Double relevanceThreshold = extractNullableDouble(config, CONFIG_RELEVANCE_THRESHOLD);
      boolean chronologicalResort = extractBoolean(config, CONFIG_CHRONOLOGICAL_RESORT, DEFAULT_CHRONOLOGICAL_RESORT);
      UUID llmId = extractUuid(config, CONFIG_LLM_ID);
      
      double llmTemperature = extractDouble(config, CONFIG_LLM_TEMP, DEFAULT_LLM_TEMPERATURE);
      String systemPrompt = extractString(config, CONFIG_SYSTEM_PROMPT, DEFAULT_SYSTEM_PROMPT_TEMPLATE);
      String userPrompt = extractString(config, CONFIG_PROMPT, DEFAULT_PROMPT_TEMPLATE);
      int genTokenBudget = extractInt(config, CONFIG_GEN_TOKEN_BUDGET, DEFAULT_GEN_TOKEN_BUDGET);
      
      // Use request size as fallback for max results if not specified
      int maxResults = extractInt(config, CONFIG_MAX_RESULTS, 
          context.request().getRequestedSize() > 0 ? context.request().getRequestedSize() : DEFAULT_MAX_RESULTS);
      
      Logger.debug("ChatPostProcessor config: reranker={}, threshold={}, chronological={}, llm={}, maxResults={}", 
          rerankerId, relevanceThreshold, chronologicalResort, llmId, maxResults);

      // Get the current result set
      List<LanvivioResultSet.RetrievalResult> results = context.resultSet().getAllResults();
      boolean rerankSucceeded = false;
      
      // Step 1: Reranking (if requested)
      if (rerankerId != null) {
        var rerankerOr = context.rerankerInferenceFactory().createRerankerClient(rerankerId);
        if (rerankerOr.isOk()) {
          var reranker = rerankerOr.getValue();
          
          Logger.debug("Applying reranking with ID {}", rerankerId);
          
          try {
            String query = context.request().getMessage();
            Stopwatch stopwatch = Stopwatch.createStarted();
            var rerankedResults = reranker.rerank(query, results);
            stopwatch.stop();
            
            if (rerankedResults.isOk()) {
              results = rerankedResults.getValue();
              rerankSucceeded = true;
              Logger.debug("Reranking completed in {}, reordered {} results", stopwatch, results.size());
            } else {
              // Falls back to the pre-rerank list when the failed status carries no value.
              // rerankSucceeded stays false, so neither the threshold nor max_results is applied
              // afterwards.
              results = rerankedResults.getOrDefault(results);
              context.streamHelper().sendStatus(
                  Common.LanviVioStatusCode.RERANKING_FAILED,
                  "Reranking failed: " + rerankedResults.getStatus().getMessage(),
                  Map.of(CONFIG_RERANKER_ID, rerankerId.toString()));
              Logger.warn("Reranking failed for reranker {}: {}", 
                   rerankerId, rerankedResults.getStatus().getMessage());
            }
          } catch (Exception e) {
            context.streamHelper().sendStatus(
                Common.LanviVioStatusCode.RERANKING_FAILED,
                "Reranking failed: " + e.getMessage(),
                Map.of(CONFIG_RERANKER_ID, rerankerId.toString()));
            Logger.warn("Reranking failed for reranker {}: {}", rerankerId, e.getMessage(), e);
            // Continue with original results on error
          }
        } else {
          // If the reranker client can't be created, report it and continue with the original results
          context.streamHelper().sendStatus(
              Common.LanviVioStatusCode.RERANKING_FAILED,
              "Failed to create reranker client: " + rerankerOr.getStatus().getMessage(),
              Map.of(CONFIG_RERANKER_ID, rerankerId.toString()));
          Logger.warn("Failed to create reranker client for {}: {}", rerankerId, rerankerOr.getStatus().getMessage());
        }
      }
      
      // Step 2: Filter by relevance threshold (only if we reranked)
      // NOTE: relevanceThreshold only makes sense if we have reranked scores
      List<LanvivioResultSet.RetrievalResult> filteredResults = results;
      if (rerankSucceeded) {
        Stopwatch filterStopwatch = Stopwatch.createStarted();
        // The threshold filter runs before the limit, so max_results caps only results that
        // already passed the threshold. For example, with scores 0.9, 0.7, 0.4, a threshold of 0.5
        // and max_results 1, only 0.9 is kept. Without a successful rerank this whole block is
        // skipped, and every original result passes through uncapped.
        filteredResults = results.stream()
            .filter(result -> relevanceThreshold == null || result.score() >= relevanceThreshold)
            .limit(maxResults)
            .toList();
        filterStopwatch.stop();

        if (relevanceThreshold != null) {
          Logger.debug("Filtered to {} results above threshold {} in {}", filteredResults.size(),
              relevanceThreshold, filterStopwatch);
        } else {
          Logger.debug("No relevance threshold applied; returning top {} reranked results in {}",
              filteredResults.size(), filterStopwatch);
        }
      }

      // Step 3: Apply chronological resorting (optional)
      if (chronologicalResort) {
        Stopwatch resortStopwatch = Stopwatch.createStarted();
        // Resorting happens after the cut, so the limit picks the highest reranked scores first
        // and only the survivors are reordered by time.
        filteredResults = resortChronologically(filteredResults, rerankSucceeded);
        resortStopwatch.stop();
        Logger.debug("Chronological resort completed in {}", resortStopwatch);
      }

      // Ensure the original stage is flushed before abstract generation when no reranked stage replaces it
      if (!rerankSucceeded && !context.originalStageFlushed()) {
        context.flushOriginalStage();
      }

      // Step 4: Stream results to client
      UUID resultSetId;
      if (rerankSucceeded) {
        // Memory definitions are emitted with this stage only when the original stage has not been
        // flushed. If they were always emitted, a client that already got the original stage would
        // receive every definition twice.
        resultSetId = streamResults(filteredResults, context.streamHelper(), "rerank", !context.originalStageFlushed());
      } else {
        // With no reranked stage, the abstract reply points at the original result set's ID, so
        // the client can tie the reply to chunks it has already received.
        resultSetId = context.resultSet().getResultSetId();
      }

      // Step 5: Generate conversational abstract (optional)
      if (llmId != null) {
        var llmOr = context.llmInferenceFactory().createInferenceClient(llmId);
        if (llmOr.isOk()) {
          Stopwatch abstractStopwatch = Stopwatch.createStarted();
          generateConversationalAbstract(resultSetId, filteredResults, context, llmOr.getValue(), 
              systemPrompt, userPrompt, llmTemperature, genTokenBudget);
          abstractStopwatch.stop();
          Logger.debug("Conversational abstract generation completed in {}", abstractStopwatch);
        } else {
          // Send error status
          context.streamHelper().sendStatus(
              Common.LanviVioStatusCode.SUMMARIZATION_FAILED,
              "Failed to create LLM inference client: " + llmOr.getStatus().getMessage(),
              Map.of(CONFIG_LLM_ID, llmId.toString()));
        }
      }

      Logger.info("ChatPostProcessor completed processing");
      
    } catch (Exception e) {
      // Any exception escaping the steps above ends the stream with INTERNAL. Failures inside
      // reranking and abstract generation are caught earlier and only reported as statuses.
      Logger.error(e, "Error in ChatPostProcessor");
      
      // Send error response
      context.responseObserver().onError(
          Status.INTERNAL
              .withDescription("Error in chat post-processing")
              .asRuntimeException()
      );
    }
  }
  
  private UUID streamResults(List<LanvivioResultSet.RetrievalResult> filteredResults, StreamHelper writeHelper,
                             String stageName, boolean emitMemoryDefinitions) {
    // Stream retrieved memories result set
    UUID resultSetUuid = UuidUtil.newV7(); // Unique result set ID (Time-based UUID)
    // The declared count is the number of chunks about to be sent.
    writeHelper.beginResultSet(resultSetUuid, stageName, filteredResults.size());

    // Track unique memories and assign indexes
    Map<UUID, Integer> memoryIndexMap = new HashMap<>();
    int nextIndex = 0;
    Set<UUID> emittedMemoryDefinitions = emitMemoryDefinitions
        ? new HashSet<>()
        : Collections.emptySet();

    for (LanvivioResultSet.RetrievalResult result : filteredResults) {
      UUID memoryId = result.getMemoryId();

      // Get or assign memory index
      Integer memoryIndex = memoryIndexMap.get(memoryId);
      if (memoryIndex == null) {
        // Indexes are zero-based and given in order of first appearance, so chunks from memories
        // A, B, A get indexes 0, 1, 0.
        memoryIndex = nextIndex++;
        memoryIndexMap.put(memoryId, memoryIndex);
      }

      // The order of this check matters. With emitMemoryDefinitions false the set is the immutable
      // empty set, and calling add on it would throw.
      if (emitMemoryDefinitions && emittedMemoryDefinitions.add(memoryId)) {
        MemoryOuterClass.Memory memoryDefinition = result.memory();
        if (memoryDefinition != null) {
          // Each definition is sent before the first chunk that refers to its memory index.
          writeHelper.sendMemoryDefinition(memoryDefinition);
        } else {
          Logger.warn("Skipping memory definition streaming for memory {} because definition is missing", memoryId);
        }
      }

      var protoChunk = result.memoryChunk().toProto();
      
      writeHelper.sendChunk(
        MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference.newBuilder()
            .setChunk(protoChunk)
            .setMemoryIndex(memoryIndex)
            .setRelevanceScore(result.score())
            .setResultSetId(UuidUtil.toProtoBytes(resultSetUuid))
            .build()
      );
    }
    writeHelper.endResultSet(resultSetUuid);
    return resultSetUuid;
  }
  
  /**
   * Resort results by memory creation time (oldest first).
   * Results with equal creation times are ordered by score: descending if reranked, ascending otherwise.
   * 
   * @param results the filtered and potentially reranked results
   * @param didRerank whether the scores come from a successful reranking
   * @return results sorted by creation time, or the original order if sorting fails
   */
  private List<LanvivioResultSet.RetrievalResult> resortChronologically(List<LanvivioResultSet.RetrievalResult> results, boolean didRerank) {
    try {
      // Sort by memory creation time
      return results.stream()
          .sorted((r1, r2) -> {
            // Only whole seconds are compared, so memories created within the same second fall
            // through to the score tie-break. A result whose memory() is null throws here, and the
            // catch below then returns the input order unchanged.
            var timestamp1 = r1.memory().getCreatedAt().getSeconds();
            var timestamp2 = r2.memory().getCreatedAt().getSeconds();
            
            // Ascending order by creation time
            int timeComparison = Long.compare(timestamp1, timestamp2);
            if (timeComparison != 0) {
              return timeComparison;
            }
            
            // If creation times are equal, order by score
            return didRerank ? Double.compare(r2.score(), r1.score()) : Double.compare(r1.score(), r2.score());
          })
          .toList();
    } catch (Exception e) {
      Logger.warn("Error during chronological resort, preserving original order", e);
      return results; // Return original order if sorting fails
    }
  }
  
  /**
   * Generate a conversational abstract using an LLM based on the user query and retrieved chunks.
   * 
   * @param resultSetId the result set identifier for streaming
   * @param results the memory chunks to use as context
   * @param context the processing context
   * @param inference the configured LLM inference provider
   */
  private void generateConversationalAbstract(UUID resultSetId, List<LanvivioResultSet.RetrievalResult> results,
                                            PostProcessorContext context, LLMInference inference,
                                            String systemPromptTemplate, String userPromptTemplate,
                                            double temperature, int genTokenBudget) {
    var templateData = buildChronologicalTemplateData(results);

    // Generate an LLM summary for the chat abstract
    var llmSummaryOr = generateLLMSummary(
        inference, context, templateData.dataSection().toString(), templateData.items(),
        systemPromptTemplate, userPromptTemplate, temperature, genTokenBudget);

    if (llmSummaryOr.isOk()) {
      MemoryOuterClass.RetrieveMemoryEvent abstractEvent = MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
          .setAbstractReply(MemoryOuterClass.RetrieveMemoryEvent.AbstractReply.newBuilder()
              .setResultSetId(UuidUtil.toProtoBytes(resultSetId))
              .setText(llmSummaryOr.getValue())
              .build())
          .build();

      context.responseObserver().onNext(abstractEvent);
      Logger.debug("Generated conversational abstract with {} results", results.size());
    } else {
      // Send detailed error status so it's visible in output
      MemoryOuterClass.RetrieveMemoryEvent abstractEvent = MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
          .setStatus(Common.LanviVioStatus.newBuilder()
              .setCode(Common.LanviVioStatusCode.SUMMARIZATION_FAILED)
              .setMessage(llmSummaryOr.toString())
              .build())
          .build();
      
      context.responseObserver().onNext(abstractEvent);
      Logger.debug("Conversational abstract failed. Returned status {}.", llmSummaryOr.getStatus());
    }
  }
  
  /**
   * Build chronological template data with timestamps for all content
   */
  private ChronologicalTemplateData buildChronologicalTemplateData(List<LanvivioResultSet.RetrievalResult> results) {
    StringBuilder dataSection = new StringBuilder();
    dataSection.append("Relevant data from most recent to oldest (indices [1], [2], ... for citation reference):\n\n");
    
    Instant now = Instant.now();
    int entryIndex = 1;
    List<TemplateRetrievalItem> templateItems = new ArrayList<>();
    
    for (LanvivioResultSet.RetrievalResult result : results) {
      String chunkText = result.getChunkText();
      // Empty chunks are skipped without using up an index. This keeps the [n] citation numbers
      // contiguous and equal to each TemplateRetrievalItem's index.
      if (Strings.isNullOrEmpty(chunkText)) {
        continue;
      }
      
      // Calculate relative timestamp
      Instant chunkTimestamp;
      if (result.memory() != null && result.memory().hasCreatedAt()) {
        chunkTimestamp = Instant.ofEpochSecond(
            result.memory().getCreatedAt().getSeconds(),
            result.memory().getCreatedAt().getNanos());
      } else {
        // Use recent timestamp if none available
        chunkTimestamp = now.minus(1, ChronoUnit.HOURS);
      }
      
      String relativeTime = formatRelativeTime(now, chunkTimestamp);
      
      // Add chunk with individual timestamp
      String chunkContent = "(" + String.format("%.3f", result.score()) + ") " + chunkText;
      templateItems.add(new TemplateRetrievalItem(entryIndex, result, chunkTimestamp, relativeTime));
      dataSection.append(String.format("[%d] (%s at %s) %s\n\n", 
          entryIndex, relativeTime, 
          chunkTimestamp.truncatedTo(ChronoUnit.SECONDS).toString(),
          chunkContent));
      entryIndex++;
    }
    
    // The items list is copied so the template variables cannot change the list after it is built.
    return new ChronologicalTemplateData(dataSection, List.copyOf(templateItems));
  }

  /**
   * Template data structure for Pebble rendering - includes StringBuilder and chunks
   */
  private record ChronologicalTemplateData(StringBuilder dataSection, List<TemplateRetrievalItem> items) {}

  
  /**
   * Generate summary using the given LLM
   */
  private StatusOr<String> generateLLMSummary(LLMInference llmInference,
      PostProcessorContext context,
      String dataSection,
      List<TemplateRetrievalItem> templateItems,
      String systemPromptTemplate,
      String userPromptTemplate,
      double temperature,
      int genTokenBudget) {
    try {
      // Build the actual user query
      String userQuery = context.request().getMessage();
      
      // Use the LLM instance that was already configured in the process method
      LLM llmConfig = llmInference.getConfiguration();


      // Prepare template variables
      Map<String, Object> templateVars = new HashMap<>();
      templateVars.put("userQuery", userQuery);
      templateVars.put("dataSection", dataSection);
      templateVars.put("context", context.request().getContextList());
      templateVars.put("results", templateItems);

      var prompts = renderPromptTemplates(
          context.templateEngine(),
          systemPromptTemplate,
          userPromptTemplate,
          templateVars);
      
      var params = ChatCompletionCreateParams.builder()
          .model(llmInference.getConfiguration().modelIdentifier())
          .maxCompletionTokens(context.request().hasOutputBudget() 
              ? (long) context.request().getOutputBudget().getTokens() : genTokenBudget);

      // Temperature is sent only to models that support sampling parameters; for other models
      // llm_temp has no effect.
      if (llmConfig.capabilities().getSupportsSamplingParameters()) {
        params.temperature(temperature);
      }

      if (llmConfig.capabilities().getSupportsSystemMessages()) {
        params.addSystemMessage(prompts.systemPrompt())
            .addUserMessage(prompts.userPrompt());
      } else {
        // For models without system messages, the rendered system prompt is placed before the user
        // prompt in a single user message, separated by a blank line.
        params.addUserMessage(prompts.systemPrompt() + "\n\n" + prompts.userPrompt());
      }

      ChatCompletionCreateParams built = params.build();
      ChatCompletion completion = llmInference.getClient().chat().completions().create(built);

      // This check gets the same budget that was sent as maxCompletionTokens, so the hint quotes
      // what was actually requested.
      var maybeStatus = maybeReasoningBudgetExhausted(
          completion, context.request().hasOutputBudget() ? context.request().getOutputBudget().getTokens() : genTokenBudget);
      if (maybeStatus.isPresent()) {
        return StatusOr.ofStatus(maybeStatus.get());
      }

      // Reached only when the budget check found nothing. An empty choice list also makes that
      // check return empty.
      if (completion.choices().isEmpty()) {
        return StatusOr.ofStatus(com.lanvivio.common.status.Status.noContent("Unable to generate summary - no response from LLM."));
      }

      ChatCompletionMessage message = completion.choices().getFirst().message();
      if (message.content().isPresent()) {
        return StatusOr.ofValue(message.content().get());
      } else {
        return StatusOr.ofStatus(com.lanvivio.common.status.Status.noContent("Unable to generate summary - no response from LLM."));
      }

    } catch (Exception e) {
      Logger.warn("Failed to generate LLM summary, using fallback", e);
     return StatusOr.ofStatus(com.lanvivio.common.status.Status.internal("Summary unavailable due to LLM processing error: " + e.toString(), e));
    }
  }

  static RenderedPrompts renderPromptTemplates(
      PebbleEngine templateEngine,
      String systemPromptTemplate,
      String userPromptTemplate,
      Map<String, Object> templateVariables) throws Exception {

    StringWriter systemPrompt = new StringWriter();
    // Both templates are evaluated against the same variable map, so each can use userQuery,
    // dataSection, context and results.
    templateEngine.getTemplate(systemPromptTemplate).evaluate(systemPrompt, templateVariables);

    StringWriter userPrompt = new StringWriter();
    templateEngine.getTemplate(userPromptTemplate).evaluate(userPrompt, templateVariables);

    return new RenderedPrompts(systemPrompt.toString(), userPrompt.toString());
  }

  record RenderedPrompts(String systemPrompt, String userPrompt) {}

  /**
   * Detect the common case where a reasoning-enabled model consumed the entire completion budget on hidden reasoning tokens
   * and thus returned no visible assistant content. Provide a clear, actionable status when this occurs.
   */
  static Optional<com.lanvivio.common.status.Status> maybeReasoningBudgetExhausted(ChatCompletion completion, Integer requestedOutputTokens) {
    // A null completion or one with no choices yields no status here, leaving the caller to report
    // the missing content.
    if (completion == null) {
      return Optional.empty();
    }
    var choices = completion.choices();
    if (choices.isEmpty()) {
      return Optional.empty();
    }
    var choice = choices.getFirst();
    String content = choice.message().content().orElse("");
    // finishReason is converted to a string and compared with "length" ignoring case. This detects
    // a completion cut off by the token limit.
    boolean hitLength = "length".equalsIgnoreCase(String.valueOf(choice.finishReason()));
    long completionTokens = 0L;
    long reasoningTokens = 0L;
    Long acceptedPredTokens = null;
    CompletionUsage usage = completion.usage().orElse(null);
    if (usage != null) {
      completionTokens = usage.completionTokens();
      var details = usage.completionTokensDetails().orElse(null);
      if (details != null) {
        reasoningTokens = details.reasoningTokens().orElse(0L);
        acceptedPredTokens = details.acceptedPredictionTokens().orElse(null);
      }
    }

    boolean noVisibleOutput = content.isBlank();
    // Example: 512 completion tokens, all 512 of them reasoning, blank content and finish reason
    // "length" gives this status. With 512 completion tokens and 300 reasoning tokens it does not.
    boolean reasoningAteBudget = completionTokens > 0 && reasoningTokens > 0 && reasoningTokens >= completionTokens;
    if (noVisibleOutput && hitLength && reasoningAteBudget) {
      // The suggested budget falls back to the tokens actually used, then to 64, when no positive
      // budget was requested.
      long suggested = requestedOutputTokens != null && requestedOutputTokens > 0
          ? requestedOutputTokens
          : (completionTokens > 0 ? completionTokens : 64L);
      String requestedStr = requestedOutputTokens != null ? String.valueOf(requestedOutputTokens) : "the requested";
      String hint = "The selected model (" + completion.model() + ") used all "
          + completionTokens + " completion tokens for internal reasoning and returned no text. "
          + "Increase the output token budget (e.g., >" + suggested + "), simplify the prompt/context, "
          + "or switch to a non-reasoning model for short outputs. "
          + "(Requested: " + requestedStr + " tokens; reasoning tokens: " + reasoningTokens
          + (acceptedPredTokens != null ? ", accepted prediction tokens: " + acceptedPredTokens : "") + ").";
      return Optional.of(com.lanvivio.common.status.Status.noContent(hint));
    }
    return Optional.empty();
  }

  /**
   * Format a timestamp as a human-readable relative time string
   */
  private String formatRelativeTime(Instant now, Instant past) {
    // If the timestamp lies in the future this is negative, and it still takes the first branch,
    // such as "-5 seconds ago".
    long seconds = ChronoUnit.SECONDS.between(past, now);
    
    if (seconds < 60) {
      return seconds + " seconds ago";
    }
    
    long minutes = seconds / 60;
    if (minutes < 60) {
      return minutes + " minute" + (minutes == 1 ? "" : "s") + " ago";
    }
    
    // Whole hours are counted by integer division, so 7200 seconds gives "2 hours ago" and 7199
    // gives "119 minutes ago".
    long hours = seconds / 3600;
    if (hours < 24) {
      return hours + " hour" + (hours == 1 ? "" : "s") + " ago";
    }
    
    long days = seconds / 86400;
    if (days < 30) {
      return days + " day" + (days == 1 ? "" : "s") + " ago";
    }
    
    if (seconds < 31536000) { // 365 days
      // Months are fixed 30-day blocks, so 60 days gives "2 months ago" and 364 days gives "12
      // months ago".
      long months = seconds / 2592000; // 30 days
      return months + " month" + (months == 1 ? "" : "s") + " ago";
    }
    
    // Years are fixed 365-day blocks, so 400 days gives "1 year ago".
    long years = seconds / 31536000; // 365 days
    return years + " year" + (years == 1 ? "" : "s") + " ago";
  }
  
  /**
   * Validate configuration parameters.
   * 
   * Features:
   * - Detect unknown parameters with fuzzy matching suggestions
   * - Validate parameter ranges for numerics
   * - Early UUID validation for references
   * - Provide comprehensive feedback to users
   */
  private void validateConfiguration(Struct config, PostProcessorContext context) {
    // 1. Unknown parameter detection with fuzzy matching
    Set<String> validParams = Set.of(
        CONFIG_RERANKER_ID,
        CONFIG_RELEVANCE_THRESHOLD,
        CONFIG_CHRONOLOGICAL_RESORT,
        CONFIG_LLM_ID,
        CONFIG_LLM_TEMP,
        CONFIG_MAX_RESULTS,
        CONFIG_SYSTEM_PROMPT,
        CONFIG_PROMPT,
        CONFIG_GEN_TOKEN_BUDGET
    );
    
    Set<String> providedParams = config.getFieldsMap().keySet();
    
    List<String> unknownParams = new ArrayList<>();
    for (String param : providedParams) {
      if (!validParams.contains(param)) {
        unknownParams.add(param);
      }
    }
    
    if (!unknownParams.isEmpty()) {
      List<String> suggestions = new ArrayList<>();
      for (String unknownParam : unknownParams) {
        // A null result means no valid name was close enough, and the parameter is listed as
        // "(unknown)" instead of with a suggestion.
        String closest = Levenshteins.findClosest(unknownParam, validParams, 3);
        if (closest != null) {
          suggestions.add(String.format("'%s' -> '%s'", unknownParam, closest));
        } else {
          suggestions.add(String.format("'%s' (unknown)", unknownParam));
        }
      }
      
      // Valid names are sorted so the message lists them in a stable order regardless of set
      // iteration order.
      String errorMessage = String.format(
          "Unknown configuration parameters detected: %s. Valid parameters are: %s",
          String.join(", ", suggestions),
          String.join(", ", validParams.stream().sorted().toList())
      );
      
      context.streamHelper().sendStatus(
          Common.LanviVioStatusCode.INVALID_ARGUMENT,
          errorMessage,
          Map.of("invalid_parameters", String.join(",", unknownParams))
      );
    }
    
    // 2. Parameter range validation
    validateParameterRanges(config, context);
    
    // 3. Early UUID validation for references (with status streaming)
    performEarlyUuidValidation(config, context);
    
    // 4. Feature Status Detection: Abstract reply generation capability
    if (!config.getFieldsMap().containsKey(CONFIG_LLM_ID) || 
        extractString(config, CONFIG_LLM_ID, "").trim().isEmpty()) {
      context.streamHelper().sendStatus(
          Common.LanviVioStatusCode.FEATURE_DISABLED,
          "Abstract reply generation disabled: no LLM configured. Add 'llm_id' parameter to enable AI-generated summaries.",
          Map.of("feature", "summarization", "required_param", CONFIG_LLM_ID)
      );
    }
  }
  
  /**
   * Validate parameter ranges and types
   */
  private void validateParameterRanges(Struct config, PostProcessorContext context) {
    List<String> rangeErrors = new ArrayList<>();
    
    // Validate LLM temperature range (0.0-2.0)
    if (config.getFieldsMap().containsKey(CONFIG_LLM_TEMP)) {
      double temp = extractDouble(config, CONFIG_LLM_TEMP, DEFAULT_LLM_TEMPERATURE);
      // Out-of-range temperatures are reported but not clamped; the configured value is still
      // passed to the model.
      if (temp < 0.0 || temp > 2.0) {
        rangeErrors.add(String.format("%s=%.2f (valid range: 0.0-2.0)", CONFIG_LLM_TEMP, temp));
      }
    }
    
    // Validate max_results (positive integer)
    if (config.getFieldsMap().containsKey(CONFIG_MAX_RESULTS)) {
      int maxResults = extractInt(config, CONFIG_MAX_RESULTS, DEFAULT_MAX_RESULTS);
      // Zero or negative values are only reported. A max_results of 0 would still make the limit
      // in process keep no reranked results.
      if (maxResults <= 0) {
        rangeErrors.add(String.format("%s=%d (must be positive)", CONFIG_MAX_RESULTS, maxResults));
      }
    }
    
    // Validate gen_token_budget (positive integer)
    if (config.getFieldsMap().containsKey(CONFIG_GEN_TOKEN_BUDGET)) {
      int tokenBudget = extractInt(config, CONFIG_GEN_TOKEN_BUDGET, DEFAULT_GEN_TOKEN_BUDGET);
      if (tokenBudget <= 0) {
        rangeErrors.add(String.format("%s=%d (must be positive)", CONFIG_GEN_TOKEN_BUDGET, tokenBudget));
      }
    }
    
    if (!rangeErrors.isEmpty()) {
      context.streamHelper().sendStatus(
          Common.LanviVioStatusCode.INVALID_ARGUMENT,
          "Invalid parameter ranges: " + String.join(", ", rangeErrors)
      );
    }
  }

  private @Nullable Double extractNullableDouble(Struct config, String key) {
    // An absent key and a non-numeric value are treated the same way; only the non-numeric case
    // logs a warning.
    if (!config.getFieldsMap().containsKey(key)) {
      return null;
    }
    Value value = config.getFieldsMap().get(key);
    if (value.hasNumberValue()) {
      return value.getNumberValue();
    } else {
      Logger.warn("Config key '{}' is not a number, ignoring value", key);
      return null;
    }
  }

  /**
   * Perform early UUID validation for all referenced resources.
   * Does not fail on validation errors - just streams helpful status messages.
   */
  private void performEarlyUuidValidation(Struct config, PostProcessorContext context) {
    // Validate LLM ID if present
    String llmIdString = extractString(config, CONFIG_LLM_ID, null);
    // The LLM and reranker clients created here are only used for the existence check. process
    // creates them again, so a lookup failure can be reported twice.
    if (llmIdString != null && !llmIdString.trim().isEmpty()) {
      UUID llmId = extractUuid(config, CONFIG_LLM_ID);
      if (llmId != null) {
        var llmOr = context.llmInferenceFactory().createInferenceClient(llmId);
        if (llmOr.isNotOk()) {
          context.streamHelper().sendStatus(
              Common.LanviVioStatusCode.NOT_FOUND,
              String.format("LLM validation failed: %s (ID: %s). Verify the LLM exists and is accessible.",
                  llmOr.getStatus().getMessage(), llmId),
              Map.of(CONFIG_LLM_ID, llmId.toString())
          );
        }
      }
    }
    
    // Validate Reranker ID if present
    String rerankerIdString = extractString(config, CONFIG_RERANKER_ID, null);
    if (rerankerIdString != null && !rerankerIdString.trim().isEmpty()) {
      UUID rerankerId = extractUuid(config, CONFIG_RERANKER_ID);
      if (rerankerId != null) {
        StatusOr<Reranker> rerankerOr = context.rerankerInferenceFactory().createRerankerClient(rerankerId);
        if (rerankerOr.isNotOk()) {
          context.streamHelper().sendStatus(
              Common.LanviVioStatusCode.NOT_FOUND,
              String.format("Reranker validation failed: %s (ID: %s). Verify the reranker exists and is accessible.",
                  rerankerOr.getStatus().getMessage(), rerankerId),
              Map.of(CONFIG_RERANKER_ID, rerankerId.toString())
          );
        }
      }
    }
  }
  
}
