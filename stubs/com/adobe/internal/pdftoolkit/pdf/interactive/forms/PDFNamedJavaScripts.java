// Replacement for the PDF toolkit's document-level JavaScript name tree, over PDFBox's
// PDJavascriptNameTreeNode.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFActionJavaScript;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

public class PDFNamedJavaScripts {
    private final PDJavascriptNameTreeNode tree;

    public PDFNamedJavaScripts(PDJavascriptNameTreeNode tree) {
        this.tree = tree;
    }

    /** Adds or replaces the entry; a tree with kids is rewritten as one flat root node. */
    public void addEntry(ASString name, PDFActionJavaScript js) throws PDFException {
        Map<String, PDActionJavaScript> all = new TreeMap<>();
        try {
            collect(tree, all);
        } catch (IOException e) {
            throw new PDFIOException("The JavaScript name tree could not be read", e);
        }
        all.put(name.asString(), js.getAction());
        tree.setKids(null);
        tree.setNames(all);
    }

    private static void collect(PDNameTreeNode<PDActionJavaScript> node, Map<String, PDActionJavaScript> all)
            throws IOException {
        Map<String, PDActionJavaScript> names = node.getNames();
        if (names != null) {
            all.putAll(names);
        }
        List<PDNameTreeNode<PDActionJavaScript>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDActionJavaScript> kid : kids) {
                collect(kid, all);
            }
        }
    }
}
