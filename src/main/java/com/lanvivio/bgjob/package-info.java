@NullMarked
package com.lanvivio.bgjob;

import org.jspecify.annotations.NullMarked;
