// Replacement for the PDF toolkit's list of operations a document's permissions govern.
package com.adobe.internal.pdftoolkit.core.permissionprovider;

public enum ObjectOperations {
    DOC_OPEN, DOC_PRINT, DOC_MODIFY, DOC_COPY, ANNOT_MODIFY, FORM_FILLIN, FORM_IMPORT, DOC_ASSEMBLE
}
