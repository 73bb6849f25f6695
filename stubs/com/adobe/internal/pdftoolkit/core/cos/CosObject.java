// Replacement for the PDF toolkit's low-level PDF object, over a PDFBox COSBase.
package com.adobe.internal.pdftoolkit.core.cos;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;

public class CosObject {
    final COSBase base;

    CosObject(COSBase base) {
        this.base = base;
    }

    /** Wraps a PDFBox object (indirect ones resolved); null for null. */
    public static CosObject wrap(COSBase base) {
        if (base instanceof COSObject) {
            base = ((COSObject) base).getObject();
        }
        return base == null ? null : base instanceof COSArray ? new CosArray((COSArray) base)
                : base instanceof COSDictionary ? new CosDictionary((COSDictionary) base) : new CosObject(base);
    }
}
