package coldfusion.pdf;

import coldfusion.image.Image;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

/**
 * Reads and writes the documents the PDF operations work on, and adds what the tags and the
 * service share: headers, footers, backgrounds and accessibility properties.
 */
public class PDFDocHandler {

  /** Set when the source is a byte[] variable (a generated document): its background is removed. */
  public boolean removeBackground = false;

  private final PDFDocSecurityHandler securityHandler = new PDFDocSecurityHandler();

  public PDFDocSecurityHandler getPdfDocSecurityHandler() {
    return securityHandler;
  }

  /**
   * Opens a wrapper's or a document's own document, a byte[] or a file path with password. PDFBox
   * decrypts when it opens and rebuilds the cross-reference table on every save, so neither
   * handleEncryption nor createXref needs work here.
   */
  public PDFDocument readInternal(String password, Object source, boolean handleEncryption, boolean createXref)
      throws IOException, PDFException {
    if (source instanceof PDFDocWrapper) {
      return ((PDFDocWrapper) source).getDoc();
    }
    if (source instanceof PDFDocument) {
      return (PDFDocument) source;
    }
    InputStream in = source instanceof byte[] ? new ByteArrayInputStream((byte[]) source)
        : VFSFileFactory.getInputStream((String) source);
    try (InputStreamByteReader reader = new InputStreamByteReader(in)) {
      return PDFDocument.newInstance(reader, PDFOpenOptions.newInstance(password));
    }
  }

  public byte[] writeDocument(PDFDocument doc, PDFSaveFullOptions saveOptions) throws IOException, PDFException {
    ByteArrayByteWriter writer = new ByteArrayByteWriter();
    doc.save(writer, saveOptions == null ? PDFSaveFullOptions.newInstance() : saveOptions);
    writer.close();
    return writer.toByteArray();
  }

  /** Whether the file is a PDF document, protected or not. */
  public static boolean readFile(String fileName) {
    File file = VFSFileFactory.getFileObject(fileName);
    if (!file.isFile()) {
      return false;
    }
    try {
      Loader.loadPDF(file).close();
      return true;
    } catch (InvalidPasswordException e) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** Whether the value is a PDF object, as cfpdf action="read" makes them. */
  public static boolean isPDFObject(Object value) {
    return value instanceof PDFDocWrapper;
  }

  /** Marks the document as tagged for accessibility, shows its title and sets its language. */
  public void setPropertiesFor508Compliance(PDFDocument doc, String language) {
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    if (language != null && language.trim().length() > 0) {
      catalog.setLanguage(language.trim());
    }
    COSDictionary markInfo = new COSDictionary();
    markInfo.setItem(COSName.getPDFName("Marked"), COSBoolean.TRUE);
    catalog.getCOSObject().setItem(COSName.MARK_INFO, markInfo);
    PDViewerPreferences prefs = catalog.getViewerPreferences();
    if (prefs == null) {
      prefs = new PDViewerPreferences(new COSDictionary());
      catalog.setViewerPreferences(prefs);
    }
    prefs.setDisplayDocTitle(true);
  }

  public void addHFForDocument(PDFDocument doc, int opacity, boolean showOnPrint, String text, Image image,
      String action, String numberFormat, String align, double leftMargin, double rightMargin, double margin)
      throws PDFException {
    throw new PDFException("Headers and footers are not available in this build yet.");
  }

  public void addBackgroundForDocument(PDFDocument doc, Image image, boolean background, int opacity,
      int[] position, int rotation, boolean showOnPrint) throws IOException, PDFInvalidDocumentException,
      PDFIOException, PDFSecurityException, PDFInvalidParameterException {
    throw new PDFInvalidParameterException("Backgrounds are not available in this build yet.");
  }
}
