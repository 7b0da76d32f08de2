@NullMarked
package com.lanvivio.embeddings.providers.openai;

import org.jspecify.annotations.NullMarked;
