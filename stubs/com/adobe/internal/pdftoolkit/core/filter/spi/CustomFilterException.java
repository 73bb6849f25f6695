// Replacement for the PDF toolkit's exception thrown by custom stream filters.
package com.adobe.internal.pdftoolkit.core.filter.spi;

public class CustomFilterException extends Exception {
    public CustomFilterException(String message) {
        super(message);
    }

    public CustomFilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
