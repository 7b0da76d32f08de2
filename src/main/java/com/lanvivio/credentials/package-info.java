@NullMarked
package com.lanvivio.credentials;

import org.jspecify.annotations.NullMarked;
