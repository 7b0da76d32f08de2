/**
 * Reading and verifying licence files.
 */
@NullMarked
package com.lanvivio.licensing.core;

import org.jspecify.annotations.NullMarked;
