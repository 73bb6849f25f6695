// Replacement for the PDF toolkit's permissions manager: answers from PDFBox's access permission
// of the opened document (owner access allows everything).
package com.adobe.internal.pdftoolkit.services.permissions;

import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

public class PermissionsManager {
    private final PDFDocument doc;

    private PermissionsManager(PDFDocument doc) {
        this.doc = doc;
    }

    public static PermissionsManager newInstance(PDFDocument doc) {
        return new PermissionsManager(doc);
    }

    public boolean isPermitted(ObjectOperations op) {
        AccessPermission p = doc.getCurrentAccessPermission();
        return switch (op) {
            case DOC_OPEN -> true;
            case DOC_PRINT -> p.canPrint();
            case DOC_MODIFY -> p.canModify();
            case DOC_COPY -> p.canExtractContent();
            case ANNOT_MODIFY -> p.canModifyAnnotations();
            case FORM_FILLIN, FORM_IMPORT -> p.canFillInForm();
            case DOC_ASSEMBLE -> p.canAssembleDocument();
        };
    }
}
