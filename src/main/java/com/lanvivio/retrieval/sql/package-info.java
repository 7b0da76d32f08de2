@NullMarked
package com.lanvivio.retrieval.sql;

import org.jspecify.annotations.NullMarked;
