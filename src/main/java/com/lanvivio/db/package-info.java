@NullMarked
package com.lanvivio.db;

import org.jspecify.annotations.NullMarked;
