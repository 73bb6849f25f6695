// Replacement for the PDF toolkit's marker of its document objects (PDFDocument implements it).
package com.adobe.internal.pdftoolkit.core.cos;

public interface PDFCore {
}
