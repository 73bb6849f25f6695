// Replacement for the PDF toolkit's appearance service: regenerates the form fields' appearances
// with PDFBox so they show their values, in a registered font of the context where a field's own
// font cannot show its value.
package com.adobe.internal.pdftoolkit.services.ap;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.ap.spi.APContext;
import com.adobe.internal.pdftoolkit.services.ap.spi.TextFormatter;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public class AppearanceService {
    public static void generateAppearances(PDFDocument doc, APContext context, TextFormatter formatter)
            throws PDFException {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            return;
        }
        try {
            for (PDField field : form.getFieldTree()) {
                context.getResources().fit(doc, field, field.getValueAsString());
            }
            form.refreshAppearances();
            form.setNeedAppearances(false);
        } catch (IOException e) {
            throw new PDFIOException("The field appearances could not be generated: " + e.getMessage(), e);
        }
    }
}
