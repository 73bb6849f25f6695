// Replacement for the PDF toolkit's choice field (list box, combo box), over PDFBox's PDChoice.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;

public class PDFFieldChoice extends PDFField {
    PDFFieldChoice(PDChoice field) {
        super(field);
    }

    public boolean isMultipleSelectionAllowed() {
        return ((PDChoice) field).isMultiSelect();
    }

    /** Selects the given values; values PDFBox refuses are stored as the plain /V array. */
    public void setListValue(List<?> values) throws PDFException {
        List<String> strings = new ArrayList<>();
        for (Object value : values) {
            strings.add(String.valueOf(value));
        }
        try {
            ((PDChoice) field).setValue(strings);
        } catch (IllegalArgumentException e) {
            dict().setItem(COSName.V, COSArray.ofCOSStrings(strings));
        } catch (IOException e) {
            throw new PDFIOException("The value of field " + getQualifiedName() + " could not be set", e);
        }
    }

    /** Sets /I to the indexes of the selected values among the options. */
    public void setOptIndex() {
        PDChoice choice = (PDChoice) field;
        List<String> options = choice.getOptionsExportValues();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            if (choice.getValue().contains(options.get(i))) {
                indexes.add(i);
            }
        }
        if (indexes.isEmpty()) {
            dict().removeItem(COSName.I);
        } else {
            dict().setItem(COSName.I, COSArray.ofCOSIntegers(indexes));
        }
    }
}
