// Replacement for the JBIG2 decoder's page bitmap: packed 1-bit rows, MSB first, each row padded
// to a whole byte, a set bit is black.
package org.jpedal.jbig2;

import java.io.IOException;
import java.io.OutputStream;

public class JBIG2Bitmap {
    private final byte[] rows;

    JBIG2Bitmap(byte[] rows) {
        this.rows = rows;
    }

    /** Writes the packed rows; with invert every bit is flipped (PDF DeviceGray: 1 = white). */
    public void putWriteSafeDataIntoStream(boolean invert, OutputStream out) throws IOException {
        if (!invert) {
            out.write(rows);
            return;
        }
        byte[] flipped = new byte[rows.length];
        for (int i = 0; i < rows.length; i++) {
            flipped[i] = (byte) ~rows[i];
        }
        out.write(flipped);
    }
}
