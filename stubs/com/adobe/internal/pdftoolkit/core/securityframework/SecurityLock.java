// Replacement for the PDF toolkit's encryption settings for a save, over a PDFBox ProtectionPolicy.
package com.adobe.internal.pdftoolkit.core.securityframework;

import org.apache.pdfbox.pdmodel.encryption.ProtectionPolicy;

public class SecurityLock {
    private final ProtectionPolicy policy;

    public SecurityLock(ProtectionPolicy policy) {
        this.policy = policy;
    }

    public ProtectionPolicy getPolicy() {
        return policy;
    }
}
