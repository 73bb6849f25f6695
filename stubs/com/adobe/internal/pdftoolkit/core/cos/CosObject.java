// Replacement for the PDF toolkit's low-level PDF object, over a PDFBox COSBase.
package com.adobe.internal.pdftoolkit.core.cos;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;

public class CosObject {
    final COSBase base;

    CosObject(COSBase base) {
        this.base = base;
    }

    /** Wraps a resolved PDFBox object; null for null. */
    public static CosObject wrap(COSBase base) {
        return base == null ? null : base instanceof COSArray ? new CosArray((COSArray) base)
                : base instanceof COSDictionary ? new CosDictionary((COSDictionary) base) : new CosObject(base);
    }
}
