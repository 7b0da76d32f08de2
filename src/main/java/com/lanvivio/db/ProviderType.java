package com.lanvivio.db;

/**
 * Represents the type of embedding provider.
 * Stored in the database by its constant name.
 */
public enum ProviderType {
    /**
     * Stored by constant name; renaming one breaks existing rows, and valueOf throws for unknown
     * names.
     */
    OPENAI,
    VLLM,
    TEI,
    LLAMA_CPP,
    VOYAGE,
    COHERE,
    JINA;

    public String toDatabaseValue() {
        return this.name();
    }

    public static ProviderType fromDatabaseValue(String value) {
        return ProviderType.valueOf(value);
    }
}
