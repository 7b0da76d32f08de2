@NullMarked
package com.lanvivio.db.util;

import org.jspecify.annotations.NullMarked;
