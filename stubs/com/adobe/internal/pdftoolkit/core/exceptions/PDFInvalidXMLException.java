// Replacement for the PDF toolkit's exception for invalid XML (XFA, XFDF).
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFInvalidXMLException extends PDFException {
    public PDFInvalidXMLException(String message) {
        super(message);
    }

    public PDFInvalidXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
