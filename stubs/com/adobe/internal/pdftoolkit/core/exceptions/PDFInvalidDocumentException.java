// Replacement for the PDF toolkit's exception for a document that cannot be parsed.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFInvalidDocumentException extends PDFException {
    public PDFInvalidDocumentException(String message) {
        super(message);
    }

    public PDFInvalidDocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
