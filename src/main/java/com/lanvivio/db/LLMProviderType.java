package com.lanvivio.db;

/**
 * Represents the type of LLM (Large Language Model) provider.
 * Stored in the database by its constant name.
 */
public enum LLMProviderType {
    OPENAI,
    LITELLM_PROXY,
    OPEN_ROUTER,
    VLLM,
    OLLAMA,
    LLAMA_CPP,
    CUSTOM_OPENAI_COMPATIBLE;

    /**
     * Stored by constant name, so renaming a constant makes existing rows unreadable.
     */
    public String toDatabaseValue() {
        return this.name();
    }

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for an unknown name and
     * NullPointerException for null.
     */
    public static LLMProviderType fromDatabaseValue(String value) {
        return LLMProviderType.valueOf(value);
    }
}
