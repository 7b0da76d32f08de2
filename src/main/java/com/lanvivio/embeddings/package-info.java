@NullMarked
package com.lanvivio.embeddings;

import org.jspecify.annotations.NullMarked;
