package coldfusion.pdf;

import coldfusion.pdf.core.PDFException;

/**
 * A file or folder named by a tag attribute does not exist, or is of the wrong kind.
 */
public class PDFFileNotFoundException extends PDFException {

  public PDFFileNotFoundException(String attribute, String path) {
    this(attribute, path, "CFPDF");
  }

  public PDFFileNotFoundException(String attribute, String path, String tag) {
    super("The file or folder " + path + " given in the attribute " + attribute + " of the tag " + tag
        + " was not found or is not of the expected kind.");
  }
}
