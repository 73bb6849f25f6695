// Replacement for the PDF toolkit's in-memory byte sink.
package com.adobe.internal.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class ByteArrayByteWriter implements ByteWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return out;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public void close() {
    }
}
