package coldfusion.pdf;

import coldfusion.document.CFDocument;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.pdf.core.PDFException;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A populated cfpdfform inside cfdocument: its pages go into the generated document where the
 * tag stood, after the pages of the sections before it.
 */
public class PDFFormCFDocProcessor {
  private final CFDocument document;
  private PDFDocument pdfForm;
  private int pagesBeforeForm;
  private int numPDFTags;

  public PDFFormCFDocProcessor(CFDocument document) {
    this.document = document;
  }

  public void setPdfForm(PDFDocument pdfForm) {
    this.pdfForm = pdfForm;
  }

  /** Each section before the form is rendered as its own page. */
  public void calculatePagesInCFDocB4PDFForm(List sections) {
    pagesBeforeForm = sections == null ? 0 : sections.size();
  }

  public void addNumPDFTagsInCfDocument() {
    numPDFTags++;
  }

  public int getNumPagesInPDFForm() {
    return pdfForm == null ? 0 : pdfForm.getNumberOfPages();
  }

  /** The generated document with the form's pages inserted, protected as asked. */
  public byte[] mergePDF(byte[] generated, String encryption, String ownerPassword, String userPassword,
      PdfPermissions permissions) {
    if (pdfForm == null) {
      return generated;
    }
    try (PDDocument head = Loader.loadPDF(generated); PDDocument tail = Loader.loadPDF(generated)) {
      for (int i = head.getNumberOfPages() - 1; i >= pagesBeforeForm; i--) {
        head.removePage(i);
      }
      for (int i = Math.min(pagesBeforeForm, tail.getNumberOfPages()) - 1; i >= 0; i--) {
        tail.removePage(i);
      }
      PDFMergerUtility merger = new PDFMergerUtility();
      merger.appendDocument(head, pdfForm);
      merger.appendDocument(head, tail);
      if (ownerPassword != null || userPassword != null || permissions != null) {
        SecurityLock lock = new PDFDocSecurityHandler().encrypt(null, ownerPassword == null
            ? java.util.UUID.randomUUID().toString() : ownerPassword, userPassword, encryption,
            permissions == null ? null : permissions.getPermissions(), true);
        if (lock != null) {
          head.protect(lock.getPolicy());
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      head.save(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("cfdocument with cfpdfform", e);
    }
  }
}
