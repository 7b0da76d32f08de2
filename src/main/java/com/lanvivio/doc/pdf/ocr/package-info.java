@NullMarked
package com.lanvivio.doc.pdf.ocr;

import org.jspecify.annotations.NullMarked;
