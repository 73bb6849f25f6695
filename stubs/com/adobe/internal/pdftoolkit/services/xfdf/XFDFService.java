// Replacement for the PDF toolkit's XFDF service: exports the AcroForm fields as XFDF and
// imports XFDF field values (a text field's appearance is left to the appearance service).
package com.adobe.internal.pdftoolkit.services.xfdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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

    /** Sets the fields named in the XFDF to its values; several values select several list options. */
    public static void importFormData(PDFDocument doc, InputStream in) throws PDFException {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            throw new PDFInvalidDocumentException("The document has no interactive form");
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new PDFInvalidXMLException("The XFDF data could not be read: " + e.getMessage(), e);
        }
        try {
            importFields(form, root, "");
        } catch (IllegalArgumentException e) {
            throw new PDFInvalidParameterException(e.getMessage(), e);
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be imported: " + e.getMessage(), e);
        }
    }

    private static void importFields(PDAcroForm form, Element parent, String prefix) throws IOException {
        List<String> values = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                if (e.getTagName().equals("value")) {
                    values.add(e.getTextContent());
                } else {
                    importFields(form, e, e.getTagName().equals("field") ? prefix + e.getAttribute("name") + "." : prefix);
                }
            }
        }
        PDField field = values.isEmpty() ? null : form.getField(prefix.substring(0, prefix.length() - 1));
        if (field instanceof PDChoice && values.size() > 1) {
            ((PDChoice) field).setValue(values);
        } else if (field instanceof PDTextField) {
            field.getCOSObject().setString(COSName.V, values.get(0)); // the appearance service draws it
        } else if (field != null) {
            field.setValue(values.get(0));
        }
    }
}
