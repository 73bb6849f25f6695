// Replacement for the PDF toolkit's low-level PDF array, over a PDFBox COSArray.
package com.adobe.internal.pdftoolkit.core.cos;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSString;

public class CosArray extends CosObject {
    CosArray(COSArray array) {
        super(array);
    }

    /** Index of the first element that is a string with that text, else -1. */
    public int findString(ASString s) throws PDFException {
        COSArray array = (COSArray) base;
        for (int i = 0; i < array.size(); i++) {
            COSBase item = array.getObject(i);
            if (item instanceof COSString && ((COSString) item).getString().equals(s.asString())) {
                return i;
            }
        }
        return -1;
    }
}
