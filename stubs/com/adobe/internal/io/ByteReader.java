// Replacement for the PDF toolkit's byte source interface: a stream to read a PDF or FDF from.
package com.adobe.internal.io;

import java.io.Closeable;
import java.io.InputStream;

public interface ByteReader extends Closeable {
    InputStream getInputStream();
}
