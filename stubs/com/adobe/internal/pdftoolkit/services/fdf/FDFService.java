// Replacement for the PDF toolkit's FDF service: imports and exports AcroForm field values as FDF
// with PDFBox.
package com.adobe.internal.pdftoolkit.services.fdf;

import com.adobe.internal.pdftoolkit.core.exceptions.*;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.IOException;
import java.util.*;
import org.apache.pdfbox.pdmodel.interactive.form.*;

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

    /** Sets the fields to the FDF's values, then regenerates each field's appearance where PDFBox can. */
    public void importForm(FDFDocument fdf, PDFFontSet fonts, Locale locale, boolean unused) throws PDFException {
        PDAcroForm form = form();
        try {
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

    public FDFDocument exportForm(Object unused) throws PDFException {
        try {
            return new FDFDocument(form().exportFDF());
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be exported as FDF", e);
        }
    }
}
