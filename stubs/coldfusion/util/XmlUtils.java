// Stand-in for the host server's XML helpers: a safe JDOM parser and DOM serialising.
package coldfusion.util;

import coldfusion.runtime.ApplicationException;
import java.io.StringWriter;
import java.util.Properties;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.jdom2.input.SAXBuilder;
import org.w3c.dom.Node;

public final class XmlUtils {

    /** A SAXBuilder that loads no DTD and expands no external entity. */
    public static SAXBuilder createSecureSAXBuilder(boolean validate) {
        SAXBuilder builder = new SAXBuilder();
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /** Transformer output properties: UTF-8 XML. */
    public static Object createDefaultFormat() {
        Properties format = new Properties();
        format.setProperty(OutputKeys.METHOD, "xml");
        format.setProperty(OutputKeys.ENCODING, "UTF-8");
        return format;
    }

    public static String serialize(Node node, Object format, boolean omitXmlDeclaration) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            if (format instanceof Properties) {
                transformer.setOutputProperties((Properties) format);
            }
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new ApplicationException("The XML could not be serialised: " + e.getMessage(), e);
        }
    }
}
