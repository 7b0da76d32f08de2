/*
 * Gives callers an OpenAI client together with the LLM configuration it serves.
 */
package com.lanvivio.llms;

import com.lanvivio.db.LLM;
import com.openai.client.OpenAIClient;

public interface LLMInference {
    OpenAIClient getClient();
    LLM getConfiguration();
}
