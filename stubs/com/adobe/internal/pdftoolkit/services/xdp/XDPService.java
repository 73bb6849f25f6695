// Replacement for the PDF toolkit's XDP service: writes the document as XDP (its XFA packets
// followed by the whole PDF in Base64).
package com.adobe.internal.pdftoolkit.services.xdp;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class XDPService {
    public static void convert(PDFDocument doc, XDPOptionsSet options, ByteWriter out, Object unused)
            throws PDFException {
        try {
            StringBuilder xdp = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">");
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
            COSBase xfa = form == null ? null : form.getCOSObject().getDictionaryObject(COSName.XFA);
            StringBuilder packets = new StringBuilder();
            if (xfa instanceof COSArray) {
                for (int i = 1; i < ((COSArray) xfa).size(); i += 2) {
                    COSBase s = ((COSArray) xfa).getObject(i);
                    if (s instanceof COSStream) {
                        packets.append(text((COSStream) s));
                    }
                }
            } else if (xfa instanceof COSStream) {
                packets.append(text((COSStream) xfa));
            }
            // drop XML declarations and the xdp:xdp wrapper of the stored packets
            xdp.append(packets.toString().replaceAll("<\\?xml[^>]*\\?>", "")
                    .replaceAll("<xdp:xdp(\\s[^>]*)?>", "").replace("</xdp:xdp>", "").trim());
            ByteArrayByteWriter pdf = new ByteArrayByteWriter();
            doc.save(pdf, PDFSaveFullOptions.newInstance());
            xdp.append("<pdf xmlns=\"http://ns.adobe.com/xdp/pdf/\"><document><chunk>")
                    .append(Base64.getEncoder().encodeToString(pdf.toByteArray()))
                    .append("</chunk></document></pdf></xdp:xdp>");
            OutputStream os = out.getOutputStream();
            os.write(xdp.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (IOException e) {
            throw new PDFIOException("The document could not be written as XDP", e);
        }
    }

    private static String text(COSStream stream) throws IOException {
        try (InputStream in = stream.createInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
