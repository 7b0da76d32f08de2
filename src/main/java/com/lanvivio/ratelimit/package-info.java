/**
 * Makes every type in this package non-null by default under JSpecify.
 */
@NullMarked
package com.lanvivio.ratelimit;

import org.jspecify.annotations.NullMarked;
