// Replacement for the PDF toolkit's incremental-save options (keeps signatures and usage rights).
package com.adobe.internal.pdftoolkit.pdf.document;

public class PDFSaveIncrementalOptions extends PDFSaveOptions {
    private PDFSaveIncrementalOptions() {
    }

    public static PDFSaveIncrementalOptions newInstance() {
        return new PDFSaveIncrementalOptions();
    }
}
