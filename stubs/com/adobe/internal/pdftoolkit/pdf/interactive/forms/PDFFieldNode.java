// Replacement for the PDF toolkit's form field tree node, over a PDFBox PDField (or, for the
// root, the PDAcroForm: see PDFInteractiveForm).
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.core.cos.CosDictionary;
import com.adobe.internal.pdftoolkit.core.cos.CosObject;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.io.IOException;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;

public abstract class PDFFieldNode {
    final PDField field;

    PDFFieldNode(PDField field) {
        this.field = field;
    }

    public static PDFFieldNode wrap(PDField field) {
        if (field instanceof PDButton) {
            return new PDFFieldButton((PDButton) field);
        }
        if (field instanceof PDChoice) {
            return new PDFFieldChoice((PDChoice) field);
        }
        return new PDFField(field);
    }

    COSDictionary dict() {
        return field.getCOSObject();
    }

    /** The child fields, or null for a terminal field. */
    public PDFFieldList getChildren() {
        return field instanceof PDNonTerminalField
                ? new PDFFieldList(((PDNonTerminalField) field).getChildren()) : null;
    }

    public String getQualifiedName() {
        return field.getFullyQualifiedName();
    }

    public String getPartialName() {
        String name = field.getPartialName();
        return name == null ? "" : name;
    }

    /** The parent field; the form for a top-level field. */
    public PDFFieldNode getParent() {
        PDNonTerminalField parent = field.getParent();
        return parent != null ? wrap(parent) : new PDFInteractiveForm(field.getAcroForm());
    }

    /** Sets the value through PDFBox; a value PDFBox refuses (not among a button's states or a
     *  list's options) is stored as the plain /V string. */
    public void setStringValue(String value) throws PDFException {
        try {
            field.setValue(value);
        } catch (IllegalArgumentException e) {
            dict().setString(COSName.V, value);
        } catch (IOException e) {
            throw new PDFIOException("The value of field " + getQualifiedName() + " could not be set", e);
        }
    }

    public void setNameValue(ASName value) throws PDFException {
        if (field instanceof PDButton) {
            try {
                field.setValue(value.asString());
                return;
            } catch (IllegalArgumentException e) {
                // not one of the button's states: store the name as it is
            } catch (IOException e) {
                throw new PDFIOException("The value of field " + getQualifiedName() + " could not be set", e);
            }
        }
        dict().setName(COSName.V, value.asString());
    }

    public void setDictionaryNameValue(ASName key, String value) throws PDFException {
        dict().setName(COSName.getPDFName(key.asString()), value);
    }

    public CosDictionary getCosDictionary() {
        return (CosDictionary) CosObject.wrap(dict());
    }
}
