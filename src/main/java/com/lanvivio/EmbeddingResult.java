package com.lanvivio;

import com.lanvivio.vector.Float32Vector;

import java.util.UUID;

/**
 * Internal helper carrying the resolved embedder identifier and generated vector.
 */
record EmbeddingResult(UUID embedderId, Float32Vector vector) {
}
