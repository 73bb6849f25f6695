package coldfusion.pdf;

import coldfusion.image.Image;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveIncrementalOptions;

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
import java.awt.Color;
import java.awt.geom.AffineTransform;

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
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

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

  public String extractText(Object source, String password, String pages, String type, boolean addQuads,
      boolean honourSpaces, boolean useStructure, String charset) {
    throw notYet("EXTRACTTEXT");
  }

  public String extractText(String path, String password, String pages, String type, boolean honourSpaces,
      boolean useStructure, boolean overwrite, String destination) {
    throw notYet("EXTRACTTEXT");
  }

  /** The first page of the PDF file copyfrom as the watermark, at its own size (see PDFDocHandler.place). */
  public PDFDocument addWatermark(String destination, Object source, String password, String pages, String copyfrom,
      boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint) {
    PDFDocument doc = open(source, password);
    try (PDDocument from = Loader.loadPDF(new File(copyfrom))) {
      pdfDocHandler.place(doc, parsePages(pages, doc.getNumberOfPages()), "Watermark",
          new LayerUtility(doc).importPageAsForm(from, 0), foreground, opacity, position, rotation, showOnPrint, -1, -1);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("ADDWATERMARK", e);
    }
    return finish(doc, destination, "ADDWATERMARK");
  }

  /** The image, or else the text, as the watermark, width x height points when given. */
  public PDFDocument addWatermark(String destination, Object source, String password, String pages, Image image,
      boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint, String text, double height,
      double width) {
    if (image == null && text == null) {
      throw new PDFException.MissingAttributeException("image, text or copyfrom", "cfpdf", "ADDWATERMARK");
    }
    PDFDocument doc = open(source, password);
    try {
      pdfDocHandler.place(doc, parsePages(pages, doc.getNumberOfPages()), "Watermark",
          image != null ? pdfDocHandler.imageForm(doc, image) : pdfDocHandler.textForm(doc, text), foreground, opacity,
          position, rotation, showOnPrint, width, height);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("ADDWATERMARK", e);
    }
    return finish(doc, destination, "ADDWATERMARK");
  }

  public PDFDocument addWHF(String destination, Object source, String password, String pages, Image image,
      int opacity, boolean showOnPrint, String text, String action, String align, String numberFormat,
      double leftMargin, double rightMargin, double margin) {
    PDFDocument doc = open(source, password);
    try {
      pdfDocHandler.addHF(doc, parsePages(pages, doc.getNumberOfPages()), opacity, showOnPrint, text, image, action,
          numberFormat, align, leftMargin, rightMargin, margin);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException(action, e);
    }
    return finish(doc, destination, action);
  }

  /** Removes what ADDWATERMARK (REMOVEWATERMARK) or ADDHEADER and ADDFOOTER (REMOVEHEADERFOOTER) added. */
  public PDFDocument removeHFW(String destination, Object source, String password, String pages,
      boolean stopOnError, String action) {
    PDFDocument doc = open(source, password);
    try {
      pdfDocHandler.removeArtifacts(doc, parsePages(pages, doc.getNumberOfPages()),
          "REMOVEWATERMARK".equalsIgnoreCase(action), stopOnError);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException(action, e);
    }
    return finish(doc, destination, action);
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

  /**
   * A rubber stamp annotation on each page given for each of the first posCoordinate coordinates
   * (two corners, x1,y1,x2,y2): the icon's name, the note as its text, opacity (1 to 9, opaque
   * when -1) and an appearance showing the name, rotated counterclockwise by rotation degrees
   * inside the rectangle. The document is written to destination.
   */
  public void addStamp(String destination, Object source, String password, String pages, int[][] coordinates,
      String iconName, String note, int posCoordinate, int rotation, int opacity) throws IOException {
    if (posCoordinate < 1) {
      throw new PDFException.MissingAttributeException("coordinates", "cfpdfparam", "ADDSTAMP");
    }
    PDFDocument doc = open(source, password);
    List<Integer> numbers = parsePages(pages, doc.getNumberOfPages());
    for (int i = 0; i < posCoordinate; i++) {
      int[] c = coordinates[i];
      PDRectangle rect = new PDRectangle(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.abs(c[2] - c[0]),
          Math.abs(c[3] - c[1]));
      PDAppearanceDictionary look = stampLook(doc, rect, iconName, rotation);
      for (int n : numbers) {
        PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
        stamp.setRectangle(rect);
        stamp.setName(iconName);
        stamp.setContents(note);
        stamp.setPrinted(true);
        stamp.setModifiedDate(Calendar.getInstance());
        stamp.setConstantOpacity(opacity < 0 ? 1f : opacity / 10f);
        stamp.setAppearance(look);
        doc.getPage(n - 1).getAnnotations().add(stamp);
      }
    }
    finish(doc, destination, "ADDSTAMP");
  }

  /** A frame with the icon's name in capitals ("NotApproved": NOT APPROVED), in the stamp's colour. */
  private static PDAppearanceDictionary stampLook(PDFDocument doc, PDRectangle rect, String iconName, int rotation)
      throws IOException {
    float w = Math.max(rect.getWidth(), 1), h = Math.max(rect.getHeight(), 1);
    PDAppearanceStream look = new PDAppearanceStream(doc);
    look.setBBox(new PDRectangle(w, h));
    look.setResources(new PDResources());
    look.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(rotation), w / 2, h / 2));
    String label = iconName.replaceAll("(?<=[a-z])(?=[A-Z])", " ").toUpperCase();
    Color color = iconName.matches("Approved|Final|Sold|ForPublicRelease") ? new Color(0, 128, 0)
        : iconName.matches("NotApproved|Expired|NotForPublicRelease|Confidential|TopSecret") ? new Color(192, 0, 0)
        : new Color(0, 64, 160);
    PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    float size = Math.min(h * 0.6f, (w - 8) * 1000 / font.getStringWidth(label));
    try (PDPageContentStream cs = new PDPageContentStream(doc, look)) {
      cs.setStrokingColor(color);
      cs.setNonStrokingColor(color);
      cs.setLineWidth(2);
      cs.addRect(1, 1, w - 2, h - 2);
      cs.stroke();
      cs.beginText();
      cs.setFont(font, size);
      cs.newLineAtOffset((w - font.getStringWidth(label) / 1000 * size) / 2, (h - size * 0.7f) / 2);
      cs.showText(label);
      cs.endText();
    }
    PDAppearanceDictionary appearance = new PDAppearanceDictionary();
    appearance.setNormalAppearance(look);
    return appearance;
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
