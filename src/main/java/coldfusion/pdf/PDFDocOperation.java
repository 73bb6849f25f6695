package coldfusion.pdf;

import coldfusion.image.Image;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.Utils;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveIncrementalOptions;
import com.adobe.internal.pdftoolkit.services.redaction.impl.WordMatchingCriteria;

import com.adobe.internal.io.ByteArrayByteWriter;

import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.transform.TransformerException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.*;
import org.apache.pdfbox.contentstream.operator.state.*;
import org.apache.pdfbox.contentstream.operator.text.*;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.*;
import org.apache.pdfbox.pdmodel.common.filespecification.*;
import org.apache.pdfbox.pdmodel.fdf.*;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.*;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.*;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.*;

/**
 * The operations behind cfpdf and the PDF service. Each reads its source (a file path, a byte[], a
 * PDF object or a list of these), works on the PDFDocument with PDFBox, writes the result to the
 * destination when one is given and returns the document.
 */
public class PDFDocOperation {

  private final PDFDocHandler pdfDocHandler = new PDFDocHandler();

  public PDFDocHandler getPdfDocHandler() {
    return pdfDocHandler;
  }

  public PDFDocument read(String password, Object source) {
    return open(source, password);
  }

  /** Reads a PDF file, for callers that handle the toolkit's errors themselves. */
  public PDFDocument readFile(String fileName, String password)
      throws IOException, com.adobe.internal.pdftoolkit.core.exceptions.PDFException {
    return pdfDocHandler.readInternal(password, fileName, true, false);
  }

  public Object getSourceAsByte(PDFDocWrapper source, String password)
      throws com.adobe.internal.pdftoolkit.core.exceptions.PDFException, IOException {
    return pdfDocHandler.writeDocument(source.getDoc(), null);
  }

  public Struct getInfo(Object source, String password, boolean utc) {
    PDFDocument doc = open(source, password);
    PDDocumentInformation info = doc.getDocumentInformation();
    Struct result = new Struct();
    result.put("Title", text(info.getTitle()));
    result.put("Author", text(info.getAuthor()));
    result.put("Subject", text(info.getSubject()));
    result.put("Keywords", text(info.getKeywords()));
    result.put("Creator", text(info.getCreator()));
    result.put("Producer", text(info.getProducer()));
    result.put("Trapped", text(info.getTrapped()));
    result.put("Created", date(info.getCreationDate(), utc));
    result.put("Modified", date(info.getModificationDate(), utc));
    for (String key : info.getMetadataKeys()) {
      if (!result.containsKey(key) && !"CreationDate".equals(key) && !"ModDate".equals(key)) {
        result.put(key, text(info.getCustomMetadataValue(key)));
      }
    }
    result.put("TotalPages", doc.getNumberOfPages());
    result.put("Version", String.valueOf(doc.getVersion()));
    result.put("Language", text(doc.getDocumentCatalog().getLanguage()));
    if (source instanceof String) {
      result.put("FileName", new File((String) source).getName());
    }
    PDEncryption encryption = doc.getEncryption();
    result.put("Encryption", encryption == null ? "No Security"
        : "Password Security (" + encryption.getLength() + "-bit " + (isAES(encryption) ? "AES" : "RC4") + ")");
    AccessPermission ap = doc.getCurrentAccessPermission();
    result.put("Printing", allowed(ap.canPrint()));
    result.put("Copying", allowed(ap.canExtractContent()));
    result.put("ChangingDocument", allowed(ap.canModify()));
    result.put("Commenting", allowed(ap.canModifyAnnotations()));
    result.put("FillingForm", allowed(ap.canFillInForm()));
    result.put("DocumentAssembly", allowed(ap.canAssembleDocument()));
    result.put("ScreenReaders", allowed(ap.canExtractForAccessibility()));
    Array sizes = new Array();
    for (PDPage page : doc.getPages()) {
      PDRectangle box = page.getMediaBox();
      Struct size = new Struct();
      size.put("Width", box.getWidth());
      size.put("Height", box.getHeight());
      size.put("Rotation", page.getRotation());
      sizes.add(size);
    }
    result.put("PageSizes", sizes);
    return result;
  }

  /** The service's form: a file path, opened with password. */
  public Struct getInfo(String path, String password, boolean utc) {
    return getInfo((Object) path, password, utc);
  }

  public PDFDocument setInfo(String destination, Object source, String password, Struct info) {
    PDFDocument doc = open(source, password);
    PDDocumentInformation docInfo = doc.getDocumentInformation();
    for (Map.Entry<String, Object> entry : info.entrySet()) {
      String value = entry.getValue() == null ? null : String.valueOf(entry.getValue());
      switch (entry.getKey().toLowerCase()) {
        case "title": docInfo.setTitle(value); break;
        case "author": docInfo.setAuthor(value); break;
        case "subject": docInfo.setSubject(value); break;
        case "keywords": docInfo.setKeywords(value); break;
        case "creator": docInfo.setCreator(value); break;
        case "producer": docInfo.setProducer(value); break;
        case "trapped": docInfo.setTrapped(value); break;
        default: docInfo.setCustomMetadataValue(entry.getKey(), value);
      }
    }
    docInfo.setModificationDate(Calendar.getInstance());
    return finish(doc, destination, "SETINFO");
  }

  public PDFDocument deletePage(String destination, Object source, String pages, String password) {
    PDFDocument doc = open(source, password);
    List<Integer> doomed = parsePages(pages, doc.getNumberOfPages());
    for (int i = doomed.size() - 1; i >= 0; i--) {
      doc.removePage(doomed.get(i) - 1);
    }
    return finish(doc, destination, "DELETEPAGES");
  }

  /**
   * Protects the document with the new passwords, permissions and encrypt algorithm, or removes
   * its protection with encrypt NONE. The result is reopened with the new owner password, or the
   * new user password when there is no owner password.
   */
  public PDFDocument protect(String destination, Object source, String password, String permissions,
      String newOwnerPassword, String newUserPassword, String encrypt) {
    PDFDocument doc = open(source, password);
    SecurityLock lock = pdfDocHandler.getPdfDocSecurityHandler().encrypt(doc,
        newOwnerPassword != null ? newOwnerPassword : new java.math.BigInteger(128, new java.security.SecureRandom()).toString(16),
        newUserPassword, encrypt, permissions, true);
    if (lock == null) {
      doc.setAllSecurityToBeRemoved(true);
    }
    try {
      byte[] bytes = pdfDocHandler.writeDocument(doc, lock == null ? null : PDFSaveFullOptions.newInstance(lock));
      return store(bytes, destination, lock == null ? null : newOwnerPassword != null ? newOwnerPassword : newUserPassword);
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.PDFOperationException("PROTECT", e);
    }
  }

  /**
   * Saves the document with version (1.3 to 1.7), flatten (form fields become page content),
   * saveOption (FULL; INCREMENTAL appends the changes to the original bytes; LINEAR is saved in
   * full, as PDFBox does not linearize) and encodeAll (unencoded streams are Flate encoded).
   */
  public PDFDocument write(String destination, Object source, String password, String saveOption, String version,
      boolean flatten, boolean encodeAll, boolean overwrite) {
    PDFDocument doc = open(source, password);
    try {
      if (flatten) {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        if (form != null) {
          form.refreshAppearances();
          form.flatten();
        }
      }
      if (encodeAll) {
        encodeStreams(doc.getDocument().getTrailer(), new java.util.HashSet<COSBase>());
      }
      if (version != null) {
        float v = Float.parseFloat(version);
        doc.getDocument().setVersion(v);
        if (v >= 1.4f) {
          doc.getDocumentCatalog().setVersion(version);
        } else {
          doc.getDocumentCatalog().getCOSObject().removeItem(COSName.VERSION);
        }
      }
      if ("INCREMENTAL".equalsIgnoreCase(saveOption)) {
        doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
        ByteArrayByteWriter writer = new ByteArrayByteWriter();
        doc.save(writer, PDFSaveIncrementalOptions.newInstance());
        return store(writer.toByteArray(), destination, password);
      }
      return finish(doc, destination, "WRITE");
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.PDFOperationException("WRITE", e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  /** Opens a source, turning the toolkit's errors into ones a page author can read. */
  PDFDocument open(Object source, String password) {
    try {
      return pdfDocHandler.readInternal(password, source, true, false);
    } catch (PDFSecurityException e) {
      throw new PDFException.PDFInvalidPassword();
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      if (e.getCause() instanceof InvalidPasswordException) {
        throw new PDFException.PDFInvalidPassword();
      }
      throw new PDFException.NotAPDFException(source instanceof String ? (String) source : "variable", e);
    }
  }

  /** Flate encodes every stream reachable from base that has no filter yet. */
  private static void encodeStreams(COSBase base, java.util.Set<COSBase> seen) throws IOException {
    if (base instanceof org.apache.pdfbox.cos.COSObject) {
      base = ((org.apache.pdfbox.cos.COSObject) base).getObject();
    }
    if (base == null || !seen.add(base)) {
      return;
    }
    if (base instanceof COSStream && !((COSStream) base).containsKey(COSName.FILTER)) {
      COSStream stream = (COSStream) base;
      byte[] data = stream.createInputStream().readAllBytes();
      try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
        out.write(data);
      }
    }
    if (base instanceof org.apache.pdfbox.cos.COSDictionary) {
      for (COSBase value : ((org.apache.pdfbox.cos.COSDictionary) base).getValues()) {
        encodeStreams(value, seen);
      }
    } else if (base instanceof org.apache.pdfbox.cos.COSArray) {
      for (COSBase value : (org.apache.pdfbox.cos.COSArray) base) {
        encodeStreams(value, seen);
      }
    }
  }

  /** Writes the document to destination when one is given, and returns it. */
  PDFDocument finish(PDFDocument doc, String destination, String action) {
    if (destination == null) {
      return doc;
    }
    try {
      Files.write(new File(destination).toPath(), pdfDocHandler.writeDocument(doc, null));
      return doc;
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.PDFOperationException(action, e);
    }
  }

  /** Writes saved bytes to destination when given, and returns them reopened. */
  private PDFDocument store(byte[] bytes, String destination, String password) throws IOException {
    if (destination != null) {
      Files.write(new File(destination).toPath(), bytes);
    }
    return open(bytes, password);
  }

  /**
   * 1-based page numbers in order, without repeats, from "*" (all), "2", "1,3-5" or "4-" (to the
   * last page); null means all pages.
   */
  static List<Integer> parsePages(String pages, int numPages) {
    TreeSet<Integer> result = new TreeSet<Integer>();
    if (pages == null || "*".equals(pages.trim())) {
      pages = "1-" + numPages;
    }
    try {
      for (String part : pages.split(",")) {
        String[] range = part.trim().split("-", -1);
        int from = Integer.parseInt(range[0].trim());
        int to = range.length == 1 ? from : range[1].trim().isEmpty() ? numPages : Integer.parseInt(range[1].trim());
        if (range.length > 2 || from < 1 || to > numPages || from > to) {
          throw new PDFException.InvalidPageException(pages, numPages);
        }
        for (int p = from; p <= to; p++) {
          result.add(p);
        }
      }
    } catch (NumberFormatException e) {
      throw new PDFException.InvalidPageException(pages, numPages);
    }
    return new java.util.ArrayList<Integer>(result);
  }

  private static boolean isAES(PDEncryption encryption) {
    COSName method = encryption.getStdCryptFilterDictionary() == null ? null
        : encryption.getStdCryptFilterDictionary().getCryptFilterMethod();
    return encryption.getVersion() >= 5 || COSName.AESV2.equals(method) || COSName.AESV3.equals(method);
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }

  private static String allowed(boolean allowed) {
    return allowed ? "Allowed" : "Not Allowed";
  }

  private static String date(Calendar calendar, boolean utc) {
    if (calendar == null) {
      return "";
    }
    SimpleDateFormat format = new SimpleDateFormat(utc ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd HH:mm:ss");
    format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
    return format.format(calendar.getTime());
  }

  private static PDFException notYet(String action) {
    return new PDFException("The action " + action + " is not available in this build yet.");
  }

  // ---------------------------------------------------------------------------------------------
  // The operations of the other job areas, which land with their own issues.

  public PDFDocument merge(String destination, PDFDocument pdfdoc, Object source, String password, String pages,
      boolean keepBookmark) {
    throw notYet("MERGE");
  }

  public PDFDocument merge(String destination, PDFDocument pdfdoc, File directory, String order, boolean ascending,
      String password, boolean keepBookmark, boolean stopOnError, String pages) {
    throw notYet("MERGE");
  }

  public PDFDocument merge(List portfolio, String destination) {
    throw notYet("MERGE");
  }

  public PDFDocument merge(PDFDocument pdfdoc, Object source, String password, String pages, boolean keepBookmark,
      boolean append) {
    throw notYet("MERGE");
  }

  /** Removes metadata, JavaScript, actions, attachments and private data; the pages stay. */
  public PDFDocument sanitize(String destination, Object source, String password, boolean overwrite) {
    PDFDocument doc = open(source, password);
    COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
    COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
    if (names != null) {
      names.removeItem(COSName.JAVA_SCRIPT);
      names.removeItem(COSName.EMBEDDED_FILES);
    }
    COSDictionary form = catalog.getCOSDictionary(COSName.ACRO_FORM);
    if (form != null) {
      form.removeItem(COSName.XFA);
    }
    doc.setDocumentInformation(new PDDocumentInformation());
    clean(doc.getDocument().getTrailer(), new HashSet<>());
    return finish(doc, destination, "SANITIZE");
  }

  private static void clean(COSBase base, Set<COSBase> seen) {
    base = base instanceof COSObject ? ((COSObject) base).getObject() : base;
    if (base == null || !seen.add(base)) {
      return;
    }
    if (base instanceof COSDictionary) {
      COSDictionary dict = (COSDictionary) base;
      for (COSName key : new COSName[] {COSName.METADATA, COSName.PIECE_INFO, COSName.AA, COSName.OPEN_ACTION}) {
        dict.removeItem(key);
      }
      COSBase action = dict.getDictionaryObject(COSName.A);
      if (action instanceof COSDictionary && ((COSDictionary) action).containsKey(COSName.S)) {
        dict.removeItem(COSName.A);
      }
      COSArray annots = dict.getCOSArray(COSName.ANNOTS);
      for (int i = annots == null ? -1 : annots.size() - 1; i >= 0; i--) {
        COSBase annot = annots.getObject(i);
        if (annot instanceof COSDictionary && List.of("FileAttachment", "Sound", "Movie", "Screen", "RichMedia")
            .contains(((COSDictionary) annot).getNameAsString(COSName.SUBTYPE))) {
          annots.remove(i);
        }
      }
      base = new COSArray(new ArrayList<>(dict.getValues()));
    }
    if (base instanceof COSArray) {
      for (COSBase value : (COSArray) base) {
        clean(value, seen);
      }
    }
  }

  /** Writes the comments (markup annotations) to exportTo as XFDF. */
  public void exportComment(Object source, String exportTo, String password, boolean overwrite, PageContext pc) {
    PDFDocument doc = open(source, password);
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xfdf xmlns=\""
        + XFDFDataXMLGenerator.XFDF_NAMESPACE + "\" xml:space=\"preserve\"><annots>\n");
    try {
      for (int p = 0; p < doc.getNumberOfPages(); p++) {
        for (PDAnnotation a : doc.getPage(p).getAnnotations()) {
          if (a instanceof PDAnnotationMarkup) {
            PDAnnotationMarkup annot = (PDAnnotationMarkup) a;
            COSDictionary dict = a.getCOSObject();
            String type = a.getSubtype().toLowerCase();
            float[] c = dict.getCOSArray(COSName.C) == null ? null : dict.getCOSArray(COSName.C).toFloatArray();
            float[] l = dict.getCOSArray(COSName.L) == null ? null : dict.getCOSArray(COSName.L).toFloatArray();
            xml.append('<').append(type).append(attr("page", "" + p))
                .append(attr("rect", numbers(dict.getDictionaryObject(COSName.RECT))))
                .append(attr("name", a.getAnnotationName())).append(attr("title", annot.getTitlePopup()))
                .append(attr("subject", annot.getSubject())).append(attr("date", dict.getString(COSName.M)))
                .append(attr("creationdate", dict.getString(COSName.CREATION_DATE)))
                .append(attr("flags", a.isPrinted() ? "print" : ""))
                .append(attr("color", c == null || c.length != 3 ? null
                    : String.format("#%02x%02x%02x", (int) (c[0] * 255), (int) (c[1] * 255), (int) (c[2] * 255))))
                .append(attr("icon", dict.getNameAsString(COSName.NAME)))
                .append(attr("coords", numbers(dict.getDictionaryObject(COSName.QUADPOINTS))))
                .append(attr("start", l == null ? null : l[0] + "," + l[1]))
                .append(attr("end", l == null ? null : l[2] + "," + l[3]))
                .append("><contents>").append(escape(a.getContents())).append("</contents>");
            String vertices = numbers(dict.getDictionaryObject(COSName.VERTICES));
            xml.append(vertices == null ? "" : "<vertices>" + vertices + "</vertices>");
            if (dict.getCOSArray(COSName.INKLIST) != null) {
              xml.append("<inklist>");
              for (COSBase path : dict.getCOSArray(COSName.INKLIST)) {
                xml.append("<gesture>").append(numbers(path)).append("</gesture>");
              }
              xml.append("</inklist>");
            }
            xml.append("</").append(type).append(">\n");
          }
        }
      }
      Files.write(new File(Utils.getFileFullPath(exportTo, pc, true)).toPath(),
          xml.append("</annots></xfdf>\n").toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("EXPORT", e);
    }
  }

  private static String attr(String name, String value) {
    return value == null || value.isEmpty() ? "" : " " + name + "=\"" + escape(value) + "\"";
  }

  private static String numbers(COSBase array) {
    String text = array instanceof COSArray ? Arrays.toString(((COSArray) array).toFloatArray()) : null;
    return text == null ? null : text.substring(1, text.length() - 1).replace(" ", "");
  }

  private static String escape(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /** Writes the XMP packet (made from the Info when there is none) to exportTo. */
  public void exportMetadata(Object source, String exportTo, String password, boolean overwrite, PageContext pc) {
    PDFDocument doc = open(source, password);
    try {
      PDMetadata metadata = doc.getDocumentCatalog().getMetadata();
      java.io.ByteArrayOutputStream xmp = new java.io.ByteArrayOutputStream();
      if (metadata != null) {
        xmp.writeBytes(metadata.toByteArray());
      } else {
        PDDocumentInformation info = doc.getDocumentInformation();
        XMPMetadata meta = XMPMetadata.createXMPMetadata();
        DublinCoreSchema dc = meta.createAndAddDublinCoreSchema();
        if (info.getTitle() != null) {
          dc.setTitle(info.getTitle());
        }
        if (info.getAuthor() != null) {
          dc.addCreator(info.getAuthor());
        }
        if (info.getSubject() != null) {
          dc.setDescription(info.getSubject());
        }
        new XmpSerializer().serialize(meta, xmp, true);
      }
      Files.write(new File(Utils.getFileFullPath(exportTo, pc, true)).toPath(), xmp.toByteArray());
    } catch (IOException | TransformerException e) {
      throw new PDFException.PDFOperationException("EXPORT", e);
    }
  }

  /** Adds the comments of an XFDF file to their pages, each replacing a comment of the same name. */
  public PDFDocument importComment(Object source, String importFrom, String destination, String password,
      boolean overwrite, PageContext pc) {
    PDFDocument doc = open(source, password);
    try (FDFDocument fdf = Loader.loadXFDF(importFile(importFrom, pc))) {
      List<FDFAnnotation> annots = fdf.getCatalog().getFDF().getAnnotations();
      for (FDFAnnotation imported : annots == null ? new ArrayList<FDFAnnotation>() : annots) {
        int p = imported.getPage();
        if (p < 0 || p >= doc.getNumberOfPages()) {
          throw new PDFException.InvalidPageException("" + (p + 1), doc.getNumberOfPages());
        }
        imported.getCOSObject().removeItem(COSName.PAGE);
        PDAnnotation annot = PDAnnotation.createAnnotation(imported.getCOSObject());
        List<PDAnnotation> list = new ArrayList<>(doc.getPage(p).getAnnotations());
        String name = annot.getAnnotationName();
        list.removeIf(a -> name != null && !name.isEmpty() && name.equals(a.getAnnotationName()));
        annot.setPage(doc.getPage(p));
        annot.constructAppearances(doc);
        list.add(annot);
        doc.getPage(p).setAnnotations(list);
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("IMPORT", e);
    }
    return finish(doc, destination, "IMPORT");
  }

  /** Makes importFrom's XMP packet the metadata, and its title, author and subject the Info's. */
  public PDFDocument importMetadata(Object source, String importFrom, String destination, String password,
      boolean overwrite, PageContext pc) {
    PDFDocument doc = open(source, password);
    try {
      byte[] xmp = Files.readAllBytes(importFile(importFrom, pc).toPath());
      DomXmpParser parser = new DomXmpParser();
      parser.setStrictParsing(false);
      DublinCoreSchema dc = parser.parse(xmp).getDublinCoreSchema();
      PDMetadata metadata = new PDMetadata(doc);
      metadata.importXMPMetadata(xmp);
      doc.getDocumentCatalog().setMetadata(metadata);
      PDDocumentInformation info = doc.getDocumentInformation();
      if (dc != null) {
        info.setTitle(dc.getTitle() != null ? dc.getTitle() : info.getTitle());
        info.setAuthor(dc.getCreators() != null ? String.join(", ", dc.getCreators()) : info.getAuthor());
        info.setSubject(dc.getDescription() != null ? dc.getDescription() : info.getSubject());
      }
    } catch (IOException | XmpParsingException | BadFieldValueException e) {
      throw new PDFException.PDFOperationException("IMPORT", e);
    }
    return finish(doc, destination, "IMPORT");
  }

  private static File importFile(String importFrom, PageContext pc) {
    File file = new File(Utils.getFileFullPath(importFrom, pc, true));
    if (!file.isFile()) {
      throw new PDFFileNotFoundException("importfrom", file.getPath());
    }
    return file;
  }

  /**
   * The embedded files keyed by name or, with nameKeys "filename", by file name (read in encoding
   * when given); with extract "yes" or "true" they are written into destination.
   */
  public Struct getAttachments(Object source, String destination, String nameKeys, String extract, String encoding,
      PageContext pc) {
    PDFDocument doc = open(source, null);
    boolean write = "yes".equalsIgnoreCase(extract) || "true".equalsIgnoreCase(extract);
    if (write && destination == null) {
      throw new PDFException.MissingAttributeException("destination", "CFPDF", "GETATTACHMENTS");
    }
    Struct result = new Struct();
    Map<String, PDComplexFileSpecification> files = new TreeMap<>();
    try {
      PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
      collect(names == null ? null : names.getEmbeddedFiles(), files);
      for (Map.Entry<String, PDComplexFileSpecification> entry : files.entrySet()) {
        PDComplexFileSpecification fs = entry.getValue();
        PDEmbeddedFile ef = fs.getEmbeddedFileUnicode() != null ? fs.getEmbeddedFileUnicode() : fs.getEmbeddedFile();
        COSBase f = fs.getCOSObject().getDictionaryObject(COSName.F);
        String fileName = encoding != null && f instanceof COSString
            ? new String(((COSString) f).getBytes(), encoding) : fs.getFilename();
        byte[] data = ef == null ? new byte[0] : ef.toByteArray();
        Struct attachment = new Struct();
        attachment.put("name", entry.getKey());
        attachment.put("filename", fileName);
        attachment.put("description", text(fs.getFileDescription()));
        attachment.put("mimetype", ef == null ? "" : text(ef.getSubtype()));
        attachment.put("size", data.length);
        if (write) {
          File target = new File(destination, new File(fileName).getName());
          target.getParentFile().mkdirs();
          Files.write(target.toPath(), data);
          attachment.put("path", target.getPath());
        }
        result.put("filename".equalsIgnoreCase(nameKeys) ? fileName : entry.getKey(), attachment);
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("GETATTACHMENTS", e);
    }
    return result;
  }

  private static void collect(PDNameTreeNode<PDComplexFileSpecification> node,
      Map<String, PDComplexFileSpecification> files) throws IOException {
    if (node != null && node.getNames() != null) {
      files.putAll(node.getNames());
    }
    if (node != null && node.getKids() != null) {
      for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
        collect(kid, files);
      }
    }
  }

  /** Embeds each param's file under its file name (as bytes in its encoding and as Unicode). */
  public PDFDocument attachDoc(String destination, Object source, String password, List<AttachmentObject> params,
      PageContext pc, boolean overwrite) {
    PDFDocument doc = open(source, password);
    try {
      PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
      if (names == null) {
        names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
        doc.getDocumentCatalog().setNames(names);
      }
      Map<String, PDComplexFileSpecification> files = new TreeMap<>();
      collect(names.getEmbeddedFiles(), files);
      for (AttachmentObject param : params) {
        File file = new File(Utils.getFileFullPath(param.getSource(), pc, true));
        if (!file.isFile()) {
          throw new PDFFileNotFoundException("source", file.getPath(), "CFPDFPARAM");
        }
        String fileName = param.getFilename() != null ? param.getFilename() : file.getName();
        PDEmbeddedFile ef = new PDEmbeddedFile(doc, Files.newInputStream(file.toPath()));
        ef.setSubtype(param.getMimetype() != null ? param.getMimetype() : Files.probeContentType(file.toPath()));
        ef.setSize((int) file.length());
        ef.setModDate(Calendar.getInstance());
        PDComplexFileSpecification fs = new PDComplexFileSpecification();
        fs.getCOSObject().setItem(COSName.F, new COSString(fileName.getBytes(param.getEncoding())));
        fs.setFileUnicode(fileName);
        fs.setFileDescription(param.getDescription());
        fs.setEmbeddedFile(ef);
        fs.setEmbeddedFileUnicode(ef);
        files.put(fileName, fs);
      }
      PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
      tree.setNames(files);
      names.setEmbeddedFiles(tree);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("ADDATTACHMENTS", e);
    }
    return finish(doc, destination, "ADDATTACHMENTS");
  }

  /** Marks each param's coordinates (x1,y1,x2,y2) and the text its words match as redaction annotations. */
  public PDFDocument markForRedaction(String destination, Object source, String password, List<PDFParamInfo> params) {
    PDFDocument doc = open(source, password);
    try {
      for (PDFParamInfo param : params) {
        for (int p : parsePages(param.getPages(), doc.getNumberOfPages())) {
          PDPage page = doc.getPage(p - 1);
          List<Rectangle2D> areas = new ArrayList<>();
          for (int i = 0; i < param.getPosCoordinate(); i++) {
            int[] c = param.getCoordinate()[i];
            areas.add(new Rectangle2D.Float(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.abs(c[2] - c[0]),
                Math.abs(c[3] - c[1])));
          }
          if (param.getWordstoredact() != null) {
            Redactor words = new Redactor(null);
            words.processPage(page);
            areas.addAll(words.find(param.getWordstoredact(), param.getMatchingCriteria(), param.isIgnorecase()));
          }
          List<PDAnnotation> annots = new ArrayList<>(page.getAnnotations());
          for (Rectangle2D area : areas) {
            COSDictionary mark = new COSDictionary();
            mark.setName(COSName.SUBTYPE, "Redact");
            mark.setItem(COSName.RECT, new PDRectangle((float) area.getX(), (float) area.getY(),
                (float) area.getWidth(), (float) area.getHeight()));
            annots.add(PDAnnotation.createAnnotation(mark));
          }
          page.setAnnotations(annots);
        }
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("REDACT", e);
    }
    return doc;
  }

  /** Applies the redaction annotations: the glyphs in their rectangles are removed, the rectangles painted black. */
  public PDFDocument redactDoc(String destination, PDFDocument doc, String password, boolean overwrite) {
    try {
      for (PDPage page : doc.getPages()) {
        List<PDAnnotation> annots = new ArrayList<>(page.getAnnotations());
        List<Rectangle2D> areas = new ArrayList<>();
        for (PDAnnotation annot : page.getAnnotations()) {
          if ("Redact".equals(annot.getSubtype())) {
            PDRectangle r = annot.getRectangle();
            areas.add(new Rectangle2D.Float(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()));
            annots.remove(annot);
          }
        }
        if (!areas.isEmpty()) {
          Redactor redactor = new Redactor(areas);
          redactor.processPage(page);
          redactor.rewrite(doc, page);
          page.setAnnotations(annots);
          try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND,
              true, true)) {
            for (Rectangle2D area : areas) {
              cs.addRect((float) area.getX(), (float) area.getY(), (float) area.getWidth(), (float) area.getHeight());
            }
            cs.fill();
          }
        }
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("REDACT", e);
    }
    return finish(doc, destination, "REDACT");
  }

  /**
   * Finds each glyph's box. With areas, keeps for each text operator drawing in them (by stream and
   * place) its glyphs: code bytes kept, a TJ gap for each dropped, null before each string.
   */
  private static final class Redactor extends PDFStreamEngine {
    private final List<Rectangle2D> areas;
    private final Map<COSBase, Map<Integer, List<Object>>> edits = new HashMap<>();
    private final Deque<COSBase> streams = new ArrayDeque<>();
    private final Deque<int[]> places = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();
    private final List<Rectangle2D> boxes = new ArrayList<>();
    private List<Object> glyphs;
    private List<byte[]> codes;

    Redactor(List<Rectangle2D> areas) {
      this.areas = areas;
      for (OperatorProcessor op : new OperatorProcessor[] {new BeginText(this), new EndText(this),
          new SetFontAndSize(this), new SetCharSpacing(this), new SetWordSpacing(this),
          new SetTextHorizontalScaling(this), new SetTextLeading(this), new SetTextRise(this), new MoveText(this),
          new MoveTextSetLeading(this), new NextLine(this), new SetMatrix(this), new ShowText(this),
          new ShowTextAdjusted(this), new ShowTextLine(this), new ShowTextLineAndSpace(this), new Save(this),
          new Restore(this), new Concatenate(this), new DrawObject(this), new SetGraphicsStateParameters(this)}) {
        addOperator(op);
      }
    }

    @Override
    public void processPage(PDPage page) throws IOException {
      streams.push(page.getCOSObject());
      places.push(new int[2]);
      super.processPage(page);
    }

    @Override
    public void showForm(PDFormXObject form) throws IOException {
      inside(form);
    }

    @Override
    public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
      inside(form);
    }

    private void inside(PDFormXObject form) throws IOException {
      streams.push(form.getCOSObject());
      places.push(new int[2]);
      if (form instanceof PDTransparencyGroup) {
        super.showTransparencyGroup((PDTransparencyGroup) form);
      } else {
        super.showForm(form);
      }
      streams.pop();
      places.pop();
    }

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
      int[] place = places.peek();
      if (place[1]++ > 0) {
        super.processOperator(operator, operands);
      } else {
        List<Object> before = glyphs;
        glyphs = new ArrayList<>();
        super.processOperator(operator, operands);
        if (glyphs.stream().anyMatch(Float.class::isInstance)) {
          edits.computeIfAbsent(streams.peek(), k -> new HashMap<>()).put(place[0], glyphs);
        }
        place[0]++;
        glyphs = before;
      }
      place[1]--;
    }

    @Override
    protected void showText(byte[] string) throws IOException {
      PDFont font = getGraphicsState().getTextState().getFont();
      codes = new ArrayList<>();
      InputStream in = new java.io.ByteArrayInputStream(string);
      while (font != null && in.available() > 0) {
        int start = string.length - in.available();
        font.readCode(in);
        codes.add(Arrays.copyOfRange(string, start, string.length - in.available()));
      }
      glyphs.add(null);
      super.showText(string);
    }

    @Override
    protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
      byte[] bytes = codes.remove(0);
      float w = displacement.getX();
      Rectangle2D box = trm.createAffineTransform().createTransformedShape(new Rectangle2D.Float(0, -0.2f, w, 1))
          .getBounds2D();
      if (areas == null) {
        Rectangle2D last = boxes.isEmpty() ? null : boxes.get(boxes.size() - 1);
        double h = Math.max(box.getHeight(), 1);
        double gap = last == null ? 0 : box.getX() - last.getMaxX();
        boolean line = last != null && Math.abs(last.getCenterY() - box.getCenterY()) > h / 2;
        if (line || gap > h / 4 || gap < -h / 2) {
          text.append(line ? '\n' : ' ');
          boxes.add(null);
        }
        for (char ch : (font.toUnicode(code) == null ? "?" : font.toUnicode(code)).toCharArray()) {
          text.append(ch);
          boxes.add(box);
        }
      } else if (areas.stream().anyMatch(a -> a.intersects(box.getX() + box.getWidth() / 4, box.getY(),
          box.getWidth() / 2, box.getHeight()))) {
        PDTextState state = getGraphicsState().getTextState();
        float size = state.getFontSize();
        float spacing = state.getCharacterSpacing() + (code == 32 && bytes.length == 1 ? state.getWordSpacing() : 0);
        glyphs.add(size == 0 ? 0f : -(w * size + spacing) * 1000 / size);
      } else {
        glyphs.add(bytes);
      }
    }

    List<Rectangle2D> find(List words, WordMatchingCriteria criteria, boolean ignoreCase) {
      List<Rectangle2D> found = new ArrayList<>();
      String s = text.toString();
      boolean whole = criteria == WordMatchingCriteria.MATCHPARTIALWORD_MARKWHOLEWORD;
      for (Object word : words) {
        String w = String.valueOf(word);
        for (int i = 0; !w.isEmpty() && i + w.length() <= s.length(); i++) {
          int from = i;
          int to = i + w.length();
          if (!s.regionMatches(ignoreCase, i, w, 0, w.length()) || criteria == WordMatchingCriteria.MARKWHOLEWORD
              && (from > 0 && Character.isLetterOrDigit(s.charAt(from - 1))
              || to < s.length() && Character.isLetterOrDigit(s.charAt(to)))) {
            continue;
          }
          while (whole && from > 0 && Character.isLetterOrDigit(s.charAt(from - 1))) {
            from--;
          }
          while (whole && to < s.length() && Character.isLetterOrDigit(s.charAt(to))) {
            to++;
          }
          Rectangle2D area = null;
          for (Rectangle2D box : boxes.subList(from, to)) {
            area = box == null ? area : area == null ? box.getBounds2D() : area.createUnion(box);
          }
          if (area != null) {
            found.add(area);
          }
        }
      }
      return found;
    }

    void rewrite(PDDocument doc, PDPage page) throws IOException {
      for (Map.Entry<COSBase, Map<Integer, List<Object>>> entry : edits.entrySet()) {
        boolean isPage = entry.getKey() == page.getCOSObject();
        List<Object> out = new ArrayList<>();
        List<COSBase> operands = new ArrayList<>();
        int index = 0;
        PDContentStream content = isPage ? page : new PDFormXObject((COSStream) entry.getKey());
        for (Object token : new PDFStreamParser(content).parse()) {
          List<Object> glyphs = token instanceof Operator ? entry.getValue().get(index++) : null;
          if (!(token instanceof Operator)) {
            operands.add((COSBase) token);
            continue;
          } else if (glyphs == null) {
            out.addAll(operands);
            out.add(token);
          } else {
            String name = ((Operator) token).getName();
            if ("\"".equals(name)) {
              out.addAll(List.of(operands.get(0), Operator.getOperator("Tw"), operands.get(1),
                  Operator.getOperator("Tc")));
            }
            if (!name.startsWith("T")) {
              out.add(Operator.getOperator("T*"));
            }
            COSBase shown = operands.get(operands.size() - 1);
            COSArray array = new COSArray();
            java.io.ByteArrayOutputStream kept = new java.io.ByteArrayOutputStream();
            int g = 0;
            for (COSBase item : shown instanceof COSArray ? (COSArray) shown : new COSArray(List.of(shown))) {
              if (!(item instanceof COSString)) {
                array.add(item);
                continue;
              }
              for (g++; g < glyphs.size() && glyphs.get(g) != null; g++) {
                if (glyphs.get(g) instanceof byte[]) {
                  kept.writeBytes((byte[]) glyphs.get(g));
                } else {
                  array.add(new COSString(kept.toByteArray()));
                  array.add(new COSFloat((Float) glyphs.get(g)));
                  kept.reset();
                }
              }
              array.add(new COSString(kept.toByteArray()));
              kept.reset();
            }
            out.addAll(List.of(array, Operator.getOperator("TJ")));
          }
          operands.clear();
        }
        out.addAll(operands);
        COSStream stream = isPage ? doc.getDocument().createCOSStream() : (COSStream) entry.getKey();
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
          new ContentStreamWriter(os).writeTokens(out);
        }
        if (isPage) {
          page.setContents(new PDStream(stream));
        }
      }
    }
  }

  public String extractText(Object source, String password, String pages, String type, boolean addQuads,
      boolean honourSpaces, boolean useStructure, String charset) {
    throw notYet("EXTRACTTEXT");
  }

  public String extractText(String path, String password, String pages, String type, boolean honourSpaces,
      boolean useStructure, boolean overwrite, String destination) {
    throw notYet("EXTRACTTEXT");
  }

  public PDFDocument addWatermark(String destination, Object source, String password, String pages, String copyfrom,
      boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint) {
    throw notYet("ADDWATERMARK");
  }

  public PDFDocument addWatermark(String destination, Object source, String password, String pages, Image image,
      boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint, String text, double height,
      double width) {
    throw notYet("ADDWATERMARK");
  }

  public PDFDocument addWHF(String destination, Object source, String password, String pages, Image image,
      int opacity, boolean showOnPrint, String text, String action, String align, String numberFormat,
      double leftMargin, double rightMargin, double margin) {
    throw notYet(action);
  }

  public PDFDocument removeHFW(String destination, Object source, String password, String pages,
      boolean stopOnError, String action) {
    throw notYet(action);
  }

  public void thumbnail(Object source, String password, String destination, String imagePrefix, String format,
      String pages, int scale, boolean transparent, boolean hires, PageContext pc, boolean hiRes, int maxScale,
      int maxLength, int maxBreadth, boolean overridePage, int jpgDpi, boolean compressTiffs, boolean stopOnError) {
    throw notYet("THUMBNAIL");
  }

  public void extractImage(Object source, String password, String destination, String imagePrefix, String format,
      String pages) {
    throw notYet("EXTRACTIMAGE");
  }

  public PDFDocument downsampleImage(Object source, String password, String destination, String algo, double vScale,
      double hScale, String pages) {
    throw notYet("OPTIMIZE");
  }

  public PDFDocument reduceSize(PDFDocument doc, String destination, boolean noJS, boolean noThumbnails,
      boolean noBookmarks, boolean noComments, boolean noMetadata, boolean noAttachments, boolean noLinks,
      String pages, boolean noFonts) {
    throw notYet("OPTIMIZE");
  }

  public PDFDocument transform(Object source, String password, String destination, int rotation, int[] position,
      double hScale, double vScale, String pages) {
    throw notYet("TRANSFORM");
  }

  public void addStamp(String destination, Object source, String password, String pages, int[][] coordinates,
      String iconName, String note, int posCoordinate, int rotation, int opacity) throws IOException {
    throw notYet("ADDSTAMP");
  }

  public PDFDocument generateArchive(Object source, String destination, String password, boolean overwrite,
      String standard) {
    throw notYet("ARCHIVE");
  }

  public static boolean validateArchive(String standard, String path) {
    throw notYet("validateArchive");
  }

  public static void validateDDX(String ddx, NeoPageContext pageContext) {
    throw notYet("validateDDX");
  }

  public Struct processDDX(String ddxFile, Struct inputFiles, Struct outputFiles, PageContext pc) {
    throw notYet("PROCESSDDX");
  }

  public PDFDocument signDocument(Object source, String destination, String password, String keystore,
      String keyalias, String keyPassword, String keystorePassword, String pages, int[] position, double width,
      double height, boolean author, String fieldName, boolean flatten) {
    throw notYet("SIGN");
  }

  public PDFDocument createSignatureField(Object source, String destination, String password, String fieldName,
      int[] position, double width, double height, String pages) {
    throw notYet("CREATESIGNATUREFIELD");
  }

  public PDFDocument unsignDocument(Object source, String destination, String password, boolean unsignAll,
      String fieldName) {
    throw notYet("UNSIGN");
  }

  public Struct validateSignatures(Object source, String password) {
    throw notYet("VALIDATESIGNATURE");
  }

  public QueryTable readSignatures(Object source, String password) {
    throw notYet("READSIGNATUREFIELDS");
  }
}
