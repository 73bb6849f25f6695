package coldfusion.pdf;

import coldfusion.image.Image;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.pdf.customfilters.JBIG2CustomFilter;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveIncrementalOptions;
import com.adobe.internal.pdftoolkit.core.filter.FilterParams;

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
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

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
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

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

  /** Appends each source (a file list, one file with pages, a byte[] or a document) to pdfdoc. */
  public PDFDocument merge(String destination, PDFDocument pdfdoc, Object source, String password, String pages,
      boolean keepBookmark) {
    for (Object one : source instanceof Object[] ? (Object[]) source : new Object[] {source}) {
      pdfdoc = one == null ? pdfdoc : append(pdfdoc, one, password, pages, keepBookmark);
    }
    return finish(pdfdoc, destination, "MERGE");
  }

  /** Merges the files of directory in order, skipping a file that fails unless stopOnError. */
  public PDFDocument merge(String destination, PDFDocument pdfdoc, File directory, String order, boolean ascending,
      String password, boolean keepBookmark, boolean stopOnError, String pages) {
    for (File file : sortedFiles(directory, order, ascending)) {
      try {
        pdfdoc = append(pdfdoc, file.getPath(), password, pages, keepBookmark);
      } catch (PDFException e) {
        if (stopOnError) {
          throw e;
        }
      }
    }
    if (pdfdoc == null) {
      throw new PDFException.PDFMergeSourceDiretoryException();
    }
    return finish(pdfdoc, destination, "MERGE");
  }

  /**
   * A portfolio: a blank cover page and a collection of the entries (documents and other files)
   * as embedded files, each with its attributecollection as collection item.
   */
  public PDFDocument merge(List portfolio, String destination) {
    if (portfolio == null) {
      throw new PDFException.PDFMergeSourceDiretoryException();
    }
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage());
      Map<String, PDComplexFileSpecification> files = new TreeMap<String, PDComplexFileSpecification>();
      COSDictionary schema = new COSDictionary();
      for (Object o : portfolio) {
        PDFDocWrapper entry = (PDFDocWrapper) o;
        String name = new File(entry.getCalledSource()).getName();
        while (files.containsKey(name)) {
          name = "1_" + name;
        }
        byte[] data = entry.getDoc() != null ? pdfDocHandler.writeDocument(entry.getDoc(), null)
            : Files.readAllBytes(new File((String) entry.getSource()).toPath());
        PDEmbeddedFile file = new PDEmbeddedFile(doc, new ByteArrayInputStream(data));
        file.setSize(data.length);
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        spec.setFile(name);
        spec.setFileUnicode(name);
        spec.setEmbeddedFile(file);
        COSDictionary item = new COSDictionary();
        for (Object a : entry.getArgs() == null ? List.of() : entry.getArgs().entrySet()) {
          String key = String.valueOf(((Map.Entry) a).getKey());
          item.setString(key, String.valueOf(((Map.Entry) a).getValue()));
          COSDictionary field = new COSDictionary();
          field.setItem(COSName.SUBTYPE, COSName.S);
          field.setString(COSName.N, key);
          schema.setItem(key, field);
          if ("description".equalsIgnoreCase(key)) {
            spec.setFileDescription(item.getString(key));
          }
        }
        spec.getCOSObject().setItem(COSName.CI, item);
        files.put(name, spec);
      }
      PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
      tree.setNames(files);
      PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
      names.setEmbeddedFiles(tree);
      doc.getDocumentCatalog().setNames(names);
      COSDictionary collection = new COSDictionary();
      collection.setItem(COSName.SCHEMA, schema);
      collection.setName(COSName.VIEW, "D");
      doc.getDocumentCatalog().getCOSObject().setItem(COSName.COLLECTION, collection);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      doc.save(out);
      return store(out.toByteArray(), destination, null);
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.PDFOperationException("MERGE", e);
    }
  }

  /** cfpdfparam's form: appends its source to pdfdoc. */
  public PDFDocument merge(PDFDocument pdfdoc, Object source, String password, String pages, boolean keepBookmark,
      boolean append) {
    return append(pdfdoc, source, password, pages, keepBookmark);
  }

  /** Appends the pages of source to target; without target, source's own copy is the result. */
  private PDFDocument append(PDFDocument target, Object source, String password, String pages, boolean keepBookmark) {
    PDFDocument doc = open(source, password);
    try {
      if (!(source instanceof String) && !(source instanceof byte[])) {
        doc = open(pdfDocHandler.writeDocument(doc, null), doc.getOpenPassword());
      }
      List<Integer> keep = parsePages(pages, doc.getNumberOfPages());
      for (int i = doc.getNumberOfPages(); i >= 1; i--) {
        if (!keep.contains(i)) {
          doc.removePage(i - 1);
        }
      }
      if (!keepBookmark) {
        doc.getDocumentCatalog().setDocumentOutline(null);
      }
      if (target == null) {
        doc.setAllSecurityToBeRemoved(true);
        return doc;
      }
      new PDFMergerUtility().appendDocument(target, doc);
      return target;
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.PDFOperationException("MERGE", e);
    }
  }

  private static List<File> sortedFiles(File directory, String order, boolean ascending) {
    List<File> files = new ArrayList<File>(List.of(directory.listFiles(File::isFile)));
    Comparator<File> by = "TIME".equalsIgnoreCase(order)
        ? Comparator.comparingLong(File::lastModified).thenComparing(File::getName) : Comparator.comparing(File::getName);
    files.sort(ascending ? by : by.reversed());
    return files;
  }

  public PDFDocument sanitize(String destination, Object source, String password, boolean overwrite) {
    throw notYet("SANITIZE");
  }

  public void exportComment(Object source, String exportTo, String password, boolean overwrite, PageContext pc) {
    throw notYet("EXPORT");
  }

  public void exportMetadata(Object source, String exportTo, String password, boolean overwrite, PageContext pc) {
    throw notYet("EXPORT");
  }

  public PDFDocument importComment(Object source, String importFrom, String destination, String password,
      boolean overwrite, PageContext pc) {
    throw notYet("IMPORT");
  }

  public PDFDocument importMetadata(Object source, String importFrom, String destination, String password,
      boolean overwrite, PageContext pc) {
    throw notYet("IMPORT");
  }

  public Struct getAttachments(Object source, String destination, String nameKeys, String extract, String encoding,
      PageContext pc) {
    throw notYet("GETATTACHMENTS");
  }

  public PDFDocument attachDoc(String destination, Object source, String password, List<AttachmentObject> params,
      PageContext pc, boolean overwrite) {
    throw notYet("ADDATTACHMENTS");
  }

  public PDFDocument markForRedaction(String destination, Object source, String password, List<PDFParamInfo> params) {
    throw notYet("REDACT");
  }

  public PDFDocument redactDoc(String destination, PDFDocument doc, String password, boolean overwrite) {
    throw notYet("REDACT");
  }

  /**
   * The text, plain for type STRING, else XML: DocText/TextPerPage/Page pageNumber="n" holding it
   * or, with addQuads, a Word per word with its quad (x,y of upper left, upper right, lower left,
   * lower right). useStructure keeps the content order, else text is sorted by position.
   */
  public String extractText(Object source, String password, String pages, String type, boolean addQuads,
      boolean honourSpaces, boolean useStructure, String charset) {
    PDFDocument doc = open(source, password);
    StringBuilder plain = new StringBuilder();
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + (charset == null ? "UTF-8" : charset)
        + "\"?>\n<DocText><TextPerPage>\n");
    try {
      for (int p : parsePages(pages, doc.getNumberOfPages())) {
        StringBuilder words = new StringBuilder();
        PDFTextStripper stripper = new PDFTextStripper() {
          @Override
          protected void writeString(String text, List<TextPosition> positions) throws IOException {
            for (int i = 0, j; addQuads && i < positions.size(); i = j + 1) {
              for (j = i; j < positions.size() && !positions.get(j).getUnicode().isBlank(); j++) {
              }
              words.append(j > i ? word(positions.subList(i, j)) : "");
            }
            super.writeString(text, positions);
          }
        };
        stripper.setSortByPosition(!useStructure);
        stripper.setStartPage(p);
        stripper.setEndPage(p);
        String text = stripper.getText(doc);
        text = honourSpaces ? text : text.replaceAll("[ \\t\\u00a0]+", " ");
        plain.append(text);
        xml.append("<Page pageNumber=\"" + p + "\">").append(addQuads ? words : escape(text)).append("</Page>\n");
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("EXTRACTTEXT", e);
    }
    return "STRING".equalsIgnoreCase(type) ? plain.toString() : xml.append("</TextPerPage></DocText>\n").toString();
  }

  private static String word(List<TextPosition> positions) {
    TextPosition first = positions.get(0);
    TextPosition last = positions.get(positions.size() - 1);
    float x1 = first.getXDirAdj();
    float x2 = last.getXDirAdj() + last.getWidthDirAdj();
    float low = first.getPageHeight() - first.getYDirAdj();
    float high = low;
    StringBuilder text = new StringBuilder();
    for (TextPosition t : positions) {
      high = Math.max(high, low + t.getHeightDir());
      text.append(t.getUnicode());
    }
    return "<Word quad=\"" + x1 + "," + high + "," + x2 + "," + high + "," + x1 + "," + low + "," + x2 + "," + low
        + "\">" + escape(text.toString()) + "</Word>";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** The service's form: the text of a file, also written to destination (UTF-8) when given. */
  public String extractText(String path, String password, String pages, String type, boolean honourSpaces,
      boolean useStructure, boolean overwrite, String destination) {
    String text = extractText((Object) path, password, pages, type, false, honourSpaces, useStructure, "UTF-8");
    if (destination != null) {
      if (new File(destination).exists() && !overwrite) {
        throw new PDFException.FileOverwriteException(destination);
      }
      coldfusion.tagext.io.FileUtils.writeFile(destination, text, "UTF-8");
    }
    return text;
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

  /**
   * Writes each page given as imagePrefix_page_n.format into destination, at scale percent (at
   * most maxScale) of 72 dpi (300 with hiRes) or at jpgDpi; maxBreadth and maxLength bound the
   * size, overridePage makes it exactly that. A directory source gives imagePrefix_file_page_n
   * for each PDF in it, skipping one that fails unless stopOnError.
   */
  public void thumbnail(Object source, String password, String destination, String imagePrefix, String format,
      String pages, int scale, boolean transparent, boolean hires, PageContext pc, boolean hiRes, int maxScale,
      int maxLength, int maxBreadth, boolean overridePage, int jpgDpi, boolean compressTiffs, boolean stopOnError) {
    Map<String, Object> sources = new LinkedHashMap<String, Object>();
    boolean directory = source instanceof String && new File((String) source).isDirectory();
    for (File file : directory ? sortedFiles(new File((String) source), "NAME", true) : List.<File>of()) {
      sources.put(imagePrefix + "_" + file.getName().replaceFirst("\\.[^.]*$", ""), file.getPath());
    }
    if (!directory) {
      sources.put(imagePrefix, source);
    }
    boolean jpg = "jpg".equals(format);
    for (Map.Entry<String, Object> entry : sources.entrySet()) {
      try {
        PDFDocument doc = open(entry.getValue(), password);
        PDFRenderer renderer = new PDFRenderer(doc);
        renderer.setSubsamplingAllowed(!hires);
        for (int p : parsePages(pages, doc.getNumberOfPages())) {
          PDRectangle box = doc.getPage(p - 1).getCropBox();
          boolean turned = doc.getPage(p - 1).getRotation() % 180 != 0;
          float dpi = jpg && jpgDpi > 0 ? jpgDpi : (hiRes ? 300f : 72f) * (maxScale > 0 ? Math.min(scale, maxScale) : scale) / 100;
          float fit = Math.min(maxBreadth > 0 ? maxBreadth * 72 / ((turned ? box.getHeight() : box.getWidth()) * dpi) : 1,
              maxLength > 0 ? maxLength * 72 / ((turned ? box.getWidth() : box.getHeight()) * dpi) : 1);
          BufferedImage image = renderer.renderImageWithDPI(p - 1, dpi * Math.min(fit, 1) + 0.01f,
              transparent && !jpg ? ImageType.ARGB : ImageType.RGB);
          if (overridePage && maxBreadth > 0 && maxLength > 0) {
            image = resize(image, maxBreadth, maxLength, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          }
          writeImage(image, format, new File(destination, entry.getKey() + "_page_" + p + "." + format), compressTiffs);
        }
      } catch (PDFException e) {
        if (stopOnError || !directory) {
          throw e;
        }
      } catch (IOException e) {
        throw new PDFException.PDFOperationException("THUMBNAIL", e);
      }
    }
  }

  /**
   * Writes each image of the pages given to destination as imagePrefix-n.format (default: jpg for
   * a JPEG, else png); JBIG2CustomFilter decodes a JBIG2 image, with its DecodeParms' JBIG2Globals.
   */
  public void extractImage(Object source, String password, String destination, String imagePrefix, String format,
      String pages) {
    PDFDocument doc = open(source, password);
    int n = 0;
    try {
      for (PDImageXObject image : images(doc, pages)) {
        List<COSName> filters = new PDStream(image.getCOSObject()).getFilters();
        String ext = format != null ? format : filters.contains(COSName.DCT_DECODE) ? "jpg" : "png";
        BufferedImage picture = filters.contains(COSName.JBIG2_DECODE) ? jbig2(image, filters) : image.getImage();
        writeImage(picture, ext, new File(destination, imagePrefix + "-" + ++n + "." + ext), false);
      }
    } catch (IOException | com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException e) {
      throw new PDFException.PDFOperationException("EXTRACTIMAGE", e);
    }
  }

  /** The filter's rows come packed, a set bit white: a 1-bit image's own layout. */
  private static BufferedImage jbig2(PDImageXObject image, List<COSName> filters)
      throws IOException, com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException {
    COSStream stream = image.getCOSObject();
    COSBase parms = stream.getDictionaryObject(COSName.DECODE_PARMS, COSName.DP);
    if (parms instanceof COSArray) {
      parms = ((COSArray) parms).getObject(filters.indexOf(COSName.JBIG2_DECODE));
    }
    COSStream globals = parms instanceof COSDictionary ? ((COSDictionary) parms).getCOSStream(COSName.JBIG2_GLOBALS) : null;
    FilterParams params = new FilterParams();
    if (globals != null) {
      params.put("JBIG2Globals", globals.createInputStream().readAllBytes());
    }
    InputStream data = new PDStream(stream).createInputStream(List.of(COSName.JBIG2_DECODE.getName()));
    byte[] rows = new JBIG2CustomFilter().decode(data, params).readAllBytes();
    BufferedImage picture = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    byte[] target = ((DataBufferByte) picture.getRaster().getDataBuffer()).getData();
    System.arraycopy(rows, 0, target, 0, Math.min(rows.length, target.length));
    return picture;
  }

  /** The images of the pages given and their forms, each once. */
  private static List<PDImageXObject> images(PDFDocument doc, String pages) throws IOException {
    Map<COSBase, PDImageXObject> found = new LinkedHashMap<COSBase, PDImageXObject>();
    for (int p : parsePages(pages, doc.getNumberOfPages())) {
      collectImages(doc.getPage(p - 1).getResources(), found);
    }
    found.values().removeIf(java.util.Objects::isNull);
    return new ArrayList<PDImageXObject>(found.values());
  }

  private static void collectImages(PDResources resources, Map<COSBase, PDImageXObject> found) throws IOException {
    for (COSName name : resources == null ? List.<COSName>of() : resources.getXObjectNames()) {
      PDXObject x = resources.getXObject(name);
      if (x != null && !found.containsKey(x.getCOSObject())) {
        found.put(x.getCOSObject(), x instanceof PDImageXObject ? (PDImageXObject) x : null);
        if (x instanceof PDFormXObject) {
          collectImages(((PDFormXObject) x).getResources(), found);
        }
      }
    }
  }

  private static BufferedImage resize(BufferedImage image, int width, int height, Object interpolation) {
    BufferedImage result = new BufferedImage(Math.max(1, width), Math.max(1, height), image.getColorModel().hasAlpha()
        ? BufferedImage.TYPE_INT_ARGB : image.getColorModel().getNumColorComponents() == 1
        ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = result.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
    g.drawImage(image, 0, 0, result.getWidth(), result.getHeight(), null);
    g.dispose();
    return result;
  }

  private static void writeImage(BufferedImage image, String format, File file, boolean compress) throws IOException {
    if ("jpg".equals(format) && image.getType() != BufferedImage.TYPE_INT_RGB) {
      BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
      image = rgb;
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tif".equals(format) ? "tiff" : format).next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (compress) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionType("Deflate");
    }
    file.delete();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, null), param);
    } finally {
      writer.dispose();
    }
  }

  /**
   * Resamples the images of the pages given to hScale by vScale of their size with algo; OPTIMIZE
   * hands the result to reduceSize, which writes it to destination.
   */
  public PDFDocument downsampleImage(Object source, String password, String destination, String algo, double vScale,
      double hScale, String pages) {
    PDFDocument doc = open(source, password);
    Object interpolation = "BICUBIC".equalsIgnoreCase(algo) ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
        : "BILINEAR".equalsIgnoreCase(algo) ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
        : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
    try {
      for (PDImageXObject image : images(doc, pages)) {
        if (!image.isStencil()) {
          BufferedImage small = resize(image.getImage(), (int) (image.getWidth() * hScale),
              (int) (image.getHeight() * vScale), interpolation);
          COSStream target = image.getCOSObject();
          COSStream made = (COSName.DCT_DECODE.equals(target.getFilters()) ? JPEGFactory.createFromImage(doc, small)
              : LosslessFactory.createFromImage(doc, small)).getCOSObject();
          target.clear();
          target.addAll(made);
          try (InputStream in = made.createRawInputStream(); OutputStream out = target.createRawOutputStream()) {
            in.transferTo(out);
          }
        }
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("OPTIMIZE", e);
    }
    return doc;
  }

  /**
   * Removes what each flag names (comments: the annotations but links and fields; metadata: XMP
   * and document info; fonts: the embedded font programs), page parts on the pages given.
   */
  public PDFDocument reduceSize(PDFDocument doc, String destination, boolean noJS, boolean noThumbnails,
      boolean noBookmarks, boolean noComments, boolean noMetadata, boolean noAttachments, boolean noLinks,
      String pages, boolean noFonts) {
    COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
    COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
    if (noJS) {
      catalog.removeItem(COSName.AA);
      if (names != null) {
        names.removeItem(COSName.JAVA_SCRIPT);
      }
      if (isJS(catalog.getDictionaryObject(COSName.OPEN_ACTION))) {
        catalog.removeItem(COSName.OPEN_ACTION);
      }
    }
    if (noBookmarks) {
      catalog.removeItem(COSName.OUTLINES);
    }
    if (noMetadata) {
      catalog.removeItem(COSName.METADATA);
      doc.getDocument().getTrailer().removeItem(COSName.INFO);
    }
    if (noAttachments && names != null) {
      names.removeItem(COSName.EMBEDDED_FILES);
    }
    try {
      for (int p : parsePages(pages, doc.getNumberOfPages())) {
        PDPage page = doc.getPage(p - 1);
        if (noJS) {
          page.getCOSObject().removeItem(COSName.AA);
        }
        if (noThumbnails) {
          page.getCOSObject().removeItem(COSName.THUMB);
        }
        if (noMetadata) {
          page.getCOSObject().removeItem(COSName.METADATA);
        }
        List<PDAnnotation> annotations = page.getAnnotations();
        annotations.removeIf(a -> "Link".equals(a.getSubtype()) ? noLinks : "Widget".equals(a.getSubtype()) ? false
            : noComments || noAttachments && "FileAttachment".equals(a.getSubtype()));
        for (PDAnnotation a : noJS ? annotations : List.<PDAnnotation>of()) {
          a.getCOSObject().removeItem(COSName.AA);
          if (isJS(a.getCOSObject().getDictionaryObject(COSName.A))) {
            a.getCOSObject().removeItem(COSName.A);
          }
        }
        page.setAnnotations(annotations);
        if (noFonts) {
          dropFontFiles(page.getResources(), new java.util.HashSet<COSBase>());
        }
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("OPTIMIZE", e);
    }
    return finish(doc, destination, "OPTIMIZE");
  }

  private static boolean isJS(COSBase action) {
    return action instanceof COSDictionary && COSName.JAVA_SCRIPT.equals(((COSDictionary) action).getCOSName(COSName.S));
  }

  private static void dropFontFiles(PDResources resources, java.util.Set<COSBase> seen) throws IOException {
    if (resources == null || !seen.add(resources.getCOSObject())) {
      return;
    }
    for (COSName name : resources.getFontNames()) {
      PDFont font = resources.getFont(name);
      if (font != null && font.getFontDescriptor() != null) {
        for (COSName key : new COSName[] {COSName.FONT_FILE, COSName.FONT_FILE2, COSName.FONT_FILE3}) {
          font.getFontDescriptor().getCOSObject().removeItem(key);
        }
      }
    }
    for (COSName name : resources.getXObjectNames()) {
      if (resources.getXObject(name) instanceof PDFormXObject) {
        dropFontFiles(((PDFormXObject) resources.getXObject(name)).getResources(), seen);
      }
    }
  }

  /** Scales the pages' content, moves it to position (x,y) and turns the pages by rotation. */
  public PDFDocument transform(Object source, String password, String destination, int rotation, int[] position,
      double hScale, double vScale, String pages) {
    PDFDocument doc = open(source, password);
    try {
      for (int p : parsePages(pages, doc.getNumberOfPages())) {
        PDPage page = doc.getPage(p - 1);
        try (PDPageContentStream before = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.PREPEND, true)) {
          before.saveGraphicsState();
          before.transform(new Matrix((float) hScale, 0, 0, (float) vScale, position == null ? 0 : position[0],
              position == null ? 0 : position[1]));
        }
        try (PDPageContentStream after = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true)) {
          after.restoreGraphicsState();
        }
        page.setRotation((page.getRotation() + rotation) % 360);
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("TRANSFORM", e);
    }
    return finish(doc, destination, "TRANSFORM");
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
