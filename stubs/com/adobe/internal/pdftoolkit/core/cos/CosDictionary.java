// Replacement for the PDF toolkit's low-level PDF dictionary, over a PDFBox COSDictionary.
package com.adobe.internal.pdftoolkit.core.cos;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class CosDictionary extends CosObject {
    CosDictionary(COSDictionary dict) {
        super(dict);
    }

    public CosObject get(ASName key) throws PDFException {
        return wrap(((COSDictionary) base).getDictionaryObject(COSName.getPDFName(key.asString())));
    }
}
