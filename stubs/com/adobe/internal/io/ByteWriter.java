// Replacement for the PDF toolkit's byte sink interface: a stream to save a PDF or FDF to.
package com.adobe.internal.io;

import java.io.*;

public interface ByteWriter extends Closeable {
    OutputStream getOutputStream();
}
