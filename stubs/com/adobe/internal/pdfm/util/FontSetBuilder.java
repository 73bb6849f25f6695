// Replacement for the PDF toolkit's font set builder: a font set of the fonts registered through
// Executive.initFonts.
package com.adobe.internal.pdfm.util;

import com.adobe.internal.ddxm.Executive;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import java.io.File;

public class FontSetBuilder {
    public static PDFFontSet getPdfFontSet() {
        PDFFontSet set = new PDFFontSet();
        for (File file : Executive.getFontFiles()) {
            set.addFontFile(file);
        }
        for (File folder : Executive.getFontFolders()) {
            set.addFontFolder(folder);
        }
        return set;
    }
}
