@NullMarked
package com.lanvivio.retrieval.filter.ast;

import org.jspecify.annotations.NullMarked;
