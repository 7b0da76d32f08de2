/**
 * Makes unannotated type usages in this package non-null by default, following JSpecify.
 */
@NullMarked
package com.lanvivio.security;

import org.jspecify.annotations.NullMarked;
