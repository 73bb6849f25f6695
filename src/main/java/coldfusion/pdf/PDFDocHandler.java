package coldfusion.pdf;

import coldfusion.image.Image;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * Reads and writes the documents the PDF operations work on, and adds what the tags and the
 * service share: headers, footers, backgrounds and accessibility properties.
 */
public class PDFDocHandler {

  /** Set when the source is a byte[] variable (a generated document): its background is removed. */
  public boolean removeBackground = false;

  private final PDFDocSecurityHandler securityHandler = new PDFDocSecurityHandler();

  public PDFDocSecurityHandler getPdfDocSecurityHandler() {
    return securityHandler;
  }

  /**
   * Opens a wrapper's or a document's own document, a byte[] or a file path with password. PDFBox
   * decrypts when it opens and rebuilds the cross-reference table on every save, so neither
   * handleEncryption nor createXref needs work here.
   */
  public PDFDocument readInternal(String password, Object source, boolean handleEncryption, boolean createXref)
      throws IOException, PDFException {
    if (source instanceof PDFDocWrapper) {
      return ((PDFDocWrapper) source).getDoc();
    }
    if (source instanceof PDFDocument) {
      return (PDFDocument) source;
    }
    InputStream in = source instanceof byte[] ? new ByteArrayInputStream((byte[]) source)
        : VFSFileFactory.getInputStream((String) source);
    try (InputStreamByteReader reader = new InputStreamByteReader(in)) {
      return PDFDocument.newInstance(reader, PDFOpenOptions.newInstance(password));
    }
  }

  public byte[] writeDocument(PDFDocument doc, PDFSaveFullOptions saveOptions) throws IOException, PDFException {
    ByteArrayByteWriter writer = new ByteArrayByteWriter();
    doc.save(writer, saveOptions == null ? PDFSaveFullOptions.newInstance() : saveOptions);
    writer.close();
    return writer.toByteArray();
  }

  /** Whether the file is a PDF document, protected or not. */
  public static boolean readFile(String fileName) {
    File file = VFSFileFactory.getFileObject(fileName);
    if (!file.isFile()) {
      return false;
    }
    try {
      Loader.loadPDF(file).close();
      return true;
    } catch (InvalidPasswordException e) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** Whether the value is a PDF object, as cfpdf action="read" makes them. */
  public static boolean isPDFObject(Object value) {
    return value instanceof PDFDocWrapper;
  }

  /** Marks the document as tagged for accessibility, shows its title and sets its language. */
  public void setPropertiesFor508Compliance(PDFDocument doc, String language) {
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    if (language != null && language.trim().length() > 0) {
      catalog.setLanguage(language.trim());
    }
    COSDictionary markInfo = new COSDictionary();
    markInfo.setItem(COSName.getPDFName("Marked"), COSBoolean.TRUE);
    catalog.getCOSObject().setItem(COSName.MARK_INFO, markInfo);
    PDViewerPreferences prefs = catalog.getViewerPreferences();
    if (prefs == null) {
      prefs = new PDViewerPreferences(new COSDictionary());
      catalog.setViewerPreferences(prefs);
    }
    prefs.setDisplayDocTitle(true);
  }

  public void addHFForDocument(PDFDocument doc, int opacity, boolean showOnPrint, String text, Image image,
      String action, String numberFormat, String align, double leftMargin, double rightMargin, double margin)
      throws PDFException {
    try {
      addHF(doc, null, opacity, showOnPrint, text, image, action, numberFormat, align, leftMargin, rightMargin, margin);
    } catch (IOException e) {
      throw new PDFIOException("The " + action + " content could not be drawn: " + e.getMessage(), e);
    }
  }

  /** Draws the image on every page as a background (under the content when background is set). */
  public void addBackgroundForDocument(PDFDocument doc, Image image, boolean background, int opacity,
      int[] position, int rotation, boolean showOnPrint) throws IOException, PDFInvalidDocumentException,
      PDFIOException, PDFSecurityException, PDFInvalidParameterException {
    place(doc, null, "Background", imageForm(doc, image), !background, opacity, position, rotation, showOnPrint, -1, -1);
  }

  /**
   * A header (action ADDHEADER: its top margin inches below the top edge) or footer (its bottom
   * margin inches above the bottom edge) on the pages (all when null): the text, whose
   * _PAGENUMBER and _LASTPAGENUMBER are written in numberFormat, or the image; aligned LEFT,
   * RIGHT or CENTER between the left and right margins (inches).
   */
  void addHF(PDFDocument doc, List<Integer> pages, int opacity, boolean showOnPrint, String text, Image image,
      String action, String numberFormat, String align, double leftMargin, double rightMargin, double margin)
      throws IOException {
    if (text == null && image == null) {
      throw new coldfusion.pdf.core.PDFException.MissingAttributeException("text or image", "cfpdf", action);
    }
    final boolean header = "ADDHEADER".equalsIgnoreCase(action);
    final PDImageXObject img = image == null ? null : LosslessFactory.createFromImage(doc, image.getCurrentImage());
    final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    final float size = 12;
    final String last = number(doc.getNumberOfPages(), numberFormat);
    overlay(doc, pages, header ? "Header" : "Footer", true, opacity, showOnPrint, new Painter() {
      @Override
      public void paint(PDPageContentStream cs, PDRectangle box, int pageNumber) throws IOException {
        float room = box.getWidth() - (float) (leftMargin + rightMargin) * 72;
        String line = img != null ? null : winAnsi(font,
            text.replace("_LASTPAGENUMBER", last).replace("_PAGENUMBER", number(pageNumber, numberFormat)));
        float scale = img == null ? 1 : Math.min(1, room / img.getWidth());
        float width = img == null ? font.getStringWidth(line) / 1000 * size : img.getWidth() * scale;
        float height = img == null ? size : img.getHeight() * scale;
        float x = box.getLowerLeftX() + (float) leftMargin * 72 + ("LEFT".equalsIgnoreCase(align) ? 0
            : "RIGHT".equalsIgnoreCase(align) ? room - width : (room - width) / 2);
        float y = header ? box.getUpperRightY() - (float) margin * 72 - height
            : box.getLowerLeftY() + (float) margin * 72;
        if (img != null) {
          cs.drawImage(img, x, y, width, height);
        } else {
          cs.beginText();
          cs.setFont(font, size);
          cs.newLineAtOffset(x, y + size * 0.22f);
          cs.showText(line);
          cs.endText();
        }
      }
    });
  }

  /**
   * Draws the form on the pages (all when null) at position (its lower left corner, from the
   * page's lower left; centred when null), rotated counterclockwise by rotation degrees about its
   * centre, width x height points (one given keeps the proportions; neither gives its own size,
   * shrunk to fit the page).
   */
  void place(PDFDocument doc, List<Integer> pages, String subtype, PDFormXObject form, boolean foreground,
      int opacity, int[] position, int rotation, boolean showOnPrint, double width, double height) throws IOException {
    final PDRectangle bbox = form.getBBox();
    final float formWidth = bbox.getWidth(), formHeight = bbox.getHeight();
    overlay(doc, pages, subtype, foreground, opacity, showOnPrint, new Painter() {
      @Override
      public void paint(PDPageContentStream cs, PDRectangle box, int pageNumber) throws IOException {
        float drawnWidth = (float) (width > 0 ? width : height > 0 ? height * formWidth / formHeight : formWidth);
        float drawnHeight = (float) (height > 0 ? height : width > 0 ? width * formHeight / formWidth : formHeight);
        if (width <= 0 && height <= 0) {
          float shrink = Math.min(1, Math.min(box.getWidth() / drawnWidth, box.getHeight() / drawnHeight));
          drawnWidth *= shrink;
          drawnHeight *= shrink;
        }
        float x = box.getLowerLeftX() + (position == null ? (box.getWidth() - drawnWidth) / 2 : position[0]);
        float y = box.getLowerLeftY() + (position == null ? (box.getHeight() - drawnHeight) / 2 : position[1]);
        Matrix matrix = Matrix.getTranslateInstance(x + drawnWidth / 2, y + drawnHeight / 2);
        matrix.rotate(Math.toRadians(rotation));
        matrix.scale(drawnWidth / formWidth, drawnHeight / formHeight);
        matrix.translate(-bbox.getLowerLeftX() - formWidth / 2, -bbox.getLowerLeftY() - formHeight / 2);
        cs.transform(matrix);
        cs.drawForm(form);
      }
    });
  }

  PDFormXObject imageForm(PDFDocument doc, Image image) throws IOException {
    PDImageXObject img = LosslessFactory.createFromImage(doc, image.getCurrentImage());
    PDFormXObject form = newForm(doc, img.getWidth(), img.getHeight());
    try (PDFormContentStream cs = new PDFormContentStream(form)) {
      cs.drawImage(img, 0, 0);
    }
    return form;
  }

  /** The text (HTML tags dropped) on one line in Helvetica Bold, 72 points high. */
  PDFormXObject textForm(PDFDocument doc, String text) throws IOException {
    PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    String line = winAnsi(font, text.replaceAll("<[^>]*>", ""));
    PDFormXObject form = newForm(doc, Math.max(1, font.getStringWidth(line) * 0.072f), 72);
    try (PDFormContentStream cs = new PDFormContentStream(form)) {
      cs.beginText();
      cs.setFont(font, 72);
      cs.newLineAtOffset(0, 16);
      cs.showText(line);
      cs.endText();
    }
    return form;
  }

  private static PDFormXObject newForm(PDFDocument doc, float width, float height) {
    PDFormXObject form = new PDFormXObject(doc);
    form.setBBox(new PDRectangle(width, height));
    form.setResources(new PDResources());
    return form;
  }

  private interface Painter {
    void paint(PDPageContentStream cs, PDRectangle shownBox, int pageNumber) throws IOException;
  }

  /**
   * Adds what painter draws to the pages (all when null), over or under their content, with
   * opacity (0 to 10). It is marked as a pagination artifact of the subtype (Watermark,
   * Background, Header, Footer), which removeArtifacts finds, inside an optional content group
   * that prints only with showOnPrint.
   */
  private void overlay(PDFDocument doc, List<Integer> pages, String subtype, boolean foreground, int opacity,
      boolean showOnPrint, Painter painter) throws IOException {
    COSDictionary mark = new COSDictionary();
    mark.setName(COSName.TYPE, "Pagination");
    mark.setName(COSName.SUBTYPE, subtype);
    PDOptionalContentGroup layer = layer(doc, subtype, showOnPrint);
    PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
    gs.setStrokingAlphaConstant(opacity / 10f);
    gs.setNonStrokingAlphaConstant(opacity / 10f);
    for (int i = 0; i < doc.getNumberOfPages(); i++) {
      if (pages != null && !pages.contains(i + 1)) {
        continue;
      }
      PDPage page = doc.getPage(i);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page,
          foreground ? PDPageContentStream.AppendMode.APPEND : PDPageContentStream.AppendMode.PREPEND, true, foreground)) {
        cs.beginMarkedContent(COSName.ARTIFACT, PDPropertyList.create(mark));
        cs.beginMarkedContent(COSName.OC, layer);
        cs.saveGraphicsState();
        cs.setGraphicsStateParameters(gs);
        // painted on the page as it is shown: turned by its /Rotate, from its shown lower left corner
        PDRectangle crop = page.getCropBox();
        int turn = Math.floorMod(page.getRotation(), 360);
        cs.transform(Matrix.getRotateInstance(Math.toRadians(turn), turn % 270 == 0 ? crop.getLowerLeftX()
            : crop.getUpperRightX(), turn < 180 ? crop.getLowerLeftY() : crop.getUpperRightY()));
        painter.paint(cs, turn % 180 == 0 ? new PDRectangle(crop.getWidth(), crop.getHeight())
            : new PDRectangle(crop.getHeight(), crop.getWidth()), i + 1);
        cs.restoreGraphicsState();
        cs.endMarkedContent();
        cs.endMarkedContent();
      }
    }
  }

  /** The document's optional content group for the subtype, printed or not, made when missing. */
  private static PDOptionalContentGroup layer(PDFDocument doc, String subtype, boolean printed) {
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    PDOptionalContentProperties ocp = catalog.getOCProperties();
    if (ocp == null) {
      ocp = new PDOptionalContentProperties();
      catalog.setOCProperties(ocp);
      if (doc.getVersion() < 1.5f) {
        doc.setVersion(1.5f);
      }
    }
    String name = subtype + (printed ? "" : " (not printed)");
    PDOptionalContentGroup group = ocp.getGroup(name);
    if (group == null) {
      group = new PDOptionalContentGroup(name);
      COSDictionary print = new COSDictionary();
      print.setName("PrintState", printed ? "ON" : "OFF");
      COSDictionary element = new COSDictionary();
      element.setName(COSName.SUBTYPE, subtype.startsWith("W") ? "WM" : subtype.startsWith("B") ? "BG" : "HF");
      COSDictionary usage = new COSDictionary();
      usage.setItem(COSName.PRINT, print);
      usage.setItem("PageElement", element);
      group.getCOSObject().setItem(COSName.USAGE, usage);
      ocp.addGroup(group);
      COSDictionary config = ocp.getCOSObject().getCOSDictionary(COSName.D);
      COSArray auto = config.getCOSArray(COSName.AS);
      if (auto == null) {
        auto = new COSArray();
        config.setItem(COSName.AS, auto);
      }
      COSDictionary onPrint = new COSDictionary();
      onPrint.setName("Event", "Print");
      onPrint.setItem("Category", COSArray.ofCOSNames(List.of("Print")));
      COSArray groups = new COSArray();
      groups.add(group);
      onPrint.setItem("OCGs", groups);
      auto.add(onPrint);
    }
    return group;
  }

  /**
   * Takes the content marked by overlay (or another tool marking pagination artifacts the same
   * way) out of the pages (all when null): watermarks, and backgrounds too when removeBackground
   * is set; or headers and footers. A page that cannot be parsed fails only with stopOnError.
   */
  void removeArtifacts(PDFDocument doc, List<Integer> pages, boolean watermarks, boolean stopOnError)
      throws IOException {
    Set<String> subtypes = !watermarks ? Set.of("Header", "Footer")
        : removeBackground ? Set.of("Watermark", "Background") : Set.of("Watermark");
    for (int i = 0; i < doc.getNumberOfPages(); i++) {
      if (pages != null && !pages.contains(i + 1)) {
        continue;
      }
      PDPage page = doc.getPage(i);
      List<Object> tokens;
      try {
        tokens = new PDFStreamParser(page).parse();
      } catch (IOException e) {
        if (stopOnError) {
          throw e;
        }
        continue;
      }
      List<Object> kept = new ArrayList<Object>(), operands = new ArrayList<Object>();
      int skip = 0;
      for (Object token : tokens) {
        if (!(token instanceof Operator)) {
          operands.add(token);
          continue;
        }
        String op = ((Operator) token).getName();
        if (skip > 0) {
          skip += "EMC".equals(op) ? -1 : "BDC".equals(op) || "BMC".equals(op) ? 1 : 0;
        } else if ("BDC".equals(op) && marked(operands, page.getResources(), subtypes)) {
          skip = 1;
        } else {
          kept.addAll(operands);
          kept.add(token);
        }
        operands.clear();
      }
      if (kept.size() < tokens.size()) {
        PDStream stream = new PDStream(doc);
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
          new ContentStreamWriter(out).writeTokens(kept);
        }
        page.setContents(stream);
      }
    }
  }

  private static boolean marked(List<Object> operands, PDResources resources, Set<String> subtypes) {
    if (operands.size() != 2 || !COSName.ARTIFACT.equals(operands.get(0))) {
      return false;
    }
    Object props = operands.get(1);
    if (props instanceof COSName && resources != null) {
      PDPropertyList list = resources.getProperties((COSName) props);
      props = list == null ? null : list.getCOSObject();
    }
    return props instanceof COSDictionary && subtypes.contains(((COSDictionary) props).getNameAsString(COSName.SUBTYPE));
  }

  static String number(int n, String format) {
    if (format == null || "NUMERIC".equalsIgnoreCase(format)) {
      return String.valueOf(n);
    }
    int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    StringBuilder roman = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      for (; n >= values[i]; n -= values[i]) {
        roman.append(digits[i]);
      }
    }
    return "LOWERCASEROMAN".equalsIgnoreCase(format) ? roman.toString().toLowerCase() : roman.toString();
  }

  /** The text on one line, with '?' for each character the standard font cannot show. */
  private static String winAnsi(PDType1Font font, String text) {
    StringBuilder line = new StringBuilder();
    for (char c : text.replaceAll("\\s+", " ").toCharArray()) {
      try {
        font.encode(String.valueOf(c));
        line.append(c);
      } catch (IOException | IllegalArgumentException e) {
        line.append('?');
      }
    }
    return line.toString();
  }
}
