// Replacement for the PDF toolkit's base of the save options (full or incremental save).
package com.adobe.internal.pdftoolkit.pdf.document;

public abstract class PDFSaveOptions {
}
