// Replacement for the PDF toolkit's text object (here: the text of a JavaScript action).
package com.adobe.internal.pdftoolkit.pdf.document;

public class PDFText {
    private final String text;

    private PDFText(String text) {
        this.text = text;
    }

    public static PDFText newInstance(PDFDocument doc, String text) {
        return new PDFText(text);
    }

    public String getText() {
        return text;
    }
}
