// Replacement for the PDF toolkit's document open options (the open password).
package com.adobe.internal.pdftoolkit.pdf.document;

public class PDFOpenOptions {
    private final String password;

    private PDFOpenOptions(String password) {
        this.password = password;
    }

    public static PDFOpenOptions newInstance() {
        return new PDFOpenOptions(null);
    }

    public static PDFOpenOptions newInstance(String password) {
        return new PDFOpenOptions(password);
    }

    public String getPassword() {
        return password;
    }
}
