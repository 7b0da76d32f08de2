@NullMarked
package com.lanvivio.embeddings.pipeline;

import org.jspecify.annotations.NullMarked;
