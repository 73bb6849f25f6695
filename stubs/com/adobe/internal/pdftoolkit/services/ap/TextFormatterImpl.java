// Replacement for the PDF toolkit's default text formatter (PDFBox formats field text itself).
package com.adobe.internal.pdftoolkit.services.ap;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.ap.spi.TextFormatter;

public class TextFormatterImpl implements TextFormatter {
    public TextFormatterImpl(PDFDocument doc) {
    }
}
