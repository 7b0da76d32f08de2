@NullMarked
package com.lanvivio.embeddings.providers;

import org.jspecify.annotations.NullMarked;
