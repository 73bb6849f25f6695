// Replacement for the PDF toolkit's exception for an I/O failure while reading or writing a document (not an IOException).
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFIOException extends PDFException {
    public PDFIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
