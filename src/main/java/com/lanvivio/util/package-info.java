@NullMarked
package com.lanvivio.util;

import org.jspecify.annotations.NullMarked;
