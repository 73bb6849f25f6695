/*
 * Builds the XFA datasets XML for a PDF form from queued field paths, then pushes the same values
 * onto the PDF's interactive form fields. Callers queue paths with pushSubform, addChildNode and
 * popSubform, and the open subform stack prefixes each leaf. createFormXMLData starts from a fresh
 * root or from the datasets already in the PDF, then locates or creates each path's element with
 * searchNodes and setNodeValues. It keys each path's value by a dotted indexed name in
 * formParamsMap, which setAllPDFFieldAppearance matches against the form's leaf fields. getXML and
 * toString wrap the resulting tree in xfa:datasets and xfa:data elements.
 */
package coldfusion.pdf;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import com.adobe.internal.pdftoolkit.core.cos.CosArray;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFFieldButton;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFFieldChoice;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFFieldList;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFFieldNode;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.services.xfa.XFAService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Parent;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class XFADataXMLGenerator extends DataXMLGenerator {
    private static final String XFANS = "http://www.xfa.org/schema/xfa-data/1.0/";
    private static final String FORM1 = "form1";
	private static final String VALUE = "value";

    /**
     * The data tree being built; it is replaced whenever a root is created, including by
     * searchNodes when a path's first segment is not found.
     */
    private Document doc = null;
    /**
     * Stack of FormParamDetail entries for open subforms; addChildNode copies them, bottom first,
     * ahead of each leaf.
     */
    private ArrayList subforms = new ArrayList();
    private PDFDocument PDFdoc = null;
    boolean isCfsubformTagPresent = false;
    
    /**
     * Maps a dotted key such as form1[0].field[0] to the leaf value; storeInFormParamsMap fills it
     * and field appearance reads it.
     */
    private HashMap formParamsMap = new HashMap();

    public XFADataXMLGenerator(PDFDocument PDFdoc) {
        this.PDFdoc = PDFdoc;
    }

    /**
     * With overwritedata the old datasets are ignored and a root is built from the first queued
     * path. Otherwise the datasets exported from the PDF are parsed, and a new root is built when
     * the PDF has none. With no queued paths no root can be built, so the method returns before
     * touching the tree, the key map or any field.
     */
    public void createFormXMLData(boolean overwritedata) throws PDFSecurityException, PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException {
        if (overwritedata) {
            if (!createFormRootElement()) return;
        } else {
            String previousDataXML = getOldDataXML();
            if (previousDataXML != null) {
				StringReader stringStream = new StringReader(previousDataXML);
				SAXBuilder builder = XmlUtils.createSecureSAXBuilder(false);
				// Read and parse failures surface as PDFFormException.
				try {
					doc = builder.build(stringStream);
				} catch (IOException ioex) {
					throw new PDFFormException(ioex);
				} catch (JDOMException jdomex) {
					throw new PDFFormException(jdomex);
				}
			} else {
                if (!createFormRootElement()) return;
            }
        }

        // Paths are applied in queue order, so a later path sees the elements an earlier one added
        // and can match them instead of adding duplicates.
        for (int i = 0; i < formParams.size(); i++) {
            Object[] searchNodeDetail = (Object[]) formParams.get(i);
            MatchedNode node = searchNodes(doc, searchNodeDetail);
            // A depth of -1 without a node means the search starts from the document itself.
            if (node.getDepth() == -1 && node.getNode() == null) node.setNode(doc);
            setNodeValues(node, searchNodeDetail);
        }
        // The key map must be filled before field appearance is set, since
        // setAllPDFFieldAppearance reads only that map.
        storeInFormParamsMap();
        setAllPDFFieldAppearance();
    }

    /**
     * Builds one full path: a copy of every open subform detail from the bottom of the stack, then
     * the leaf detail. A List value makes the leaf a list box selection, and anything else is cast
     * to a String value. For example, with form1 and page pushed, addChildNode("name", "abc", 1)
     * queues [form1, page, name].
     */
    public void addChildNode(String nodeName, Object obj, int sequence) {
        Object[] navigationPath = new Object[subforms.size() + 1];
        for (int i = 0; i < subforms.size(); i++) {
            FormParamDetail detail = (FormParamDetail) peekSubform(i);
            navigationPath[i] = detail;
        }


        if (obj instanceof List) {
            navigationPath[subforms.size()] = new FormParamDetail(nodeName, (List) obj, sequence);
        } else {
            navigationPath[subforms.size()] = new FormParamDetail(nodeName, Cast._String(obj), sequence);
        }

        formParams.add(navigationPath);
    }

    /**
     * Decodes the wrapped bytes from getXML as UTF-8.
     */
    public String toString() {
        byte[] DOMBytes = getXML();
        return new String(DOMBytes, StandardCharsets.UTF_8);
    }

    /**
     * Subform details carry only a name and a sequence and stay on the stack until popSubform, so
     * pushes and pops must pair around the nodes they enclose.
     */
    public void pushSubform(String subformName, int sequence) {
        FormParamDetail detail = new FormParamDetail(subformName, sequence);
        subforms.add(detail);
    }

    /**
     * Removes the most recently pushed subform; with an empty stack, ArrayList.remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public Object popSubform() {
        return (FormParamDetail) subforms.remove(subforms.size() - 1);
    }

    private Object peekSubform(int i) {
        return (FormParamDetail) subforms.get(i);
    }

    /**
     * Exports the PDF's datasets element and returns null when the export wrote no bytes, which
     * createFormXMLData treats as having no previous data.
     */
    String getOldDataXML() throws PDFSecurityException, PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XFAService.exportElement(PDFdoc, XFAService.XFAElement.DATASETS, out);

        try {
            return out.size() == 0 ? null : out.toString("UTF-8");
        } catch (UnsupportedEncodingException ueex) {
            throw new PDFFormException(ueex);
        }

    }

    /**
     * Counts direct element children whose name equals elementName, ignoring case, and skips text
     * and other non-element content. For a Document it counts the root element's children, which
     * is where setNodeValues appends new elements.
     */
    private int getNumOfSameElementWithinNode(Parent node, String elementName) {
        Object o = node;

        if (o instanceof Document) {
            o = ((Document) o).getRootElement();
        }

        List children = ((Parent) o).getContent();
        Iterator iterator = children.iterator();

        int xmlElementCount = 0;

        while (iterator.hasNext()) {
            Object child = iterator.next();
            if (child instanceof Element) {
                Element childElem = (Element) child;
                if (childElem.getName().equalsIgnoreCase(elementName)) {
                    xmlElementCount++;
                }
            }
        }

        return xmlElementCount;
    }

    /**
     * Writes one path's value at the point searchNodes reached. A full match fills the requested
     * occurrence of the leaf, or adds siblings up to it. A partial match creates the missing
     * segments below the deepest matched node and writes the value into the last one.
     */
    private void setNodeValues(MatchedNode node, Object[] searchNodeDetail) {
    	FormParamDetail pdfformParamDetail = (FormParamDetail) searchNodeDetail[searchNodeDetail.length - 1];
        String value = pdfformParamDetail.getValue();
        List listBoxSelection = pdfformParamDetail.getListBoxSelection();
        int sequence = pdfformParamDetail.getSequence();
        
        // A leaf with neither a string value nor a list selection cannot be written, so it is
        // rejected before the tree changes.
        if (value==null && listBoxSelection==null) {
        	throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.invalidUseofpdfformtags"));
        }

        // A depth equal to the last index means every segment matched.
        if (node.getDepth() == searchNodeDetail.length - 1) {
            if (sequence != 1) {
                // The n-th occurrence is counted among the matched leaf's siblings by
                // case-insensitive name.
                Parent parent = ((Parent) node.getNode()).getParent();
                List contentList = parent.getContent();
                Iterator iterator = contentList.iterator();

                Element element = null;
                int count = 0;

                while (iterator.hasNext()) {
                    Object child = iterator.next();
                    if (child instanceof Element) {
                        Element childElem = (Element) child;
                        FormParamDetail formParamDetail = (FormParamDetail) searchNodeDetail[searchNodeDetail.length - 1];
                        if (childElem.getName().equalsIgnoreCase(formParamDetail.getName())) {
                            element = childElem;
                            count++;
                            if (sequence == count) break;
                        }
                    }
                }

                if (count == sequence) {
                    if (value == null && listBoxSelection == null) {
                        return;
                    }

                    setText(element, pdfformParamDetail);
                    return;
                } else {
                    // Appends sequence minus count empty elements and writes the value only into
                    // the last one, so that element becomes occurrence n. For example, sequence 3
                    // with one existing sibling adds two elements, and the second holds the value.
                    for (int i = 0; i < sequence - count; i++) {
                    	FormParamDetail formParamDetail = (FormParamDetail) searchNodeDetail[searchNodeDetail.length - 1];
                        Element newChild = new Element(formParamDetail.getName());
                        if (i == sequence - count - 1) {
                            if (value != null || listBoxSelection != null) {
                                setText(newChild, pdfformParamDetail);
                            }
                        }

                        // A Document parent stands for its root element, which receives the new
                        // siblings.
                        if (parent instanceof Document) {
                            ((Document) parent).getRootElement().addContent(newChild);
                        } else if (parent instanceof Element) {
                            ((Element) parent).addContent(newChild);
                        }
                    }
                }

                return;
            } else {
                // Sequence 1 writes straight into the matched element.
                Element elem = (Element) node.getNode();

                if (value != null || listBoxSelection != null) {
                    setText(elem, pdfformParamDetail);
                }
            }
        } else {
            // The first unmatched segment is at depth plus one; with depth -1 that is the path's
            // first segment, placed under the root.
            FormParamDetail formParamDetail = (FormParamDetail) searchNodeDetail[node.getDepth() + 1];
            Element currentNode = null;
            if (node.getNode() instanceof Document) {
                currentNode = ((Document) node.getNode()).getRootElement();

            } else {
                currentNode = (Element) node.getNode();
            }
            int sameChildElementCount = getNumOfSameElementWithinNode((Parent) node.getNode(), formParamDetail.getName());

            // Pads the first missing segment up to its sequence, and currentNode ends on the last
            // element added. For example, sequence 2 with no existing element adds two and
            // continues from the second.
            for (int j = 1; j <= formParamDetail.getSequence() - sameChildElementCount; j++) {
                currentNode = new Element(formParamDetail.getName());
                if (node.getNode() instanceof Document) {
                    Document docNode = (Document) node.getNode();
                    docNode.getRootElement().addContent(currentNode);
                } else if (node.getNode() instanceof Element) {
                    Element currentElem = (Element) node.getNode();
                    currentElem.addContent(currentNode);
                }
            }

            // Deeper segments are all new, so each gets sequence fresh elements under the current
            // node and the walk moves into the last. Tracing a[1].b[2].c[1] with only a matched:
            // two b elements go under a, one c goes under the second b, and the value goes into
            // that c.
            for (int i = node.getDepth() + 2; i < searchNodeDetail.length; i++) {
                formParamDetail = (FormParamDetail) searchNodeDetail[i];

                Element newNode = null;
                for (int j = 1; j <= formParamDetail.getSequence(); j++) {
                    newNode = new Element(formParamDetail.getName());
                    currentNode.addContent(newNode);
                }

                currentNode = newNode;
            }

            if (value != null || listBoxSelection != null) {
                setText(currentNode, pdfformParamDetail);
            }

        }
    }

    /**
     * Depth-first, pre-order search starting with element itself. It returns the first element
     * whose name equals the detail's name exactly, case-sensitive unlike the sibling counting, or
     * null when the subtree has none.
     */
    private org.jdom2.Element searchNodeByDetail(Element element, FormParamDetail searchParam) {
        if (element.getName().equals(searchParam.getName())) {
            if (searchParam.getValue() != null) {
                return element;
            }
        }
        for (Object child : element.getChildren()) {
            org.jdom2.Element foundElement = searchNodeByDetail((org.jdom2.Element) child, searchParam);
            if (foundElement != null) {
                return foundElement;
            }
        }
        return null;
    }

    /**
     * Walks the path segment by segment from o and returns the deepest matched node with the index
     * of its segment. If the first segment is unmatched and no element of that name exists, doc is
     * replaced by a new document rooted at that name and depth 0 is reported. Other misses report
     * the previous segment's index, together with the node the new elements belong under.
     */
    private MatchedNode searchNodes(Object o, Object[] searchDetail) {
        if (searchDetail == null) throw new PDFFormException();

        int depth = searchDetail.length;
        int xmlElementCount = 0;

        for (int i = 0; i < depth; i++) {
            List children = null;
            boolean matched = false;

            if (o instanceof Parent) {
                children = ((Parent) o).getContent();
            }

            // Content that is not a Parent cannot be searched further.
            if (children == null) return new MatchedNode(null, depth - 1);

            FormParamDetail formParamDetail = (FormParamDetail) searchDetail[i];
            // Each segment is searched for depth first under the node the segment before it
            // matched (the document for the first). Only a detail with a non-null value can match.
            Element foundElement = null;
            for (int c = 0; c < children.size() && foundElement == null; c++) {
                if (children.get(c) instanceof Element)
                    foundElement = searchNodeByDetail((Element) children.get(c), formParamDetail);
            }
            if (foundElement != null) {
                // The sequence picks the n-th element of that name under the found one's parent;
                // where fewer exist, setNodeValues adds the missing ones under that parent.
                Element parentElement = foundElement.getParentElement();
                List sameNamed = parentElement == null ? List.of(foundElement)
                        : parentElement.getChildren(foundElement.getName(), foundElement.getNamespace());
                xmlElementCount = sameNamed.size();
                // A sequence of zero or less never matches, which sends the path to the creation
                // branch.
                if (xmlElementCount >= formParamDetail.getSequence() && formParamDetail.getSequence() > 0) {
                    matched = true;
                    o = sameNamed.get(formParamDetail.getSequence() - 1);
                }
            }

            if (!matched) {
                if (i == 0 && foundElement == null) {
                    Element e = new Element(((FormParamDetail) searchDetail[0]).getName());
                    doc = new Document(e);
                    return new MatchedNode(e, 0);
                } else {
                    // When an element was found but has too few same-named siblings, its parent is
                    // returned so the missing siblings are added there; when nothing was found,
                    // the last matched node is returned.
                    return new MatchedNode(foundElement == null ? o : foundElement.getParent(), i - 1);
                }
            } else if (i == depth - 1) {
                // Only the last segment returns on a match; earlier matches continue down from o.
                return new MatchedNode(o, i);
            }
        }

        // Each loop pass returns by its last segment at the latest, so this is reached only for an
        // empty path.
        throw new PDFFormException();
    }

    /**
     * Serializes the root element rather than the document, so no XML declaration sits inside the
     * wrapper, then joins prefix, body and suffix into one array. With no tree the result is only
     * the empty xfa:datasets and xfa:data wrapper.
     */
    public byte[] getXML() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLOutputter outputter = new XMLOutputter();
        try {
            if (doc != null) {
                outputter.output(doc.getRootElement(), out);
            }
        } catch (IOException e) {
        	/* Consume it since this is not expected to happen */
        }

        byte[] preBytes = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>".getBytes();
        byte[] postBytes = "</xfa:data></xfa:datasets>".getBytes();
        byte[] pdfDocBytes = out.toByteArray();

        byte[] resultBytes = new byte[preBytes.length + postBytes.length + pdfDocBytes.length];

        System.arraycopy(preBytes, 0, resultBytes, 0, preBytes.length);
        System.arraycopy(pdfDocBytes, 0, resultBytes, preBytes.length, pdfDocBytes.length);
        System.arraycopy(postBytes, 0, resultBytes, preBytes.length + pdfDocBytes.length, postBytes.length);

        return resultBytes;
    }

    /**
     * Roots the tree at the first segment name of the first queued path, for example form1.
     * Returns false, leaving doc unchanged, when nothing is queued or the element cannot be built,
     * and that makes createFormXMLData stop.
     */
    private boolean createFormRootElement() {
        if (formParams.size() > 0) {
            try {
                Object[] searchNodeDetail = (Object[]) formParams.get(0);
                FormParamDetail formParamDetail = (FormParamDetail) searchNodeDetail[0];
                String pdfformparam = formParamDetail.getName();
                Element e = new Element(pdfformparam);
                doc = new Document(e);
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.info("Pdforms - Data xml root element cannot be created", ex);
                return false;
            }

            return true;
        }
        return false;
    }
    
    /**
     * Turns a path into a key by joining each segment as name[sequence - 1] with dots. For example
     * form1 seq 1, sub seq 2, field seq 1 becomes form1[0].sub[1].field[0], the zero-based indexed
     * form that is compared against qualified field names. Only the leaf's value is stored, and a
     * later path with the same key replaces an earlier one.
     */
    private void convertFormParam2String(Object[] searchNodeDetail)
    {
    	StringBuffer name = new StringBuffer();
    	String separator ="";
    	FormParamDetail formParamDetail = null;
        
    	
    	for(int i = 0; i < searchNodeDetail.length;i++){
            formParamDetail = (FormParamDetail) searchNodeDetail[i];
			name.append(separator);
			name.append(formParamDetail.getName())
				.append("[")
				.append(formParamDetail.getSequence()-1)
				.append("]");
			separator = ".";
    	}
    	formParamsMap.put(name.toString(), formParamDetail.getValue());
    }
    
    /**
     * Applies the collected values starting at the top-level fields; with no interactive form a
     * null list is passed and nothing is set. Exceptions are logged rather than thrown, so data
     * XML generation still completes when fields cannot be filled.
     */
    void setAllPDFFieldAppearance()
    {
    	try {
			PDFInteractiveForm pdfinteractiveform = PDFdoc.getInteractiveForm();
			
			PDFFieldList fieldList = null;
			if(pdfinteractiveform!=null){
				  fieldList = pdfinteractiveform.getChildren();	
			}
			setPDFFieldAppearance(fieldList);
		} catch (Exception ex) {
			CFLogs.SERVER_LOG.info("Pdfforms - PDF Form Field Appearance could not be filled : ", ex);
		}
    }
    
    /**
     * Recurses through the field tree and fills only nodes without children. For each leaf the
     * matching key in formParamsMap is sought in up to three steps, each tried only if the earlier
     * ones found nothing. The key's value is then applied according to the field type.
     */
    private void setPDFFieldAppearance(PDFFieldList fieldList) throws Exception
    {
		PDFFieldNode field = null;
		PDFFieldList childFieldList;
		if(fieldList!=null) {
			for (Iterator iterator = fieldList.iterator(); iterator.hasNext();) {
				field = (PDFFieldNode) iterator.next();
				if(field!=null){
					childFieldList = field.getChildren();	
					if(childFieldList==null){
						try {
							//Map to the expected formField Name which User can possibly pass
							String qualifiedFieldName = normalizeFieldname(field.getQualifiedName());
							boolean comboOrListBox = field instanceof PDFFieldChoice;
							
							
							String strInMap = null;
							//step 1 to look for a key in formParamsMap that the qualified field name ends with
							for (Iterator keysIterator = formParamsMap.keySet().iterator(); keysIterator.hasNext();) 
							{
								String tempStr = (String)keysIterator.next();
								if(comboOrListBox)
								{
									//All the default/specified selections are set in their value tags. We do not have to map them to formField objects.
									tempStr = tempStr.replaceAll(".(?i)value\\[[0-9]++\\]", "");
								}
								// The test ignores case, so a key such as FIELD[0] matches a
								// qualified name ending in field[0].
								if(qualifiedFieldName.toUpperCase().endsWith(tempStr.toUpperCase()))
								{
									if(strInMap==null || strInMap.length() > tempStr.length()) //keep the shortest matching key
									strInMap = tempStr;
								}
							}
							
							//step 2 to ignore body, header, footer, p, i, b and span segments of the field name
							if(strInMap==null){
								// Each pattern removes a segment such as body[2]. only at the
								// start of the name or right after a dot, so a name such as
								// tbody[0] is left alone. For example, form1[0].body[0].name[0]
								// becomes form1[0].name[0].
								String remQFieldName = qualifiedFieldName.replaceAll("(?i)(?<![^.])body\\[[0-9]++\\].", "");
								remQFieldName = remQFieldName.replaceAll("(?i)(?<![^.])header\\[[0-9]++\\].", "");
								remQFieldName = remQFieldName.replaceAll("(?i)(?<![^.])footer\\[[0-9]++\\].", "");
								remQFieldName = remQFieldName.replaceAll("(?i)(?<![^.])p\\[[0-9]++\\].", "");
								remQFieldName = remQFieldName.replaceAll("(?i)(?<![^.])i\\[[0-9]++\\].", "");
								remQFieldName = remQFieldName.replaceAll("(?i)(?<![^.])b\\[[0-9]++\\].", "");
								remQFieldName = remQFieldName.replaceAll("(?i)(?<![^.])span\\[[0-9]++\\].", "");
								for (Iterator keysIterator = formParamsMap.keySet().iterator();keysIterator.hasNext();) {
									String tempStr = (String)keysIterator.next();
									if(comboOrListBox)
									{
										//All the default/specified selections are set in their value tags. We do not have to map them to formField objects.
										tempStr = tempStr.replaceAll(".(?i)value\\[[0-9]++\\]", "");
									}
									if(remQFieldName.toUpperCase().endsWith(tempStr.toUpperCase()))
									{
										// Which key matches first depends on HashMap iteration
										// order.
										if(strInMap==null || strInMap.length() > tempStr.length()) //take the first matching key
										{
											strInMap = tempStr;
											break;
										}
									}
								}
							}
							
							//step 3 to parse node path key in reverse direction 
							if(strInMap==null)
							{
								int maxLengthStr = 0;
								for (Iterator keysIterator = formParamsMap.keySet().iterator(); keysIterator.hasNext();) 
								{
									String tempStr = (String)keysIterator.next();
									if(comboOrListBox)
									{
										//All the default/specified selections are set in their value tags. We do not have to map them to formField objects.
										tempStr = tempStr.replaceAll(".(?i)value\\[[0-9]++\\]", "");
									}
									
									// Tokens are pushed so they pop last segment first, following
									// the upward walk from the field.
									StringTokenizer tokens = new StringTokenizer(tempStr,".");
									Stack stack = new Stack();
									while(tokens.hasMoreTokens()){
										stack.push(tokens.nextToken());
									}
									
									PDFFieldNode tempField = field;
									boolean success = true;
							
									//walk from this field up to the root parent of the field
										while(!stack.isEmpty() && tempField!=null)
										{
											String tkn = (String)stack.pop();
											boolean doBreak = false;
											// For a PDFField or the form itself, the token must
											// prefix the partial name or the key is rejected.
											// Other nodes are skipped upward until one's partial
											// name starts with the token, failing if the root is
											// passed. Each matched token moves one level up.
											do{
												
												if(tempField instanceof PDFField || tempField instanceof PDFInteractiveForm)
												{
													if(!tempField.getPartialName().startsWith(tkn)) 
													{
														success = false;
														break;
													}
													
													//If matched, then go ahead one more level up in the field to store field values 
													tempField=  tempField.getParent();
													doBreak = true;
												}
												else
												{
													if(tempField.getPartialName().startsWith(tkn))
													{
														//If matched, then go ahead one more level up in the field to store field values 
														tempField=  tempField.getParent();
														doBreak = true;
													}
													else
													{
														//continue in field hierarchy untill root of field reached
														tempField=  tempField.getParent();
														if(tempField==null)
														{
															success = false;
															break;
														}
													}
												}
											}while(doBreak!=true);
											
											
										}// end of while
										// A key counts only when every token was matched; among
										// those the longest wins, so the most specific path is
										// preferred.
										if(success && stack.isEmpty())
										{
											if(tempStr.length() > maxLengthStr)
											{
												strInMap = tempStr;
												maxLengthStr = tempStr.length();
											}
										}
								
								}// end of outer top loop 	
							}// end of step 3
							
							if(strInMap!=null)
							{
								Object obj = formParamsMap.get(strInMap);
								// A key mapped to null leaves the field's string value unchanged.
								if(obj!=null && obj instanceof String)
								{
									field.setStringValue((String) formParamsMap.get(strInMap));
								}
								
								if(comboOrListBox){
									PDFFieldChoice choiceField = (PDFFieldChoice)field;
									// Multi-select fields take every value stored under
									// strInMap.value[0], strInMap.value[1] and so on, stopping at
									// the first missing index.
									if(choiceField.isMultipleSelectionAllowed()){
										Object option=null;
										List optionList=new ArrayList(5);
										//all VALUE tag values should be index  from the tagDetail Object
										for(int j=0;(option=formParamsMap.get((new StringBuffer(strInMap)).append(".")  
												.append(VALUE)
												.append("[")
												.append(j)
												.append("]")
												.toString()))!=null;j++){
											optionList.add(option);
										}
										choiceField.setListValue(optionList);
									}
									choiceField.setOptIndex();
								}
								else if(field instanceof PDFFieldButton){
									PDFFieldButton pdfField = (PDFFieldButton)field;
									if(pdfField.isCheckBox()){
										field.setNameValue(ASName.create((String) formParamsMap.get(strInMap)));
									}
									else if(pdfField.isRadioButton()){
										// Radio buttons store the chosen option's index from the
										// parent field's /Opt array, not the value text; when the
										// lookup gives -1, V is left as it was.
										int index = getRadioButtonOptionIndex(field.getParent(), (String) formParamsMap.get(strInMap));
										if(index!=-1){
											field.setDictionaryNameValue(ASName.k_V,String.valueOf(index));
										}
									}
									((PDFFieldButton)field).setStateFromValue();
								}
							}
						}catch(ClassCastException ccex)
						{
							// A failed cast of a map value is reported as a ListBoxValueException.
							throw new ListBoxValueException(ccex);
						}
						// The leaf is handled; only nodes with children recurse below.
						continue;
					}
					setPDFFieldAppearance(childFieldList);
				}
			}
		}
	}
    
    
    /**
     * Builds keys for every queued path in queue order, so for duplicate keys the last path's
     * value is kept.
     */
    void storeInFormParamsMap() {
		for (int i = 0; i < formParams.size(); i++) {
			Object[] searchNodeDetail = (Object[]) formParams.get(i);
			convertFormParam2String(searchNodeDetail);
		}
	}
    
    /**
     * Drops dotted segments beginning with # and rejoins the rest with dots; for example,
     * form1[0].#subform[0].name[0] becomes form1[0].name[0].
     */
    private String normalizeFieldname(String qualifiedfieldName)
	{
		String separator = "";
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(qualifiedfieldName,".");
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if(!token.startsWith("#")){
				sb.append(separator);
				sb.append(token);
				separator = ".";
			}
		}

		return sb.toString();

	}
    
    /**
     * Looks the value up in the /Opt array of the given node, which is the radio field's parent,
     * and returns -1 when that node has no /Opt entry.
     */
    private int getRadioButtonOptionIndex(PDFFieldNode field,String suppliedValue ) throws PDFException
	{
    	CosArray array = (CosArray) field.getCosDictionary().get(ASName.k_Opt);
		//Look up the index of the supplied value among the field's options
    	if(array!=null){
			return array.findString(new ASString(suppliedValue));
		}
		return -1;
	}
    
    /**
     * A list box gets one value child per selected option, appended after any existing content;
     * otherwise the element's content is replaced by the string value.
     */
    private void setText(Element elem, FormParamDetail pdfformParamDetail) {
        boolean listBox = pdfformParamDetail.isListBox();

        if (listBox) {
			List listBoxSelection = pdfformParamDetail.getListBoxSelection();
			String selectedOption = null;

			Iterator iter = listBoxSelection.iterator();
			while (iter.hasNext()) {
				try {
					selectedOption = (String) iter.next();
				} catch (ClassCastException classcastex) {
					throw new ListBoxValueException(classcastex);
				}
				Element newChild = new Element(VALUE);
				newChild.setText(selectedOption);

				elem.addContent(newChild);
			}
		} else {
            String text = pdfformParamDetail.getValue();
            elem.setText(text);
        }
    }
}
