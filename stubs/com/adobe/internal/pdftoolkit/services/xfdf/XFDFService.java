// Replacement for the PDF toolkit's XFDF service: exports the AcroForm fields as XFDF and
// imports XFDF field values (PDFBox's XFDF reader and FDF import).
package com.adobe.internal.pdftoolkit.services.xfdf;

import com.adobe.internal.pdftoolkit.core.exceptions.*;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.*;

public class XFDFService {
    /** Writes the fields as XFDF without whitespace; a multiple selection gives several values. */
    public static void exportFormData(PDFDocument doc, OutputStream out)
            throws PDFSecurityException, PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\"><fields>");
        try {
            if (form != null) {
                writeFields(form.getFields(), xml);
            }
            xml.append("</fields></xfdf>");
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be exported", e);
        }
    }

    private static void writeFields(List<PDField> fields, StringBuilder xml) throws IOException {
        for (PDField field : fields) {
            String name = field.getPartialName() == null ? "" : field.getPartialName();
            xml.append("<field name=\"").append(escape(name)).append("\">");
            if (field instanceof PDNonTerminalField) {
                writeFields(((PDNonTerminalField) field).getChildren(), xml);
            } else {
                COSBase v = field.getCOSObject().getDictionaryObject(COSName.V);
                if (v instanceof COSArray) {
                    for (int i = 0; i < ((COSArray) v).size(); i++) {
                        writeValue(((COSArray) v).getObject(i), xml);
                    }
                } else {
                    writeValue(v, xml);
                }
            }
            xml.append("</field>");
        }
    }

    private static void writeValue(COSBase v, StringBuilder xml) throws IOException {
        String text = v instanceof COSString ? ((COSString) v).getString()
                : v instanceof COSName ? ((COSName) v).getName()
                : v instanceof COSStream ? ((COSStream) v).toTextString() : null;
        if (text != null) {
            xml.append("<value>").append(escape(text)).append("</value>");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Sets the fields named in the XFDF to its values. */
    public static void importFormData(PDFDocument doc, InputStream in) throws PDFException {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            throw new PDFInvalidDocumentException("The document has no interactive form");
        }
        FDFDocument fdf;
        try {
            fdf = Loader.loadXFDF(in);
        } catch (IOException e) {
            throw new PDFInvalidXMLException("The XFDF data could not be read: " + e.getMessage(), e);
        }
        try (FDFDocument f = fdf) {
            form.importFDF(f);
        } catch (IllegalArgumentException e) {
            throw new PDFInvalidParameterException(e.getMessage(), e);
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be imported: " + e.getMessage(), e);
        }
    }
}
