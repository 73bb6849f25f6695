// Replacement for the PDF toolkit's appearance generation context (PDFBox needs none of its
// settings).
package com.adobe.internal.pdftoolkit.services.ap.spi;

public class APContext {
    public APContext(APResources resources, boolean unused, Object unused2) {
    }
}
