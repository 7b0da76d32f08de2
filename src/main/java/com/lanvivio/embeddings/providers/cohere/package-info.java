@NullMarked
package com.lanvivio.embeddings.providers.cohere;

import org.jspecify.annotations.NullMarked;
