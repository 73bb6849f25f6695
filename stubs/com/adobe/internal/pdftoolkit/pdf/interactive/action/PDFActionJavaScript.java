// Replacement for the PDF toolkit's JavaScript action, over PDFBox's PDActionJavaScript.
package com.adobe.internal.pdftoolkit.pdf.interactive.action;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFText;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

public class PDFActionJavaScript {
    private final PDActionJavaScript action;

    private PDFActionJavaScript(PDActionJavaScript action) {
        this.action = action;
    }

    public static PDFActionJavaScript newInstance(PDFDocument doc, PDFText script) throws PDFException {
        return new PDFActionJavaScript(new PDActionJavaScript(script.getText()));
    }

    public PDActionJavaScript getAction() {
        return action;
    }
}
