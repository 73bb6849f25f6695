package coldfusion.pdf;

import coldfusion.document.CFDocument;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.pdf.core.PDFException;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * The populated cfpdfforms inside cfdocument: each form's pages go into the generated document
 * where its tag stood, after the pages of the sections before it.
 */
public class PDFFormCFDocProcessor {
  /** Per cfpdfform tag, in order: its populated form (null until set) and the pages before it. */
  private final List<PDFDocument> pdfForms = new ArrayList<>();
  private final List<Integer> pagesBeforeForms = new ArrayList<>();
  private int pagesBeforeForm;

  /** The document's protection settings come with mergePDF. */
  public PDFFormCFDocProcessor(CFDocument document) {
  }

  /** The form of the latest cfpdfform tag. */
  public void setPdfForm(PDFDocument pdfForm) {
    pdfForms.set(pdfForms.size() - 1, pdfForm);
  }

  /** Each section before the form is rendered as its own page. */
  public void calculatePagesInCFDocB4PDFForm(List sections) {
    pagesBeforeForm = sections == null ? 0 : sections.size();
  }

  /** A new cfpdfform tag: its form will stand after the pages counted last. */
  public void addNumPDFTagsInCfDocument() {
    pdfForms.add(null);
    pagesBeforeForms.add(pagesBeforeForm);
  }

  /** The page count of the latest cfpdfform tag's form. */
  public int getNumPagesInPDFForm() {
    PDFDocument pdfForm = pdfForms.isEmpty() ? null : pdfForms.get(pdfForms.size() - 1);
    return pdfForm == null ? 0 : pdfForm.getNumberOfPages();
  }

  /** The generated document with each form's pages inserted where its tag stood, protected as asked. */
  public byte[] mergePDF(byte[] generated, String encryption, String ownerPassword, String userPassword,
      PdfPermissions permissions) {
    if (Collections.frequency(pdfForms, null) == pdfForms.size()) {
      return generated;
    }
    try (PDDocument head = Loader.loadPDF(generated)) {
      PDFMergerUtility merger = new PDFMergerUtility();
      int formPagesBefore = 0;
      for (int k = 0; k < pdfForms.size(); k++) {
        if (pdfForms.get(k) == null) {
          continue;
        }
        // The form is appended, then its pages are moved before the page that follows its tag.
        int formStart = head.getNumberOfPages();
        int formAt = pagesBeforeForms.get(k) + formPagesBefore;
        merger.appendDocument(head, pdfForms.get(k));
        if (formAt < formStart) {
          PDPage next = head.getPage(formAt);
          for (int i = formStart; i < head.getNumberOfPages(); i++) {
            PDPage page = head.getPage(i);
            head.getPages().remove(i);
            head.getPages().insertBefore(page, next);
          }
        }
        formPagesBefore += head.getNumberOfPages() - formStart;
      }
      if (ownerPassword != null || userPassword != null || permissions != null) {
        SecurityLock lock = new PDFDocSecurityHandler().encrypt(null, ownerPassword, userPassword, encryption,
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
