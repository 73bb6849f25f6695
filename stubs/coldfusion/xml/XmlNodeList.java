// Stand-in for the host server's XML node list (the result of an XPath search).
package coldfusion.xml;

import coldfusion.util.XmlUtils;
import java.util.ArrayList;
import org.w3c.dom.Node;

public class XmlNodeList extends ArrayList<Node> {

    /** Each node serialised as XML, joined. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Node node : this) {
            text.append(XmlUtils.serialize(node, XmlUtils.createDefaultFormat(), true));
        }
        return text.toString();
    }
}
