// Replacement for the PDF toolkit's document class, over PDFBox's PDDocument (a PDFDocument is a
// PDDocument, so the project's own code uses PDFBox on it directly).
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.DecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.ProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class PDFDocument extends PDDocument implements PDFCore {
    private String openPassword = "";
    private byte[] originalBytes;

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
                // Without a new policy a protected document keeps its encryption dictionary and file key.
                PDEncryption kept = policy == null && !isAllSecurityToBeRemoved() ? getEncryption() : null;
                // PDFBox writes object streams as PDF 1.6, so an older document is written without them.
                CompressParameters compress = getDocument().getVersion() < 1.6f
                        ? CompressParameters.NO_COMPRESSION : CompressParameters.DEFAULT_COMPRESSION;
                if (policy == null && kept == null) {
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
                        if (policy != null) {
                            copy.protect(policy);
                        } else {
                            copy.getDocument().getTrailer().setItem(COSName.ENCRYPT, kept.getCOSObject());
                            copy.setEncryptionDictionary(keeping(kept));
                        }
                        copy.save(os, compress);
                    }
                }
            }
            os.flush();
        } catch (IOException e) {
            throw new PDFIOException("The document could not be saved: " + e.getMessage(), e);
        }
    }

    /** The encryption as it is: PDFBox encrypts a full save only through a handler with a policy. */
    private static PDEncryption keeping(PDEncryption kept) throws IOException {
        SecurityHandler<ProtectionPolicy> original = kept.getSecurityHandler();
        PDEncryption same = new PDEncryption(kept.getCOSObject());
        same.setSecurityHandler(new SecurityHandler<ProtectionPolicy>() {
            @Override
            public boolean hasProtectionPolicy() {
                return true;
            }

            @Override
            public void prepareDocumentForEncryption(PDDocument document) {
            }

            @Override
            public void prepareForDecryption(PDEncryption encryption, COSArray id, DecryptionMaterial material) {
            }

            @Override
            public void encryptStream(COSStream stream, long number, int generation) throws IOException {
                if (original.isDecryptMetadata() || !COSName.METADATA.equals(stream.getCOSName(COSName.TYPE))) {
                    original.encryptStream(stream, number, generation);
                }
            }

            @Override
            public void encryptString(COSString string, long number, int generation) throws IOException {
                original.encryptString(string, number, generation);
            }
        });
        return same;
    }
}
