@NullMarked
package com.lanvivio.http;

import org.jspecify.annotations.NullMarked;
