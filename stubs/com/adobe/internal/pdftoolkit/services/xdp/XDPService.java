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
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDXFAResource;

public class XDPService {
    public static void convert(PDFDocument doc, XDPOptionsSet options, ByteWriter out, Object unused)
            throws PDFException {
        try {
            StringBuilder xdp = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">");
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
            PDXFAResource xfa = form == null ? null : form.getXFA();
            String packets = xfa == null ? "" : new String(xfa.getBytes(), StandardCharsets.UTF_8);
            // drop XML declarations and the xdp:xdp wrapper of the stored packets
            xdp.append(packets.replaceAll("<\\?xml[^>]*\\?>", "")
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

}
