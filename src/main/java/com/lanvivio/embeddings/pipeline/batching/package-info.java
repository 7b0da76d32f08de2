@NullMarked
package com.lanvivio.embeddings.pipeline.batching;

import org.jspecify.annotations.NullMarked;
