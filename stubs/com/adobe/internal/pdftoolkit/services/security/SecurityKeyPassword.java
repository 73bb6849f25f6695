// Replacement for the PDF toolkit's password key for unlocking a document (PDFBox already unlocks
// a document with its open password, so the key holds nothing).
package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

public class SecurityKeyPassword {
    private SecurityKeyPassword() {
    }

    public static SecurityKeyPassword newInstance(PDFDocument doc) {
        return new SecurityKeyPassword();
    }
}
