// Replacement for the JBIG2 decoder's input holder: the bytes of a JBIG2 stream.
package org.jpedal.jbig2;

public class JBIG2Data {
    private final byte[] data;

    public JBIG2Data(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
