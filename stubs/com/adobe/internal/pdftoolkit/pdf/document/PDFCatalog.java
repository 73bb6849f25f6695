// Replacement for the PDF toolkit's document catalog, over PDFBox's PDDocumentCatalog.
package com.adobe.internal.pdftoolkit.pdf.document;

import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;

public class PDFCatalog {
    private final PDDocumentCatalog catalog;

    PDFCatalog(PDDocumentCatalog catalog) {
        this.catalog = catalog;
    }

    /** The catalog's /Names dictionary, created when absent. */
    public PDFNameDictionary procureNameDictionary() {
        PDDocumentNameDictionary names = catalog.getNames();
        if (names == null) {
            names = new PDDocumentNameDictionary(catalog);
            catalog.setNames(names);
        }
        return new PDFNameDictionary(names);
    }
}
