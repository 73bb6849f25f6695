/*
 * Turns recorded form params into the bytes of an FDF document. pushSubform and popSubform keep a
 * stack of open subform names. addChildNode records each field as that stack followed by its
 * FormParamDetail. getXML folds the recorded paths into a nested name tree and writes it as FDF
 * fields, where each subform becomes a field with kids. The push and pop calls must pair up around
 * a subform's children, or later params land under the wrong parent.
 */
package coldfusion.pdf;

import coldfusion.runtime.Cast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;

/**
 * Builds FDF data from the recorded params: each subform becomes a field with kids, each param a
 * field with its value.
 */
public class FDFDataGenerator extends DataXMLGenerator {

  /**
   * The names of the subforms now open, outermost first. Every recorded path starts with a copy of
   * this list.
   */
  private final List<String> subforms = new ArrayList<String>();

  public void addChildNode(String nodeName, Object value, int index) {
    // The path copies the stack, so later pushes and pops leave params already recorded untouched.
    // A List value becomes a list-box selection; any other value becomes its string form.
    List<Object> path = new ArrayList<Object>(subforms);
    path.add(value instanceof List ? new FormParamDetail(nodeName, (List) value, index)
        : new FormParamDetail(nodeName, Cast._String(value), index));
    formParams.add(path.toArray());
  }

  /**
   * The index is not kept, so repeats of a subform with the same name fold into one subtree in
   * getXML.
   */
  public void pushSubform(String subformName, int index) {
    subforms.add(subformName);
  }

  /**
   * Removes and returns the innermost name. Calling it with no subform open throws
   * IndexOutOfBoundsException.
   */
  public Object popSubform() {
    return subforms.remove(subforms.size() - 1);
  }

  /** FDF is built from the params alone; the form's own values stay where no param names them. */
  public void createFormXMLData(boolean overwritedata) {
  }

  public byte[] getXML() {
    Map<String, Object> tree = new LinkedHashMap<String, Object>();
    for (Object entry : formParams) {
      Object[] path = (Object[]) entry;
      Map<String, Object> level = tree;
      // Every element but the last is a subform name. LinkedHashMap keeps the first-seen order,
      // and a subform named by several params is shared. For example, the paths [A, B, x] and [A,
      // y] give A -> {B -> {x}, y}.
      for (int i = 0; i < path.length - 1; i++) {
        if (!level.containsKey((String) path[i])) {
          level.put((String) path[i], new LinkedHashMap<String, Object>());
        }
        level = (Map<String, Object>) level.get((String) path[i]);
      }
      FormParamDetail detail = (FormParamDetail) path[path.length - 1];
      // A later param with the same name at the same level replaces the earlier one.
      level.put(detail.getName(), detail);
    }
    // The FDF document is closed once its bytes are saved. An IOException surfaces as a
    // PDFFormException.
    try (FDFDocument fdf = new FDFDocument()) {
      fdf.getCatalog().getFDF().setFields(toFields(tree));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      fdf.save(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new PDFFormException(e);
    }
  }

  private List<FDFField> toFields(Map<String, Object> level) throws IOException {
    List<FDFField> fields = new ArrayList<FDFField>();
    for (Map.Entry<String, Object> entry : level.entrySet()) {
      FDFField field = new FDFField();
      field.setPartialFieldName(entry.getKey());
      if (entry.getValue() instanceof FormParamDetail) {
        FormParamDetail detail = (FormParamDetail) entry.getValue();
        field.setValue(detail.isListBox() ? detail.getListBoxSelection() : detail.getValue());
      } else {
        // A nested map is a subform, so its entries become this field's kids, built by the same
        // recursion.
        field.setKids(toFields((Map<String, Object>) entry.getValue()));
      }
      fields.add(field);
    }
    return fields;
  }
}
