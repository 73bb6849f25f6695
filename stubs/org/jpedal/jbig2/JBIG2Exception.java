// Replacement for the JBIG2 decoder's exception (invalid or undecodable JBIG2 data).
package org.jpedal.jbig2;

public class JBIG2Exception extends Exception {
    public JBIG2Exception(String message) {
        super(message);
    }

    public JBIG2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
