// Replacement for the PDF toolkit's list of form field nodes, over a list of PDFBox PDFields.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public class PDFFieldList implements Iterable<PDFFieldNode> {
    private final List<PDFFieldNode> nodes = new ArrayList<>();

    PDFFieldList(List<PDField> fields) {
        for (PDField field : fields) {
            nodes.add(PDFFieldNode.wrap(field));
        }
    }

    public Iterator<PDFFieldNode> iterator() {
        return nodes.iterator();
    }
}
