// Replacement for the PDF toolkit's name dictionary, over PDFBox's PDDocumentNameDictionary.
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFNamedJavaScripts;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;

public class PDFNameDictionary {
    private final PDDocumentNameDictionary names;

    PDFNameDictionary(PDDocumentNameDictionary names) {
        this.names = names;
    }

    /** The document-level /JavaScript name tree, created when absent. */
    public PDFNamedJavaScripts procureNamedJavaScripts() {
        PDJavascriptNameTreeNode tree = names.getJavaScript();
        if (tree == null) {
            tree = new PDJavascriptNameTreeNode();
            names.setJavascript(tree);
        }
        return new PDFNamedJavaScripts(tree);
    }
}
