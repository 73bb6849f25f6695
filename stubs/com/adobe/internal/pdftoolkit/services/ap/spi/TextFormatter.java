// Replacement for the PDF toolkit's text formatter interface used by appearance generation
// (PDFBox lays out field text itself, so it declares nothing).
package com.adobe.internal.pdftoolkit.services.ap.spi;

public interface TextFormatter {
}
