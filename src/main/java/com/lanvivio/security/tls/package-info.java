/**
 * Types in this package are treated as non-null unless marked nullable.
 */
@NullMarked
package com.lanvivio.security.tls;

import org.jspecify.annotations.NullMarked;
