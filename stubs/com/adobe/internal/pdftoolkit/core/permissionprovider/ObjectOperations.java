// Replacement for the PDF toolkit's list of operations a document's permissions govern.
package com.adobe.internal.pdftoolkit.core.permissionprovider;

public enum ObjectOperations {
    DOC_OPEN, FORM_FILLIN, FORM_IMPORT
}
