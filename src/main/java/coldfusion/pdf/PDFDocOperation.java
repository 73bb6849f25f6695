/*
 * Carries out the cfpdf and PDF-service actions on documents opened through PDFDocHandler. open
 * turns a path, byte[], wrapper or document into a PDFDocument and maps read failures to errors a
 * page author can read. Each action edits the document with PDFBox, then finish or saveIncremental
 * writes the bytes to the destination when one is given. parsePages turns the pages attribute into
 * sorted 1-based numbers, which many actions loop over. Apart from the handler, the class holds no
 * state. PDFBox and toolkit errors are wrapped in PDFException subclasses named after the action.
 */
package coldfusion.pdf;

import coldfusion.image.Image;
import coldfusion.pdf.core.PDFException;
import coldfusion.pdf.customfilters.JBIG2CustomFilter;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.Utils;

import com.adobe.internal.ddxm.Executive;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.services.redaction.impl.WordMatchingCriteria;

import jakarta.servlet.jsp.PageContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.transform.TransformerException;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.MoveText;
import org.apache.pdfbox.contentstream.operator.text.MoveTextSetLeading;
import org.apache.pdfbox.contentstream.operator.text.NextLine;
import org.apache.pdfbox.contentstream.operator.text.SetCharSpacing;
import org.apache.pdfbox.contentstream.operator.text.SetFontAndSize;
import org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling;
import org.apache.pdfbox.contentstream.operator.text.SetTextLeading;
import org.apache.pdfbox.contentstream.operator.text.SetTextRise;
import org.apache.pdfbox.contentstream.operator.text.SetWordSpacing;
import org.apache.pdfbox.contentstream.operator.text.ShowText;
import org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLine;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.preflight.PreflightDocument;
import org.apache.pdfbox.preflight.ValidationResult;
import org.apache.pdfbox.preflight.parser.PreflightParser;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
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

  /**
   * Opens and serializes documents, draws headers, footers and watermarks, and builds security
   * locks for this object's actions.
   */
  private final PDFDocHandler pdfDocHandler = new PDFDocHandler();

  public PDFDocHandler getPdfDocHandler() {
    return pdfDocHandler;
  }

  public PDFDocument read(String password, Object source) {
    // Same as open, so a failure surfaces as a PDFException rather than as a toolkit exception.
    return open(source, password);
  }

  /** Reads a PDF file, for callers that handle the toolkit's errors themselves. */
  public PDFDocument readFile(String fileName, String password)
      throws IOException, com.adobe.internal.pdftoolkit.core.exceptions.PDFException {
    // Unlike read, this lets the toolkit's checked exceptions pass through to the caller.
    return pdfDocHandler.readInternal(password, fileName, true, false);
  }

  public Object getSourceAsByte(PDFDocWrapper source, String password)
      throws com.adobe.internal.pdftoolkit.core.exceptions.PDFException, IOException {
    // The password is not used: the wrapper's document is already open, so it is only serialized
    // with default full-save options.
    return pdfDocHandler.writeDocument(source.getDoc(), null);
  }

  public Struct getInfo(Object source, String password, boolean utc) {
    PDFDocument doc = open(source, password);
    PDDocumentInformation info = doc.getDocumentInformation();
    Struct result = new Struct();
    // A missing entry becomes an empty string, so every standard key is present in the result.
    result.put("Title", text(info.getTitle()));
    result.put("Author", text(info.getAuthor()));
    result.put("Subject", text(info.getSubject()));
    result.put("Keywords", text(info.getKeywords()));
    result.put("Creator", text(info.getCreator()));
    result.put("Producer", text(info.getProducer()));
    result.put("Trapped", text(info.getTrapped()));
    result.put("Created", date(info.getCreationDate(), utc));
    result.put("Modified", date(info.getModificationDate(), utc));
    // Custom Info keys are added as well. A key matching one set above is skipped, and so are the
    // raw date keys, because Created and Modified already hold them formatted.
    for (String key : info.getMetadataKeys()) {
      if (!result.containsKey(key) && !"CreationDate".equals(key) && !"ModDate".equals(key)) {
        result.put(key, text(info.getCustomMetadataValue(key)));
      }
    }
    result.put("TotalPages", doc.getNumberOfPages());
    // The version as text, for example "1.7".
    result.put("Version", String.valueOf(doc.getVersion()));
    result.put("Language", text(doc.getDocumentCatalog().getLanguage()));
    // FileName is set only for a path source. A byte[] or document source has none.
    if (source instanceof String) {
      result.put("FileName", new File((String) source).getName());
    }
    PDEncryption encryption = doc.getEncryption();
    // For example "Password Security (128-bit AES)"; isAES chooses between AES and RC4.
    result.put("Encryption", encryption == null ? "No Security"
        : "Password Security (" + encryption.getLength() + "-bit " + (isAES(encryption) ? "AES" : "RC4") + ")");
    // These are the permissions PDFBox grants to whoever opened the document with the given
    // password.
    AccessPermission ap = doc.getCurrentAccessPermission();
    result.put("Printing", allowed(ap.canPrint()));
    result.put("Copying", allowed(ap.canExtractContent()));
    result.put("ChangingDocument", allowed(ap.canModify()));
    result.put("Commenting", allowed(ap.canModifyAnnotations()));
    result.put("FillingForm", allowed(ap.canFillInForm()));
    result.put("DocumentAssembly", allowed(ap.canAssembleDocument()));
    result.put("ScreenReaders", allowed(ap.canExtractForAccessibility()));
    Array sizes = new Array();
    // One entry per page, in order, with the media box size in points and the /Rotate value. The
    // crop box is not used.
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

  public PDFDocument setInfo(String destination, Object source, String password, Struct info) {
    PDFDocument doc = open(source, password);
    PDDocumentInformation docInfo = doc.getDocumentInformation();
    for (Map.Entry<String, Object> entry : info.entrySet()) {
      // A null value is passed on to the setters, which in PDFBox remove that entry.
      String value = entry.getValue() == null ? null : String.valueOf(entry.getValue());
      // The standard fields match their keys without regard to case. Any other key is stored as
      // custom metadata under its own spelling.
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
    // The modification date is always reset to now, even when the call sets only custom keys.
    docInfo.setModificationDate(Calendar.getInstance());
    return finish(doc, destination, "SETINFO");
  }

  public PDFDocument deletePage(String destination, Object source, String pages, String password) {
    // This is checked before the document is opened, so a missing pages attribute fails fast.
    if (pages == null) {
      throw new PDFException.NoPageException("DELETEPAGES");
    }
    PDFDocument doc = open(source, password);
    List<Integer> doomed = parsePages(pages, doc.getNumberOfPages());
    // Pages are removed from the highest number down, so earlier removals do not shift the indexes
    // still to come. parsePages returns them sorted, so pages 2,5 remove index 4 and then index 1.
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
    // A null lock, which encrypt NONE gives, flags the document so that the save drops all its
    // existing security.
    SecurityLock lock = pdfDocHandler.getPdfDocSecurityHandler().encrypt(doc, newOwnerPassword, newUserPassword,
        encrypt, permissions, true);
    if (lock == null) {
      doc.setAllSecurityToBeRemoved(true);
    }
    try {
      // The save options carry the lock when there is one; otherwise the default full save is
      // used.
      byte[] bytes = pdfDocHandler.writeDocument(doc, lock == null ? null : PDFSaveFullOptions.newInstance(lock));
      // Reopening needs a password the new file accepts: the new owner password, else the new user
      // password, and none when there is no lock.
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
          // Appearances are rebuilt first so each field shows its current value before flatten
          // turns the appearances into page content.
          form.refreshAppearances();
          form.flatten();
        }
      }
      if (encodeAll) {
        // Walks the whole object graph from the trailer. The seen set stops cycles such as the
        // pages' /Parent links.
        encodeStreams(doc.getDocument().getTrailer(), new HashSet<COSBase>());
      }
      if (version != null) {
        float v = Float.parseFloat(version);
        // Both the header version and the catalog's /Version are set, because a reader takes the
        // later of the two. /Version exists only from PDF 1.4 on, so below that it is removed;
        // otherwise an older /Version could outrank a 1.3 header.
        doc.getDocument().setVersion(v);
        if (v >= 1.4f) {
          doc.getDocumentCatalog().setVersion(version);
        } else {
          doc.getDocumentCatalog().getCOSObject().removeItem(COSName.VERSION);
        }
      }
      if ("INCREMENTAL".equalsIgnoreCase(saveOption)) {
        // Flags the catalog so the incremental save writes it, carrying the version and any other
        // catalog changes.
        doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
        return saveIncremental(doc, destination, password, "WRITE");
      }
      return finish(doc, destination, "WRITE");
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("WRITE", e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  /** Opens a source, turning the toolkit's errors into ones a page author can read. */
  PDFDocument open(Object source, String password) {
    try {
      // Passes handleEncryption true and createXref false; the PDFBox-based reader ignores both.
      return pdfDocHandler.readInternal(password, source, true, false);
    } catch (PDFSecurityException e) {
      // This more specific case is caught first, so a wrong or missing password is not reported as
      // "not a PDF".
      throw new PDFException.PDFInvalidPassword();
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      // A source that is not a path is named "variable" in the message.
      throw new PDFException.NotAPDFException(source instanceof String ? (String) source : "variable", e);
    }
  }

  /** Flate encodes every stream reachable from base that has no filter yet. */
  private static void encodeStreams(COSBase base, Set<COSBase> seen) throws IOException {
    if (base instanceof COSObject) {
      // The indirect reference is resolved before its type is tested. The seen set holds resolved
      // objects, so an object shared by several parents is visited once.
      base = ((COSObject) base).getObject();
    }
    if (base == null || !seen.add(base)) {
      return;
    }
    // Only streams with no /Filter are changed: their decoded bytes are read and written back
    // through a Flate filter, which also sets /Filter. A stream that has any filter stays as it
    // is.
    if (base instanceof COSStream && !((COSStream) base).containsKey(COSName.FILTER)) {
      COSStream stream = (COSStream) base;
      byte[] data = stream.createInputStream().readAllBytes();
      try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
        out.write(data);
      }
    }
    // A stream is also a dictionary, so its entries, such as a form's /Resources, are walked too.
    if (base instanceof COSDictionary) {
      for (COSBase value : ((COSDictionary) base).getValues()) {
        encodeStreams(value, seen);
      }
    } else if (base instanceof COSArray) {
      for (COSBase value : (COSArray) base) {
        encodeStreams(value, seen);
      }
    }
  }

  /** Writes the document to destination when one is given, and returns it. */
  PDFDocument finish(PDFDocument doc, String destination, String action) {
    if (destination == null) {
      // With no destination nothing is written; the caller gets the edited document in memory.
      return doc;
    }
    try {
      // Files.write creates the destination or truncates an existing file before writing the full
      // save.
      Files.write(new File(destination).toPath(), pdfDocHandler.writeDocument(doc, null));
      return doc;
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.PDFOperationException(action, e);
    }
  }

  /** Writes saved bytes to destination when given, and returns them reopened. */
  private PDFDocument store(byte[] bytes, String destination, String password) throws IOException {
    if (destination != null) {
      // The file gets exactly the saved bytes, whatever the document later reopened from them
      // holds.
      Files.write(new File(destination).toPath(), bytes);
    }
    // The saved bytes are reopened, so the returned document matches what was written, including
    // new encryption.
    return open(bytes, password);
  }

  /**
   * 1-based page numbers in order, without repeats, from "*" (all), "2", "1,3-5" or "4-" (to the
   * last page); null means all pages.
   */
  static List<Integer> parsePages(String pages, int numPages) {
    // The TreeSet sorts the pages and removes repeats, so "3,1-2,2" gives [1, 2, 3].
    TreeSet<Integer> result = new TreeSet<Integer>();
    if (pages == null || "*".equals(pages.trim())) {
      // "*" or null becomes "1-n". A document with no pages gives "1-0", which fails the from > to
      // check below.
      pages = "1-" + numPages;
    }
    try {
      for (String part : pages.split(",")) {
        // The -1 limit keeps a trailing empty piece, so "4-" splits into ["4", ""]. The empty end
        // then means the last page, which for 6 pages gives 4, 5, 6.
        String[] range = part.trim().split("-", -1);
        int from = Integer.parseInt(range[0].trim());
        int to = range.length == 1 ? from : range[1].trim().isEmpty() ? numPages : Integer.parseInt(range[1].trim());
        // Rejects "1-2-3", page 0, pages past the end and reversed ranges such as "5-2". A leading
        // "-3" has an empty start, which fails parseInt and is caught below.
        if (range.length > 2 || from < 1 || to > numPages || from > to) {
          throw new PDFException.InvalidPageException(pages, numPages);
        }
        for (int p = from; p <= to; p++) {
          result.add(p);
        }
      }
    } catch (NumberFormatException e) {
      // Any non-number, such as "a" or "", reports the whole pages string as invalid.
      throw new PDFException.InvalidPageException(pages, numPages);
    }
    return new ArrayList<Integer>(result);
  }

  private static boolean isAES(PDEncryption encryption) {
    COSName method = encryption.getStdCryptFilterDictionary() == null ? null
        : encryption.getStdCryptFilterDictionary().getCryptFilterMethod();
    // Version 5 (AES-256) is always AES. Otherwise the standard crypt filter's method decides, and
    // a document without one counts as RC4.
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
    // With utc the time is formatted in UTC with a trailing Z; otherwise it uses the server's
    // default zone with no zone marker.
    SimpleDateFormat format = new SimpleDateFormat(utc ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd HH:mm:ss");
    format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
    return format.format(calendar.getTime());
  }

  /** Appends each source (a file list, one file with pages, a byte[] or a document) to pdfdoc. */
  public PDFDocument merge(String destination, PDFDocument pdfdoc, Object source, String password, String pages,
      boolean keepBookmark) {
    // An Object[] is merged element by element with null entries skipped; any other source is
    // treated as one element. pdfdoc may start null: the first append then returns its own copy,
    // and later sources are appended to it.
    for (Object one : source instanceof Object[] ? (Object[]) source : new Object[] {source}) {
      pdfdoc = one == null ? pdfdoc : append(pdfdoc, one, password, pages, keepBookmark);
    }
    return finish(pdfdoc, destination, "MERGE");
  }

  /** Merges the files of directory in order, skipping a file that fails unless stopOnError. */
  public PDFDocument merge(String destination, PDFDocument pdfdoc, File directory, String order, boolean ascending,
      String password, boolean keepBookmark, boolean stopOnError, String pages) {
    // Only regular files are merged, sorted by name or by modification time; subdirectories are
    // skipped.
    for (File file : sortedFiles(directory, order, ascending)) {
      try {
        pdfdoc = append(pdfdoc, file.getPath(), password, pages, keepBookmark);
      } catch (PDFException e) {
        if (stopOnError) {
          throw e;
        }
      }
    }
    // Still null here means no file in the directory could be merged.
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
    // A new document, closed once its bytes are saved; store then reopens it from those bytes.
    try (PDDocument doc = new PDDocument()) {
      // A blank page serves as the portfolio's cover.
      doc.addPage(new PDPage());
      Map<String, PDComplexFileSpecification> files = new TreeMap<String, PDComplexFileSpecification>();
      COSDictionary schema = new COSDictionary();
      for (Object o : portfolio) {
        PDFDocWrapper entry = (PDFDocWrapper) o;
        String name = new File(entry.getCalledSource()).getName();
        // Names are keys of the name tree and must be unique, so a clash is prefixed with "1_"
        // until it is free: a.pdf, 1_a.pdf, 1_1_a.pdf.
        while (files.containsKey(name)) {
          name = "1_" + name;
        }
        // A wrapper holding an open document is serialized. Otherwise its source is read as a file
        // path.
        byte[] data = entry.getDoc() != null ? pdfDocHandler.writeDocument(entry.getDoc(), null)
            : Files.readAllBytes(new File((String) entry.getSource()).toPath());
        PDEmbeddedFile file = new PDEmbeddedFile(doc, new ByteArrayInputStream(data));
        file.setSize(data.length);
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        spec.setFile(name);
        spec.setFileUnicode(name);
        spec.setEmbeddedFile(file);
        COSDictionary item = new COSDictionary();
        // Each attributecollection entry becomes a string value of the file's collection item and
        // a string (/S) field of the schema named by its key. Entries with the same key write the
        // same schema field.
        for (Object a : entry.getArgs() == null ? List.of() : entry.getArgs().entrySet()) {
          String key = String.valueOf(((Map.Entry) a).getKey());
          item.setString(key, String.valueOf(((Map.Entry) a).getValue()));
          COSDictionary field = new COSDictionary();
          field.setItem(COSName.SUBTYPE, COSName.S);
          field.setString(COSName.N, key);
          schema.setItem(key, field);
          // A "description" attribute also becomes the description of the file specification.
          if ("description".equalsIgnoreCase(key)) {
            spec.setFileDescription(item.getString(key));
          }
        }
        spec.getCOSObject().setItem(COSName.CI, item);
        files.put(name, spec);
      }
      PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
      // The TreeMap supplies the names in sorted order, as a name tree's /Names array needs.
      tree.setNames(files);
      PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
      names.setEmbeddedFiles(tree);
      doc.getDocumentCatalog().setNames(names);
      COSDictionary collection = new COSDictionary();
      collection.setItem(COSName.SCHEMA, schema);
      // /View D opens the collection in details mode, as a list of the files with their fields.
      collection.setName(COSName.VIEW, "D");
      doc.getDocumentCatalog().getCOSObject().setItem(COSName.COLLECTION, collection);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      doc.save(out);
      // No password is given, because the portfolio is saved unencrypted.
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
        // A document or wrapper source is copied by a save and reopen, so the page removal and
        // merge below leave the caller's own object untouched. A path or byte[] source has just
        // been opened fresh.
        doc = open(pdfDocHandler.writeDocument(doc, null), doc.getOpenPassword());
      }
      List<Integer> keep = parsePages(pages, doc.getNumberOfPages());
      // Works from the last page down so removals do not shift the pages still to be checked. For
      // 5 pages keeping 2 and 4, it removes pages 5, 3 and 1.
      for (int i = doc.getNumberOfPages(); i >= 1; i--) {
        if (!keep.contains(i)) {
          doc.removePage(i - 1);
        }
      }
      if (!keepBookmark) {
        // Drops every bookmark of the source, so the merged document gets none from it.
        doc.getDocumentCatalog().setDocumentOutline(null);
      } else if (doc.getDocumentCatalog().getDocumentOutline() != null) {
        keepBookmarksOfPages(doc.getDocumentCatalog().getDocumentOutline(), doc);
      }
      if (target == null) {
        // With no target, this copy becomes the result, flagged to lose its security when saved.
        doc.setAllSecurityToBeRemoved(true);
        return doc;
      }
      // PDFMergerUtility appends the remaining pages and merges the outline, form fields and other
      // catalog parts into the target.
      new PDFMergerUtility().appendDocument(target, doc);
      return target;
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.PDFOperationException("MERGE", e);
    }
  }

  /** Keeps under node only the bookmarks whose page doc still holds (or that have none), with their open state. */
  private static void keepBookmarksOfPages(PDOutlineNode node, PDDocument doc) throws IOException {
    // The open state is read before the children are relinked, because rebuilding the chain
    // changes Count.
    boolean open = node.isNodeOpen();
    List<PDOutlineItem> kept = new ArrayList<PDOutlineItem>();
    for (PDOutlineItem item : node.children()) {
      // A bookmark without a page destination is kept. One pointing to a page no longer in doc is
      // dropped together with all its children.
      PDPage page = item.findDestinationPage(doc);
      if (page == null || doc.getPages().indexOf(page) >= 0) {
        keepBookmarksOfPages(item, doc);
        kept.add(item);
      }
    }
    // The links are rebuilt from scratch: First, Last and Count are cleared and each kept item
    // loses Prev and Next, so addLast chains them anew.
    node.getCOSObject().removeItem(COSName.FIRST);
    node.getCOSObject().removeItem(COSName.LAST);
    node.getCOSObject().removeItem(COSName.COUNT);
    for (PDOutlineItem item : kept) {
      item.getCOSObject().removeItem(COSName.PREV);
      item.getCOSObject().removeItem(COSName.NEXT);
      node.addLast(item);
    }
    if (open && !node.isNodeOpen()) {
      // After relinking, Count may be negative, which marks the node closed. Negating it restores
      // the open state, so -3 becomes 3.
      node.getCOSObject().setInt(COSName.COUNT, -node.getOpenCount());
    }
  }

  private static List<File> sortedFiles(File directory, String order, final boolean ascending) {
    List<File> files = new ArrayList<File>();
    for (File file : directory.listFiles()) {
      if (file.isFile()) {
        files.add(file);
      }
    }
    final boolean byTime = "TIME".equalsIgnoreCase(order);
    Collections.sort(files, new Comparator<File>() {
      @Override
      public int compare(File one, File other) {
        // By TIME the older file comes first when ascending, with the name breaking ties. Any
        // other order compares names only, and case-sensitively, so "B.pdf" sorts before "a.pdf".
        int sign = byTime ? Long.compare(one.lastModified(), other.lastModified()) : 0;
        sign = sign != 0 ? sign : one.getName().compareTo(other.getName());
        // Negating the comparison reverses the order for descending sorts.
        return ascending ? sign : -sign;
      }
    });
    return files;
  }

  /** Removes metadata, JavaScript, actions, attachments and private data; the pages stay. */
  public PDFDocument sanitize(String destination, Object source, String password, boolean overwrite) {
    PDFDocument doc = open(source, password);
    COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
    COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
    if (names != null) {
      // Removes the document-level JavaScript and embedded files name trees.
      names.removeItem(COSName.JAVA_SCRIPT);
      names.removeItem(COSName.EMBEDDED_FILES);
    }
    COSDictionary form = catalog.getCOSDictionary(COSName.ACRO_FORM);
    if (form != null) {
      // The XFA form data and template are removed; the AcroForm fields stay.
      form.removeItem(COSName.XFA);
    }
    // Replaces the Info dictionary with an empty one, so title, author and custom keys all go.
    doc.setDocumentInformation(new PDDocumentInformation());
    // The walk starts at the trailer, so the catalog, pages, annotations and resources are all
    // reached.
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
      // In every dictionary reached, this removes the XMP metadata, private PieceInfo data,
      // additional actions and the open action.
      for (COSName key : new COSName[] {COSName.METADATA, COSName.PIECE_INFO, COSName.AA, COSName.OPEN_ACTION}) {
        dict.removeItem(key);
      }
      COSBase action = dict.getDictionaryObject(COSName.A);
      // An /A entry is removed only when it is an action dictionary (one with /S); an /A of any
      // other kind stays.
      if (action instanceof COSDictionary && ((COSDictionary) action).containsKey(COSName.S)) {
        dict.removeItem(COSName.A);
      }
      COSArray annots = dict.getCOSArray(COSName.ANNOTS);
      // Walks backward so remove(i) does not shift entries not yet checked.
      for (int i = annots == null ? -1 : annots.size() - 1; i >= 0; i--) {
        COSBase annot = annots.getObject(i);
        if (annot instanceof COSDictionary && List.of("FileAttachment", "Sound", "Movie", "Screen", "RichMedia")
            .contains(((COSDictionary) annot).getNameAsString(COSName.SUBTYPE))) {
          annots.remove(i);
        }
      }
      // Wraps the dictionary's values in a temporary array so the array branch below walks them.
      // For a stream this covers its dictionary entries, not its data.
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
          // Only markup annotations are exported; links, widgets and popups are skipped.
          if (a instanceof PDAnnotationMarkup) {
            PDAnnotationMarkup annot = (PDAnnotationMarkup) a;
            COSDictionary dict = a.getCOSObject();
            // The element name is the subtype in lower case, so Highlight becomes highlight and
            // FreeText becomes freetext.
            String type = a.getSubtype().toLowerCase();
            float[] c = dict.getCOSArray(COSName.C) == null ? null : dict.getCOSArray(COSName.C).toFloatArray();
            float[] l = dict.getCOSArray(COSName.L) == null ? null : dict.getCOSArray(COSName.L).toFloatArray();
            // The page is 0-based, and importComment reads it back as such. An RGB /C of three
            // parts becomes #rrggbb: [1, 0.5, 0] gives #ff7f00. Other colour spaces are left out.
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
            // /Vertices, which polygons and polylines have, is written as comma-separated numbers.
            // Each path of an ink annotation's /InkList becomes a gesture element.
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
      // exportTo is resolved to a full path, and the file is created or replaced with the UTF-8
      // bytes.
      Files.write(new File(Utils.getFileFullPath(exportTo, pc, true)).toPath(),
          xml.append("</annots></xfdf>\n").toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("EXPORT", e);
    }
  }

  private static String attr(String name, String value) {
    // A null or empty value gives no attribute at all, so missing entries leave no empty
    // attributes.
    return value == null || value.isEmpty() ? "" : " " + name + "=\"" + escape(value) + "\"";
  }

  private static String numbers(COSBase array) {
    // Arrays.toString gives "[1.0, 2.0]", and the brackets and spaces are stripped to "1.0,2.0". A
    // non-array gives null, which callers drop.
    String text = array instanceof COSArray ? Arrays.toString(((COSArray) array).toFloatArray()) : null;
    return text == null ? null : text.substring(1, text.length() - 1).replace(" ", "");
  }

  private static String escape(String text) {
    // & is replaced first, so the entities added afterwards are not escaped a second time.
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  /** Writes the XMP packet (made from the Info when there is none) to exportTo. */
  public void exportMetadata(Object source, String exportTo, String password, boolean overwrite, PageContext pc) {
    PDFDocument doc = open(source, password);
    try {
      PDMetadata metadata = doc.getDocumentCatalog().getMetadata();
      ByteArrayOutputStream xmp = new ByteArrayOutputStream();
      if (metadata != null) {
        // An existing XMP packet is copied byte for byte.
        xmp.writeBytes(metadata.toByteArray());
      } else {
        // The true flag writes the xpacket wrapper around the packet built from Info.
        new XmpSerializer().serialize(xmpFromInfo(doc.getDocumentInformation()), xmp, true);
      }
      Files.write(new File(Utils.getFileFullPath(exportTo, pc, true)).toPath(), xmp.toByteArray());
    } catch (IOException | TransformerException e) {
      throw new PDFException.PDFOperationException("EXPORT", e);
    }
  }

  /** XMP holding the Info's title, author and subject as Dublin Core. */
  private static XMPMetadata xmpFromInfo(PDDocumentInformation info) {
    XMPMetadata xmp = XMPMetadata.createXMPMetadata();
    DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
    if (info.getTitle() != null) {
      dc.setTitle(info.getTitle());
    }
    if (info.getAuthor() != null) {
      dc.addCreator(info.getAuthor());
    }
    if (info.getSubject() != null) {
      // A null language makes the subject the default (x-default) description.
      dc.addDescription(null, info.getSubject());
    }
    return xmp;
  }

  /** Adds the comments of an XFDF file to their pages, each replacing a comment of the same name. */
  public PDFDocument importComment(Object source, String importFrom, String destination, String password,
      boolean overwrite, PageContext pc) {
    PDFDocument doc = open(source, password);
    // The XFDF is parsed into PDFBox's FDF model; its annotations carry their page numbers.
    try (FDFDocument fdf = Loader.loadXFDF(importFile(importFrom, pc))) {
      List<FDFAnnotation> annots = fdf.getCatalog().getFDF().getAnnotations();
      for (FDFAnnotation imported : annots == null ? new ArrayList<FDFAnnotation>() : annots) {
        // The page is 0-based, as exportComment writes it. An out-of-range page fails with the
        // 1-based number.
        int p = imported.getPage();
        if (p < 0 || p >= doc.getNumberOfPages()) {
          throw new PDFException.InvalidPageException("" + (p + 1), doc.getNumberOfPages());
        }
        // /Page is an FDF entry, not an annotation key, so it is removed before the dictionary
        // becomes the page annotation.
        imported.getCOSObject().removeItem(COSName.PAGE);
        PDAnnotation annot = PDAnnotation.createAnnotation(imported.getCOSObject());
        List<PDAnnotation> list = new ArrayList<>();
        String name = annot.getAnnotationName();
        for (PDAnnotation existing : doc.getPage(p).getAnnotations()) {
          // Existing annotations are kept except one with the same non-empty name, which the
          // import replaces. An unnamed import is simply added.
          if (name == null || name.isEmpty() || !name.equals(existing.getAnnotationName())) {
            list.add(existing);
          }
        }
        annot.setPage(doc.getPage(p));
        // Builds appearance streams for the types PDFBox knows, so a viewer can show the comment
        // as it is.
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
      // Lenient parsing accepts packets with unknown or nonconforming properties.
      parser.setStrictParsing(false);
      DublinCoreSchema dc = parser.parse(xmp).getDublinCoreSchema();
      PDMetadata metadata = new PDMetadata(doc);
      // The packet is stored as given; the parsed copy serves only to read its Dublin Core values.
      metadata.importXMPMetadata(xmp);
      doc.getDocumentCatalog().setMetadata(metadata);
      PDDocumentInformation info = doc.getDocumentInformation();
      if (dc != null) {
        // Each Info field is overwritten only when the XMP holds a value for it. Several creators
        // join as "A, B".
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
    // A missing path or a directory fails with the resolved path in the message.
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
    // Only "yes" or "true" extract the files, in any case; any other value only lists them.
    boolean write = "yes".equalsIgnoreCase(extract) || "true".equalsIgnoreCase(extract);
    if (write && destination == null) {
      throw new PDFException.MissingAttributeException("destination", "CFPDF", "GETATTACHMENTS");
    }
    Struct result = new Struct();
    Map<String, PDComplexFileSpecification> files = new TreeMap<>();
    try {
      PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
      // Flattens the embedded files name tree, however deep, into a map sorted by name.
      collect(names == null ? null : names.getEmbeddedFiles(), files);
      for (Map.Entry<String, PDComplexFileSpecification> entry : files.entrySet()) {
        PDComplexFileSpecification fs = entry.getValue();
        // Prefers the stream under /UF, else the one under /F. A specification with neither gives
        // size 0 and an empty mimetype.
        PDEmbeddedFile ef = fs.getEmbeddedFileUnicode() != null ? fs.getEmbeddedFileUnicode() : fs.getEmbeddedFile();
        COSBase f = fs.getCOSObject().getDictionaryObject(COSName.F);
        // With an encoding, the raw /F bytes are decoded in that charset, matching how attachDoc
        // writes them. Otherwise PDFBox picks the name.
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
          // Only the last part of the stored name is used, so "dir/x.txt" is written as x.txt in
          // destination. mkdirs creates destination when it is missing.
          File target = new File(destination, new File(fileName).getName());
          target.getParentFile().mkdirs();
          Files.write(target.toPath(), data);
          attachment.put("path", target.getPath());
        }
        // Keyed by file name, two attachments sharing one keep only the later in tree-name order.
        result.put("filename".equalsIgnoreCase(nameKeys) ? fileName : entry.getKey(), attachment);
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("GETATTACHMENTS", e);
    }
    return result;
  }

  private static void collect(PDNameTreeNode<PDComplexFileSpecification> node,
      Map<String, PDComplexFileSpecification> files) throws IOException {
    // Names of leaves and of intermediate nodes both go into files. A name seen twice keeps the
    // later specification.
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
      // Existing attachments are read first so the rebuilt tree keeps them. A new file with a name
      // already present replaces the old entry.
      collect(names.getEmbeddedFiles(), files);
      for (AttachmentObject param : params) {
        File file = new File(Utils.getFileFullPath(param.getSource(), pc, true));
        if (!file.isFile()) {
          throw new PDFFileNotFoundException("source", file.getPath(), "CFPDFPARAM");
        }
        // The param's filename, else the source file's own name.
        String fileName = param.getFilename() != null ? param.getFilename() : file.getName();
        PDEmbeddedFile ef = new PDEmbeddedFile(doc, Files.newInputStream(file.toPath()));
        // Without a mimetype the platform probes one from the file, and that probe may return
        // null.
        ef.setSubtype(param.getMimetype() != null ? param.getMimetype() : Files.probeContentType(file.toPath()));
        ef.setSize((int) file.length());
        ef.setModDate(Calendar.getInstance());
        PDComplexFileSpecification fs = new PDComplexFileSpecification();
        // /F holds the name's bytes in the param's encoding, and /UF holds the Unicode name.
        fs.getCOSObject().setItem(COSName.F, new COSString(fileName.getBytes(param.getEncoding())));
        fs.setFileUnicode(fileName);
        fs.setFileDescription(param.getDescription());
        fs.setEmbeddedFile(ef);
        // The /F and /UF entries of /EF point at the same stream.
        fs.setEmbeddedFileUnicode(ef);
        files.put(fileName, fs);
      }
      PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
      tree.setNames(files);
      // The new tree replaces the old one and holds every name in one leaf, sorted by the TreeMap.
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
        // Each param marks its own pages, so params with different pages mark different areas.
        for (int p : parsePages(param.getPages(), doc.getNumberOfPages())) {
          PDPage page = doc.getPage(p - 1);
          List<Rectangle2D> areas = new ArrayList<>();
          // Only the first posCoordinate rows are used. Each is normalized so either corner order
          // works: (100,200,50,150) gives x 50, y 150, 50 by 50.
          for (int i = 0; i < param.getPosCoordinate(); i++) {
            int[] c = param.getCoordinate()[i];
            areas.add(new Rectangle2D.Float(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.abs(c[2] - c[0]),
                Math.abs(c[3] - c[1])));
          }
          if (param.getWordstoredact() != null) {
            // A Redactor without areas only records the page's text and glyph boxes for find.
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
            // Redact annotations only mark the areas; redactDoc later removes the text under them.
            annots.add(PDAnnotation.createAnnotation(mark));
          }
          page.setAnnotations(annots);
        }
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("REDACT", e);
    }
    // The marked document goes back to the caller unsaved; redactDoc writes it.
    return doc;
  }

  /** Applies the redaction annotations: the glyphs in their rectangles are removed, the rectangles painted black. */
  public PDFDocument redactDoc(String destination, PDFDocument doc, String password, boolean overwrite) {
    try {
      for (PDPage page : doc.getPages()) {
        // The list is copied so annotations can be removed while the page's own list is iterated.
        List<PDAnnotation> annots = new ArrayList<>(page.getAnnotations());
        List<Rectangle2D> areas = new ArrayList<>();
        for (PDAnnotation annot : page.getAnnotations()) {
          if ("Redact".equals(annot.getSubtype())) {
            PDRectangle r = annot.getRectangle();
            areas.add(new Rectangle2D.Float(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()));
            // Redact marks leave the copy; all other annotations stay.
            annots.remove(annot);
          }
        }
        if (!areas.isEmpty()) {
          Redactor redactor = new Redactor(areas);
          // First the recording pass notes, for each content stream, the text operators that draw
          // glyphs inside the areas; then rewrite replaces them.
          redactor.processPage(page);
          redactor.rewrite(doc, page);
          page.setAnnotations(annots);
          // The final true wraps the page's content in save and restore, so its graphics state
          // cannot move the boxes. No colour is set, so the fill uses the default black.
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
    /**
     * Null puts the engine in text-gathering mode for find; otherwise it is in redaction mode.
     */
    private final List<Rectangle2D> areas;
    /**
     * For each content stream (a page or form dictionary), maps the index of a top-level operator
     * to its glyph list. Only operators that dropped a glyph are stored.
     */
    private final Map<COSBase, Map<Integer, List<Object>>> edits = new HashMap<>();
    /**
     * The stream being run, with a form's stream on top while it is drawn.
     */
    private final Deque<COSBase> streams = new ArrayDeque<>();
    /**
     * Parallel to streams: [0] counts the top-level operators seen in that stream, and [1] is the
     * current depth of processOperator calls.
     */
    private final Deque<int[]> places = new ArrayDeque<>();
    /**
     * text and boxes line up one to one: each character has its glyph box, and each inserted space
     * or newline has null.
     */
    private final StringBuilder text = new StringBuilder();
    private final List<Rectangle2D> boxes = new ArrayList<>();
    /**
     * The glyph list of the top-level operator being run: null at the start of each string, byte[]
     * for each kept code and Float for each removed glyph's gap.
     */
    private List<Object> glyphs;
    /**
     * The bytes of each character code in the current string, used in order by showGlyph.
     */
    private List<byte[]> codes;

    Redactor(List<Rectangle2D> areas) {
      this.areas = areas;
      // Only text, state and XObject operators are registered, so painting operators are skipped.
      // DrawObject makes a form be entered through showForm.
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
      // The page's dictionary keys its edits, and a fresh place starts the operator count at 0.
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
      // A form or transparency group gets its own stream entry and count, since rewrite parses its
      // stream separately. Each use of it starts counting from 0 again.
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
      // Operators such as ' and " run T*, Tw, Tc and Tj through processOperator again. Those
      // nested calls must not count as stream operators, so only depth 0 is counted.
      if (place[1]++ > 0) {
        super.processOperator(operator, operands);
      } else {
        // The outer list is saved: a Do at depth 0 of the page runs a form whose operators set
        // their own lists.
        List<Object> before = glyphs;
        glyphs = new ArrayList<>();
        super.processOperator(operator, operands);
        boolean removed = false;
        for (Object glyph : glyphs) {
          // Float entries are gaps left by removed glyphs; an operator without any needs no
          // rewrite.
          removed |= glyph instanceof Float;
        }
        if (removed) {
          if (!edits.containsKey(streams.peek())) {
            edits.put(streams.peek(), new HashMap<Integer, List<Object>>());
          }
          edits.get(streams.peek()).put(place[0], glyphs);
        }
        // The index advances for every top-level operator, matching the count rewrite makes while
        // parsing.
        place[0]++;
        glyphs = before;
      }
      place[1]--;
    }

    @Override
    protected void showText(byte[] string) throws IOException {
      // The font's own code reader splits the string into codes of one to four bytes, so a
      // two-byte font turns 4 bytes into 2 codes.
      PDFont font = getGraphicsState().getTextState().getFont();
      codes = new ArrayList<>();
      InputStream in = new ByteArrayInputStream(string);
      while (font != null && in.available() > 0) {
        int start = string.length - in.available();
        font.readCode(in);
        codes.add(Arrays.copyOfRange(string, start, string.length - in.available()));
      }
      // A null marks where each string begins, so rewrite can match a TJ array's strings to their
      // glyphs.
      glyphs.add(null);
      super.showText(string);
    }

    @Override
    protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
      // Takes this glyph's bytes, since showGlyph runs once per code in order.
      byte[] bytes = codes.remove(0);
      float w = displacement.getX();
      // The glyph box spans its advance width and one unit of height from -0.2 below the baseline
      // in text space. The rendering matrix maps it to page space.
      Rectangle2D box = trm.createAffineTransform().createTransformedShape(new Rectangle2D.Float(0, -0.2f, w, 1))
          .getBounds2D();
      boolean inArea = false;
      for (int i = 0; areas != null && i < areas.size(); i++) {
        // Only the middle half of the box's width must touch an area, so a glyph grazing the edge
        // stays. For a box at x 100 that is 8 wide, the tested strip runs from 102 to 106.
        inArea |= areas.get(i).intersects(box.getX() + box.getWidth() / 4, box.getY(), box.getWidth() / 2,
            box.getHeight());
      }
      if (areas == null) {
        Rectangle2D last = boxes.isEmpty() ? null : boxes.get(boxes.size() - 1);
        double h = Math.max(box.getHeight(), 1);
        double gap = last == null ? 0 : box.getX() - last.getMaxX();
        // A vertical centre shift of more than half a height starts a new line. A gap of more than
        // a quarter height, or a jump back of more than half, adds a space. With h 10, a gap of 3
        // adds a space and a gap of 2 does not.
        boolean line = last != null && Math.abs(last.getCenterY() - box.getCenterY()) > h / 2;
        if (line || gap > h / 4 || gap < -h / 2) {
          text.append(line ? '\n' : ' ');
          boxes.add(null);
        }
        // Each character of the glyph's Unicode gets the same box; a glyph with no mapping counts
        // as "?".
        for (char ch : (font.toUnicode(code) == null ? "?" : font.toUnicode(code)).toCharArray()) {
          text.append(ch);
          boxes.add(box);
        }
      } else if (inArea) {
        PDTextState state = getGraphicsState().getTextState();
        float size = state.getFontSize();
        // Word spacing applies only to a single-byte code 32, as in PDF text rules.
        float spacing = state.getCharacterSpacing() + (code == 32 && bytes.length == 1 ? state.getWordSpacing() : 0);
        // A TJ number is in thousandths of text space and moves left when positive, so this
        // negative value advances by the glyph's width plus spacing. A 0.5 advance at size 12 with
        // no spacing gives -(6)*1000/12 = -500.
        glyphs.add(size == 0 ? 0f : -(w * size + spacing) * 1000 / size);
      } else {
        glyphs.add(bytes);
      }
    }

    List<Rectangle2D> find(List words, WordMatchingCriteria criteria, boolean ignoreCase) {
      List<Rectangle2D> found = new ArrayList<>();
      String s = text.toString();
      // MATCHPARTIALWORD_MARKWHOLEWORD widens a match to the whole word around it. MARKWHOLEWORD
      // skips matches that sit inside a longer word. Other criteria mark exactly the matched
      // characters.
      boolean whole = criteria == WordMatchingCriteria.MATCHPARTIALWORD_MARKWHOLEWORD;
      for (Object word : words) {
        String w = String.valueOf(word);
        // Every start position is tried, so overlapping matches are all found. An empty word
        // matches nothing.
        for (int i = 0; !w.isEmpty() && i + w.length() <= s.length(); i++) {
          int from = i;
          int to = i + w.length();
          if (!s.regionMatches(ignoreCase, i, w, 0, w.length()) || criteria == WordMatchingCriteria.MARKWHOLEWORD
              && (from > 0 && Character.isLetterOrDigit(s.charAt(from - 1))
              || to < s.length() && Character.isLetterOrDigit(s.charAt(to)))) {
            continue;
          }
          // For example, the word "dact" inside "redaction" widens from positions 2 to 6 out to 0
          // to 9.
          while (whole && from > 0 && Character.isLetterOrDigit(s.charAt(from - 1))) {
            from--;
          }
          while (whole && to < s.length() && Character.isLetterOrDigit(s.charAt(to))) {
            to++;
          }
          Rectangle2D area = null;
          // boxes is index-aligned with text. Separator nulls are skipped, and the match's area is
          // the union of its character boxes, even across lines.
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
        // Page contents are replaced with a new stream; a form's stream is rewritten in place.
        boolean isPage = entry.getKey() == page.getCOSObject();
        List<Object> out = new ArrayList<>();
        List<COSBase> operands = new ArrayList<>();
        int index = 0;
        // A page's contents, however many streams they span, parse as the one sequence processPage
        // counted.
        PDContentStream content = isPage ? page : new PDFormXObject((COSStream) entry.getKey());
        for (Object token : new PDFStreamParser(content).parse()) {
          // index counts operators exactly as processOperator did at depth 0, so it selects the
          // same operator's glyph list.
          List<Object> glyphs = token instanceof Operator ? entry.getValue().get(index++) : null;
          if (!(token instanceof Operator)) {
            operands.add((COSBase) token);
            continue;
          } else if (glyphs == null) {
            out.addAll(operands);
            out.add(token);
          } else {
            String name = ((Operator) token).getName();
            // " sets word and character spacing before it moves. Those operands become explicit Tw
            // and Tc, so the replacement TJ keeps them.
            if ("\"".equals(name)) {
              out.addAll(List.of(operands.get(0), Operator.getOperator("Tw"), operands.get(1),
                  Operator.getOperator("Tc")));
            }
            // ' and " also move to the next line, which T* keeps. Tj and TJ start with T and need
            // no move.
            if (!name.startsWith("T")) {
              out.add(Operator.getOperator("T*"));
            }
            COSBase shown = operands.get(operands.size() - 1);
            COSArray array = new COSArray();
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            int g = 0;
            // A single string (Tj, ' or ") is handled as a one-item array. Numbers in a TJ array
            // are copied unchanged.
            for (COSBase item : shown instanceof COSArray ? (COSArray) shown : new COSArray(List.of(shown))) {
              if (!(item instanceof COSString)) {
                array.add(item);
                continue;
              }
              // glyphs[g] is the null that starts this string, and the loop takes entries until
              // the next null. Kept bytes gather into one string; each removed glyph closes it and
              // adds its gap. The entries null, A, gap, C give [(A) gap (C)].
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
            // Every edited operator becomes a TJ, whatever it was before.
            out.addAll(List.of(array, Operator.getOperator("TJ")));
          }
          operands.clear();
        }
        // Operands left without an operator at the end are kept.
        out.addAll(operands);
        // A form's own stream is overwritten, which changes the form everywhere it is drawn.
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

  /**
   * The text, plain for type STRING, else XML: DocText/TextPerPage/Page pageNumber="n" holding it
   * or, with addQuads, a Word per word with its quad (x,y of upper left, upper right, lower left,
   * lower right). useStructure keeps the content order, else text is sorted by position.
   */
  public String extractText(Object source, String password, String pages, String type, boolean addQuads,
      boolean honourSpaces, boolean useStructure, String charset) {
    PDFDocument doc = open(source, password);
    StringBuilder plain = new StringBuilder();
    // The declared encoding is only text in the header; the caller decides the bytes.
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + (charset == null ? "UTF-8" : charset)
        + "\"?>\n<DocText><TextPerPage>\n");
    try {
      for (int p : parsePages(pages, doc.getNumberOfPages())) {
        StringBuilder words = new StringBuilder();
        // A new stripper is made for each page; its writeString hook also turns each run of
        // non-blank characters into a Word element.
        PDFTextStripper stripper = new PDFTextStripper() {
          @Override
          protected void writeString(String text, List<TextPosition> positions) throws IOException {
            // j moves to the next blank character, so "ab cd" gives two words. A run of blanks
            // gives nothing.
            for (int i = 0, j; addQuads && i < positions.size(); i = j + 1) {
              for (j = i; j < positions.size() && !positions.get(j).getUnicode().isBlank(); j++) {
              }
              words.append(j > i ? word(positions.subList(i, j)) : "");
            }
            super.writeString(text, positions);
          }
        };
        // Sorting by position puts text in reading order; useStructure keeps the content stream's
        // order instead.
        stripper.setSortByPosition(!useStructure);
        stripper.setStartPage(p);
        stripper.setEndPage(p);
        String text = stripper.getText(doc);
        // Unless honourSpaces is set, runs of spaces, tabs and no-break spaces collapse to one
        // space; line breaks stay.
        text = honourSpaces ? text : text.replaceAll("[ \\t\\u00a0]+", " ");
        plain.append(text);
        // With addQuads, the page holds the Word elements instead of its text.
        xml.append("<Page pageNumber=\"" + p + "\">").append(addQuads ? words : escape(text)).append("</Page>\n");
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("EXTRACTTEXT", e);
    }
    // STRING gives the pages' plain text joined; any other type gives the XML.
    return "STRING".equalsIgnoreCase(type) ? plain.toString() : xml.append("</TextPerPage></DocText>\n").toString();
  }

  private static String word(List<TextPosition> positions) {
    TextPosition first = positions.get(0);
    TextPosition last = positions.get(positions.size() - 1);
    float x1 = first.getXDirAdj();
    float x2 = last.getXDirAdj() + last.getWidthDirAdj();
    // YDirAdj counts from the top of the page, so low is the baseline's height above the bottom.
    // high adds the tallest glyph's height.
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

  /** The service's form: the text of a file, also written to destination (UTF-8) when given. */
  public String extractText(String path, String password, String pages, String type, boolean honourSpaces,
      boolean useStructure, boolean overwrite, String destination) {
    // Always UTF-8 and without quads.
    String text = extractText((Object) path, password, pages, type, false, honourSpaces, useStructure, "UTF-8");
    if (destination != null) {
      // An existing destination is refused unless overwrite is set.
      if (new File(destination).exists() && !overwrite) {
        throw new PDFException.FileOverwriteException(destination);
      }
      coldfusion.tagext.io.FileUtils.writeFile(destination, text, "UTF-8");
    }
    return text;
  }

  /** The first page of the PDF file copyfrom as the watermark, at its own size (see PDFDocHandler.place). */
  public PDFDocument addWatermark(String destination, Object source, String password, String pages, String copyfrom,
      boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint) {
    PDFDocument doc = open(source, password);
    // copyfrom is loaded with PDFBox directly and closed afterwards. Its first page is imported as
    // a form XObject.
    try (PDDocument from = Loader.loadPDF(new File(copyfrom))) {
      // -1 for width and height draws the form at its own size, shrunk to fit the page.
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
    // An image takes priority over text when both are given.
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
      // The action chooses header or footer; pages limits the pages that get it.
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
      // REMOVEWATERMARK removes Watermark artifacts, plus Background ones when the handler's
      // removeBackground is set. Any other action removes Header and Footer.
      pdfDocHandler.removeArtifacts(doc, parsePages(pages, doc.getNumberOfPages()),
          "REMOVEWATERMARK".equalsIgnoreCase(action), stopOnError);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException(action, e);
    }
    return finish(doc, destination, action);
  }

  /**
   * Writes each page given as imagePrefix_page_n.format into destination, at scale percent (at
   * most maxScale) of 72 dpi (300 with hiRes) or at jpgDpi; maxBreadth and maxLength bound the
   * size, overridePage makes it exactly that. A directory source gives imagePrefix_file_page_n
   * for each PDF in it, skipping one that fails unless stopOnError.
   */
  public void thumbnail(Object source, String password, String destination, String imagePrefix, String format,
      String pages, int scale, boolean transparent, boolean resolutionHigh, PageContext pc, boolean hiRes, int maxScale,
      int maxLength, int maxBreadth, boolean overridePage, int jpgDpi, boolean compressTiffs, boolean stopOnError) {
    Map<String, Object> sources = new LinkedHashMap<String, Object>();
    // A directory source gives one entry per file, sorted by name; any other source is rendered as
    // one document.
    boolean directory = source instanceof String && new File((String) source).isDirectory();
    for (File file : directory ? sortedFiles(new File((String) source), "NAME", true) : List.<File>of()) {
      // The key is the prefix and the file's base name: prefix "thumb" and report.v2.pdf give
      // "thumb_report.v2".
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
        renderer.setSubsamplingAllowed(!resolutionHigh);
        for (int p : parsePages(pages, doc.getNumberOfPages())) {
          PDRectangle box = doc.getPage(p - 1).getCropBox();
          // A page turned by 90 or 270 degrees swaps width and height when rendered.
          boolean turned = doc.getPage(p - 1).getRotation() % 180 != 0;
          // jpgDpi overrides the dpi for jpg output. Otherwise scale 50 capped by maxScale 25
          // gives 72 * 25 / 100 = 18 dpi.
          float dpi = jpg && jpgDpi > 0 ? jpgDpi : (hiRes ? 300f : 72f) * (maxScale > 0 ? Math.min(scale, maxScale) : scale) / 100;
          // Page points times dpi / 72 give pixels, so fit is the bound divided by the rendered
          // size. A 612-point page at 72 dpi is 612 pixels, and maxBreadth 306 gives 0.5. A fit
          // above 1 never enlarges.
          float fit = Math.min(maxBreadth > 0 ? maxBreadth * 72 / ((turned ? box.getHeight() : box.getWidth()) * dpi) : 1,
              maxLength > 0 ? maxLength * 72 / ((turned ? box.getWidth() : box.getHeight()) * dpi) : 1);
          BufferedImage image = renderer.renderImageWithDPI(p - 1, dpi * Math.min(fit, 1) + 0.01f,
              transparent && !jpg ? ImageType.ARGB : ImageType.RGB);
          // overridePage forces exactly maxBreadth by maxLength pixels, so the proportions can
          // change.
          if (overridePage && maxBreadth > 0 && maxLength > 0) {
            image = resize(image, maxBreadth, maxLength, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          }
          // The file is named prefix_page_n.format, for example thumb_page_3.png.
          writeImage(image, format, new File(destination, entry.getKey() + "_page_" + p + "." + format), compressTiffs);
        }
      } catch (PDFException e) {
        // A PDFException, such as a file that is not a PDF or a wrong password, stops a single
        // source or any source under stopOnError. A directory otherwise skips that file. IO errors
        // always stop.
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
        // Without a format, a JPEG-encoded image keeps jpg and every other image becomes png.
        String ext = format != null ? format : filters.contains(COSName.DCT_DECODE) ? "jpg" : "png";
        // The numbering runs across all pages: image-1, image-2 and so on.
        File file = new File(destination, imagePrefix + "-" + ++n + "." + ext);
        if ("jpg".equals(ext) && filters.contains(COSName.DCT_DECODE)) {
          // the embedded JPEG's own bytes, not compressed again
          Files.write(file.toPath(), image.getStream().createInputStream(List.of("DCTDecode")).readAllBytes());
          continue;
        }
        // A JBIG2 image goes through the custom decoder; any other image is decoded by PDFBox.
        BufferedImage picture = filters.contains(COSName.JBIG2_DECODE) ? jbig2(image, filters) : image.getImage();
        writeImage(picture, ext, file, false);
      }
    } catch (IOException | com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException e) {
      throw new PDFException.PDFOperationException("EXTRACTIMAGE", e);
    }
  }

  /** The filter's rows come packed, a set bit white: a 1-bit image's own layout. */
  private static BufferedImage jbig2(PDImageXObject image, List<COSName> filters)
      throws IOException, com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException {
    COSStream stream = image.getCOSObject();
    // /DecodeParms, or its short form /DP. For a filter array, the parameters sit at the JBIG2
    // filter's index.
    COSBase parms = stream.getDictionaryObject(COSName.DECODE_PARMS, COSName.DP);
    if (parms instanceof COSArray) {
      parms = ((COSArray) parms).getObject(filters.indexOf(COSName.JBIG2_DECODE));
    }
    COSStream globals = parms instanceof COSDictionary ? ((COSDictionary) parms).getCOSStream(COSName.JBIG2_GLOBALS) : null;
    FilterParams params = new FilterParams();
    if (globals != null) {
      // Shared segments live in a separate stream; the decoder gets their decoded bytes.
      params.put("JBIG2Globals", globals.createInputStream().readAllBytes());
    }
    // With JBIG2Decode as a stop filter, any filters before it are decoded and the JBIG2 data
    // stays raw.
    InputStream data = new PDStream(stream).createInputStream(List.of(COSName.JBIG2_DECODE.getName()));
    byte[] rows = new JBIG2CustomFilter().decode(data, params).readAllBytes();
    BufferedImage picture = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    byte[] target = ((DataBufferByte) picture.getRaster().getDataBuffer()).getData();
    // Rows are copied as they come. Extra data is cut off, and missing data leaves the rest at 0.
    System.arraycopy(rows, 0, target, 0, Math.min(rows.length, target.length));
    return picture;
  }

  /** The images of the pages given and their forms, each once. */
  private static List<PDImageXObject> images(PDFDocument doc, String pages) throws IOException {
    // Keyed by the object, so an image used on several pages or forms is listed once. Forms are
    // kept as null entries only to stop revisits and are filtered out below.
    Map<COSBase, PDImageXObject> found = new LinkedHashMap<COSBase, PDImageXObject>();
    for (int p : parsePages(pages, doc.getNumberOfPages())) {
      collectImages(doc.getPage(p - 1).getResources(), found);
    }
    List<PDImageXObject> images = new ArrayList<PDImageXObject>();
    for (PDImageXObject image : found.values()) {
      if (image != null) {
        images.add(image);
      }
    }
    return images;
  }

  private static void collectImages(PDResources resources, Map<COSBase, PDImageXObject> found) throws IOException {
    // Only XObjects in resources are found, with nested forms followed; images inside patterns or
    // annotations are not.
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
    // A target of at least 1 pixel each way, keeping alpha, grey or RGB from the source's colour
    // model.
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
    // JPEG holds no alpha, so the image is drawn onto white and transparent areas become white.
    if ("jpg".equals(format) && image.getType() != BufferedImage.TYPE_INT_RGB) {
      BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      rgb.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
      image = rgb;
    }
    // "tif" maps to the ImageIO writer registered as "tiff".
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tif".equals(format) ? "tiff" : format).next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (compress) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Deflate is a TIFF compression type; it applies only when compress is set.
      param.setCompressionType("Deflate");
    }
    // The file is deleted first because the image stream writes over a file without truncating it,
    // so a longer old file would leave trailing bytes.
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
    // Any algo other than BICUBIC or BILINEAR uses nearest neighbour.
    Object interpolation = "BICUBIC".equalsIgnoreCase(algo) ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
        : "BILINEAR".equalsIgnoreCase(algo) ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
        : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
    try {
      for (PDImageXObject image : images(doc, pages)) {
        // Stencil masks are skipped: they are 1-bit masks painted in the fill colour.
        if (!image.isStencil()) {
          // An 800x600 image with hScale and vScale 0.5 becomes 400x300. A product under one pixel
          // is raised to 1 by resize.
          BufferedImage small = resize(image.getImage(), (int) (image.getWidth() * hScale),
              (int) (image.getHeight() * vScale), interpolation);
          COSStream target = image.getCOSObject();
          // getFilters returns the /Filter value, so only a single DCTDecode name counts as JPEG
          // and is re-encoded as JPEG. Anything else, a filter array included, is stored
          // losslessly.
          COSStream made = (COSName.DCT_DECODE.equals(target.getFilters()) ? JPEGFactory.createFromImage(doc, small)
              : LosslessFactory.createFromImage(doc, small)).getCOSObject();
          // The original stream object is overwritten in place, so every reference to it sees the
          // new image. Its dictionary becomes the new one's, and the still-encoded raw bytes are
          // copied across.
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
    // Returned unsaved; reduceSize writes it.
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
      // The open action goes only when it is a JavaScript action; a destination or other action
      // stays.
      if (isJS(catalog.getDictionaryObject(COSName.OPEN_ACTION))) {
        catalog.removeItem(COSName.OPEN_ACTION);
      }
    }
    if (noBookmarks) {
      catalog.removeItem(COSName.OUTLINES);
    }
    if (noMetadata) {
      catalog.removeItem(COSName.METADATA);
      // Info lives in the trailer, not the catalog.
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
        List<PDAnnotation> annotations = new ArrayList<PDAnnotation>();
        for (PDAnnotation a : page.getAnnotations()) {
          // Links stay unless noLinks is set. Widgets (form fields) always stay. Other annotations
          // stay unless noComments is set, and file attachments also go with noAttachments.
          if ("Link".equals(a.getSubtype()) ? !noLinks : "Widget".equals(a.getSubtype())
              || !noComments && !(noAttachments && "FileAttachment".equals(a.getSubtype()))) {
            annotations.add(a);
          }
        }
        // With noJS, the remaining annotations lose their additional actions and any JavaScript
        // /A.
        for (PDAnnotation a : noJS ? annotations : List.<PDAnnotation>of()) {
          a.getCOSObject().removeItem(COSName.AA);
          if (isJS(a.getCOSObject().getDictionaryObject(COSName.A))) {
            a.getCOSObject().removeItem(COSName.A);
          }
        }
        page.setAnnotations(annotations);
        if (noFonts) {
          // A new seen set per page; resources shared between pages are simply visited again.
          dropFontFiles(page.getResources(), new HashSet<COSBase>());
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

  private static void dropFontFiles(PDResources resources, Set<COSBase> seen) throws IOException {
    if (resources == null || !seen.add(resources.getCOSObject())) {
      return;
    }
    for (COSName name : resources.getFontNames()) {
      PDFont font = resources.getFont(name);
      // Removing FontFile, FontFile2 and FontFile3 leaves the font unembedded, for a viewer to
      // substitute.
      if (font != null && font.getFontDescriptor() != null) {
        for (COSName key : new COSName[] {COSName.FONT_FILE, COSName.FONT_FILE2, COSName.FONT_FILE3}) {
          font.getFontDescriptor().getCOSObject().removeItem(key);
        }
      }
    }
    for (COSName name : resources.getXObjectNames()) {
      // Forms are followed, because their content uses fonts from their own resources.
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
        // A save and the matrix go before the content and a restore after it, so the page's own
        // drawing is scaled and then moved. hScale 0.5 with position 100,0 draws x as 0.5x + 100.
        try (PDPageContentStream before = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.PREPEND, true)) {
          before.saveGraphicsState();
          before.transform(new Matrix((float) hScale, 0, 0, (float) vScale, position == null ? 0 : position[0],
              position == null ? 0 : position[1]));
        }
        try (PDPageContentStream after = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true)) {
          after.restoreGraphicsState();
        }
        // The rotation adds to the page's /Rotate modulo 360, so 270 plus 180 gives 90.
        page.setRotation((page.getRotation() + rotation) % 360);
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("TRANSFORM", e);
    }
    return finish(doc, destination, "TRANSFORM");
  }

  /**
   * A rubber stamp annotation on each page given for each of the first posCoordinate coordinates
   * (two corners, x1,y1,x2,y2): the icon's name, the note as its text, opacity (1 to 9, opaque
   * when -1) and an appearance showing the name, rotated counterclockwise by rotation degrees
   * inside the rectangle. The document is written to destination.
   */
  public void addStamp(String destination, Object source, String password, String pages, int[][] coordinates,
      String iconName, String note, int posCoordinate, int rotation, int opacity) throws IOException {
    // At least one coordinate is needed before the document is opened.
    if (posCoordinate < 1) {
      throw new PDFException.MissingAttributeException("coordinates", "cfpdfparam", "ADDSTAMP");
    }
    PDFDocument doc = open(source, password);
    List<Integer> numbers = parsePages(pages, doc.getNumberOfPages());
    for (int i = 0; i < posCoordinate; i++) {
      int[] c = coordinates[i];
      // Either corner order gives the same rectangle.
      PDRectangle rect = new PDRectangle(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.abs(c[2] - c[0]),
          Math.abs(c[3] - c[1]));
      // One appearance per rectangle, shared by the stamps on every page.
      PDAppearanceDictionary look = stampLook(doc, rect, iconName, rotation);
      for (int n : numbers) {
        PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
        stamp.setRectangle(rect);
        stamp.setName(iconName);
        stamp.setContents(note);
        stamp.setPrinted(true);
        stamp.setModifiedDate(Calendar.getInstance());
        // Opacity is in tenths, so 5 gives 0.5; a negative value is opaque.
        stamp.setConstantOpacity(opacity < 0 ? 1f : opacity / 10f);
        stamp.setAppearance(look);
        doc.getPage(n - 1).getAnnotations().add(stamp);
      }
    }
    // The result of finish is not returned; the document is only written.
    finish(doc, destination, "ADDSTAMP");
  }

  /** A frame with the icon's name in capitals ("NotApproved": NOT APPROVED), in the stamp's colour. */
  private static PDAppearanceDictionary stampLook(PDFDocument doc, PDRectangle rect, String iconName, int rotation)
      throws IOException {
    // At least 1 point each way, so a flat rectangle still gives a valid box.
    float w = Math.max(rect.getWidth(), 1), h = Math.max(rect.getHeight(), 1);
    PDAppearanceStream look = new PDAppearanceStream(doc);
    look.setBBox(new PDRectangle(w, h));
    look.setResources(new PDResources());
    // The matrix turns the content about the box's centre. The viewer then fits the turned box
    // into the annotation rectangle, as PDF appearance streams require.
    look.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(rotation), w / 2, h / 2));
    // A space is inserted at each lower-to-upper change, so "TopSecret" becomes "TOP SECRET".
    String label = iconName.replaceAll("(?<=[a-z])(?=[A-Z])", " ").toUpperCase();
    Color color = iconName.matches("Approved|Final|Sold|ForPublicRelease") ? new Color(0, 128, 0)
        : iconName.matches("NotApproved|Expired|NotForPublicRelease|Confidential|TopSecret") ? new Color(192, 0, 0)
        : new Color(0, 64, 160);
    PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    // The size is the smaller of 60% of the height and the size that fits the label within the
    // width less 8 points. For a width of 208 and a label 5000 units wide: 200 * 1000 / 5000 = 40.
    // With a height of 50, the height limit of 30 wins.
    float size = Math.min(h * 0.6f, (w - 8) * 1000 / font.getStringWidth(label));
    try (PDPageContentStream cs = new PDPageContentStream(doc, look)) {
      cs.setStrokingColor(color);
      cs.setNonStrokingColor(color);
      cs.setLineWidth(2);
      cs.addRect(1, 1, w - 2, h - 2);
      cs.stroke();
      cs.beginText();
      cs.setFont(font, size);
      // Centred across the width, and vertically by about the cap height.
      cs.newLineAtOffset((w - font.getStringWidth(label) / 1000 * size) / 2, (h - size * 0.7f) / 2);
      cs.showText(label);
      cs.endText();
    }
    PDAppearanceDictionary appearance = new PDAppearanceDictionary();
    appearance.setNormalAppearance(look);
    return appearance;
  }

  /**
   * PDF/A of standard (1b, 1a, 2b, 2a, 2u, 3b, 3a, 3u): XMP identification, sRGB intent, PDF 1.4, no security,
   * every font embedded, every annotation printed and shown.
   */
  public PDFDocument generateArchive(Object source, String destination, String password, boolean overwrite,
      String standard) {
    // The standard is checked before the document is opened, so a bad value fails at once.
    String[] level = archiveLevel(standard);
    PDFDocument doc = open(source, password);
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    PDDocumentInformation info = doc.getDocumentInformation();
    try {
      // PDF/A forbids encryption, so security is removed when the document is saved.
      doc.setAllSecurityToBeRemoved(true);
      doc.getDocument().setVersion(1.4f);
      // The header is 1.4 and no catalog /Version overrides it.
      catalog.getCOSObject().removeItem(COSName.VERSION);
      embedFonts(doc);
      for (PDPage page : doc.getPages()) {
        for (PDAnnotation annotation : page.getAnnotations()) {
          // Every annotation is set to print and cleared of hidden, invisible and no-view, as
          // PDF/A requires.
          annotation.setPrinted(true);
          annotation.setHidden(false);
          annotation.setInvisible(false);
          annotation.setNoView(false);
        }
      }
      XMPMetadata xmp = xmpFromInfo(info);
      // Part and conformance come from archiveLevel: "2u" gives part 2, conformance U.
      PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
      id.setPart(Integer.valueOf(level[0]));
      id.setConformance(level[1]);
      XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
      AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
      if (info.getKeywords() != null) pdf.setKeywords(info.getKeywords());
      if (info.getProducer() != null) pdf.setProducer(info.getProducer());
      if (info.getCreator() != null) basic.setCreatorTool(info.getCreator());
      if (info.getCreationDate() != null) basic.setCreateDate(info.getCreationDate());
      if (info.getModificationDate() != null) basic.setModifyDate(info.getModificationDate());
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      new XmpSerializer().serialize(xmp, xml, true);
      catalog.setMetadata(new PDMetadata(doc, new ByteArrayInputStream(xml.toByteArray())));
      // An existing output intent is kept; otherwise the platform's sRGB profile is embedded as
      // the intent.
      if (catalog.getOutputIntents().isEmpty()) {
        PDOutputIntent intent = new PDOutputIntent(doc,
            new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
        intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
        intent.setInfo("sRGB IEC61966-2.1");
        intent.setRegistryName("http://www.color.org");
        catalog.addOutputIntent(intent);
      }
    } catch (IOException | BadFieldValueException | TransformerException e) {
      throw new PDFException.PDFOperationException("ARCHIVE", e);
    }
    return finish(doc, destination, "ARCHIVE");
  }

  /**
   * Replaces each simple font that is not embedded, in place, by a TrueType font dictionary that embeds the font
   * PDFBox renders it with (its font mapper's choice) in WinAnsi or MacRoman encoding, with that font's widths.
   */
  private static void embedFonts(PDDocument doc) throws IOException {
    Map<String, COSDictionary> replacements = new HashMap<String, COSDictionary>();
    // An identity set, because COS dictionaries with equal content must still count as separate
    // objects. The walk starts at the catalog.
    Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
    LinkedList<COSBase> todo = new LinkedList<COSBase>(List.of(doc.getDocumentCatalog().getCOSObject()));
    while (!todo.isEmpty()) {
      COSBase base = todo.pop();
      base = base instanceof COSObject ? ((COSObject) base).getObject() : base;
      if (base instanceof COSArray && seen.add(base)) {
        // Arrays and dictionaries are expanded. Streams are dictionaries too, so form and page
        // resources are reached.
        todo.addAll(((COSArray) base).toList());
      } else if (base instanceof COSDictionary && seen.add(base)) {
        COSDictionary dict = (COSDictionary) base;
        COSName subtype = dict.getCOSName(COSName.SUBTYPE);
        // Only Type1, MMType1 and TrueType dictionaries are tested; Type0 and Type3 fonts are left
        // alone.
        PDFont font = COSName.TYPE1.equals(subtype) || COSName.MM_TYPE1.equals(subtype)
            || COSName.TRUE_TYPE.equals(subtype) ? PDFontFactory.createFont(dict) : null;
        if (font != null && !font.isEmbedded()) {
          // The font mapper returns the TrueType font PDFBox would render with, which is the one
          // embedded.
          TrueTypeFont ttf = FontMappers.instance().getTrueTypeFont(font.getName(), font.getFontDescriptor()).getFont();
          // A MacRoman font keeps MacRoman; every other encoding becomes WinAnsi.
          Encoding encoding = ((PDSimpleFont) font).getEncoding() instanceof MacRomanEncoding
              ? MacRomanEncoding.INSTANCE : WinAnsiEncoding.INSTANCE;
          // One embedded font per mapped font and encoding, shared by every dictionary it
          // replaces. Two unembedded fonts that map to the same font and both use WinAnsi share
          // one copy.
          String key = ttf.getName() + " " + encoding.getEncodingName();
          if (!replacements.containsKey(key)) {
            replacements.put(key, PDTrueTypeFont.load(doc, ttf, encoding).getCOSObject());
          }
          // The contents are replaced in place, so every reference to the dictionary keeps
          // working.
          dict.clear();
          dict.addAll(replacements.get(key));
        }
        // The replacement's entries are queued too; it is embedded, so it is not replaced again.
        todo.addAll(dict.getValues());
      }
    }
  }


  /**
   * Whether preflight passes the file as PDF/A-1b (parts 2 and 3: but for its part and conformance
   * rules) and its XMP names the standard's part at that conformance or a higher one (b < u < a); level a also
   * needs the catalog's MarkInfo Marked true and a StructTreeRoot.
   */
  public static boolean validateArchive(String standard, String path) {
    String[] level = archiveLevel(standard);
    // The path is resolved without a page context.
    String file = Utils.getFileFullPath(path, null, true);
    try (PreflightDocument doc = (PreflightDocument) new PreflightParser(file).parse()) {
      for (ValidationResult.ValidationError error : doc.validate().getErrorsList()) {
        // Warnings are ignored. For parts 2 and 3, errors whose codes start with 7.11 are ignored
        // too, since preflight checks the PDF/A-1 identification rules.
        if (!error.isWarning() && ("1".equals(level[0]) || !error.getErrorCode().startsWith("7.11."))) {
          return false;
        }
      }
      PDMarkInfo mark = doc.getDocumentCatalog().getMarkInfo();
      // Level A also needs a tagged document: MarkInfo Marked true and a structure tree.
      if ("A".equals(level[1])
          && (mark == null || !mark.isMarked() || doc.getDocumentCatalog().getStructureTreeRoot() == null)) {
        return false;
      }
      XMPMetadata xmp = doc.getContext().getMetadata();
      PDFAIdentificationSchema id = xmp == null ? null : xmp.getPDFAIdentificationSchema();
      // "BUA" ranks the conformance as B 0, U 1 and A 2. For "2u", a file claiming part 2 at A
      // passes (2 >= 1), and part 2 at B fails.
      return id != null && level[0].equals(String.valueOf(id.getPart()))
          && "BUA".indexOf(String.valueOf(id.getConformance())) >= "BUA".indexOf(level[1]);
    } catch (IOException e) {
      // A file that cannot be read or parsed simply fails.
      return false;
    }
  }

  /** {part, conformance} of a PDF/A standard such as "1b" or "2u". */
  private static String[] archiveLevel(String standard) {
    // Null means 1B; the value is trimmed and upper-cased first.
    String s = standard == null ? "1B" : standard.trim().toUpperCase();
    // Accepts 1A, 1B, 2A, 2B, 2U, 3A, 3B and 3U; there is no 1U.
    if (!s.matches("[123][AB]|[23]U")) {
      throw new PDFException.InvalidValueException("standard", standard, "1b, 1a, 2b, 2a, 2u, 3b, 3a, 3u");
    }
    // " 2u " gives ["2", "U"].
    return new String[] {s.substring(0, 1), s.substring(1)};
  }

  /** Throws when the DDX (its text, or the path of its file) is not one the DDX engine accepts. */
  public static void validateDDX(String ddx, NeoPageContext pageContext) {
    // The text is discarded; only the validation's exception matters.
    ddxText(ddx, pageContext);
  }

  /** Writes each DDX result named in outputFiles from inputFiles; gives each "successful" or "failed: why". */
  public Struct processDDX(String ddxFile, Struct inputFiles, Struct outputFiles, PageContext pc) {
    String ddx = ddxText(ddxFile, pc);
    // Keys are case-insensitive, so DDX source names match the inputs whatever their case.
    Map<String, byte[]> inputs = new TreeMap<String, byte[]>(String.CASE_INSENSITIVE_ORDER);
    for (Map.Entry<String, Object> input : inputFiles.entrySet()) {
      String file = Utils.getFileFullPath((String) input.getValue(), pc, true);
      try {
        inputs.put(input.getKey(), Files.readAllBytes(new File(file).toPath()));
      } catch (IOException e) {
        // A missing input stops the whole call before any output is written.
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
      // A value starting with "<" after trimming is the DDX itself; anything else is a file read
      // as UTF-8.
      String text = ddx.trim().startsWith("<") ? ddx
          : new String(Files.readAllBytes(new File(Utils.getFileFullPath(ddx.trim(), pc, true)).toPath()), "UTF-8");
      Executive.validate(text);
      return text;
    } catch (IOException | com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {
      throw new PDFException.DDXException(ddx, e);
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
      // A null keystore password becomes an empty one.
      char[] storePassword = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
      KeyStore store = KeyStore.getInstance(new File(keystore), storePassword);
      for (String alias : Collections.list(store.aliases())) {
        // Takes the first key entry in the store's alias order that matches keyalias, or any key
        // entry when keyalias is null. Later matches are ignored.
        if (key == null && store.isKeyEntry(alias) && (keyalias == null || keyalias.equals(alias))) {
          // The key password defaults to the keystore password.
          key = (PrivateKey) store.getKey(alias, keyPassword == null ? storePassword : keyPassword.toCharArray());
          chain = store.getCertificateChain(alias);
        }
      }
    } catch (IOException | GeneralSecurityException e) {
      throw new PDFException.KeyStoreReadException(keystore, e);
    }
    if (key == null) {
      throw new PDFException.KeyNotFoundException(keystore, keyalias);
    }
    try {
      // An existing unsigned field is used. A signed one throws. A missing field, or a null name,
      // gets a new field.
      PDSignatureField field = signatureField(doc, fieldName);
      if (field == null) {
        field = addSignatureField(doc, fieldName, position, width, height, pages);
      } else if (field.getValue() != null) {
        throw new PDFException.SignatureFieldSignedException(fieldName);
      }
      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
      // The signer's name is the certificate subject's CN: "CN=Example Signer,O=Org" gives
      // "Example Signer".
      signature.setName(commonName(((X509Certificate) chain[0]).getSubjectX500Principal().getName()));
      signature.setSignDate(Calendar.getInstance());
      // Setting /V first lets addSignature find this field as the one for this signature, so it
      // does not create its own.
      field.getCOSObject().setItem(COSName.V, signature);
      if (author) {
        COSDictionary params = new COSDictionary();
        params.setItem(COSName.TYPE, COSName.TRANSFORM_PARAMS);
        // DocMDP permission 2 allows form filling and signing; other changes break the
        // certification.
        params.setInt(COSName.P, 2);
        params.setName(COSName.V, "1.2");
        COSDictionary reference = new COSDictionary();
        reference.setItem(COSName.TYPE, COSName.SIG_REF);
        reference.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
        reference.setItem(COSName.TRANSFORM_PARAMS, params);
        signature.getCOSObject().setItem(COSName.REFERENCE, new COSArray(List.of(reference)));
        COSDictionary perms = new COSDictionary();
        perms.setItem(COSName.DOCMDP, signature);
        // The catalog's /Perms /DocMDP entry pointing at this signature makes it a certification
        // signature.
        doc.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
      }
      PDAnnotationWidget widget = field.getWidgets().get(0);
      PDRectangle rect = widget.getRectangle();
      final PrivateKey signingKey = key;
      final List<Certificate> certs = Arrays.asList(chain);
      try (SignatureOptions options = new SignatureOptions()) {
        // The page of the widget; a widget without a page falls back to 0.
        options.setPage(widget.getPage() == null ? 0 : doc.getPages().indexOf(widget.getPage()));
        // PDFBox reserves the /Contents space and calls sign with the /ByteRange bytes during the
        // incremental save. The options must stay open until then, which the try block ensures.
        doc.addSignature(signature, new SignatureInterface() {
          @Override
          public byte[] sign(InputStream content) throws IOException {
            return cms(content, signingKey, certs);
          }
        }, options);
        // Only a visible widget gets a two-line appearance with the name and date; its rectangle
        // is set again first.
        if (rect != null && rect.getWidth() > 0) {
          widget.setRectangle(rect);
          appearance(doc, widget, "Digitally signed by " + signature.getName(), date(signature.getSignDate(), false));
        }
        // The incremental save appends the signature, leaving the bytes of earlier revisions and
        // signatures intact.
        return saveIncremental(doc, destination, password, "SIGN");
      }
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("SIGN", e);
    }
  }

  private static byte[] cms(InputStream content, PrivateKey key, List<Certificate> chain) throws IOException {
    try {
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      // An RSA key gives SHA256withRSA, and an EC key gives SHA256withECDSA.
      String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
          .build()).build(new JcaContentSignerBuilder(algorithm).build(key), (X509Certificate) chain.get(0)));
      // The whole chain goes into the signature, so a verifier can build the path.
      generator.addCertificates(new JcaCertStore(chain));
      // false makes the signature detached: the signed bytes are not included, as
      // adbe.pkcs7.detached requires.
      return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
    } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
      throw new IOException("The signature could not be made: " + e.getMessage(), e);
    }
  }

  public PDFDocument createSignatureField(Object source, String destination, String password, String fieldName,
      int[] position, double width, double height, String pages) {
    PDFDocument doc = open(source, password);
    // A field with this name must not exist yet.
    if (signatureField(doc, fieldName) != null) {
      throw new PDFException.FieldExistsException(fieldName);
    }
    try {
      addSignatureField(doc, fieldName, position, width, height, pages);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException("CREATESIGNATUREFIELD", e);
    }
    // Saved incrementally, so existing signatures stay valid.
    return saveIncremental(doc, destination, password, "CREATESIGNATUREFIELD");
  }

  public PDFDocument unsignDocument(Object source, String destination, String password, boolean unsignAll,
      String fieldName) {
    PDFDocument doc = open(source, password);
    // The named field must exist unless unsignAll is set.
    if (!unsignAll && signatureField(doc, fieldName) == null) {
      throw new PDFException.InvalidAttributeValueException("signaturefieldname", "cfpdf",
          "the name of one of the document's signature fields, unless unsignall is true");
    }
    COSDictionary perms = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
    try {
      for (PDSignatureField field : doc.getSignatureFields()) {
        if (field.getValue() != null && (unsignAll || field.getFullyQualifiedName().equals(fieldName))) {
          // A certifying signature also loses its DocMDP entry. The flag puts the changed /Perms
          // into the incremental save.
          if (perms != null && perms.getDictionaryObject(COSName.DOCMDP) == field.getValue().getCOSObject()) {
            perms.removeItem(COSName.DOCMDP);
            perms.setNeedToBeUpdated(true);
          }
          // Removing /V unsigns the field, and the widget gets an empty appearance.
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
    // The bytes the document was read from, which the byte ranges refer to.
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
        // The content is the file's bytes outside the /Contents hole, as /ByteRange gives them.
        // Only the first signer is checked.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
            new ByteArrayInputStream(signature.getContents()));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert =
            (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        entry.put("Signer", commonName(cert.getSubject().toString()));
        // true when the digest and signature match the embedded certificate; the chain is not
        // checked for trust.
        entry.put("Unchanged", signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
      } catch (Exception e) {
        // a signature that cannot be checked counts as changed
      }
      int[] range = signature.getByteRange();
      // The range covers the whole file when it starts at 0 and its second part ends at the file's
      // end: [0, 1000, 9000, 500] with a 9500-byte file. A later incremental update makes it
      // false.
      entry.put("CoversDocument", range.length == 4 && range[0] == 0 && range[2] + range[3] == pdf.length);
      // Valid has the same value as Unchanged.
      entry.put("Valid", entry.get("Unchanged"));
      entry.put("SignDate", date(signature.getSignDate(), false));
      // Certifying when the catalog's DocMDP points at this very signature object.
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
      // The page is 1-based, and 0 when the widget has no page; only the first widget is read.
      table.addRow(new Object[] {field.getFullyQualifiedName(),
          widget.getPage() == null ? 0 : doc.getPages().indexOf(widget.getPage()) + 1, r.getLowerLeftX(),
          r.getLowerLeftY(), r.getWidth(), r.getHeight(), signature != null,
          signature == null ? "" : text(signature.getName())});
    }
    return table;
  }

  /** The signature field named name, or null; another kind of field is an error. */
  private static PDSignatureField signatureField(PDFDocument doc, String name) {
    // getAcroForm(null) reads the form without PDFBox's default fixups.
    PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
    PDField field = name == null || form == null ? null : form.getField(name);
    if (field != null && !(field instanceof PDSignatureField)) {
      throw new PDFException.NotASignatureFieldException(name);
    }
    // A missing field casts to null.
    return (PDSignatureField) field;
  }

  /** A new empty signature field at position (width x height, 150 x 50 by default) on the page given. */
  private static PDSignatureField addSignatureField(PDFDocument doc, String name, int[] position, double width,
      double height, String pages) throws IOException {
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    PDAcroForm form = catalog.getAcroForm(null);
    if (form == null) {
      // A document without a form gets one, and the catalog is flagged so the incremental save
      // writes it.
      catalog.setAcroForm(form = new PDAcroForm(doc));
      catalog.getCOSObject().setNeedToBeUpdated(true);
    }
    PDSignatureField field = new PDSignatureField(form);
    if (name != null) {
      field.setPartialName(name);
    }
    // The first page in pages, default 1, carries the field.
    PDPage page = doc.getPage(parsePages(pages == null ? "1" : pages, doc.getNumberOfPages()).get(0) - 1);
    PDAnnotationWidget widget = field.getWidgets().get(0);
    // Without position the rectangle is 0 by 0, an invisible signature. A negative width or height
    // defaults to 150 or 50.
    widget.setRectangle(position == null ? new PDRectangle(0, 0) : new PDRectangle(position[0], position[1],
        (float) (width < 0 ? 150 : width), (float) (height < 0 ? 50 : height)));
    widget.setPage(page);
    widget.setPrinted(true);
    appearance(doc, widget);
    List<PDAnnotation> annotations = page.getAnnotations();
    annotations.add(widget);
    page.setAnnotations(annotations);
    // Each changed object is flagged, because an incremental save writes only flagged objects.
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
    // The font size is at most 10, with room for the lines plus one. A height of 50 with two lines
    // gives min(10, 16.7) = 10; a height of 24 gives 8.
    float size = Math.min(10, rect.getHeight() / (lines.length + 1));
    try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
      for (int i = 0; i < lines.length; i++) {
        cs.beginText();
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), size);
        // Lines run down from the top, 1.2 sizes apart.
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
    // Takes the first CN= part; a DN without one is returned whole.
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
      // Only objects flagged as updated are appended after the original bytes, so earlier
      // signatures' byte ranges still match.
      doc.saveIncremental(out);
      // The result is reopened with the same password.
      return store(out.toByteArray(), destination, password);
    } catch (IOException e) {
      throw new PDFException.PDFOperationException(action, e);
    }
  }
}
