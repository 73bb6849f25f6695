// Replacement for the PDF toolkit's password key for unlocking a document: holds the password the
// document was opened with.
package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

public class SecurityKeyPassword {
    private final String password;

    private SecurityKeyPassword(String password) {
        this.password = password;
    }

    public static SecurityKeyPassword newInstance(PDFDocument doc) {
        return new SecurityKeyPassword(doc.getOpenPassword());
    }
}
