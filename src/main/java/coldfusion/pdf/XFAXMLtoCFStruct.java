/*
 * Turns XFA form data XML into nested ColdFusion structs. parseXMLtoCF cuts the data section out
 * of an XFA packet by string search and trims it to its first root element. It then wraps that
 * element in a datasets root and parses it with JDOM, with external entities and DTDs turned off.
 * visitNodes walks the parsed tree, and convertToMap merges each element's children, grouping
 * repeated names into arrays. The two-argument overload can also flatten the nested result into
 * one level through recursivelyFlattenXFAStructure; all members are static and keep no state
 * between calls.
 */
package coldfusion.pdf;

import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;

public class XFAXMLtoCFStruct
{
    // A childless "Br" node is handled in one of two ways:
    //1. coldfusion.pdfform.acceptbrasnode is not set or set to 'false':
    //=                Consider Br as a leaf, and hence return the Br node as the literal "<Br/>"
    //2. coldfusion.pdfform.acceptbrasnode is set to 'true':
    //=                Consider Br as any other node and set its value as ""
    private static final String BR = "Br";

    private static final String XFA_DATASETS = "xfa:datasets";
    private static final String XFA_DATA = "xfa:data";

    /**
     * Nesting limit for flattening: a map nested deeper than this is replaced by an empty map, so
     * its keys are left out of the flattened result.
     */
    public static final int MAX_FORM_DEPTH = 50;

    public static Map  parseXMLtoCF(String xml){

        boolean fromDataDescription=false;
        // The last occurrence of the opening tag is used; if there is none, the whole string is
        // treated as the data itself.
        int i=xml.lastIndexOf("<xfa:data");
        if( i != -1)
        {
            int j = xml.indexOf(">", i + 9); //sizeof("<xfa:data") == 9
            // Everything up to and including the opening tag's '>' is dropped, so the data's own
            // content comes first.
            xml = xml.substring(j+1);
            i = xml.indexOf("</xfa:data>");
            if (i == -1) {
                // With no closing data tag, a data description block is looked for instead; if it
                // has no closing tag either, an empty map is returned.
                i = xml.lastIndexOf("<dd:dataDescription");
                if (i != -1) {
                    i = xml.indexOf("</dd:dataDescription>");
                }
                if (i == -1) {
                    //no data.. return;
                    return new HashMap<>();
                }
                // 21 is the length of "</dd:dataDescription>", so the cut below keeps the whole
                // closing tag.
                i = i + 21;
                fromDataDescription = true;

            }
            xml = xml.substring(0,i).trim();
        }
        // Leading whitespace and an XML declaration are dropped, so neither is taken for the root.
        xml = xml.trim();
        if (xml.startsWith("<?xml")) xml = xml.substring(xml.indexOf("?>") + 2).trim();
        // The root name runs from the first '<' to the first '>', or to the first space if that
        // comes earlier, so "<form1 xmlns:a='x'>" yields "form1".
        int dataNodeStartLeftBracket=xml.indexOf("<");
        int dataNodeStartRightBracket=xml.indexOf(">");
        int dataNodeNameSpaceStartIndex=xml.indexOf(" ");
        if(dataNodeNameSpaceStartIndex !=-1 && dataNodeNameSpaceStartIndex<dataNodeStartRightBracket ){
            //les check if its Namespace enabled xml
            dataNodeStartRightBracket = dataNodeNameSpaceStartIndex;
        }

        if(dataNodeStartRightBracket != -1 && xml.charAt(dataNodeStartRightBracket-1)=='/')
        {   //this is already a single root element e.g. <root/>, so no need to modify
            //do nothing.
        }
        else
        {
            //need to pass the Xml: get the first node to start parsing with..
            if(dataNodeStartRightBracket<dataNodeStartLeftBracket){
                //the xml is malformed.
                throw new PDFException.InvalidDataXMLException();


            }
            String rootDataNodeName=xml.substring(dataNodeStartLeftBracket+1,dataNodeStartRightBracket);
            // Only the first matching closing tag is searched for, so "<form1><a/></form1>tail" is
            // cut to end just after "</form1>"; the +3 covers "</" and ">".
            int dataNodeEndLeftBracket=xml.indexOf("</"+rootDataNodeName+">");
            if(dataNodeEndLeftBracket!=-1){
                //Found the starting node and an ending node
                xml=xml.substring(dataNodeStartLeftBracket, dataNodeEndLeftBracket+rootDataNodeName.length()+3);
            }
            //else...go with the assumption that the data is a single root node.
        }
        // The wrapper gives the parser one known root whatever the data holds; the data
        // description case uses a dd prefix bound to the same namespace URI.
        String rootStart = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">";
        String rootEnd = "</xfa:datasets>";
        
        if (fromDataDescription)
        {
        	rootStart = "<dd:datasets xmlns:dd=\"http://www.xfa.org/schema/xfa-data/1.0/\">";
		    rootEnd = "</dd:datasets>";
        }
        xml = rootStart + xml + rootEnd;

        StringReader stringStream = new StringReader(xml);
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities and external DTD loading are turned off, so no
        // outside resource is fetched while parsing.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Object returnMap = null;
        try{
            Document doc = builder.build(stringStream);
            // In the data description case the root's first element child is entered and its first
            // element child becomes the result; if it has none, an empty map is returned.
            if (fromDataDescription) {
                List children= doc.getRootElement().getChildren().get(0).getChildren();
                if(children == null || children.size() == 0) {
                    returnMap = new HashMap<Object, Object>();
                }
                else {
                    returnMap = visitNodes(children.get(0));
                }
            }
            else {
                // Otherwise the wrapper's first content node is visited; since the data was
                // trimmed to start with its root tag, the result is a one-key map named after that
                // root.
                returnMap = visitNodes(((Element) doc.getContent().get(0)).getContent().get(0));
            }
        }
        catch(JDOMException e){
            //we need to handle format or empty data here.
            throw new PDFException.InvalidDataXMLException();
        }
        catch(IOException ioex){
            throw new PDFFormException(ioex);
        }
        return (Map)returnMap;
    }
    
    
    public static Map parseXMLtoCF(String xml, boolean shouldFlattenXFA){
        // The unflattened struct is always built first; it is flattened only when the flag is set
        // and the raw input contains the text "xfa:datasets" or "xfa:data", so plain data XML
        // keeps its nesting.
        Map dataStruct = parseXMLtoCF(xml);
        if (shouldFlattenXFA) {
            if (xml.contains(XFA_DATASETS) || xml.contains(XFA_DATA)) {
                dataStruct = recursivelyFlattenXFAStructure(dataStruct, 0);
            }
        }
        return dataStruct;
    }


    /**
     * Lifts every leaf entry of nested maps into one map, so {form1:{name:"a", addr:{city:"x"}}}
     * becomes {name:"a", city:"x"}. When the same key appears at different levels, the value put
     * last wins, following each map's iteration order. Non-map values, including arrays of
     * repeated fields, are copied unchanged.
     */
    static Map recursivelyFlattenXFAStructure(Map dataStruct, int depth){
        // A null map, or one nested past MAX_FORM_DEPTH, adds nothing to the result.
        if (dataStruct == null || depth > MAX_FORM_DEPTH) {
            return new HashMap();
        }
        Map flattenedMap = new HashMap();
        Iterator itr = dataStruct.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                Map nestedFlattened = recursivelyFlattenXFAStructure((Map) value, depth+1);
                flattenedMap.putAll(nestedFlattened);
            } else {
                flattenedMap.put(key, value);
            }
        }
        return flattenedMap;
    }

    
    /**
     * Recursively maps a JDOM node. An element becomes a one-key Struct named after the element,
     * and text becomes its string. A document is handled through its first content node. Any other
     * node kind becomes the empty string, which the parent discards.
     */
    public static Object visitNodes(Object node)
	{
		if(node instanceof Element)
		{
			Map nodeValueMap = new Struct(5);
			Element element = (Element)node;
			List children = element.getContent();
			Iterator iterator = children.iterator();
			Array translatedChildrenList = new Array(1);
			// childCount counts every content node, including ones whose result is discarded
			// below, so the case is chosen by the element's raw content size.
			int childCount=0;
			while(iterator.hasNext()){
				Object child = iterator.next();
				Object transformeChild = visitNodes(child);
				// Only non-empty maps and non-empty strings are kept, and whitespace-only text
				// counts as a non-empty string. So indented data such as <a>, newline, <b>1</b>,
				// newline, </a> has three children here, and convertToMap still yields
				// {a:{b:"1"}}.
				if(transformeChild != null && transformeChild instanceof Map && ((Map)transformeChild).size() != 0){
					translatedChildrenList.add(transformeChild);
				}else if(transformeChild instanceof String && transformeChild != null && !"".equals(transformeChild)){
					translatedChildrenList.add(transformeChild);
					}
				childCount++;
			}
			// With several content nodes the children are merged by convertToMap, so
			// <form1><a>1</a><b>2</b></form1> gives {form1:{a:"1", b:"2"}}.
			if(childCount > 1){
				Map allChildren = convertToMap(translatedChildrenList);
				nodeValueMap.put(element.getName(), allChildren);	//for multiple children case.
			}
			else if(childCount == 1)
            {
                // If the single child was discarded, this element yields an empty map, which its
                // own parent then discards too.
                if(translatedChildrenList.size() != 0)	//for only 1 child
                {
                    Object firstElement = translatedChildrenList.get(0);

                    nodeValueMap.put(element.getName(), firstElement);
                }
            }
            else if(childCount == 0)
            {
                String name = element.getName();
                if(BR.equalsIgnoreCase(name))
                {
                    // Boolean.getBoolean reads a JVM system property, so this switch applies
                    // process-wide and is read again on every call.
                    if (!Boolean.getBoolean("coldfusion.pdfform.acceptbrasnode"))
                    {
                        return "<"+name+"/>";
                    }
                    else
                    {
                        nodeValueMap.put(element.getName(), "");
                    }
                }
                else
                {
                    nodeValueMap.put(element.getName(), "");
                }
            }
			return nodeValueMap;
		}else if(node instanceof Document){
			Document doc = (Document)node;
			List children = doc.getContent();
			Iterator iterator = children.iterator();
			if(iterator.hasNext()){
				Object child = iterator.next();
				return visitNodes(child);
			}
		}else if(node instanceof Text) {
			Text text = (Text)node;
			return text.getText();
		}
		return "";
	}

	/**
	 * Merges one-key child maps into a single Struct; the list must be the Array built by
	 * visitNodes. Sorting by first key puts same-named siblings next to each other, and because
	 * Collections.sort is stable they keep document order. Runs of equal keys then become an
	 * Array: item, item, total gives {item:[a, b], total:"3"}. Strings in the list add nothing to
	 * the result.
	 */
	private static Map convertToMap(List elements){
		Map transformed = new Struct();
		Array array = (Array)elements;
		Collections.sort(elements, new Comparator(){
			public int compare(Object o1, Object o2){
				if(o1 instanceof Map && o2 instanceof Map){
					String k1 = null;
					Iterator iter1 = ((Map)o1).keySet().iterator();
					if(iter1.hasNext()){
						k1 = (String)iter1.next();
					}
					String k2 = null;
					Iterator iter2 = ((Map)o2).keySet().iterator();
					if(iter2.hasNext()){
						k2 = (String)iter2.next();
					}
					if(k1 != null && k2 != null){
						// String.compareTo is case-sensitive, so "Item" and "item" stay separate
						// keys and are sorted apart.
						return k1.compareTo(k2);
					}
				}
				// Text sorts before the maps, so siblings with the same name still end up adjacent.
				return (o1 instanceof Map ? 1 : 0) - (o2 instanceof Map ? 1 : 0);
			}
		});
		String previouskey = null;
		Object previousvalue = null;
		String k1 = null;
		Object value = null;
		Iterator iter = array.iterator();
		while(iter.hasNext()){
			Object element = iter.next();
			if(element instanceof Map){
				Iterator iter1 = ((Map)element).keySet().iterator();
				if(iter1.hasNext()){
					k1 = (String)iter1.next();
				}
				if(k1 == null)
					continue;
				value = ((Map)element).get(k1);
				// Grouping depends on the sort: a key is collected only when it equals the key of
				// the map just before it.
				if(k1.equals(previouskey)){
					Object oldValue = transformed.get(k1);
					// The first repeat replaces the single stored value with an Array [old, new],
					// and later repeats append to that Array.
					if(oldValue != null && oldValue instanceof List){
						((List)oldValue).add(value);
					} else {
						List valueList = new Array();
						valueList.add(oldValue);
						valueList.add(value);
						transformed.remove(k1);
						transformed.put(k1 , valueList);
					}
				} else {
					transformed.put(k1, value);
				}
				previouskey = k1;
				previousvalue = value;
			}
		}
		return transformed;
	}
}
