@NullMarked
package com.lanvivio.llms;

import org.jspecify.annotations.NullMarked;
