@NullMarked
package com.lanvivio.doc.splitting;

import org.jspecify.annotations.NullMarked;
