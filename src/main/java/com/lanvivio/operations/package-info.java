/**
 * Makes every type in this package non-null by default under JSpecify.
 */
@NullMarked
package com.lanvivio.operations;

import org.jspecify.annotations.NullMarked;
