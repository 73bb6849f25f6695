package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;

import java.util.Map;
import java.util.Vector;

/**
 * The form data that cfpdfform builds from its params, subforms or a data file, in the format the
 * form takes (XFA data, XFDF or FDF).
 */
public abstract class PDFXMLDataObject {

  /** Records one field value under the subforms open now. index is 1-based. */
  public abstract void addChildNode(String nodeName, Object value, int index);

  public abstract void pushSubform(String subformName, int index);

  public abstract Object popSubform();

  /** Builds the data from what was recorded, merged into the form's own data unless overwritedata. */
  public abstract void createFormXMLData(boolean overwritedata) throws PDFException;

  public abstract byte[] getXML();

  /**
   * Records every value of a data struct (as XFAXMLtoCFStruct or XFDFXMLtoCFStruct give it): a
   * nested struct is a subform, an array of structs repeats a subform, an array of strings is a
   * list selection.
   */
  public abstract void buildFormParamsListFromDataFileStruct(Map dataStruct, Vector path);
}
