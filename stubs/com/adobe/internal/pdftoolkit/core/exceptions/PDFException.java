// Replacement for the PDF toolkit's base checked exception.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFException extends Exception {
    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
