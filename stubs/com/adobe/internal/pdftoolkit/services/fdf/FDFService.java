// Replacement for the PDF toolkit's FDF service: imports and exports AcroForm field values as FDF
// with PDFBox, text values that a field's font cannot show in a registered font.
package com.adobe.internal.pdftoolkit.services.fdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.ap.spi.APResources;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.apache.pdfbox.pdmodel.fdf.FDFField;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public class FDFService {
    private final PDFDocument doc;

    public FDFService(PDFDocument doc) {
        this.doc = doc;
    }

    private PDAcroForm form() throws PDFException {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            throw new PDFInvalidDocumentException("The document has no interactive form");
        }
        return form;
    }

    /**
     * Sets the fields to the FDF's values, a text field whose font cannot show its value getting a registered font
     * that can, then regenerates each field's appearance where PDFBox can.
     */
    public void importForm(FDFDocument fdf, PDFFontSet fonts, Locale locale, boolean unused) throws PDFException {
        PDAcroForm form = form();
        try {
            fit(new APResources(fonts, locale, null), form, fdf.getFdf().getCatalog().getFDF().getFields(), "");
            form.importFDF(fdf.getFdf());
        } catch (IllegalArgumentException e) {
            throw new PDFInvalidParameterException(e.getMessage(), e);
        } catch (IOException e) {
            throw new PDFIOException("The FDF data could not be imported: " + e.getMessage(), e);
        }
        for (PDField field : form.getFieldTree()) {
            try {
                form.refreshAppearances(Collections.singletonList(field));
            } catch (IOException | RuntimeException e) {
                // keep the field's existing appearance
            }
        }
    }

    private void fit(APResources resources, PDAcroForm form, List<FDFField> fields, String prefix) throws IOException {
        for (FDFField field : fields == null ? List.<FDFField>of() : fields) {
            String name = prefix + field.getPartialFieldName();
            fit(resources, form, field.getKids(), name + ".");
            Object value = field.getValue();
            resources.fit(doc, form.getField(name), value instanceof String ? (String) value : null);
        }
    }

    public FDFDocument exportForm(Object unused) throws PDFException {
        try {
            return new FDFDocument(form().exportFDF());
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be exported as FDF", e);
        }
    }
}
