// Plain stand-in for the DDX engine: keeps the registered fonts, and runs only the DDX subset
// <DDX><PDF result="R"><PDF source="S" pages="1,3-4"/>...</PDF>...</DDX> with PDFBox, rejecting
// anything else with a clear message.
package com.adobe.internal.ddxm;

import com.adobe.internal.pdftoolkit.core.exceptions.*;
import java.io.*;
import java.net.URI;
import java.util.*;
import javax.xml.XMLConstants;
import javax.xml.parsers.*;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.w3c.dom.*;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Executive {
    private static List<File> fontFiles = List.of();
    private static List<File> fontFolders = List.of();

    /** Registers font files and folders (Strings, Files or file: URIs); the font set URIs are
     *  folders too. */
    public static synchronized void initFonts(LinkedList<?> pdfFontSetUri, List<?> files, LinkedList<?> folders) {
        List<File> dirs = toFiles(folders);
        dirs.addAll(toFiles(pdfFontSetUri));
        fontFiles = List.copyOf(toFiles(files));
        fontFolders = List.copyOf(dirs);
    }

    public static synchronized List<File> getFontFiles() {
        return fontFiles;
    }

    public static synchronized List<File> getFontFolders() {
        return fontFolders;
    }

    private static List<File> toFiles(Collection<?> items) {
        List<File> out = new ArrayList<>();
        for (Object o : items == null ? List.of() : items) {
            String s = String.valueOf(o);
            try {
                out.add(o instanceof File ? (File) o : s.startsWith("file:") ? new File(new URI(s)) : new File(s));
            } catch (Exception e) {
                out.add(new File(s));
            }
        }
        return out;
    }

    /** Checks that the DDX is within the supported subset, without running it. */
    public static void validate(String ddxXml) throws PDFException {
        parse(ddxXml);
    }

    /** Runs the DDX: result name -> bytes of the assembled PDF. */
    public static Map<String, byte[]> run(String ddxXml, Map<String, byte[]> inputs) throws PDFException {
        Map<String, byte[]> results = new LinkedHashMap<>();
        for (Map.Entry<String, List<String[]>> result : parse(ddxXml).entrySet()) {
            Map<String, PDDocument> sources = new HashMap<>();
            try (PDDocument target = new PDDocument()) {
                for (String[] part : result.getValue()) {
                    if (!inputs.containsKey(part[0])) {
                        throw new PDFException("No input named " + part[0]);
                    }
                    PDDocument src = sources.get(part[0]);
                    if (src == null) {
                        sources.put(part[0], src = Loader.loadPDF(inputs.get(part[0])));
                    }
                    for (int i : pages(part[1], src.getNumberOfPages(), part[0])) {
                        target.importPage(src.getPage(i)).setResources(src.getPage(i).getResources());
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                target.save(out);
                results.put(result.getKey(), out.toByteArray());
            } catch (InvalidPasswordException e) {
                throw new PDFSecurityException("An input of result " + result.getKey() + " needs a password", e);
            } catch (IOException e) {
                throw new PDFIOException("The DDX result " + result.getKey() + " could not be built: " + e.getMessage(), e);
            } finally {
                for (PDDocument src : sources.values()) {
                    try {
                        src.close();
                    } catch (IOException ignored) {
                        // nothing more to release
                    }
                }
            }
        }
        return results;
    }

    /** Result name -> its parts {source, pages}. */
    private static Map<String, List<String[]>> parse(String ddxXml) throws PDFException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // report by exception, not on stderr
            root = builder.parse(new InputSource(new StringReader(ddxXml))).getDocumentElement();
        } catch (Exception e) {
            throw new PDFException("The DDX is not well-formed XML: " + e.getMessage(), e);
        }
        check(root, "DDX");
        Map<String, List<String[]>> results = new LinkedHashMap<>();
        for (Element result : children(root)) {
            check(result, "PDF", "result");
            List<String[]> parts = new ArrayList<>();
            for (Element part : children(result)) {
                check(part, "PDF", "source", "pages");
                String source = part.getAttribute("source");
                if (source.isEmpty()) {
                    throw new PDFException("A source <PDF> of the DDX has no source attribute");
                }
                pages(part.getAttribute("pages"), -1, source);
                parts.add(new String[] {source, part.getAttribute("pages")});
            }
            if (result.getAttribute("result").isEmpty() || parts.isEmpty()) {
                throw new PDFException("A result <PDF> of the DDX needs a result attribute and a source <PDF>");
            }
            results.put(result.getAttribute("result"), parts);
        }
        if (results.isEmpty()) {
            throw new PDFException("The DDX defines no result <PDF>");
        }
        return results;
    }

    private static void check(Element e, String name, String... attributes) throws PDFException {
        String ns = e.getNamespaceURI();
        if (!name.equals(e.getLocalName()) || ns != null && !ns.equals("http://ns.adobe.com/DDX/1.0/")) {
            throw new PDFException("The DDX element <" + e.getNodeName() + "> is not supported by this engine");
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String ans = a.getNamespaceURI();
            boolean declaration = XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(ans)
                    || XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(ans);
            if (!declaration && (ans != null || !List.of(attributes).contains(a.getLocalName()))) {
                throw new PDFException("The DDX attribute " + a.getNodeName() + " of <" + e.getNodeName()
                        + "> is not supported by this engine");
            }
        }
    }

    private static List<Element> children(Element parent) throws PDFException {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            } else if (n instanceof Text && !n.getNodeValue().isBlank()) {
                throw new PDFException("Text in the DDX element <" + parent.getNodeName() + "> is not supported");
            }
        }
        return out;
    }

    /** 0-based indexes of a pages value ("1,3-4"; empty or "*" = all); count -1 checks syntax only. */
    private static List<Integer> pages(String spec, int count, String source) throws PDFException {
        List<Integer> out = new ArrayList<>();
        if (spec.isBlank() || spec.trim().equals("*")) {
            for (int i = 0; i < count; i++) {
                out.add(i);
            }
            return out;
        }
        for (String range : spec.split(",")) {
            String[] ends = range.trim().split("-", -1);
            int first = -1;
            int last = -1;
            try {
                first = Integer.parseInt(ends[0].trim());
                last = ends.length == 2 ? Integer.parseInt(ends[1].trim()) : first;
            } catch (NumberFormatException e) {
                // reported below
            }
            if (ends.length > 2 || first < 1 || last < first) {
                throw new PDFException("The DDX pages value \"" + spec + "\" of source " + source + " is not valid");
            }
            if (count >= 0 && last > count) {
                throw new PDFException("Page " + last + " is outside the input " + source + " (" + count + " pages)");
            }
            for (int p = first; p <= last; p++) {
                out.add(p - 1);
            }
        }
        return out;
    }
}
