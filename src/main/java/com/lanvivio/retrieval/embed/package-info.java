/**
 * Types in this package are non-null unless marked nullable.
 */
@NullMarked
package com.lanvivio.retrieval.embed;

import org.jspecify.annotations.NullMarked;
