// Replacement for the PDF toolkit's byte sink interface: a stream to save a PDF or FDF to.
package com.adobe.internal.io;

import java.io.Closeable;
import java.io.OutputStream;

public interface ByteWriter extends Closeable {
    OutputStream getOutputStream();
}
