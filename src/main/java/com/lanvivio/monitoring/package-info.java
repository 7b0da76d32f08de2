/**
 * Applies the JSpecify non-null default to all types in this package.
 */
@NullMarked
package com.lanvivio.monitoring;

import org.jspecify.annotations.NullMarked;
