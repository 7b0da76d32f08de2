/**
 * Declares all types in this package non-null unless marked nullable.
 */
@NullMarked
package com.lanvivio.embeddings.providers.tei;

import org.jspecify.annotations.NullMarked;
