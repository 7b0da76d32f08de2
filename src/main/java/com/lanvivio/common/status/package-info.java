@NullMarked
package com.lanvivio.common.status;

import org.jspecify.annotations.NullMarked;
