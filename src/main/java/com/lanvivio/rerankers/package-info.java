@NullMarked
package com.lanvivio.rerankers;

import org.jspecify.annotations.NullMarked;
