// Replacement for the PDF toolkit's appearance resources (fonts and locale). PDFBox builds field
// appearances from the form's own default resources, so the values are not used.
package com.adobe.internal.pdftoolkit.services.ap.spi;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import java.util.Locale;

public class APResources {
    public APResources(PDFFontSet fonts, Locale locale, Object unused) {
    }
}
