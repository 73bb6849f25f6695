// Replacement for the PDF toolkit's exception for an invalid argument.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFInvalidParameterException extends PDFException {
    public PDFInvalidParameterException(String message) {
        super(message);
    }

    public PDFInvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
