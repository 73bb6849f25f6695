/*
 * Base of the errors of the cfpdf tags and the PDF service, plus a catalogue of nested subclasses
 * that each fix one message built from their constructor arguments. All of them extend
 * ApplicationException through PDFException, so a caller can catch the base type or one precise
 * nested type. A constructor that takes a Throwable passes it up as the cause and appends its
 * message through the shared helper cause. Several nested types share one message pattern and
 * differ only in the class that callers or tests can match on.
 */
package coldfusion.pdf.core;

import coldfusion.runtime.ApplicationException;

/**
 * Errors of the cfpdf family of tags and of the PDF service. Each nested class builds its message
 * from its arguments, so the page author sees which attribute or value was wrong.
 */
public class PDFException extends ApplicationException {

  /**
   * Message only, with no cause. The nested classes whose text depends on their arguments alone
   * use this constructor.
   */
  public PDFException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying exception in the chain next to the formatted text, so its stack trace is
   * not lost.
   */
  public PDFException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Builds the tail that follows a colon: an empty string for a null cause, otherwise a space and
   * the cause's message. A cause whose message is "EOF" makes "...failed:" end as "failed: EOF",
   * while a null cause leaves the text ending at the colon.
   */
  private static String cause(Throwable t) {
    return t == null ? "" : " " + t.getMessage();
  }

  /**
   * Generic wrapper for a failed step. For example, PDFDocWrapper uses the operation "copy", so a
   * cause with the message "EOF" gives "The PDF operation copy failed: EOF".
   */
  public static class PDFOperationException extends PDFException {
    public PDFOperationException(String operation, Throwable t) {
      super("The PDF operation " + operation + " failed:" + cause(t), t);
    }
  }

  /**
   * The source is inserted exactly as the caller passes it, whether that is a path or another
   * description.
   */
  public static class NotAPDFException extends PDFException {
    public NotAPDFException(String source, Throwable t) {
      super("The source " + source + " is not a readable PDF document:" + cause(t), t);
    }
  }

  /**
   * Reports the requested pages string together with the page count. For example, "5-9" against 4
   * pages gives "The pages value 5-9 is invalid for a document of 4 pages."
   */
  public static class InvalidPageException extends PDFException {
    public InvalidPageException(String pages, int numPages) {
      super("The pages value " + pages + " is invalid for a document of " + numPages + " pages.");
    }
  }

  /**
   * The list of valid permission names is fixed text; if the accepted permissions change, this
   * message has to be updated by hand.
   */
  public static class InvalidPermissionException extends PDFException {
    public InvalidPermissionException(String permission) {
      super("The permission " + permission + " is invalid. Valid values are All, None, AllowPrinting, AllowDegradedPrinting,"
          + " AllowModifyContents, AllowAssembly, AllowCopy, AllowScreenReaders, AllowModifyAnnotations, AllowFillIn.");
    }
  }

  /**
   * The ddx argument is inserted unchanged, followed by the cause's message after the colon.
   */
  public static class DDXException extends PDFException {
    public DDXException(String ddx, Throwable t) {
      super("The DDX " + ddx + " could not be used:" + cause(t), t);
    }
  }

  /**
   * Only the cause varies; the attribute name xmldata is fixed in the text.
   */
  public static class DataAttributeInvalidXMLException extends PDFException {
    public DataAttributeInvalidXMLException(Throwable t) {
      super("The xmldata attribute does not hold well-formed XML:" + cause(t), t);
    }
  }

  public static class DocumentHeaderFooterException extends PDFException {
    public DocumentHeaderFooterException(Throwable t) {
      super("The header or footer could not be added to the document:" + cause(t), t);
    }
  }

  /**
   * Takes both the attribute and the tag, and asks for a non-empty, valid value.
   */
  public static class EmptyAttributeException extends PDFException {
    public EmptyAttributeException(String attr, String tag) {
      super("The attribute " + attr + " of the tag " + tag + " must not be empty and must hold a valid value.");
    }
  }

  /**
   * Same text as EmptyAttributeException, but with the tag fixed to cfpdf. A blank ddxfile of " "
   * on PROCESSDDX raises this type, so whitespace alone counts as empty.
   */
  public static class EmptyAttributeException2 extends PDFException {
    public EmptyAttributeException2(String attr) {
      super("The attribute " + attr + " of the tag cfpdf must not be empty and must hold a valid value.");
    }
  }

  /**
   * Fixed to cfpdfformparam, and unlike the two variants above it drops the clause about a valid
   * value.
   */
  public static class EmptyAttributeException3 extends PDFException {
    public EmptyAttributeException3(String attr) {
      super("The attribute " + attr + " of the tag cfpdfformparam must not be empty.");
    }
  }

  /**
   * Same shape as EmptyAttributeException, but it only says the value must not be empty.
   */
  public static class EmptyAttributeForTagException extends PDFException {
    public EmptyAttributeForTagException(String attr, String tag) {
      super("The attribute " + attr + " of the tag " + tag + " must not be empty.");
    }
  }

  public static class FDFNotAllowedException extends PDFException {
    public FDFNotAllowedException() {
      super("FDF data can be used only with AcroForms, not with XFA forms.");
    }
  }

  /**
   * Names the field whose name clashes with one the document already has.
   */
  public static class FieldExistsException extends PDFException {
    public FieldExistsException(String field) {
      super("The document already has a field named " + field + ".");
    }
  }

  /**
   * The File* types each take only the path and differ in what they report: access denied, not
   * found, read or write failure, already existing, read-only, or neither readable nor writable.
   */
  public static class FileAccessException extends PDFException {
    public FileAccessException(String path) {
      super("Access to the file " + path + " is denied.");
    }
  }

  public static class FileCouldNotBeFoundException extends PDFException {
    public FileCouldNotBeFoundException(String path) {
      super("The file " + path + " could not be found.");
    }

    /**
     * Not-found variant that keeps the underlying error and appends its message.
     */
    public FileCouldNotBeFoundException(Throwable t, String path) {
      super("The file " + path + " could not be found:" + cause(t), t);
    }
  }

  public static class FileIOException extends PDFException {
    public FileIOException(String path) {
      super("The file " + path + " could not be read or written.");
    }
  }

  /**
   * The message names overwrite as the way to replace the existing file.
   */
  public static class FileOverwriteException extends PDFException {
    public FileOverwriteException(String path) {
      super("The file " + path + " already exists. Set overwrite to true to replace it.");
    }
  }

  public static class FileReadOnlyException extends PDFException {
    public FileReadOnlyException(String path) {
      super("The file " + path + " is read-only.");
    }
  }

  public static class FileReadWriteException extends PDFException {
    public FileReadWriteException(String path) {
      super("The file " + path + " can be neither read nor written.");
    }
  }

  /**
   * Has no arguments; the text is the same wherever it is thrown.
   */
  public static class FormFillNotAllowedException extends PDFException {
    public FormFillNotAllowedException() {
      super("The permissions of the document do not allow its form to be filled in.");
    }
  }

  public static class HtmlToPdfInvalidWaterMarkFileException extends PDFException {
    public HtmlToPdfInvalidWaterMarkFileException() {
      super("The watermark image is missing or could not be read.");
    }
  }

  /**
   * The valid iconname values are fixed text and must be kept in step with the stamp names that
   * are accepted.
   */
  public static class IconNameException extends PDFException {
    public IconNameException() {
      super("The iconname of cfpdfparam is invalid. Valid values are Approved, Draft, Experimental, NotApproved, AsIs,"
          + " Expired, NotForPublicRelease, Confidential, Final, Sold, Departmental, ForComment, TopSecret, ForPublicRelease.");
    }
  }

  public static class IllegalPageException extends PDFException {
    public IllegalPageException() {
      super("The attribute algo is allowed only with the action OPTIMIZE.");
    }
  }

  /**
   * Names both the attribute and the action that rejected its value.
   */
  public static class InvalidActionAttributeException extends PDFException {
    public InvalidActionAttributeException(String attr, String action) {
      super("The attribute " + attr + " holds a value that the action " + action + " does not accept.");
    }
  }

  public static class InvalidActionAttributeException2 extends PDFException {
    public InvalidActionAttributeException2() {
      super("Inside cfdocument, cfpdfform allows only the action POPULATE without a destination.");
    }
  }

  /**
   * The valid values arrive as one preformatted string. For example, attr "format", tag "cfpdf"
   * and valid "jpg, png" give "The attribute format of the tag cfpdf is invalid. Valid values are
   * jpg, png."
   */
  public static class InvalidAttributeValueException extends PDFException {
    public InvalidAttributeValueException(String attr, String tag, String valid) {
      super("The attribute " + attr + " of the tag " + tag + " is invalid. Valid values are " + valid + ".");
    }
  }

  public static class InvalidAttributeValueException2 extends PDFException {
    public InvalidAttributeValueException2() {
      super("The source of cfpdfform must be a file path, a byte array or a PDF document variable.");
    }
  }

  public static class InvalidDataXMLException extends PDFException {
    public InvalidDataXMLException() {
      super("The form data XML is not valid.");
    }
  }

  /**
   * Takes the destination path as given, so the text shows what the author wrote.
   */
  public static class InvalidFileNameException extends PDFException {
    public InvalidFileNameException(String path) {
      super("The destination " + path + " must end with .pdf or .xdp.");
    }
  }

  /**
   * SIGN accepts only one page number; a range such as "1-2" raises this type.
   */
  public static class InvalidPageValueException extends PDFException {
    public InvalidPageValueException() {
      super("The action SIGN accepts a single page number in the attribute pages.");
    }
  }

  public static class InvalidResolutionException extends PDFException {
    public InvalidResolutionException(String value) {
      super("The resolution " + value + " is invalid. Valid values are high and low.");
    }
  }

  /**
   * Used when an attribute makes sense only for a single source but several source files were
   * given.
   */
  public static class InvalidSourceAttributeException extends PDFException {
    public InvalidSourceAttributeException(String attr, String action) {
      super("The attribute " + attr + " is not allowed with several source files in the action " + action + ".");
    }
  }

  public static class InvalidUseException extends PDFException {
    public InvalidUseException() {
      super("The tag cfpdfform cannot be nested inside cfpdfform, cfpdfformparam, cfpdfsubform, cfdocumentsection or cfdocumentitem.");
    }
  }

  /**
   * The arguments come in the order attr, value, valid, while the text names the value before the
   * attribute; callers have to keep that order.
   */
  public static class InvalidValueException extends PDFException {
    public InvalidValueException(String attr, String value, String valid) {
      super("The value " + value + " of the attribute " + attr + " is invalid. Valid values are " + valid + ".");
    }
  }

  public static class InvalidVariableException extends PDFException {
    public InvalidVariableException(String attr) {
      super("The attribute " + attr + " must hold a valid variable name.");
    }
  }

  /**
   * The version is a double, so its text follows Double.toString: 1.8 prints as "1.8" and 2 prints
   * as "2.0".
   */
  public static class InvalidVersionException extends PDFException {
    public InvalidVersionException(String attr, double version) {
      super("The " + attr + " " + version + " is invalid. Valid values are 1.3, 1.4, 1.5, 1.6 and 1.7.");
    }
  }

  /**
   * Wraps the cause raised when xmldata with READ is not a variable name.
   */
  public static class InvalidXmlDataAttributeValueException extends PDFException {
    public InvalidXmlDataAttributeValueException(Throwable t) {
      super("With the action READ, xmldata must be the name of a variable:" + cause(t), t);
    }
  }

  /**
   * A null alias prints nothing after "no key ", so the text ends with that space.
   */
  public static class KeyNotFoundException extends PDFException {
    public KeyNotFoundException(String path, String alias) {
      super("The keystore " + path + " holds no key " + (alias == null ? "" : alias));
    }
  }

  public static class KeyStoreNotFoundException extends PDFException {
    public KeyStoreNotFoundException(String path) {
      super("The keystore " + path + " could not be found.");
    }
  }

  /**
   * Has the same "could not be opened" wording for any cause, such as a wrong store password.
   */
  public static class KeyStoreReadException extends PDFException {
    public KeyStoreReadException(String path, Throwable t) {
      super("The keystore " + path + " could not be opened:" + cause(t), t);
    }
  }

  /**
   * Three parts: the missing attribute, its tag and the action that needs it.
   */
  public static class MissingAttributeException extends PDFException {
    public MissingAttributeException(String attr, String tag, String action) {
      super("The attribute " + attr + " of the tag " + tag + " is required for the action " + action + ".");
    }
  }

  /**
   * Raised when an action given a single source file has no pages attribute.
   */
  public static class NoPageException extends PDFException {
    public NoPageException(String action) {
      super("The action " + action + " with a single source file needs the attribute pages.");
    }
  }

  public static class NotAPDFFormException extends PDFException {
    public NotAPDFFormException() {
      super("The source document holds no form.");
    }
  }

  public static class NotASignatureFieldException extends PDFException {
    public NotASignatureFieldException(String field) {
      super("The field " + field + " is not a signature field.");
    }
  }

  /**
   * attrs is one preformatted string naming both attributes, for example "source and destination".
   */
  public static class PDFActionValidateException extends PDFException {
    public PDFActionValidateException(String attrs, String action) {
      super("The action " + action + " needs " + attrs + ", and the two must differ.");
    }
  }

  public static class PDFAddStampSourceDirectoryException extends PDFException {
    public PDFAddStampSourceDirectoryException() {
      super("The action ADDSTAMP needs a source.");
    }
  }

  public static class PDFDestNameException extends PDFException {
    public PDFDestNameException() {
      super("The attributes destination and name cannot be used together.");
    }
  }

  /**
   * The folder creation helpers all take the attribute name with the path, so the author sees
   * which attribute named the folder.
   */
  public static class PDFDirCreateException extends PDFException {
    public PDFDirCreateException(String attr, String path) {
      super("The folder " + path + " given in " + attr + " could not be created.");
    }
  }

  public static class PDFDirExistsException extends PDFException {
    public PDFDirExistsException(String attr, String path) {
      super("The folder " + path + " given in " + attr + " already exists. Set overwrite to true to use it.");
    }
  }

  /**
   * The text is "The " + attr + " " + path, so attr reads as a noun, as in "The directory /tmp/x
   * is not a folder."
   */
  public static class PDFDirNotFoundException extends PDFException {
    public PDFDirNotFoundException(String attr, String path) {
      super("The " + attr + " " + path + " is not a folder.");
    }
  }

  /**
   * Used for an empty struct, such as an empty inputfiles on PROCESSDDX.
   */
  public static class PDFEmptyStructException extends PDFException {
    public PDFEmptyStructException(String attr) {
      super("The struct given in " + attr + " must not be empty.");
    }
  }

  /**
   * formats is inserted as one preformatted string listing the allowed formats.
   */
  public static class PDFFormatSpecificException extends PDFException {
    public PDFFormatSpecificException(String attr, String formats) {
      super("The attribute " + attr + " is allowed only with the formats " + formats + ".");
    }
  }

  public static class PDFInvalidArgException extends PDFException {
    public PDFInvalidArgException() {
      super("attributecollection is allowed on cfpdfparam only when the parent merges into a package.");
    }
  }

  public static class PDFInvalidFormatException extends PDFException {
    public PDFInvalidFormatException(String format) {
      super("The format " + format + " is invalid. Valid values are jpg, png and tif.");
    }
  }

  /**
   * The opacity is passed as a string, so a value that is not a number can still be reported.
   */
  public static class PDFInvalidOpacityException extends PDFException {
    public PDFInvalidOpacityException(String opacity) {
      super("The opacity " + opacity + " is out of range.");
    }
  }

  public static class PDFInvalidPageException2 extends PDFException {
    public PDFInvalidPageException2() {
      super("The attribute pages of cfpdfparam is not allowed when merging into a package.");
    }
  }

  /**
   * Covers both a missing password and a wrong one with a single text.
   */
  public static class PDFInvalidPassword extends PDFException {
    public PDFInvalidPassword() {
      super("The password is missing or wrong for this document.");
    }
  }

  /**
   * The one-argument form checks the 1..100 scale.
   */
  public static class PDFInvalidScaleException extends PDFException {
    public PDFInvalidScaleException(String scale) {
      super("The scale " + scale + " is invalid. It must lie between 1 and 100.");
    }

    /**
     * The two-argument form names its attribute and uses the 0..1 range instead. For example,
     * ("1.5", "opacity") gives "The opacity 1.5 is invalid. It must lie between 0 and 1."
     */
    public PDFInvalidScaleException(String scale, String attr) {
      super("The " + attr + " " + scale + " is invalid. It must lie between 0 and 1.");
    }
  }

  public static class PDFMergeSourceDiretoryException extends PDFException {
    public PDFMergeSourceDiretoryException() {
      super("The action MERGE needs a source, a directory or cfpdfparam tags.");
    }
  }

  public static class PDFMissingParentTagException extends PDFException {
    public PDFMissingParentTagException() {
      super("cfpdfparam is allowed only inside cfpdf with the action MERGE, REDACT, ADDSTAMP or ADDATTACHMENTS.");
    }
  }

  /**
   * Names the attribute that cfpdfparam needs and the action of its parent cfpdf.
   */
  public static class PDFMissingSourceAttribute extends PDFException {
    public PDFMissingSourceAttribute(String attr, String action) {
      super("cfpdfparam needs the attribute " + attr + " for the action " + action + ".");
    }
  }

  public static class PDFNameDestinationException extends PDFException {
    public PDFNameDestinationException(String name, String destination, String action) {
      super("The action " + action + " with cfpdfparam needs " + name + " or " + destination + " on cfpdf.");
    }
  }

  /**
   * The attribute is named and the action passed, so one type serves every action that forbids the
   * attribute alongside cfpdfparam.
   */
  public static class PDFNoDirectoryException2 extends PDFException {
    public PDFNoDirectoryException2(String attr, String action) {
      super("The attribute " + attr + " of cfpdf is not allowed with cfpdfparam in the action " + action + ".");
    }
  }

  public static class PDFNoSourceException2 extends PDFException {
    public PDFNoSourceException2(String attr, String action) {
      super("The attribute " + attr + " of cfpdf is not allowed with cfpdfparam in the action " + action + ".");
    }
  }

  public static class PDFRedactSourceDirectoryException extends PDFException {
    public PDFRedactSourceDirectoryException() {
      super("The action REDACT needs a source.");
    }
  }

  public static class PDFSubformTagEmptyAttributeException extends PDFException {
    public PDFSubformTagEmptyAttributeException(String attr) {
      super("The attribute " + attr + " of the tag cfpdfsubform must not be empty.");
    }
  }

  /**
   * Raised when a signature field that already holds a signature is signed again.
   */
  public static class SignatureFieldSignedException extends PDFException {
    public SignatureFieldSignedException(String field) {
      super("The signature field " + field + " is already signed.");
    }
  }

  public static class TargetFileIsDirectoryException extends PDFException {
    public TargetFileIsDirectoryException(String path) {
      super("The destination " + path + " is a folder, not a file.");
    }
  }

  /**
   * The path shows which document is not an XFA form.
   */
  public static class XDPConvertException extends PDFException {
    public XDPConvertException(String path) {
      super("Only an XFA form can be saved as XDP; " + path + " is not one.");
    }
  }

  /**
   * Wraps the cause raised when the xmldata value itself cannot be read.
   */
  public static class XMLDataAttributeValueException extends PDFException {
    public XMLDataAttributeValueException(Throwable t) {
      super("The xmldata value could not be read:" + cause(t), t);
    }
  }
}
