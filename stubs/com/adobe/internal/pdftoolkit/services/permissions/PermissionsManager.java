// Replacement for the PDF toolkit's permissions manager: answers from PDFBox's access permission
// of the opened document (owner access allows everything).
package com.adobe.internal.pdftoolkit.services.permissions;

import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

public class PermissionsManager {
    private final PDFDocument doc;

    private PermissionsManager(PDFDocument doc) {
        this.doc = doc;
    }

    public static PermissionsManager newInstance(PDFDocument doc) {
        return new PermissionsManager(doc);
    }

    public boolean isPermitted(ObjectOperations op) {
        return op == ObjectOperations.DOC_OPEN || doc.getCurrentAccessPermission().canFillInForm();
    }
}
