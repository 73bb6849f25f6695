package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the XFA, XFDF and FDF data generators. Each entry of formParams is an Object[] path of
 * FormParamDetail: the open subforms, then the field with its value.
 */
public abstract class DataXMLGenerator extends PDFXMLDataObject {

  protected List formParams = new ArrayList();

  public void buildFormParamsListFromDataFileStruct(Map dataStruct, Vector path) {
    for (Iterator it = dataStruct.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      String name = String.valueOf(entry.getKey());
      Object value = entry.getValue();
      if (value instanceof Map) {
        addSubform(name, 1, (Map) value, path);
      } else if (value instanceof List && !((List) value).isEmpty() && ((List) value).get(0) instanceof Map) {
        List repeats = (List) value;
        for (int i = 0; i < repeats.size(); i++) {
          addSubform(name, i + 1, (Map) repeats.get(i), path);
        }
      } else {
        addChildNode(name, value, 1);
      }
    }
  }

  private void addSubform(String name, int index, Map content, Vector path) {
    pushSubform(name, index);
    buildFormParamsListFromDataFileStruct(content, path);
    popSubform();
  }

  /** One step of a param's path: a subform, or the field with its value or list selection. */
  public static class FormParamDetail {
    private final String name;
    private final String value;
    private final List listBoxSelection;
    private final int sequence;

    /** A subform step; its empty value lets a path search match it. */
    public FormParamDetail(String name, int sequence) {
      this(name, "", null, sequence);
    }

    public FormParamDetail(String name, String value, int sequence) {
      this(name, value, null, sequence);
    }

    public FormParamDetail(String name, List listBoxSelection, int sequence) {
      this(name, null, listBoxSelection, sequence);
    }

    private FormParamDetail(String name, String value, List listBoxSelection, int sequence) {
      this.name = name;
      this.value = value;
      this.listBoxSelection = listBoxSelection;
      this.sequence = sequence;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    public List getListBoxSelection() {
      return listBoxSelection;
    }

    public boolean isListBox() {
      return listBoxSelection != null;
    }

    public int getSequence() {
      return sequence;
    }
  }

  /** The deepest node a path search reached, and the index of the path step it matched (-1: none). */
  public static class MatchedNode {
    private Object node;
    private final int depth;

    public MatchedNode(Object node, int depth) {
      this.node = node;
      this.depth = depth;
    }

    public Object getNode() {
      return node;
    }

    public void setNode(Object node) {
      this.node = node;
    }

    public int getDepth() {
      return depth;
    }
  }

  public static class ListBoxValueException extends ApplicationException {
    public ListBoxValueException(Throwable cause) {
      super("Each selected value of a list box must be a string.", cause);
    }
  }
}
