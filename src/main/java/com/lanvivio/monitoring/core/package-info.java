/**
 * Makes non-null the JSpecify default for every type declared in this package.
 */
@NullMarked
package com.lanvivio.monitoring.core;

import org.jspecify.annotations.NullMarked;
