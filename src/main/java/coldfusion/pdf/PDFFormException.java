/*
 * Form errors of cfpdfform as PDFException. The constructors that take a cause append its message
 * after the given or fixed text, and keep the cause on the exception.
 */
package coldfusion.pdf;

import coldfusion.pdf.core.PDFException;

/**
 * An error while reading or filling a form with cfpdfform.
 */
public class PDFFormException extends PDFException {

  public PDFFormException() {
    super("The form could not be processed.");
  }

  public PDFFormException(String message) {
    super(message);
  }

  public PDFFormException(Throwable cause) {
    super("The form could not be processed: " + cause.getMessage(), cause);
  }

  public PDFFormException(Throwable cause, String message) {
    super(message + " " + cause.getMessage(), cause);
  }
}
