// Replacement for the PDF toolkit's signature manager: finds signature fields and usage rights.
package com.adobe.internal.pdftoolkit.services.digsig;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class SignatureManager {
    private final PDFDocument doc;

    private SignatureManager(PDFDocument doc) {
        this.doc = doc;
    }

    public static SignatureManager newInstance(PDFDocument doc) {
        return new SignatureManager(doc);
    }

    public boolean hasSignatureFields() {
        return !doc.getSignatureFields().isEmpty();
    }

    /** True when the catalog's /Perms holds usage rights (/UR or /UR3). */
    public boolean hasUsageRights() {
        COSDictionary perms = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
        return perms != null && (perms.containsKey(COSName.getPDFName("UR")) || perms.containsKey(COSName.getPDFName("UR3")));
    }
}
