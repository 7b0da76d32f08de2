/*
 * Pairs an LLM configuration with a supplier of OpenAI clients; getClient asks the supplier on
 * every call, so a supplier that rebuilds clients can hand out fresh ones.
 */
package com.lanvivio.llms;

import com.lanvivio.db.LLM;
import com.openai.client.OpenAIClient;

import java.util.function.Supplier;

public class BaseLlmInference implements LLMInference {

    private final LLM llm;
    private final Supplier<OpenAIClient> clientProducer;

    public BaseLlmInference(OpenAIClient client, LLM llm) {
        // Wrapping the fixed client lets both constructors share the supplier path.
        this.clientProducer = () -> client; // Constant supplier returns same client
        this.llm = llm;
    }

    public BaseLlmInference(Supplier<OpenAIClient> clientProducer, LLM llmConfig) {
        this.clientProducer = clientProducer;
        this.llm = llmConfig;
    }

    @Override
    public OpenAIClient getClient() {
        return this.clientProducer.get();
    }

    @Override
    public LLM getConfiguration() {
        return this.llm;
    }
}
