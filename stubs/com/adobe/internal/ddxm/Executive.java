// Plain stand-in for the DDX engine: keeps the registered fonts, and runs only the DDX subset
// <DDX><PDF result="R"><PDF source="S" pages="1,3-4"/>...</PDF>...</DDX> with PDFBox, rejecting
// anything else with a clear message.
package com.adobe.internal.ddxm;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Executive {
    private static List<File> fontFiles = List.of();
    private static List<File> fontFolders = List.of();

    /** Registers font files and folders (Strings, Files or file: URIs); font set URIs are folders. */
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

    /** Checks that the DDX is within the subset; returns result name -> its parts {source, pages}. */
    public static Map<String, List<String[]>> validate(String ddxXml) throws PDFException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // report by exception, not on stderr
            root = builder.parse(new InputSource(new StringReader(ddxXml))).getDocumentElement();
        } catch (Exception e) {
            throw new PDFException("The DDX is not well-formed XML: " + e.getMessage(), e);
        }
        Map<String, List<String[]>> results = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Element result : children(check(root, "DDX"))) {
            List<String[]> parts = new ArrayList<>();
            for (Element part : children(check(result, "PDF", "result"))) {
                String[] p = {check(part, "PDF", "source", "pages").getAttribute("source"), part.getAttribute("pages")};
                pages(p[1], -1);
                parts.add(p[0].isEmpty() ? null : p);
            }
            if (result.getAttribute("result").isEmpty() || parts.isEmpty() || parts.contains(null)) {
                throw new PDFException("A result <PDF> of the DDX needs a result and source <PDF>s with a source");
            }
            results.put(result.getAttribute("result"), parts);
        }
        if (results.isEmpty()) {
            throw new PDFException("The DDX defines no result <PDF>");
        }
        return results;
    }

    /** Runs one result of the DDX on the named inputs and returns the assembled PDF. */
    public static byte[] run(String ddxXml, String result, Map<String, byte[]> inputs) throws PDFException {
        List<String[]> parts = validate(ddxXml).get(result);
        if (parts == null) {
            throw new PDFException("The DDX defines no result named " + result);
        }
        List<PDDocument> sources = new ArrayList<>();
        try (PDDocument target = new PDDocument()) {
            for (String[] part : parts) {
                if (!inputs.containsKey(part[0])) {
                    throw new PDFException("No input named " + part[0]);
                }
                PDDocument src = Loader.loadPDF(inputs.get(part[0]));
                sources.add(src);
                for (int i : pages(part[1], src.getNumberOfPages())) {
                    target.importPage(src.getPage(i)).setResources(src.getPage(i).getResources());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            target.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new PDFIOException("The DDX result " + result + " could not be built: " + e.getMessage(), e);
        } finally {
            sources.forEach(IOUtils::closeQuietly);
        }
    }

    private static Element check(Element e, String name, String... attributes) throws PDFException {
        if (!e.getTagName().equals(name)) {
            throw new PDFException("The DDX element <" + e.getTagName() + "> is not supported by this engine");
        }
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            String a = e.getAttributes().item(i).getNodeName();
            if (!a.startsWith("xmlns") && !a.startsWith("xsi:") && !List.of(attributes).contains(a)) {
                throw new PDFException("The DDX attribute " + a + " of <" + name + "> is not supported by this engine");
            }
        }
        return e;
    }

    private static List<Element> children(Element parent) throws PDFException {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            } else if (n instanceof Text && !n.getNodeValue().isBlank()) {
                throw new PDFException("Text in the DDX element <" + parent.getTagName() + "> is not supported");
            }
        }
        return out;
    }

    /** 0-based indexes of a pages value ("1,3-4"; empty = all); count -1 checks the syntax only. */
    private static List<Integer> pages(String spec, int count) throws PDFException {
        List<Integer> out = new ArrayList<>();
        for (String range : spec.isBlank() ? new String[] {"1-" + Math.max(count, 1)} : spec.split(",")) {
            String[] ends = range.trim().split("-", -1);
            try {
                int first = Integer.parseInt(ends[0].trim());
                int last = ends.length == 2 ? Integer.parseInt(ends[1].trim()) : first;
                if (ends.length > 2 || first < 1 || last < first || count >= 0 && last > count) {
                    throw new NumberFormatException();
                }
                for (int p = first; p <= last; p++) {
                    out.add(p - 1);
                }
            } catch (NumberFormatException e) {
                throw new PDFException("The DDX pages \"" + spec + "\" are not valid"
                        + (count < 0 ? "" : " for " + count + " pages"));
            }
        }
        return out;
    }
}
