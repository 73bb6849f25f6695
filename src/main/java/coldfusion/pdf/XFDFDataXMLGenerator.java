/*
 * Builds the XFDF document used to fill an AcroForm's fields. Callers first record values:
 * pushSubform and popSubform keep a stack of enclosing subform names, and each addChildNode stores
 * the current stack plus the leaf field as one path in the inherited formParams list.
 * createFormXMLData then starts from an empty document or from the PDF's exported form data. For
 * each path, searchNodes finds the deepest existing field chain, and setNodeValues adds the
 * missing field elements and the value. getXML and toString serialize the document built there, so
 * createFormXMLData must have run first.
 */
package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.xfdf.XFDFService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Parent;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class XFDFDataXMLGenerator extends DataXMLGenerator
{
    /**
     * Set by createFormXMLData and read by getXML; it stays null until createFormXMLData runs.
     */
    private Document doc = null;
    /**
     * Stack of FormParamDetail entries for the enclosing subforms, bottom first; each recorded
     * path copies the stack as it is at that moment.
     */
    private ArrayList subforms = new ArrayList();
    /**
     * Source of the existing field values when old data is kept.
     */
    private PDFDocument PDFdoc = null;
    private static final String FIELDS = "fields";
    private static final String FIELD = "field";
    private static final String  NAME = "name";
    private static final String  XFDF = "xfdf";
    private static final String  VALUE = "value";

    /**
     * Markup for a bare XFDF document in the XFDF namespace with whitespace preserved;
     * XFDF_NAMESPACE holds the same URI.
     */
    public static final String      XFDF_START_NODE = "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">";
    public static final String      FIELDS_START_NODE = "<fields>";
    public static final String      FIELDS_END_NODE = "</fields>";
    public static final String      XFDF_END_NODE = "</xfdf>";
    public static final String      XFDF_NAMESPACE = "http://ns.adobe.com/xfdf/";

public XFDFDataXMLGenerator(PDFDocument PDFdoc)
{
    super();
    this.PDFdoc = PDFdoc;
}
public void createFormXMLData(boolean overwritedata)
throws PDFSecurityException, PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException
{
    Element fieldsNode = null;
    // Overwriting starts from an empty <xfdf><fields/></xfdf>, so values already in the PDF are
    // not carried over.
    if(overwritedata){
        //is clobbering the old data
        Element xfdf = new Element(XFDF);
        doc = new Document(xfdf);
        fieldsNode = new Element(FIELDS);
        xfdf.addContent(fieldsNode);
    }else{
        //are keeping the old data
        String previousDataXML = getOldDataXML();
        if(previousDataXML != null)
        {
            StringReader stringStream = new StringReader(previousDataXML);
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try{
                doc = builder.build(stringStream);
                List nodes = doc.getContent();
                Element rootNode = (Element)nodes.get(0);
                boolean hasFieldsElement = false;
                // The root name check ignores case; any other root is rejected.
                if(!XFDF.equalsIgnoreCase(rootNode.getName())){
                    throw new MissingXFDFInXMLException();
                }
                List children = rootNode.getContent();
                // The first child named fields, in any case, is used; if there is none, one is
                // appended, so every path below has an anchor.
                for(int i=0;i<children.size();i++){
                    fieldsNode = (Element)children.get(i);
                    if(FIELDS.equalsIgnoreCase(fieldsNode.getName())){
                        hasFieldsElement = true;
                        break;
                    }
                }
                if(!hasFieldsElement){
                    fieldsNode = new Element(FIELDS);
                    rootNode.addContent(fieldsNode);
                }
            }catch(IOException ioex){
                throw new PDFFormException(ioex);
            }catch(JDOMException jdomex){
                throw new PDFFormException(jdomex);
            }
        }
    }

    // Paths are applied in the order they were recorded, so a later plain value for the same field
    // replaces an earlier one.
    for (int i = 0; i < formParams.size(); i++){
        //search each parameter's path of field nodes under the fields node
        Object[] searchNodeDetail = (Object[])formParams.get(i);
        MatchedNode node = searchNodes(fieldsNode, searchNodeDetail);
        // Depth -1 means even the first path level did not match, so creation starts directly
        // under the fields node.
        if(node.getDepth() == -1)
            node.setNode(fieldsNode);
        //create the missing part of the path and set the value
        setNodeValues(node, searchNodeDetail);
    }	
}
/* Records a field value under the current subform path;
 * indexes above 1 are not supported in AcroForms.
 */
public void addChildNode(String nodeName, Object obj, int index) {
    if(index > 1){
        throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.indexNotValidInAcroform"));
    }
    // The path holds the subform details from the stack, bottom first, followed by the leaf
    // detail, so its length is the nesting depth plus one.
    Object[] navigationPath = new Object[subforms.size() + 1];
    for (int i = 0; i < subforms.size(); i++) {
        FormParamDetail detail = (FormParamDetail)peekSubform(i);
        navigationPath[i] = detail;
    }
    // A List value is kept as a list box selection; any other value is converted to a string with
    // Cast._String.
    if(obj instanceof List)
    	navigationPath[subforms.size()] = new FormParamDetail(nodeName, (List)obj, index);
    else
    	navigationPath[subforms.size()] = new FormParamDetail(nodeName, Cast._String(obj),  index);
    formParams.add(navigationPath);
}

public void addChildNode(String nodeName, String text)
{
	// Uses index 1, the only index that AcroForms accept here.
	addChildNode(nodeName, text, 1);
}

public String toString() {
    byte[] DOMBytes = getXML();
    return new String(DOMBytes, StandardCharsets.UTF_8);
}

public void pushSubform(String subformName, int index) {
    if(index > 1){
        throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.indexNotValidInAcroform"));
    }
    FormParamDetail detail = new FormParamDetail(subformName, index);
    subforms.add(detail);
}

public Object popSubform() {
    // Removes the top of the stack; on an empty stack, ArrayList.remove throws
    // IndexOutOfBoundsException.
    return (FormParamDetail)subforms.remove(subforms.size() - 1);
}

private Object peekSubform(int i) {
    return (FormParamDetail)subforms.get(i);
}

private String getOldDataXML()
throws PDFSecurityException, PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException{
    // XFDFService writes the document's form data into the buffer, which is then decoded as UTF-8;
    // the checked encoding exception is wrapped in PDFFormException.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XFDFService.exportFormData(PDFdoc, out);
    try{
        return out.toString("UTF-8");
    }catch(UnsupportedEncodingException ueex){
        throw new PDFFormException(ueex);
    }
}


private void setNodeValues(MatchedNode node
        , Object[] searchNodeDetail
){

    // The leaf detail is last in the path and must carry either a string value or a list box
    // selection; with neither, an exception reports invalid use of the form tags.
    FormParamDetail pdfformParamDetail = (FormParamDetail)searchNodeDetail[searchNodeDetail.length - 1];
    String value = pdfformParamDetail.getValue();
    boolean listBox = pdfformParamDetail.isListBox();
    List listBoxSelection = pdfformParamDetail.getListBoxSelection();
    if(value == null  && listBoxSelection == null)
        throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.invalidUseofpdfformtags"));
    Element currentNode = (Element)node.getNode();
    // Missing levels are created starting after the matched depth, each new field nested in the
    // previous one. For path [A, B, C] with only A found (depth 0), fields B and C are added, C
    // inside B inside A.
    if(node.getDepth() != searchNodeDetail.length - 1){
        for (int i = node.getDepth()+1; i < searchNodeDetail.length; i++){	//start from the depth next to the one found above
            FormParamDetail formParamDetail =  (FormParamDetail)searchNodeDetail[i];
            Element newNode = new Element(FIELD);
            Attribute fieldName = new Attribute(NAME,formParamDetail.getName());
            newNode.setAttribute(fieldName);
            currentNode.addContent(newNode);
            currentNode = newNode;
        }
    }
    if(value != null || listBoxSelection != null){
        Element valueNode = null;
        List children = currentNode.getContent();
        if(children != null){
            for(int j=0;j<children.size();j++){
                // The first child named value, in any case, is the one updated.
                Element child = (Element)children.get(j);
                if(VALUE.equalsIgnoreCase(child.getName())){
                    valueNode = child;
                    break;
                }
            }
        }
        if(valueNode != null){
            // For a list box, every child of the field, old value elements included, is removed
            // and one value element per selection is written, so no stale selection remains.
            if(listBox){//remove old tags and set whole content again
                currentNode.removeContent();
                setText(currentNode, listBoxSelection);
            }else
                valueNode.setText(value);
        }else{
            if(listBox)//set new tags for each item in listBoxSelection
                setText(currentNode, listBoxSelection);
            else
                currentNode.addContent(new Element(VALUE).setText(value));
        }
    }
}

/**
 * Walks the path one level at a time from the given node. At each level it takes the first child
 * element named field whose name attribute equals that level's name, both compared ignoring case.
 * It returns the last matched node and its level, or the starting node with -1 when the first
 * level fails. For path [A, B, C] against fields holding A with child B, it returns B at depth 1.
 */
private MatchedNode searchNodes(Object o
        , Object[] searchDetail
){
    if(searchDetail == null)
        throw new PDFFormException();
    int i = 0;
    int depth = searchDetail.length;
    for (i = 0; i < depth; i++){
        List children = null;
        boolean matched = false;
        if(o instanceof Parent){
            children = ((org.jdom2.Parent)o).getContent();
        }
        // A node that cannot hold content stops the search at the previous level.
        if(children == null){
            return new MatchedNode(o, i - 1);
        }
        Iterator iterator =  children.iterator();
        while(iterator.hasNext()){
            Object child = iterator.next();
            Element childElem = null;
            if(child instanceof Element){
                childElem = (Element)child;
            }
            else
                continue;
            String nodeName =childElem.getName();
            String fieldName = childElem.getAttributeValue(NAME);
            FormParamDetail formParamDetail = (FormParamDetail)searchDetail[i];
            if(nodeName.equalsIgnoreCase(FIELD) && fieldName.equalsIgnoreCase(formParamDetail.getName())){
                    o = childElem;
                    matched = true;
                    break;
            }
        }
        if(matched){
            // Only a match at the last level returns a full match; earlier matches go on one level
            // deeper from the matched element.
            if( i == depth - 1){
                return new MatchedNode(o, i);
            }else
                continue;
        }else{
            return new MatchedNode(o, i - 1);
        }
    }
    // Reached only with an empty path, where the loop never runs.
    throw new PDFFormException();
}

public byte[] getXML(){
    ByteArrayOutputStream out =  new ByteArrayOutputStream();
    // XMLOutputter's default format writes UTF-8, which is the charset toString decodes with.
    XMLOutputter outputter = new XMLOutputter();
    try {
        outputter.output(doc, out);
    } catch (IOException e) {
        //Not possible as ByteArrayOutputStream dont give out IO IOExceptions
    }
    return  out.toByteArray();
}

/**
 * Writes one value element per selection, so ["a","b"] gives <value>a</value><value>b</value>. A
 * non-string selection raises ListBoxValueException instead of a bare ClassCastException, and a
 * null list adds nothing.
 */
private void setText(Element elem, List listBoxSelection){
    if(listBoxSelection == null)
        return;
    Iterator iter = listBoxSelection.iterator();
    String selectedOption = null;
    while(iter.hasNext()){
        try{
            selectedOption = (String)iter.next();
        }catch(ClassCastException classcastex){
            throw new DataXMLGenerator.ListBoxValueException(classcastex);
        }
        Element newChild = new Element(VALUE);
        newChild.setText(selectedOption);
        elem.addContent(newChild);
    }
}
/**
 * Raised when the exported data's root element is not xfdf.
 */
public static class MissingXFDFInXMLException extends ApplicationException {}
}
