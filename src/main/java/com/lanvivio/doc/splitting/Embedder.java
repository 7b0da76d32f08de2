package com.lanvivio.doc.splitting;

import com.lanvivio.vector.DenseFloat32Vector;

/**
 * Turns text into a dense vector; the semantic splitter calls it once per unit.
 */
@SuppressWarnings("unused")
interface Embedder {

    /**
     * @param input the text to embed
     * @return dense float vector for the text
     */
    DenseFloat32Vector embed(String input);
}
