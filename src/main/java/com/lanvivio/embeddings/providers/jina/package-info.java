@NullMarked
package com.lanvivio.embeddings.providers.jina;

import org.jspecify.annotations.NullMarked;
