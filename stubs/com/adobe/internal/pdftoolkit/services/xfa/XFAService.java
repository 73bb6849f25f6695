// Replacement for the PDF toolkit's XFA service: reads and replaces packets of the AcroForm's
// /XFA entry (an array of name/stream pairs, or a single stream holding the whole XDP).
package com.adobe.internal.pdftoolkit.services.xfa;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class XFAService {
    public enum XFAElement {
        DATASETS("datasets"), TEMPLATE("template"), CONFIG("config");

        final String packet;

        XFAElement(String packet) {
            this.packet = packet;
        }
    }

    /** Writes the packet's XML; writes nothing when the document has no such packet. */
    public static void exportElement(PDFDocument doc, XFAElement element, OutputStream out)
            throws PDFSecurityException, PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException {
        try {
            COSBase xfa = xfa(doc);
            if (xfa instanceof COSArray) {
                COSStream stream = packetStream((COSArray) xfa, element.packet);
                if (stream != null) {
                    out.write(read(stream));
                }
            } else if (xfa instanceof COSStream) {
                String xdp = text((COSStream) xfa);
                Matcher m = find(xdp, element.packet);
                if (m != null) {
                    out.write(m.group().getBytes(UTF_8));
                }
            }
        } catch (IOException e) {
            throw new PDFIOException("The XFA " + element.packet + " packet could not be read", e);
        }
    }

    /** Replaces the packet with the given XML, or adds it before the closing xdp:xdp. */
    public static void importElement(PDFDocument doc, XFAElement element, InputStream in) throws PDFException {
        try {
            byte[] data = in.readAllBytes();
            if (element == XFAElement.DATASETS) {
                data = unwrap(new String(data, UTF_8)).getBytes(UTF_8);
            }
            COSBase xfa = xfa(doc);
            if (xfa instanceof COSArray) {
                COSArray array = (COSArray) xfa;
                COSStream stream = packetStream(array, element.packet);
                if (stream == null) {
                    stream = doc.getDocument().createCOSStream();
                    int at = array.size();
                    for (int i = 0; i + 1 < array.size(); i += 2) {
                        COSBase s = array.getObject(i + 1);
                        if (s instanceof COSStream && text((COSStream) s).trim().equals("</xdp:xdp>")) {
                            at = i;
                        }
                    }
                    array.add(at, new COSString(element.packet));
                    array.add(at + 1, stream);
                }
                write(stream, data);
            } else if (xfa instanceof COSStream) {
                String xdp = text((COSStream) xfa);
                String packet = new String(data, UTF_8);
                Matcher m = find(xdp, element.packet);
                int end = xdp.lastIndexOf("</xdp:xdp>");
                if (m != null) {
                    xdp = xdp.substring(0, m.start()) + packet + xdp.substring(m.end());
                } else if (end >= 0) {
                    xdp = xdp.substring(0, end) + packet + xdp.substring(end);
                } else {
                    throw new PDFInvalidXMLException("The XFA stream has no closing xdp:xdp element");
                }
                write((COSStream) xfa, xdp.getBytes(UTF_8));
            } else {
                throw new PDFInvalidDocumentException("The document has no XFA form");
            }
        } catch (IOException e) {
            throw new PDFIOException("The XFA " + element.packet + " packet could not be written", e);
        }
    }

    /** A datasets packet that stands inside another one's data (as merged data comes) is taken out. */
    private static String unwrap(String packet) {
        int inner = packet.indexOf("<xfa:datasets", 1);
        int end = packet.lastIndexOf("</xfa:datasets>");
        int innerEnd = end < 0 ? -1 : packet.lastIndexOf("</xfa:datasets>", end - 1);
        return inner > 0 && innerEnd > inner ? packet.substring(inner, innerEnd + 15) : packet;
    }

    private static COSBase xfa(PDFDocument doc) {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        return form == null ? null : form.getCOSObject().getDictionaryObject(COSName.XFA);
    }

    private static COSStream packetStream(COSArray array, String name) {
        for (int i = 0; i + 1 < array.size(); i += 2) {
            COSBase key = array.getObject(i);
            COSBase value = array.getObject(i + 1);
            if (key instanceof COSString && ((COSString) key).getString().equals(name) && value instanceof COSStream) {
                return (COSStream) value;
            }
        }
        return null;
    }

    /** The packet's element (any namespace prefix) in a whole XDP text, or null. */
    private static Matcher find(String xdp, String name) {
        Matcher m = Pattern.compile("<((?:[\\w.-]+:)?" + name + ")(?=[\\s>/])[^>]*?(?:/>|>.*?</\\1\\s*>)",
                Pattern.DOTALL).matcher(xdp);
        return m.find() ? m : null;
    }

    private static byte[] read(COSStream stream) throws IOException {
        try (InputStream in = stream.createInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String text(COSStream stream) throws IOException {
        return new String(read(stream), UTF_8);
    }

    private static void write(COSStream stream, byte[] data) throws IOException {
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(data);
        }
    }
}
