@NullMarked
package com.lanvivio.lifecycle;

import org.jspecify.annotations.NullMarked;
