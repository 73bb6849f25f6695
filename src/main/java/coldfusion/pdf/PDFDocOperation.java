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
import com.adobe.internal.ddxm.Executive;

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
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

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
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.preflight.PreflightDocument;
import org.apache.pdfbox.preflight.ValidationResult;
import org.apache.pdfbox.preflight.parser.PreflightParser;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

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

  /** PDF/A of standard (1b, 1a, 2b, 2a, 2u, 3b, 3a, 3u): XMP identification, sRGB intent, PDF 1.4, no security. */
  public PDFDocument generateArchive(Object source, String destination, String password, boolean overwrite,
      String standard) {
    String[] level = archiveLevel(standard);
    PDFDocument doc = open(source, password);
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    PDDocumentInformation info = doc.getDocumentInformation();
    try {
      doc.setAllSecurityToBeRemoved(true);
      doc.getDocument().setVersion(1.4f);
      catalog.getCOSObject().removeItem(COSName.VERSION);
      XMPMetadata xmp = XMPMetadata.createXMPMetadata();
      PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
      id.setPart(Integer.valueOf(level[0]));
      id.setConformance(level[1]);
      DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
      XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
      AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
      if (info.getTitle() != null) dc.setTitle(info.getTitle());
      if (info.getAuthor() != null) dc.addCreator(info.getAuthor());
      if (info.getSubject() != null) dc.addDescription(null, info.getSubject());
      if (info.getKeywords() != null) pdf.setKeywords(info.getKeywords());
      if (info.getProducer() != null) pdf.setProducer(info.getProducer());
      if (info.getCreator() != null) basic.setCreatorTool(info.getCreator());
      if (info.getCreationDate() != null) basic.setCreateDate(info.getCreationDate());
      if (info.getModificationDate() != null) basic.setModifyDate(info.getModificationDate());
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      new XmpSerializer().serialize(xmp, xml, true);
      catalog.setMetadata(new PDMetadata(doc, new ByteArrayInputStream(xml.toByteArray())));
      if (catalog.getOutputIntents().isEmpty()) {
        PDOutputIntent intent = new PDOutputIntent(doc,
            new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
        intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
        intent.setInfo("sRGB IEC61966-2.1");
        intent.setRegistryName("http://www.color.org");
        catalog.addOutputIntent(intent);
      }
    } catch (IOException | BadFieldValueException | javax.xml.transform.TransformerException e) {
      throw new PDFException.PDFOperationException("ARCHIVE", e);
    }
    return finish(doc, destination, "ARCHIVE");
  }

  /**
   * Whether preflight passes the file as PDF/A-1b (parts 2 and 3: but for its part and conformance
   * rules) and its XMP names the standard's part at that conformance or a higher one (b < u < a).
   */
  public static boolean validateArchive(String standard, String path) {
    String[] level = archiveLevel(standard);
    String file = Utils.getFileFullPath(path, null, true);
    try (PreflightDocument doc = (PreflightDocument) new PreflightParser(file).parse()) {
      for (ValidationResult.ValidationError error : doc.validate().getErrorsList()) {
        if (!error.isWarning() && ("1".equals(level[0]) || !error.getErrorCode().startsWith("7.11."))) {
          return false;
        }
      }
      XMPMetadata xmp = doc.getContext().getMetadata();
      PDFAIdentificationSchema id = xmp == null ? null : xmp.getPDFAIdentificationSchema();
      return id != null && level[0].equals(String.valueOf(id.getPart()))
          && "BUA".indexOf(String.valueOf(id.getConformance())) >= "BUA".indexOf(level[1]);
    } catch (IOException e) {
      return false;
    }
  }

  /** {part, conformance} of a PDF/A standard such as "1b" or "2u". */
  private static String[] archiveLevel(String standard) {
    String s = standard == null ? "1B" : standard.trim().toUpperCase();
    if (!s.matches("[123][AB]|[23]U")) {
      throw new PDFException.InvalidValueException("standard", standard, "1b, 1a, 2b, 2a, 2u, 3b, 3a, 3u");
    }
    return new String[] {s.substring(0, 1), s.substring(1)};
  }

  /** Throws when the DDX (its text, or the path of its file) is not one the DDX engine accepts. */
  public static void validateDDX(String ddx, NeoPageContext pageContext) {
    ddxText(ddx, pageContext);
  }

  /** Writes each DDX result named in outputFiles from inputFiles; gives each "successful" or "failed: why". */
  public Struct processDDX(String ddxFile, Struct inputFiles, Struct outputFiles, PageContext pc) {
    String ddx = ddxText(ddxFile, pc);
    Map<String, byte[]> inputs = new TreeMap<String, byte[]>(String.CASE_INSENSITIVE_ORDER);
    for (Map.Entry<String, Object> input : inputFiles.entrySet()) {
      String file = Utils.getFileFullPath((String) input.getValue(), pc, true);
      try {
        inputs.put(input.getKey(), Files.readAllBytes(new File(file).toPath()));
      } catch (IOException e) {
        throw new PDFException.FileCouldNotBeFoundException(e, file);
      }
    }
    Struct status = new Struct();
    for (Map.Entry<String, Object> output : outputFiles.entrySet()) {
      try {
        Files.write(new File(Utils.getFileFullPath((String) output.getValue(), pc, true)).toPath(),
            Executive.run(ddx, output.getKey(), inputs));
        status.put(output.getKey(), "successful");
      } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
        status.put(output.getKey(), "failed: " + e.getMessage());
      }
    }
    return status;
  }

  /** The DDX (ddx itself when it is XML, else the file it names), checked by the DDX engine. */
  private static String ddxText(String ddx, PageContext pc) {
    try {
      String text = ddx.trim().startsWith("<") ? ddx
          : new String(Files.readAllBytes(new File(Utils.getFileFullPath(ddx.trim(), pc, true)).toPath()), "UTF-8");
      Executive.validate(text);
      return text;
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException("The DDX " + ddx + " could not be used: " + e.getMessage(), e);
    }
  }

  /**
   * Signs with the keystore's key (keyalias, else the first) into the empty field fieldName, or a new one
   * at position (else invisible); author certifies. Saved incrementally, so earlier signatures hold.
   */
  public PDFDocument signDocument(Object source, String destination, String password, String keystore,
      String keyalias, String keyPassword, String keystorePassword, String pages, int[] position, double width,
      double height, boolean author, String fieldName, boolean flatten) {
    PDFDocument doc = open(source, password);
    PrivateKey key = null;
    Certificate[] chain = null;
    try {
      char[] storePassword = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
      KeyStore store = KeyStore.getInstance(new File(keystore), storePassword);
      for (String alias : Collections.list(store.aliases())) {
        if (key == null && store.isKeyEntry(alias) && (keyalias == null || keyalias.equals(alias))) {
          key = (PrivateKey) store.getKey(alias, keyPassword == null ? storePassword : keyPassword.toCharArray());
          chain = store.getCertificateChain(alias);
        }
      }
    } catch (IOException | GeneralSecurityException e) {
      throw new PDFException("The keystore " + keystore + " could not be opened: " + e.getMessage(), e);
    }
    if (key == null) {
      throw new PDFException("The keystore " + keystore + " holds no key " + (keyalias == null ? "" : keyalias));
    }
    try {
      PDSignatureField field = signatureField(doc, fieldName);
      if (field == null) {
        field = addSignatureField(doc, fieldName, position, width, height, pages);
      } else if (field.getValue() != null) {
        throw new PDFException("The signature field " + fieldName + " is already signed.");
      }
      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
      signature.setName(commonName(((X509Certificate) chain[0]).getSubjectX500Principal().getName()));
      signature.setSignDate(Calendar.getInstance());
      field.getCOSObject().setItem(COSName.V, signature);
      if (author) {
        COSDictionary params = new COSDictionary();
        params.setItem(COSName.TYPE, COSName.TRANSFORM_PARAMS);
        params.setInt(COSName.P, 2);
        params.setName(COSName.V, "1.2");
        COSDictionary reference = new COSDictionary();
        reference.setItem(COSName.TYPE, COSName.SIG_REF);
        reference.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
        reference.setItem(COSName.TRANSFORM_PARAMS, params);
        signature.getCOSObject().setItem(COSName.REFERENCE, new COSArray(List.of(reference)));
        COSDictionary perms = new COSDictionary();
        perms.setItem(COSName.DOCMDP, signature);
        doc.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
      }
      PDAnnotationWidget widget = field.getWidgets().get(0);
      PDRectangle rect = widget.getRectangle();
      PrivateKey signingKey = key;
      List<Certificate> certs = Arrays.asList(chain);
      try (SignatureOptions options = new SignatureOptions()) {
        options.setPage(widget.getPage() == null ? 0 : doc.getPages().indexOf(widget.getPage()));
        doc.addSignature(signature, content -> cms(content, signingKey, certs), options);
        if (rect != null && rect.getWidth() > 0) {
          widget.setRectangle(rect);
          appearance(doc, widget, "Digitally signed by " + signature.getName(), date(signature.getSignDate(), false));
        }
        return saveIncremental(doc, destination, password, "SIGN");
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("SIGN", e);
    }
  }

  private static byte[] cms(InputStream content, PrivateKey key, List<Certificate> chain) throws IOException {
    try {
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
          .build()).build(new JcaContentSignerBuilder(algorithm).build(key), (X509Certificate) chain.get(0)));
      generator.addCertificates(new JcaCertStore(chain));
      return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
    } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
      throw new IOException("The signature could not be made: " + e.getMessage(), e);
    }
  }

  public PDFDocument createSignatureField(Object source, String destination, String password, String fieldName,
      int[] position, double width, double height, String pages) {
    PDFDocument doc = open(source, password);
    if (signatureField(doc, fieldName) != null) {
      throw new PDFException("The document already has a field named " + fieldName + ".");
    }
    try {
      addSignatureField(doc, fieldName, position, width, height, pages);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("CREATESIGNATUREFIELD", e);
    }
    return saveIncremental(doc, destination, password, "CREATESIGNATUREFIELD");
  }

  public PDFDocument unsignDocument(Object source, String destination, String password, boolean unsignAll,
      String fieldName) {
    PDFDocument doc = open(source, password);
    if (!unsignAll && signatureField(doc, fieldName) == null) {
      throw new PDFException("UNSIGN needs unsignall or the signaturefieldname of a signature field.");
    }
    COSDictionary perms = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
    try {
      for (PDSignatureField field : doc.getSignatureFields()) {
        if (field.getValue() != null && (unsignAll || field.getFullyQualifiedName().equals(fieldName))) {
          if (perms != null && perms.getDictionaryObject(COSName.DOCMDP) == field.getValue().getCOSObject()) {
            perms.removeItem(COSName.DOCMDP);
            perms.setNeedToBeUpdated(true);
          }
          field.getCOSObject().removeItem(COSName.V);
          appearance(doc, field.getWidgets().get(0));
        }
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("UNSIGN", e);
    }
    return saveIncremental(doc, destination, password, "UNSIGN");
  }

  /** Per signed field: Unchanged (its bytes match it), CoversDocument (nothing appended), Valid, Signer, ... */
  public Struct validateSignatures(Object source, String password) {
    PDFDocument doc = open(source, password);
    byte[] pdf = doc.getOriginalBytes();
    COSDictionary perms = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
    Struct result = new Struct();
    for (PDSignatureField field : doc.getSignatureFields()) {
      PDSignature signature = field.getSignature();
      if (signature == null) {
        continue;
      }
      Struct entry = new Struct();
      entry.put("Unchanged", false);
      entry.put("Signer", text(signature.getName()));
      try {
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
            new ByteArrayInputStream(signature.getContents()));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert =
            (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        entry.put("Signer", commonName(cert.getSubject().toString()));
        entry.put("Unchanged", signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
      } catch (Exception e) {
        // a signature that cannot be checked counts as changed
      }
      int[] range = signature.getByteRange();
      entry.put("CoversDocument", range.length == 4 && range[0] == 0 && range[2] + range[3] == pdf.length);
      entry.put("Valid", (Boolean) entry.get("Unchanged") && (Boolean) entry.get("CoversDocument"));
      entry.put("SignDate", date(signature.getSignDate(), false));
      entry.put("Certifying", perms != null && perms.getDictionaryObject(COSName.DOCMDP) == signature.getCOSObject());
      result.put(field.getFullyQualifiedName(), entry);
    }
    return result;
  }

  public QueryTable readSignatures(Object source, String password) {
    PDFDocument doc = open(source, password);
    QueryTable table = new QueryTable(new String[] {"Name", "Page", "X", "Y", "Width", "Height", "Signed", "Signer"});
    for (PDSignatureField field : doc.getSignatureFields()) {
      PDAnnotationWidget widget = field.getWidgets().get(0);
      PDRectangle r = widget.getRectangle();
      PDSignature signature = field.getSignature();
      table.addRow(new Object[] {field.getFullyQualifiedName(),
          widget.getPage() == null ? 0 : doc.getPages().indexOf(widget.getPage()) + 1, r.getLowerLeftX(),
          r.getLowerLeftY(), r.getWidth(), r.getHeight(), signature != null,
          signature == null ? "" : text(signature.getName())});
    }
    return table;
  }

  /** The signature field named name, or null; another kind of field is an error. */
  private static PDSignatureField signatureField(PDFDocument doc, String name) {
    PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
    PDField field = name == null || form == null ? null : form.getField(name);
    if (field != null && !(field instanceof PDSignatureField)) {
      throw new PDFException("The field " + name + " is not a signature field.");
    }
    return (PDSignatureField) field;
  }

  /** A new empty signature field at position (width x height, 150 x 50 by default) on the page given. */
  private static PDSignatureField addSignatureField(PDFDocument doc, String name, int[] position, double width,
      double height, String pages) throws IOException {
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    PDAcroForm form = catalog.getAcroForm(null);
    if (form == null) {
      catalog.setAcroForm(form = new PDAcroForm(doc));
      catalog.getCOSObject().setNeedToBeUpdated(true);
    }
    PDSignatureField field = new PDSignatureField(form);
    if (name != null) {
      field.setPartialName(name);
    }
    PDPage page = doc.getPage(parsePages(pages == null ? "1" : pages, doc.getNumberOfPages()).get(0) - 1);
    PDAnnotationWidget widget = field.getWidgets().get(0);
    widget.setRectangle(position == null ? new PDRectangle(0, 0) : new PDRectangle(position[0], position[1],
        (float) (width < 0 ? 150 : width), (float) (height < 0 ? 50 : height)));
    widget.setPage(page);
    widget.setPrinted(true);
    appearance(doc, widget);
    List<PDAnnotation> annotations = page.getAnnotations();
    annotations.add(widget);
    page.setAnnotations(annotations);
    page.getCOSObject().setNeedToBeUpdated(true);
    List<PDField> fields = new ArrayList<PDField>(form.getFields());
    fields.add(field);
    form.setFields(fields);
    form.getCOSObject().setNeedToBeUpdated(true);
    return field;
  }

  /** Gives the widget an appearance of its size showing the lines (none: an empty one). */
  private static void appearance(PDFDocument doc, PDAnnotationWidget widget, String... lines) throws IOException {
    PDRectangle rect = widget.getRectangle();
    PDAppearanceStream stream = new PDAppearanceStream(doc);
    stream.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
    stream.setResources(new PDResources());
    float size = Math.min(10, rect.getHeight() / (lines.length + 1));
    try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
      for (int i = 0; i < lines.length; i++) {
        cs.beginText();
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), size);
        cs.newLineAtOffset(2, rect.getHeight() - (i + 1) * size * 1.2f);
        cs.showText(lines[i]);
        cs.endText();
      }
    }
    PDAppearanceDictionary ap = new PDAppearanceDictionary();
    ap.setNormalAppearance(stream);
    widget.setAppearance(ap);
    widget.getCOSObject().setNeedToBeUpdated(true);
  }

  private static String commonName(String dn) {
    for (String part : dn.split(",")) {
      if (part.trim().startsWith("CN=")) {
        return part.trim().substring(3);
      }
    }
    return dn;
  }

  private PDFDocument saveIncremental(PDFDocument doc, String destination, String password, String action) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      doc.saveIncremental(out);
      return store(out.toByteArray(), destination, password);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException(action, e);
    }
  }
}
