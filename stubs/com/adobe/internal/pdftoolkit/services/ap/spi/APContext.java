// Replacement for the PDF toolkit's appearance generation context: holds the appearance resources
// (PDFBox needs none of its other settings).
package com.adobe.internal.pdftoolkit.services.ap.spi;

public class APContext {
    private final APResources resources;

    public APContext(APResources resources, boolean unused, Object unused2) {
        this.resources = resources;
    }

    public APResources getResources() {
        return resources;
    }
}
