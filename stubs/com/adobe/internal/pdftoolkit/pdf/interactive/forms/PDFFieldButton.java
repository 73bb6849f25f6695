// Replacement for the PDF toolkit's button field (check box, radio button, push button), over
// PDFBox's PDButton.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;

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
