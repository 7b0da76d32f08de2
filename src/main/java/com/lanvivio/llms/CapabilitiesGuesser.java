package com.lanvivio.llms;

import lanvivio.v1.Common;
import lanvivio.v1.Llm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Maps a model id to a coarse family string, then to six capability flags. All checks are prefix
 * or substring tests on lowercased text, so the order of the branches decides which rule wins.
 */
public class CapabilitiesGuesser {

    /**
     * Result of capability inference, containing the complete capabilities and statuses about inferred values.
     *
     * @param capabilities The complete LLM capabilities with all fields populated
     * @param statuses     List of statuses for capabilities that were automatically inferred
     */
    public record CapabilityInferenceResult(Llm.LLMCapabilities capabilities, List<Common.LanviVioStatus> statuses) {
    }

    /**
     * Infers missing capabilities in the provided {@link Llm.LLMCapabilities} using heuristics.
     * For each field not explicitly provided (i.e., its {@code has...} accessor returns false),
     * this method will automatically infer the value based on model name patterns and known model characteristics.
     * <p>
     * Returns a complete copy of the input capabilities with inferred values filled in, along with a status
     * for each capability that was automatically inferred.
     *
     * @param providedCapabilities The capabilities provided in the request (may be null or have some fields unset).
     * @param modelId     The model identifier used for capability inference (may be null).
     * @return The result containing complete capabilities and any inference statuses.
     */
    public CapabilityInferenceResult inferMissingCapabilities(
            Llm.@Nullable LLMCapabilities providedCapabilities,
            @Nullable String modelId) {

        // Used only in the status messages; guessCapabilities derives its own family from the id.
        String modelFamily = getModelFamily(modelId);

        // Track which capabilities are being inferred
        List<Common.LanviVioStatus> statuses = new ArrayList<>();

        // Guess what we'd infer for the whole capabilities set
        Llm.LLMCapabilities guessedCapabilities = guessCapabilities(modelId);

        // Build the result capabilities starting with provided values
        Llm.LLMCapabilities.Builder finalCapabilities = Llm.LLMCapabilities.newBuilder();

        // Handle each field individually
        if (providedCapabilities != null && providedCapabilities.hasSupportsChat()) {
            // A provided value wins even when it is false. Only unset fields fall back to the
            // guess and get a status.
            finalCapabilities.setSupportsChat(providedCapabilities.getSupportsChat());
        } else {
            finalCapabilities.setSupportsChat(guessedCapabilities.getSupportsChat());
            statuses.add(createInferenceStatus("supports_chat",
                    String.valueOf(guessedCapabilities.getSupportsChat()), modelFamily));
        }

        if (providedCapabilities != null && providedCapabilities.hasSupportsCompletion()) {
            finalCapabilities.setSupportsCompletion(providedCapabilities.getSupportsCompletion());
        } else {
            finalCapabilities.setSupportsCompletion(guessedCapabilities.getSupportsCompletion());
            statuses.add(createInferenceStatus("supports_completion",
                    String.valueOf(guessedCapabilities.getSupportsCompletion()), modelFamily));
        }

        if (providedCapabilities != null && providedCapabilities.hasSupportsFunctionCalling()) {
            finalCapabilities.setSupportsFunctionCalling(providedCapabilities.getSupportsFunctionCalling());
        } else {
            finalCapabilities.setSupportsFunctionCalling(guessedCapabilities.getSupportsFunctionCalling());
            statuses.add(createInferenceStatus("supports_function_calling",
                    String.valueOf(guessedCapabilities.getSupportsFunctionCalling()), modelFamily));
        }

        if (providedCapabilities != null && providedCapabilities.hasSupportsSystemMessages()) {
            finalCapabilities.setSupportsSystemMessages(providedCapabilities.getSupportsSystemMessages());
        } else {
            finalCapabilities.setSupportsSystemMessages(guessedCapabilities.getSupportsSystemMessages());
            statuses.add(createInferenceStatus("supports_system_messages",
                    String.valueOf(guessedCapabilities.getSupportsSystemMessages()), modelFamily));
        }

        if (providedCapabilities != null && providedCapabilities.hasSupportsStreaming()) {
            finalCapabilities.setSupportsStreaming(providedCapabilities.getSupportsStreaming());
        } else {
            finalCapabilities.setSupportsStreaming(guessedCapabilities.getSupportsStreaming());
            statuses.add(createInferenceStatus("supports_streaming",
                    String.valueOf(guessedCapabilities.getSupportsStreaming()), modelFamily));
        }

        if (providedCapabilities != null && providedCapabilities.hasSupportsSamplingParameters()) {
            finalCapabilities.setSupportsSamplingParameters(providedCapabilities.getSupportsSamplingParameters());
        } else {
            finalCapabilities.setSupportsSamplingParameters(guessedCapabilities.getSupportsSamplingParameters());
            statuses.add(createInferenceStatus("supports_sampling_parameters",
                    String.valueOf(guessedCapabilities.getSupportsSamplingParameters()), modelFamily));
        }

        // Statuses is empty when all six fields were provided. Otherwise it has one entry per
        // guessed field, in field order.
        return new CapabilityInferenceResult(finalCapabilities.build(), statuses);
    }

    /**
     * Creates a LanviVioStatus for a capability that was automatically inferred.
     *
     * @param capabilityName  The name of the capability (e.g., "supports_chat")
     * @param inferredValue   The inferred value as a string
     * @param modelFamily     The model family used for inference
     * @return A LanviVioStatus explaining the inference
     */
    private Common.LanviVioStatus createInferenceStatus(@Nullable String capabilityName, @Nullable String inferredValue, @Nullable String modelFamily) {
        // The details map repeats the message's three values, so callers can read them without
        // parsing the text.
        Map<String, String> details = new HashMap<>();
        details.put("capability", capabilityName);
        details.put("inferred_value", inferredValue);
        details.put("model_family", String.valueOf(modelFamily));

        return Common.LanviVioStatus.newBuilder()
                .setCode(Common.LanviVioStatusCode.LLM_CAPABILITY_INFERRED)
                .setMessage("LLM capability '" + capabilityName + "' was automatically inferred as '" + inferredValue + "' for model family '" + modelFamily + "'")
                .putAllDetails(details)
                .build();
    }


    /**
     * Guesses LLM capabilities based on model family information.
     *
     * @param modelId The model identifier to analyze (can be null)
     * @return LLMCapabilities with guessed capabilities based on model family heuristics
     */
    Llm.LLMCapabilities guessCapabilities(@Nullable String modelId) {
        // A blank or null id skips the family lookup and returns a fixed set: chat and sampling
        // parameters on, everything else off.
        if (modelId == null || modelId.trim().isEmpty()) {
            // Default for unknown models - try new API as it's more widely supported
            return Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(false)
                            .setSupportsFunctionCalling(false)
                            .setSupportsSystemMessages(false)
                            .setSupportsStreaming(false)
                            .setSupportsSamplingParameters(true)
                            .build();
        }

        // getModelFamily trims again, so ids with surrounding spaces resolve to the same family.
        String modelFamily = getModelFamily(modelId.trim());

        // Delegate to individual methods for each capability
        boolean supportsSamplingParameters = supportsSamplingParameters(modelFamily);
        // The four helpers run for every family. The branches below choose only chat and
        // completion and pass these values through unchanged.
        boolean supportsFunctionCalling = supportsFunctionCalling(modelFamily);
        boolean supportsSystemMessages = supportsSystemMessages(modelFamily);
        boolean supportsStreaming = supportsStreaming(modelFamily);

        // Branch order matters: gpt-4o families take the gpt- branch before the o test is reached.
        // The o test matches any family starting with the letter o, not only o<digit> ids.
        Llm.LLMCapabilities.Builder capabilities;

        // OpenAI models - use pattern matching
        if (startsWith(modelFamily, "gpt-")) {
            // GPT models (GPT-3.5, GPT-4, etc.)
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        } else if (startsWith(modelFamily, "o")) {
            // o-series models (o3, o4-mini, etc.) - reasoning models
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(false)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // Anthropic models
        else if (startsWith(modelFamily, "claude-")) {
            // Claude models
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // Meta models
        else if (startsWith(modelFamily, "llama-")) {
            // Llama models
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // Mistral models
        else if (startsWith(modelFamily, "mistral")) {
            // All Mistral models: mistral-tiny, mistral-small, mistral-medium, mistral-large
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // Google models
        else if (startsWith(modelFamily, "gemini")) {
            // All Gemini models: gemini-1.0-pro, gemini-1.5-pro, gemini-1.5-flash, gemini-2.0-flash, etc.
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // DeepSeek models
        else if (startsWith(modelFamily, "deepseek")) {
            // DeepSeek V3+ supports chat and function calling
            // DeepSeek-R reasoning models are chat-only (no long completion)
            boolean isReasoningModel = contains(modelFamily, "-r");
            // contains("-r") marks families such as deepseek-r1 as reasoning models. deepseek-v3
            // and the plain deepseek fallback keep completion on.
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(!isReasoningModel)  // V3 supports completion, R (reasoning) doesn't
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // Qwen models
        else if (startsWith(modelFamily, "qwen")) {
            // All Qwen models support chat and completion
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // Kimi models
        else if (startsWith(modelFamily, "kimi")) {
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }
        // Conservative default - assume new API as it's more standard
        else {
            // Families with no branch above get chat and completion on. This includes magistral,
            // devstral and stripped unknown names.
            capabilities = Llm.LLMCapabilities.newBuilder()
                            .setSupportsChat(true)
                            .setSupportsCompletion(true)
                            .setSupportsFunctionCalling(supportsFunctionCalling)
                            .setSupportsSystemMessages(supportsSystemMessages)
                            .setSupportsStreaming(supportsStreaming)
                            .setSupportsSamplingParameters(supportsSamplingParameters);
        }

        return capabilities.build();
    }

    /**
     * Extracts the model family from a LanviVio model variant name.
     *
     * @param variantName The LanviVio model variant name
     * @return The model family string, or a normalized form of the variant name if pattern is not recognized
     */
    @Nullable String getModelFamily(@Nullable String variantName) {
        // A null id yields a null family. Callers that test prefixes use the null-safe startsWith
        // and contains helpers.
        if (variantName == null) {
            // Unknown/null model, return the name as-is
            return null;
        }

        String name = variantName.trim();

        // An all-blank id comes back as the empty string, which every supports helper treats like
        // null.
        if (name.isEmpty()) {
            // Unknown/empty model, return the name as-is
            return name;
        }

        // Normalize for case-insensitive matching
        String lowerName = name.toLowerCase(Locale.ROOT);

        // OpenAI models
        if (lowerName.startsWith("gpt-")) {
            // Check for gpt-5.1 chat models FIRST (most specific pattern: gpt-5.1-chat)
            // Note: gpt-5.1 models don't support sampling parameters except in chat models
            if (lowerName.matches("gpt-5\\.1.*chat.*")) {
                // gpt-5.1 chat pattern: gpt-5.1-chat-*
                // Extract: gpt-5.1-chat or gpt-5.1chat
                String result = lowerName.replaceAll("(gpt-5\\.1-?chat).*", "$1");
                // Example: gpt-5.1-chat-latest gives gpt-5.1-chat. This runs before the gpt-5 chat
                // rule, whose pattern also matches these names.
                return result;
            }
            // Check for gpt-5 chat models (second most specific pattern: gpt-5-chat)
            // Note: Must check before general gpt-5 pattern to avoid matching as gpt-5
            if (lowerName.matches("gpt-5.*chat.*")) {
                // gpt-5 chat pattern: gpt-5-chat-* or gpt-5chat-*
                // Extract: gpt-5-chat or gpt-5chat
                String result = lowerName.replaceAll("(gpt-5-?chat).*", "$1");
                // Example: gpt-5-chat-latest gives gpt-5-chat. If there is no gpt-5-chat or
                // gpt-5chat run, as in gpt-5-mini-chat, the name comes back whole.
                return result;
            }
            // Check for gpt-oss (open source models)
            if (lowerName.startsWith("gpt-oss")) {
                // gpt-oss pattern: extract just "gpt-oss"
                // e.g., gpt-oss-20b -> gpt-oss, gpt-oss-120b -> gpt-oss
                String result = lowerName.replaceAll("(gpt-oss).*", "$1");
                // Must precede the standard pattern, which needs a digit after gpt- and would
                // leave gpt-oss-20b unchanged.
                return result;
            }
            // Check for gpt-4.1 models (third most specific pattern: gpt-4.1-*)
            if (lowerName.matches("gpt-4\\.1.*")) {
                // gpt-4.1 pattern: extract gpt-4.1 family
                // e.g., gpt-4.1 -> gpt-4.1, gpt-4.1-2026-01-15 -> gpt-4.1, gpt-4.1-mini-2025-01-10 -> gpt-4.1
                String result = lowerName.replaceAll("(gpt-4\\.1).*", "$1");
                // Without this early return, the standard pattern would cut gpt-4.1-mini down to
                // gpt-4.
                return result;
            }
            // Check for turbo model pattern (includes gpt-3.5-turbo -> gpt-3.5-turbo)
            if (lowerName.matches("gpt-\\d+(\\.\\d+)?-turbo.*")) {
                // Turbo pattern: extract base including turbo
                // e.g., gpt-3.5-turbo-16k -> gpt-3.5-turbo, gpt-4-turbo -> gpt-4-turbo, gpt-4-turbo-2024-04-09 -> gpt-4-turbo
                String result = lowerName.replaceAll("(gpt-\\d+(?:\\.\\d+)?-turbo).*", "$1");
                // Example: gpt-3.5-turbo-16k gives gpt-3.5-turbo; the turbo suffix stays part of
                // the family.
                return result;
            }
            // Check for o-series pattern (gpt-4o, gpt-5o, etc.)
            if (lowerName.matches("gpt-\\d+o(-mini)?.*")) {
                // o-series pattern: extract base including 'o'
                // e.g., gpt-4o -> gpt-4o, gpt-4o-mini -> gpt-4o-mini, gpt-4o-2024-11-20 -> gpt-4o
                // e.g., gpt-5o -> gpt-5o, gpt-5o-mini -> gpt-5o-mini
                if (lowerName.contains("-mini")) {
                    // Example: gpt-4o-mini-x gives gpt-4o-mini. A -mini with no gpt-<n>o-mini run
                    // before it leaves the name whole.
                    String result = lowerName.replaceAll("(gpt-\\d+o-mini).*", "$1");
                    return result;
                } else {
                    // Example: gpt-4o-x gives gpt-4o.
                    String result = lowerName.replaceAll("(gpt-\\d+o).*", "$1");
                    return result;
                }
            }
            // Standard GPT pattern: gpt-<number> followed by optional version/size info
            // e.g., gpt-4-1106-preview -> gpt-4
            String result = lowerName.replaceAll("(gpt-\\d+).*", "$1");
            // Any other gpt- name keeps only gpt-<digits>, so gpt-4-1106-preview gives gpt-4 and
            // gpt-5.1-mini gives gpt-5.
            return result;
        }

        // OpenAI o-series models (o3, o4-mini, o1, o1-preview, etc.)
        if (lowerName.startsWith("o") && lowerName.matches("o\\d+.*")) {
            // o-series pattern: o<number> with optional variants
            // e.g., o3 -> o3, o3-mini -> o3-mini, o1-preview -> o1-preview, o1-2024-12-17 -> o1
            if (lowerName.contains("-preview")) {
                // -preview is tested before -mini, so o1-preview gives o1-preview and o1-x gives
                // o1.
                String result = lowerName.replaceAll("(o\\d+-preview).*", "$1");
                return result;
            } else if (lowerName.contains("-mini")) {
                String result = lowerName.replaceAll("(o\\d+-mini).*", "$1");
                return result;
            } else {
                String result = lowerName.replaceAll("(o\\d+).*", "$1");
                return result;
            }
        }

        // Anthropic models
        if (lowerName.startsWith("claude-")) {
            // Check for Claude 4.5 pattern: claude-{tier}-4-5
            // e.g., claude-opus-4-5-20251101 -> claude-4-opus, claude-sonnet-4-5-20250930 -> claude-4-sonnet
            if (lowerName.matches("claude-(opus|sonnet|haiku)-4-5.*")) {
                // Example: claude-opus-4-5 with any suffix gives claude-4-opus. The tier moves
                // after the major version to match the claude-<major>-<tier> form.
                String result = lowerName.replaceAll("claude-(opus|sonnet|haiku)-4-5.*", "claude-4-$1");
                return result;
            }
            // Check for new model naming pattern: claude-<major>-<tier> or claude-<major>.<minor>-<tier>
            // e.g., claude-3-sonnet, claude-3.5-haiku, claude-3.5-sonnet-20240620
            if (lowerName.matches("claude-\\d+(\\.\\d+)?-(opus|sonnet|haiku).*")) {
                // Extract the base model with major version only (ignore minor)
                // e.g., claude-3.5-sonnet-20240620 -> claude-3-sonnet
                // Pattern: extract claude-<major> and the tier, ignore .minor
                String result = lowerName.replaceAll("(claude-\\d+)(?:\\.\\d+)?-(opus|sonnet|haiku).*", "$1-$2");
                // Normalize any remaining claude-<major>.<minor>- prefix to claude-3-
                result = result.replaceAll("claude-\\d+\\.\\d+-", "claude-3-");
                // Minor versions are dropped: claude-3.5-sonnet-x gives claude-3-sonnet.
                return result;
            } else {
                // Fall back to simple pattern for other Claude models
                // Standard Claude pattern: claude-<major> followed by optional version info
                // e.g., claude-1.2-large -> claude-1, claude-2-100k -> claude-2
                String result = lowerName.replaceAll("(claude-\\d+).*", "$1");
                // Names with no digit right after claude-, such as claude-instant-1 or
                // claude-opus-4-1, come back whole.
                return result;
            }
        }

        // Meta Llama models
        if (lowerName.contains("llama")) {
            // Llama pattern: extract family number
            // e.g., llama-2-7b -> llama-2
            // e.g., llama-3.2-3b-instruct -> llama-3
            String result = lowerName.replaceAll(".*(llama-\\d+).*", "$1");
            // Matches llama anywhere in the id. The greedy .* keeps the last llama-<digits> run,
            // so meta-llama-3.1-70b gives llama-3. Without such a run, as in llama3-8b, the name
            // comes back whole.
            return result;
        }

        // Mistral models
        if (lowerName.startsWith("mistral")) {
            if (lowerName.matches("mistral-\\d+b.*")) {
                // Size-suffixed naming: mistral-32b, mistral-128b, mistral-256b
                String result = lowerName.replaceAll("(mistral-\\d+b).*", "$1");
                // Tested first, so mistral-7b-instruct gives mistral-7b rather than the plain
                // mistral fallback.
                return result;
            }
            // Size-based naming: mistral-tiny, mistral-small, mistral-medium, mistral-large
            // Handle versions like mistral-medium-2505, mistral-large-2411
            if (lowerName.contains("mistral-large")) {
                // Substring tests let dated ids such as mistral-large-2411 map to their tier.
                // mistral-tiny and other tiers fall through to plain mistral.
                return "mistral-large";
            }
            if (lowerName.contains("mistral-medium")) {
                return "mistral-medium";
            }
            if (lowerName.contains("mistral-small")) {
                return "mistral-small";
            }
            // Fallback to base mistral
            return "mistral";
        }

        // Magistral models (reasoning models)
        if (lowerName.startsWith("magistral-")) {
            if (lowerName.matches("magistral-(small|medium).*")) {
                // Example: magistral-small-x gives magistral-small. Any other magistral- name
                // gives magistral.
                String result = lowerName.replaceAll("(magistral-(?:small|medium)).*", "$1");
                return result;
            } else {
                return "magistral";
            }
        }

        // Devstral models (coding models with agentic capabilities)
        if (lowerName.startsWith("devstral-")) {
            if (lowerName.matches("devstral-(small|medium).*")) {
                String result = lowerName.replaceAll("(devstral-(?:small|medium)).*", "$1");
                return result;
            } else {
                return "devstral";
            }
        }

        // Google Gemini models
        if (lowerName.startsWith("gemini")) {
            // Gemini pattern: extract version and tier when present
            // e.g., gemini-2.0-flash -> gemini-2.0-flash, gemini-1.5-pro -> gemini-1.5-pro
            // Without a tier: gemini-1.5 -> gemini-1.5
            if (lowerName.matches("gemini-\\d+\\.\\d+-(pro|flash|ultra).*")) {
                // Pattern with tier: gemini-2.0-flash, gemini-2.1-pro
                String result = lowerName.replaceAll("(gemini-\\d+\\.\\d+-(?:pro|flash|ultra)).*", "$1");
                // Example: gemini-1.5-flash-x gives gemini-1.5-flash.
                return result;
            } else {
                // Standard pattern: gemini-1.0, gemini-1.5
                String result = lowerName.replaceAll("(gemini-\\d+\\.\\d+).*", "$1");
                // gemini-1.5 stays gemini-1.5. A name with no <n>.<n> version, such as gemini-pro,
                // comes back whole.
                return result;
            }
        }

        // DeepSeek models
        if (lowerName.startsWith("deepseek")) {
            // deepseek-v3, deepseek-v3.2-basic, deepseek-r1-32b, deepseek-v4
            if (lowerName.matches("deepseek-v\\d+.*")) {
                // Version pattern: extract deepseek-vN
                String result = lowerName.replaceAll("(deepseek-v\\d+).*", "$1");
                // Example: deepseek-v3.2-basic gives deepseek-v3.
                return result;
            } else if (lowerName.matches("deepseek-r\\d+.*")) {
                // R-series (reasoning models): extract deepseek-rN
                String result = lowerName.replaceAll("(deepseek-r\\d+).*", "$1");
                // Example: deepseek-r1-32b gives deepseek-r1, which the -r checks in the helpers
                // treat as a reasoning model.
                return result;
            } else {
                // Fallback to base deepseek
                return "deepseek";
            }
        }

        // Qwen models
        if (lowerName.startsWith("qwen")) {
            // Special case: qwen-max doesn't have a major version number
            if (lowerName.startsWith("qwen-max")) {
                // qwen-max has no version number, so it is pinned to qwen-2.5-max before the
                // version pattern runs.
                return "qwen-2.5-max";
            }
            // qwen-2.5, qwen-2.5-7b, qwen-2.5-vl-7b-instruct
            if (lowerName.matches("qwen-\\d+(\\.\\d+)?.*")) {
                // Pattern with minor version: qwen-2.5 or qwen-3
                String base = lowerName.replaceAll("(qwen-\\d+(?:\\.\\d+)?).*", "$1");
                // Append variant like -max, -vl if present
                if (lowerName.contains("-max")) {
                    // -max is tested before -vl. qwen-2.5-vl-7b-instruct gives qwen-2.5-vl and
                    // qwen-3-8b gives qwen-3. Names without a dash before the number, such as
                    // qwen2.5, fall to plain qwen.
                    return base + "-max";
                } else if (lowerName.contains("-vl")) {
                    return base + "-vl";
                } else {
                    return base;
                }
            } else {
                // Fallback to base qwen
                return "qwen";
            }
        }

        // Kimi (Moonshot AI) models
        if (lowerName.startsWith("kimi")) {
            // kimi-k1, kimi-k1.5, kimi-k2, kimi-k2.5, kimi-k2-thinking
            if (lowerName.matches("kimi-k\\d+(\\.\\d+)?.*")) {
                // Version pattern: extract kimi-kN or kimi-kN.M
                String result = lowerName.replaceAll("(kimi-k\\d+(?:\\.\\d+)?).*", "$1");
                // Example: kimi-k2-thinking gives kimi-k2, and kimi-k1.5 keeps its minor version.
                return result;
            } else {
                // Fallback to base kimi
                return "kimi";
            }
        }

        // For unrecognized patterns, remove common suffixes:
        // - Dates: -YYYYMMDD, -YYYY-MM-DD, -YYYY-MM, etc.
        // - Version tags: -vN.N, -preview, -latest, etc.
        // - Size indicators: -Nb, -Nm, etc.
        String result = lowerName
            .replaceAll("-?\\d{4}-?\\d{2}-?\\d{2}$", "")    // Remove -YYYYMMDD or -YYYY-MM-DD
            .replaceAll("-?\\d{4}-?\\d{2}$", "")            // Remove -YYYY-MM
            .replaceAll("-?\\d{8}$", "")                    // Remove -YYYYMMDD (no dashes)
            .replaceAll("-?v\\d+(\\.\\d+)*$", "")           // Remove -vN or -vN.N.N
            .replaceAll("(-preview|-latest|-instruct|-chat|-base)$", "")  // Remove common suffixes
            .replaceAll("-?(\\d+b|\\d+m)(-instruct|-chat|-base)?$", "");  // Remove size and variants

        // Each suffix strip runs once in the order listed, so at most one suffix of each kind
        // goes. Examples: x-v2-preview loses -preview but keeps -v2. foo-7b-instruct loses
        // -instruct, then -7b, giving foo. command-r-plus-2024-08 gives command-r-plus.
        return result.trim();
    }

    /**
     * Infers whether a model family supports sampling parameters (temperature, top_p, etc.).
     * 
     * sampling parameter support: Newer OpenAI models like gpt-5.1 and o-series reasoning models
     * do not support sampling parameters in the API.
     * 
     * @param modelFamily The model family (e.g., "gpt-5.1", "o4-mini", "claude-3-opus")
     * @return true if the model supports sampling parameters, false otherwise
     */
    boolean supportsSamplingParameters(@Nullable String modelFamily) {
        // If modelFamily is null or empty, assume it supports it for safety
        if (modelFamily == null || modelFamily.trim().isEmpty()) {
            // Null or blank families allow sampling parameters, matching the blank-id default in
            // guessCapabilities.
            return true;
        }

        String lowerFamily = modelFamily.toLowerCase(Locale.ROOT).trim();

        // gpt-5.1-chat and gpt-5-chat models DO support sampling parameters
        if ((lowerFamily.startsWith("gpt-5.1") && lowerFamily.contains("chat"))
         || (lowerFamily.startsWith("gpt-5") && lowerFamily.contains("chat"))) {
            // Chat variants must return here before the gpt-5 rule below, which would otherwise
            // turn them off.
            return true;
        }

        // gpt-5 and gpt-5.1 models do not support sampling parameters (other than chat ones)
        if (lowerFamily.startsWith("gpt-5")) {
            // Every other family starting with gpt-5 has sampling off. This includes gpt-5,
            // gpt-5.1 and gpt-5o.
            return false;
        }

        // Other GPT models support sampling parameters
        if (lowerFamily.startsWith("gpt-")) {
            return true;
        }

        // o-series reasoning models do NOT support sampling parameters
        // Pattern: o1, o1-mini, o1-preview, o3, o3-mini, o4, o4-mini, etc.
        if (lowerFamily.startsWith("o") && lowerFamily.matches("o\\d+.*")) {
            // Only o followed by a digit counts here. Other o names reach the final default of
            // true.
            return false;
        }

        // Claude Sonnet models support sampling parameters
        if (lowerFamily.contains("claude") && lowerFamily.contains("sonnet")) {
            return true;
        }

        // Other Claude models support sampling parameters
        if (lowerFamily.startsWith("claude-")) {
            return true;
        }

        if (lowerFamily.startsWith("gemini")) {
            return true;
        }

        if (lowerFamily.startsWith("llama-")) {
            return true;
        }

        if (lowerFamily.startsWith("mistral")) {
            return true;
        }

        if (lowerFamily.startsWith("deepseek")) {
            // DeepSeek-R reasoning models (e.g., deepseek-r1) may not support sampling parameters
            if (lowerFamily.contains("-r")) {
                // Any -r in a deepseek family turns sampling off, e.g. deepseek-r1.
                return false;
            }
            return true;
        }

        if (lowerFamily.startsWith("qwen")) {
            return true;
        }

        if (lowerFamily.startsWith("kimi")) {
            return true; // Kimi models do support sampling parameters
        }

        // All other models support sampling parameters
        return true;
    }

    /**
     * Infers whether a model family supports function calling (tools).
     * 
     * - llama-* - No function calling/tool support
     * - o-series reasoning models - No function calling/tool support
     * 
     * @param modelFamily The model family (e.g., "llama-3", "claude-3-opus", "gemini-1.5")
     * @return true if the model family supports function calling, false otherwise
     */
    boolean supportsFunctionCalling(@Nullable String modelFamily) {
        // If modelFamily is null or empty, assume it doesn't support it for safety
        if (modelFamily == null || modelFamily.trim().isEmpty()) {
            // Unlike the other helpers, null or blank defaults to false, as does any family no
            // rule below matches.
            return false;
        }

        String lowerFamily = modelFamily.toLowerCase(Locale.ROOT).trim();

        // GPT families support function calling
        if (lowerFamily.startsWith("gpt-4")
         || lowerFamily.startsWith("gpt-3.5")
         || lowerFamily.startsWith("gpt-5")
         || lowerFamily.startsWith("gpt-oss")) {
            // Only these GPT prefixes are listed. Any other gpt- family, such as gpt-3, falls
            // through to the final false.
            return true;
        }

        // o-series reasoning models do not support function calling
        // Pattern: o1, o1-mini, o1-preview, o3, o3-mini, o4, o4-mini, etc.
        if (lowerFamily.startsWith("o") && lowerFamily.matches("o\\d+.*")) {
            return false;
        }

        // anthropic models support function calling
        if (lowerFamily.startsWith("claude-")) {
            return true;
        }

        // google models support function calling
        if (lowerFamily.startsWith("gemini")) {
            return true;
        }

        // cohere command models support function calling
        if (lowerFamily.startsWith("cohere") || lowerFamily.contains("command")) {
            // command matches anywhere in the family, so names like command-r-plus also get true.
            return true;
        }

        // mistral models support function calling
        if (lowerFamily.startsWith("mistral")) {
            return true;
        }

        // codestral, magistral, devstral (coding models) support function calling
        if (lowerFamily.startsWith("codestral")) {
            return true;
        }
        if (lowerFamily.startsWith("magistral")) {
            return true;
        }
        if (lowerFamily.startsWith("devstral")) {
            return true;
        }

        if (lowerFamily.startsWith("llama-")) {
            return false;
        }

        // Kimi (Moonshot AI) models support function calling
        if (lowerFamily.startsWith("kimi")) {
            return true;
        }

        // qwen models support function calling
        if (lowerFamily.startsWith("qwen")) {
            return true;
        }

        // DeepSeek models support function calling depending on family
        if (lowerFamily.startsWith("deepseek")) {
            // DeepSeek-R reasoning models typically do not support tools/function calling
            if (lowerFamily.contains("-r")) {
                // The reasoning check runs first, so deepseek-r1 gets false whatever the version
                // rule says.
                return false;
            }
            // Known-good DeepSeek families that support tools/function calling
            if (lowerFamily.matches("deepseek-v[3-9].*") || lowerFamily.matches("deepseek-v\\d{2,}.*")) {
                // Accepts deepseek-v3 through deepseek-v9 and any version of two or more digits.
                // deepseek-v2 and plain deepseek get false.
                return true;
            }
            // For unknown DeepSeek families, do not guess support
            return false;
        }

        // all other models don't support function calling
        return false;
    }

    /**
     * Infers whether a model family supports system (developer) messages.
     * 
     * <p>System messages are used to provide high-level instructions and context to the model.
     * Different model families have different levels of support.</p>
     * 
     * @param modelFamily The model family (e.g., "gpt-4", "claude-3-opus", "gemini-1.5-pro")
     * @return true if the model family supports system messages, false otherwise
     */
    boolean supportsSystemMessages(@Nullable String modelFamily) {
        // If modelFamily is null or empty, assume it supports it for general compatibility
        if (modelFamily == null || modelFamily.trim().isEmpty()) {
            // Null or blank families default to true here, as does any family no rule below
            // matches.
            return true;
        }

        String lowerFamily = modelFamily.toLowerCase(Locale.ROOT).trim();

        // GPT models support system messages
        if (lowerFamily.startsWith("gpt-")) {
            return true;
        }

        // o-series reasoning models do not support system messages
        // Pattern: o1, o1-mini, o1-preview, o3, o3-mini, o4, o4-mini, etc.
        if (lowerFamily.startsWith("o") && lowerFamily.matches("o\\d+.*")) {
            // Outside deepseek -r names, o followed by a digit is the only family set to false.
            return false;
        }

        // claude models support system messages
        if (lowerFamily.startsWith("claude-")) {
            return true;
        }

        // Google models support system messages
        if (lowerFamily.startsWith("gemini") || lowerFamily.startsWith("palm")) {
            return true;
        }

        // cohere command models support system messages
        if (lowerFamily.startsWith("cohere") || lowerFamily.contains("command")) {
            return true;
        }

        // Mistral models support system messages
        if (lowerFamily.startsWith("mistral")) {
            return true;
        }

        // llama models support system messages
        if (lowerFamily.startsWith("llama-")) {
            return true;
        }

        // Kimi (Moonshot AI) models support system messages
        if (lowerFamily.startsWith("kimi")) {
            return true;
        }

        // Qwen models support system messages
        if (lowerFamily.startsWith("qwen")) {
            return true;
        }

        // DeepSeek models support system/developer messages depending on family
        if (lowerFamily.startsWith("deepseek")) {
            // DeepSeek-R reasoning models may not support system messages
            if (lowerFamily.contains("-r")) {
                return false;
            }
            return true;
        }

        // all other models support system messages
        return true;
    }

    /**
     * Infers whether a model family supports streaming responses.
     * 
     * @param modelFamily The model family (e.g., "gpt-4", "claude-3-opus", "gemini-1.5-pro")
     * @return true if the model family supports streaming, false otherwise
     */
    boolean supportsStreaming(@Nullable String modelFamily) {
        // If modelFamily is null or empty, assume it supports it for general compatibility
        if (modelFamily == null || modelFamily.trim().isEmpty()) {
            // Same shape as supportsSystemMessages: blank and unmatched families default to true.
            // Only o<digit> and deepseek -r families get false.
            return true;
        }

        String lowerFamily = modelFamily.toLowerCase(Locale.ROOT).trim();

        // GPT models support streaming
        if (lowerFamily.startsWith("gpt-")) {
            return true;
        }

        // o-series reasoning models do not support streaming
        // Pattern: o1, o1-mini, o1-preview, o3, o3-mini, o4, o4-mini, etc.
        if (lowerFamily.startsWith("o") && lowerFamily.matches("o\\d+.*")) {
            return false;
        }

        // claude models support streaming
        if (lowerFamily.startsWith("claude-")) {
            return true;
        }

        // all gemini models support streaming
        if (lowerFamily.startsWith("gemini") || lowerFamily.startsWith("palm")) {
            return true;
        }

        // cohere models support streaming
        if (lowerFamily.startsWith("cohere") || lowerFamily.contains("command")) {
            return true;
        }

        // mistral models support streaming
        if (lowerFamily.startsWith("mistral")) {
            return true;
        }

        // llama models support streaming (usually)
        if (lowerFamily.startsWith("llama-")) {
            return true;
        }

        // Kimi (Moonshot AI) models support streaming
        if (lowerFamily.startsWith("kimi")) {
            return true;
        }

        // Qwen models support streaming
        if (lowerFamily.startsWith("qwen")) {
            return true;
        }

        // DeepSeek models support streaming depending on family
        if (lowerFamily.startsWith("deepseek")) {
            // DeepSeek-R reasoning models may not support streaming
            if (lowerFamily.contains("-r")) {
                return false;
            }
            return true;
        }

        // all other models support streaming
        return true;
    }

    /**
     * A null string matches no prefix, so callers need no separate null check.
     */
    private static boolean startsWith(@Nullable String str, String prefix) {
        return str != null && str.startsWith(prefix);
    }

    private static boolean contains(@Nullable String str, String substring) {
        return str != null && str.contains(substring);
    }
}
