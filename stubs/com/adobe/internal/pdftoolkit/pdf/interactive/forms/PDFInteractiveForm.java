// Replacement for the PDF toolkit's interactive form (the root of the field tree), over PDFBox's
// PDAcroForm.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class PDFInteractiveForm extends PDFFieldNode {
    private final PDAcroForm form;

    public PDFInteractiveForm(PDAcroForm form) {
        super(null);
        this.form = form;
    }

    public boolean hasXFA() {
        return form.hasXFA();
    }

    @Override
    COSDictionary dict() {
        return form.getCOSObject();
    }

    @Override
    public PDFFieldList getChildren() {
        return new PDFFieldList(form.getFields());
    }

    @Override
    public String getQualifiedName() {
        return "";
    }

    @Override
    public String getPartialName() {
        return "";
    }

    @Override
    public PDFFieldNode getParent() {
        return null;
    }
}
