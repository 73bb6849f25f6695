// Replacement for the PDF toolkit's terminal form field, over a PDFBox PDField.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public class PDFField extends PDFFieldNode {
    PDFField(PDField field) {
        super(field);
    }
}
