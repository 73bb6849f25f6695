// Replacement for the PDF toolkit's file byte sink: writes a RandomAccessFile from position 0
// and, on close, cuts the file to what was written and closes it.
package com.adobe.internal.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileByteWriter implements ByteWriter {
    private final RandomAccessFile file;
    private long written;
    private final OutputStream out = new OutputStream() {
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            file.seek(written);
            file.write(b, off, len);
            written += len;
        }
        // close() is a no-op: the file stays open until this writer is closed.
    };

    public RandomAccessFileByteWriter(RandomAccessFile file) {
        this.file = file;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        if (file.getChannel().isOpen()) {
            file.setLength(written);
            file.close();
        }
    }
}
