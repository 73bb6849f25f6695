// Replacement for the JBIG2 decoder's page bitmap: packed 1-bit rows, MSB first, each row padded
// to a whole byte, a set bit is black.
package org.jpedal.jbig2;

import java.io.*;

public class JBIG2Bitmap {
    private final int width;
    private final int height;
    private final byte[] rows;

    JBIG2Bitmap(int width, int height, byte[] rows) {
        this.width = width;
        this.height = height;
        this.rows = rows;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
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
