// Replacement for the PDF toolkit's button field (check box, radio button, push button), over
// PDFBox's PDButton.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.pdmodel.interactive.form.*;

public class PDFFieldButton extends PDFField {
    PDFFieldButton(PDButton field) {
        super(field);
    }

    public boolean isCheckBox() {
        return field instanceof PDCheckBox;
    }

    public boolean isRadioButton() {
        return field instanceof PDRadioButton;
    }

    /** Sets each widget's /AS to the /V state, or Off where the widget has no such state. */
    public void setStateFromValue() {
        COSBase v = dict().getDictionaryObject(COSName.V);
        String value = v instanceof COSName ? ((COSName) v).getName()
                : v instanceof COSString ? ((COSString) v).getString() : null;
        for (PDAnnotationWidget widget : field.getWidgets()) {
            PDAppearanceDictionary ap = widget.getAppearance();
            PDAppearanceEntry normal = ap == null ? null : ap.getNormalAppearance();
            boolean has = value != null && normal != null && normal.isSubDictionary()
                    && normal.getSubDictionary().containsKey(COSName.getPDFName(value));
            widget.setAppearanceState(has ? value : "Off");
        }
    }
}
