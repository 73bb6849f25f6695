/*
 * Converts XFDF field data into a ColdFusion struct keyed by field name. parseXMLtoCF parses the
 * text with JDOM, with external entities and DTDs turned off and boundary whitespace dropped, and
 * passes the root element to visitNodes. visitNodes works bottom-up: a value element yields
 * {value:text}, which its enclosing field turns into {fieldName:text}. Nested fields become nested
 * structs under the parent field's name, and convertToMap merges the results of sibling fields.
 */
package coldfusion.pdf;

import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;

public class XFDFXMLtoCFStruct
{
	private static final String FIELDS = "fields";
	private static final String XFDF = "xfdf";
	private static final String FIELD = "field";
	private static final String VALUE = "value";
	private static final String NAME = "name";

	public static Map  parseXMLtoCF(String xml){
		StringReader stringStream = new StringReader(xml);
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Whitespace-only text between elements (indented XFDF) is dropped, so it is not a child.
		builder.setIgnoringBoundaryWhitespace(true);
		Object returnMap = null;
		try{
			Document doc = builder.build(stringStream);
			returnMap = visitNodes(doc.getRootElement());
		}catch(JDOMException jdomex){
			//we need to handle format or empty data here.
			throw new PDFException.InvalidDataXMLException();
		}catch(IOException ioex){
			throw new PDFFormException(ioex);
		}
		return (Map)returnMap;
	}

	/**
	 * <field name="city"><value>Paris</value></field> gives {city:"Paris"}. A field "addr" holding
	 * fields city and zip gives {addr:{city:..., zip:...}}. A field "colors" with two value
	 * elements gives {colors:["r","g"]}. Nodes that are neither elements nor text yield the empty
	 * string, which parents discard.
	 */
	public static Object visitNodes(Object node)
	{
		if(node instanceof Element)
		{
			Map nodeValueMap = new Struct(5);
			Element element = (Element)node;
			String fieldName = null;

			// Only field elements carry a name here; for fields, xfdf and value elements,
			// fieldName stays null.
			if (element.getName().equalsIgnoreCase(FIELD))
				fieldName = element.getAttribute(NAME).getValue();
			
			List children = element.getContent();
			Iterator iterator = children.iterator();
			Array translatedChildrenList = new Array(1);
			int childCount=0;
			boolean valueNode = false;
			while(iterator.hasNext()){
				// valueNode is reset for each child, so after the loop it reflects only the last
				// child.
				valueNode = false;
				Object child = iterator.next();
				Object transformeChild = visitNodes(child);
				if(transformeChild != null && transformeChild instanceof Map && ((Map)transformeChild).size() != 0){
					// A child that came from a value element is re-keyed from value to this
					// field's name.
					Object o = ((Map)transformeChild).get(VALUE);
					if (o != null) {
						String valueText = (String)o;
						((Map)transformeChild).remove(VALUE);
						((Map)transformeChild).put(fieldName, valueText);
						valueNode = true;	//we came across a value node
					}
					translatedChildrenList.add(transformeChild);
				}else if(transformeChild instanceof String && transformeChild != null && !"".equals(transformeChild)){
					translatedChildrenList.add(transformeChild);
				}
				childCount++;
			}
			//For Nested fields
			if(childCount > 1){
				// Several values are a multi-select list's selections, kept as an Array.
				if (valueNode) {
					Array selections = new Array();
					for (Object selection : translatedChildrenList)
						if (selection instanceof Map) selections.add(((Map) selection).get(fieldName));
					nodeValueMap.put(fieldName, selections);
					return nodeValueMap;
				}
				// Sibling fields are merged with putAll; a list's values were taken above.
				Map allChildren = convertToMap(translatedChildrenList);
				// At the fields and xfdf levels the merged map is returned bare, so the top-level
				// result is keyed directly by field names.
				if (FIELDS.equalsIgnoreCase(element.getName()) || XFDF.equalsIgnoreCase(element.getName()))
					return allChildren;
				// Sibling fields are nested under this element's name attribute; an empty merge
				// adds nothing.
				if (allChildren != null && allChildren.size() != 0)
					nodeValueMap.put(element.getAttribute(NAME).getValue() , allChildren);
			}
			//For terminal fields
			else if(childCount == 1)   	//for only 1 child
			{
				if(translatedChildrenList.size() != 0)
				{
					Object firstElement = translatedChildrenList.get(0);
					if(element.getName().equalsIgnoreCase(VALUE))
						nodeValueMap.put(VALUE, firstElement);
					else
					{
						// A child already re-keyed to this field's name is passed up as it is, not
						// wrapped a second time.
						if (firstElement instanceof java.util.Map)
						{
							if (valueNode)
								return  firstElement;
						}
						if (FIELDS.equalsIgnoreCase(element.getName()) || XFDF.equalsIgnoreCase(element.getName()))
							return firstElement;
						else if (fieldName == null)
							return firstElement;
						else 
							nodeValueMap.put(fieldName, firstElement);
					}
				}
			}
			else if(childCount == 0)
			{
				// An empty field gives {fieldName:""} and an empty value element gives {value:""};
				// any other empty element gives an empty map, which the parent drops.
				if(fieldName != null && !"".equalsIgnoreCase(fieldName))
					nodeValueMap.put(fieldName, "");
				else if(VALUE.equalsIgnoreCase(element.getName()))
					nodeValueMap.put(VALUE, "");
			}
			return nodeValueMap;
		}
		else if(node instanceof Document)
		{
			Document doc = (Document)node;
			List children = doc.getContent();
			Iterator iterator = children.iterator();
			if(iterator.hasNext()){
				Object child = iterator.next();
				return visitNodes(child);
			}
		}
		else if(node instanceof Text) {
			Text text = (Text)node;
			return text.getText();
		}
		return "";
	}

	//Collates nested fields into a single Map
	private static Map convertToMap(List elements){
		Map resultMap = new Struct();
		Object element = null;
		Iterator iter = elements.iterator();
		while(iter.hasNext()){
			element = iter.next();
			if(element instanceof java.util.Map){
				// Because of putAll, a name repeated among siblings keeps only its last value.
				resultMap.putAll((Map)element);
			}
		}
		return resultMap;
	}
}
