// Replacement for the PDF toolkit's document class, over PDFBox's PDDocument (a PDFDocument is a
// PDDocument, so the project's own code uses PDFBox on it directly).
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.io.*;
import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.core.exceptions.*;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;
import java.io.*;
import java.math.BigInteger;
import java.security.SecureRandom;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.io.*;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.*;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class PDFDocument extends PDDocument implements PDFCore {
    private String openPassword = "";
    private byte[] originalBytes;
    private StandardProtectionPolicy sameProtection;

    PDFDocument(COSDocument doc, RandomAccessRead source, AccessPermission permission) {
        super(doc, source, permission);
    }

    /** The parser that makes PDFBox build a PDFDocument instead of a plain PDDocument. */
    private static class Parser extends PDFParser {
        Parser(RandomAccessRead source, String password) throws IOException {
            super(source, password);
        }

        @Override
        protected PDDocument createDocument() throws IOException {
            return new PDFDocument(document, source, getAccessPermission());
        }
    }

    public static PDFDocument newInstance(ByteReader reader, PDFOpenOptions options)
            throws PDFInvalidDocumentException, PDFSecurityException, PDFIOException, IOException {
        byte[] bytes = reader.getInputStream().readAllBytes();
        String password = options == null || options.getPassword() == null ? "" : options.getPassword();
        PDFDocument doc;
        try {
            doc = (PDFDocument) new Parser(new RandomAccessReadBuffer(bytes), password).parse();
        } catch (InvalidPasswordException e) {
            throw new PDFSecurityException("The password does not open the document", e);
        } catch (IOException e) {
            throw new PDFInvalidDocumentException("The document could not be read as a PDF: " + e.getMessage(), e);
        }
        doc.openPassword = password;
        doc.originalBytes = bytes;
        return doc;
    }

    public String getOpenPassword() {
        return openPassword;
    }

    /** The bytes the document was opened from (what its signatures cover). */
    public byte[] getOriginalBytes() {
        return originalBytes;
    }

    /** The AcroForm, or null when the catalog has none. */
    public PDFInteractiveForm getInteractiveForm() {
        PDAcroForm form = getDocumentCatalog().getAcroForm(null);
        return form == null ? null : new PDFInteractiveForm(form);
    }

    public PDFCatalog requireCatalog() {
        return new PDFCatalog(getDocumentCatalog());
    }

    /** Always true: PDFBox decrypts a document with the open password while opening it. */
    public boolean isUnlocked() {
        return true;
    }

    /** No work: the document is already unlocked. */
    public void unlock(SecurityKeyPassword key) throws PDFException {
    }

    public void save(ByteWriter out, PDFSaveOptions options) throws PDFException {
        try {
            OutputStream os = out.getOutputStream();
            if (options instanceof PDFSaveIncrementalOptions) {
                // PDFBox keeps the existing encryption in an incremental save.
                saveIncremental(os);
            } else {
                SecurityLock lock = options instanceof PDFSaveFullOptions
                        ? ((PDFSaveFullOptions) options).getSecurityLock() : null;
                ProtectionPolicy policy = lock != null ? lock.getPolicy() : null;
                if (policy == null && !isAllSecurityToBeRemoved() && (sameProtection != null || isEncrypted())) {
                    // PDFBox writes an encrypted document in full only with a protection policy.
                    policy = sameProtection();
                }
                // PDFBox writes object streams as PDF 1.6, so an older document is written without them.
                CompressParameters compress = getDocument().getVersion() < 1.6f
                        ? CompressParameters.NO_COMPRESSION : CompressParameters.DEFAULT_COMPRESSION;
                if (policy == null) {
                    save(os, compress);
                } else {
                    // PDFBox encrypts a document's streams in place while saving it, so the
                    // encryption is applied to a copy and this document stays usable.
                    ByteArrayOutputStream plain = new ByteArrayOutputStream();
                    boolean remove = isAllSecurityToBeRemoved();
                    setAllSecurityToBeRemoved(true);
                    save(plain, compress);
                    setAllSecurityToBeRemoved(remove);
                    try (PDDocument copy = Loader.loadPDF(plain.toByteArray())) {
                        copy.protect(policy);
                        copy.save(os, compress);
                    }
                }
            }
            os.flush();
        } catch (IOException e) {
            throw new PDFIOException("The document could not be saved: " + e.getMessage(), e);
        }
    }

    /** A policy that re-creates the document's existing standard encryption. */
    private StandardProtectionPolicy sameProtection() throws IOException {
        if (sameProtection != null) {
            return sameProtection;
        }
        PDEncryption enc = getEncryption();
        String owner = openPassword;
        String user = openPassword;
        if (!getCurrentAccessPermission().isOwnerPermission()) {
            owner = new BigInteger(128, new SecureRandom()).toString(16);
        } else if (!openPassword.isEmpty() && opensWithEmptyPassword()) {
            user = "";
        }
        StandardProtectionPolicy policy =
                new StandardProtectionPolicy(owner, user, new AccessPermission(enc.getPermissions()));
        PDCryptFilterDictionary filter = enc.getStdCryptFilterDictionary();
        COSName method = filter == null ? null : filter.getCryptFilterMethod();
        int length = enc.getVersion() >= 5 ? 256 : enc.getVersion() == 4 ? 128 : enc.getLength();
        policy.setEncryptionKeyLength(length <= 40 ? 40 : length <= 128 ? 128 : 256);
        policy.setPreferAES(enc.getVersion() >= 4 && (COSName.AESV2.equals(method) || COSName.AESV3.equals(method)));
        // Kept: a save without the encryption dictionary takes it out of this document's trailer.
        sameProtection = policy;
        return policy;
    }

    private boolean opensWithEmptyPassword() {
        try (PDDocument probe = Loader.loadPDF(originalBytes, "")) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
