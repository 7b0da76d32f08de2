/**
 * Treats unannotated type uses in this package as non-null, following JSpecify.
 */
@NullMarked
package com.lanvivio.vector;

import org.jspecify.annotations.NullMarked;
