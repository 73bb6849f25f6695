// Replacement for the PDF toolkit's exception for a wrong password or missing permission.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFSecurityException extends PDFException {
    public PDFSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
