// Replacement for the PDF toolkit's full-save options, optionally with encryption to apply.
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

public class PDFSaveFullOptions extends PDFSaveOptions {
    private final SecurityLock lock;

    private PDFSaveFullOptions(SecurityLock lock) {
        this.lock = lock;
    }

    public static PDFSaveFullOptions newInstance() {
        return new PDFSaveFullOptions(null);
    }

    public static PDFSaveFullOptions newInstance(SecurityLock lock) {
        return new PDFSaveFullOptions(lock);
    }

    public SecurityLock getSecurityLock() {
        return lock;
    }
}
