package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.IOException;
import java.util.Map;

/**
 * The PDF object that page variables hold: a document with the password that opens it. A
 * portfolio entry also carries its source as written and its attributecollection args.
 */
public class PDFDocWrapper {
  private PDFDocument doc;
  private Object source;
  private final String password;
  private final PDFDocOperation operation;
  private Map args;
  private String calledSource;

  public PDFDocWrapper(PDFDocument doc, String password, PDFDocOperation operation) {
    this.doc = doc;
    this.source = doc;
    this.password = password;
    this.operation = operation;
  }

  /** A portfolio entry: source is a read PDFDocument, or the path of a file that is not a PDF. */
  public PDFDocWrapper(Object source, String password, PDFDocOperation operation, Map args, String calledSource) {
    this.source = source;
    if (source instanceof PDFDocument) {
      this.doc = (PDFDocument) source;
    }
    this.password = password;
    this.operation = operation;
    this.args = args;
    this.calledSource = calledSource;
  }

  public PDFDocument getDoc() {
    return doc;
  }

  public Object getSource() {
    return source;
  }

  public String getPassword() {
    return password;
  }

  public PDFDocOperation getOperation() {
    return operation;
  }

  public Map getArgs() {
    return args;
  }

  public String getCalledSource() {
    return calledSource;
  }

  /** A copy with its own document, opened with password, or with the wrapper's own when null. */
  public static PDFDocWrapper deepCopy(PDFDocWrapper wrapper, String password) {
    String open = password != null ? password : wrapper.getPassword();
    PDFDocHandler handler = new PDFDocHandler();
    try {
      PDFDocument copy = handler.readInternal(open, deepCopyByte(wrapper, open), true, false);
      return new PDFDocWrapper(copy, open, wrapper.getOperation());
    } catch (IOException | PDFException e) {
      throw new coldfusion.pdf.core.PDFException.PDFOperationException("copy", e);
    }
  }

  /** The document saved as bytes. */
  public static byte[] deepCopyByte(PDFDocWrapper wrapper, String password) {
    try {
      return new PDFDocHandler().writeDocument(wrapper.getDoc(), null);
    } catch (IOException | PDFException e) {
      throw new coldfusion.pdf.core.PDFException.PDFOperationException("copy", e);
    }
  }

  public String toString() {
    return doc == null ? "PDF package entry " + calledSource
        : "PDF document (" + doc.getNumberOfPages() + " pages, version " + doc.getVersion() + ")";
  }
}
