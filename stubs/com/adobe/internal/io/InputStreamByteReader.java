// Replacement for the PDF toolkit's byte source over an InputStream.
package com.adobe.internal.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamByteReader implements ByteReader {
    private final InputStream in;

    public InputStreamByteReader(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }

    public void close() throws IOException {
        in.close();
    }
}
