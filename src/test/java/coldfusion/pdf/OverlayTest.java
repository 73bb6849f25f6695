/*
 * Checks watermarks, headers and footers, stamps and extras on generated PDFs by running cfpdf
 * attribute maps through TestPdfs.run on a shared page context, then inspecting the output by
 * extracted page text and by the colour of rendered pixels. Rendering at scale 1 makes one pixel
 * per point, so px turns coordinates in points from the lower left into an image pixel. Each
 * watermark and header/footer addition is paired with its removal, which must restore the page
 * text and colour. PDFServiceImpl.applyExtraAttributesForWebkit is called directly for generated
 * documents.
 */
package coldfusion.pdf;

import static coldfusion.pdf.TestPdfs.attrs;
import static coldfusion.pdf.TestPdfs.make;
import static coldfusion.pdf.TestPdfs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HeaderFooterObject;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.image.Image;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.pdf.PDFParamTag;
import coldfusion.tagext.pdf.PDFTag;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Watermarks, headers and footers, stamps and generated documents, run as a page runs them. */
class OverlayTest {

  /**
   * 24-bit RGB values; px masks off alpha so its results compare directly with these.
   */
  private static final int RED = 0xFF0000, WHITE = 0xFFFFFF;

  @TempDir
  Path dir;

  private final NeoPageContext pc = new NeoPageContext();

  /**
   * A predicate on a written PDF; addAndRemove needs it true after adding a watermark and false
   * after removing it.
   */
  private interface Seen {
    boolean in(File pdf) throws IOException;
  }

  @Test
  void watermarksOfEachSourceAreDrawnAsAskedAndRemovedExactly() throws Exception {
    File a = make(dir, "a.pdf", false, "one", "two");
    byte[] png = redPng();
    File pngFile = dir.resolve("red.png").toFile();
    Files.write(pngFile.toPath(), png);
    // The 40 x 40 image placed at 300,300 covers 300 to 340, so 320,320 is inside it. At opacity
    // 10 in the foreground it is pure red on screen and in print, but only on page 1.
    addAndRemove(a, attrs("image", pngFile.getPath(), "position", "300,300", "opacity", 10, "foreground", true,
        "showonprint", true, "pages", "1"), pdf -> px(pdf, 0, 320, 320, false) == RED
        && px(pdf, 0, 320, 320, true) == RED && px(pdf, 1, 320, 320, false) == WHITE);
    // default opacity 3 gives a light red; without showonprint it is left out of print
    addAndRemove(a, attrs("image", Base64.getEncoder().encodeToString(png), "isbase64", true, "width", 100.0,
        "height", 50.0, "position", "0,0"), pdf -> px(pdf, 1, 90, 40, false) == 0xFFB2B2
        && px(pdf, 1, 90, 40, true) == WHITE);
    // 200 x 20 turned a quarter about its centre (300,410) stands upright
    addAndRemove(a, attrs("image", new Image(png), "width", 200.0, "height", 20.0, "position", "200,400",
        "rotation", 90, "opacity", 10, "foreground", true), pdf -> px(pdf, 0, 300, 480, false) == RED
        && px(pdf, 0, 210, 410, false) == WHITE);
    // A text watermark with no other options must show up in page 2's extracted text.
    addAndRemove(a, attrs("text", "SECRET"), pdf -> text(pdf, 2).contains("SECRET"));
    File from = make(dir, "from.pdf", false, "DRAFT COPY");
    // copyfrom takes the watermark from another PDF's page, whose text then appears on page 2.
    addAndRemove(a, attrs("copyfrom", from.getPath()), pdf -> text(pdf, 2).contains("DRAFT COPY"));
  }

  private void addAndRemove(File a, Map<String, Object> add, Seen seen) throws Exception {
    File w = dir.resolve("w.pdf").toFile(), r = dir.resolve("r.pdf").toFile();
    // The caller's map is mutated here, gaining action, source and destination; its toString is
    // the assertion message.
    add.putAll(attrs("action", "addwatermark", "source", a.getPath(), "destination", w.getPath(), "overwrite", true));
    run(pc, add);
    assertTrue(seen.in(w), add.toString());
    // Both output names are reused on every call, which is why each action sets overwrite.
    run(pc, attrs("action", "removewatermark", "source", w.getPath(), "destination", r.getPath(), "overwrite", true));
    assertFalse(seen.in(r), add.toString());
    assertEquals("one", text(r, 1));
    assertEquals("two", text(r, 2));
  }

  @Test
  void headersAndFootersNumberPagesInEachFormatAndAreRemovedExactly() throws Exception {
    File a = make(dir, "a.pdf", false, "one", "two", "three");
    File h = dir.resolve("h.pdf").toFile(), f = dir.resolve("f.pdf").toFile();
    File i = dir.resolve("i.pdf").toFile(), r = dir.resolve("r.pdf").toFile();
    // Lowercase roman numbering on pages 2 and 3 only: "Page ii of iii" and "Page iii of iii".
    run(pc, attrs("action", "addheader", "source", a.getPath(), "destination", h.getPath(),
        "text", "Page _PAGENUMBER of _LASTPAGENUMBER", "numberformat", "lowercaseroman", "pages", "2-3"));
    // With name and no destination, the result goes to page variable doc, which the footer action
    // then takes as its source.
    run(pc, attrs("action", "addheader", "source", h.getPath(), "name", "doc", "text", "No. _PAGENUMBER",
        "pages", "1"));
    run(pc, attrs("action", "addfooter", "source", "doc", "destination", f.getPath(), "text", "_PAGENUMBER",
        "numberformat", "UPPERCASEROMAN", "align", "right"));
    // Extracted page text shows body, header and then footer, each footer in uppercase roman.
    assertEquals("one\nNo. 1\nI", text(f, 1));
    assertEquals("two\nPage ii of iii\nII", text(f, 2));
    assertEquals("three\nPage iii of iii\nIII", text(f, 3));
    // a 40 x 40 image footer at the right margin (0.5 in) and the bottom margin (0.25 in)
    run(pc, attrs("action", "addfooter", "source", f.getPath(), "destination", i.getPath(), "image",
        new Image(redPng()), "align", "right", "rightmargin", 0.5, "bottommargin", 0.25, "pages", "3"));
    // 0.25 in is 18 points, so the 40-point image spans y 18 to 58 and y 38 is inside it; x 556 is
    // inside the image and x 520 is beyond its left edge.
    assertEquals(RED, px(i, 2, 556, 38, false));
    assertEquals(WHITE, px(i, 2, 520, 38, false));
    // One removeheaderfooter takes every header and footer away, text and image alike.
    run(pc, attrs("action", "removeheaderfooter", "source", i.getPath(), "destination", r.getPath()));
    assertEquals("one", text(r, 1));
    assertEquals("two", text(r, 2));
    assertEquals("three", text(r, 3));
    assertEquals(WHITE, px(r, 2, 556, 38, false));
    // on a page turned a quarter the footer sits at the bottom right as the page is shown
    run(pc, attrs("action", "transform", "source", a.getPath(), "destination", i.getPath(), "rotation", 90,
        "overwrite", true));
    // There is no destination; the assertion below reads i, so the footer is written there.
    run(pc, attrs("action", "addfooter", "source", i.getPath(), "image", new Image(redPng()), "align", "right"));
    // The rotated page renders in landscape, and 700,56 lies near its bottom right.
    assertEquals(RED, px(i, 0, 700, 56, false));
  }

  @Test
  void stampsAreAddedFromBehindTheLicenceCheck() throws Exception {
    File a = make(dir, "a.pdf", false, "one", "two");
    File s = dir.resolve("s.pdf").toFile();
    PDFTag tag = TestPdfs.behind(pc, new PDFTag(), "action", "addstamp", "source", a.getPath(), "destination",
        s.getPath());
    // The param names its parent tag through the parent attribute. Opacity 5 and rotation 30 are
    // checked below as 0.5 and π/6.
    PDFParamTag param = TestPdfs.set(pc, new PDFParamTag(), attrs("parent", tag, "iconName", "notapproved", "note",
        "Check the totals", "coordinates", "100,500,300,560", "rotation", 30, "opacity", 5, "pages", "2"));
    param.doStartTag();
    param.doEndTag();
    tag.doEndTag();
    try (PDDocument doc = Loader.loadPDF(s)) {
      // pages "2" puts the stamp on the second page only, so the first page has no annotations.
      assertTrue(doc.getPage(0).getAnnotations().isEmpty());
      PDAnnotationRubberStamp stamp = (PDAnnotationRubberStamp) doc.getPage(1).getAnnotations().get(0);
      // The lowercase icon name becomes the stamp name NotApproved.
      assertEquals("NotApproved", stamp.getName());
      assertEquals("Check the totals", stamp.getContents());
      assertEquals("[100.0,500.0,300.0,560.0]", stamp.getRectangle().toString());
      assertEquals(0.5f, stamp.getConstantOpacity());
      // A 30° turn puts sin 30° = 0.5 in the appearance matrix's shear Y, and asin of that gives
      // π/6.
      assertEquals(Math.PI / 6, Math.asin(stamp.getNormalAppearanceStream().getMatrix().getShearY()), 1e-5);
      assertTrue(TestPdfs.text(doc).startsWith("one"));
    }
  }

  @Test
  void generatedDocumentsGetHeaderFooterWatermarkPasswordAndLanguage() throws Exception {
    PDFServiceImpl service = new PDFServiceImpl();
    Image mark = new Image(redPng());
    DocumentSettingsWebkit settings = new DocumentSettingsWebkit();
    settings.setHeader(new HeaderFooterObject());
    settings.getHeader().setContentProvider("Report");
    settings.setFooter(new HeaderFooterObject());
    settings.getFooter().setContentProvider("_PAGENUMBER/_LASTPAGENUMBER");
    // Each row holds page width and height in inches and the expected width of the first XObject's
    // BBox: about 40 for 8.5 x 11 and about 595 for 8.27 x 11.69, within 1.
    for (double[] size : new double[][] {{8.5, 11, 40}, {8.27, 11.69, 595}}) {
      ByteArrayOutputStream out = generated();
      // The user password "user" makes the output unreadable without it, and the language de-DE
      // goes into the document catalog.
      service.applyExtraAttributesForWebkit(settings, out, true, null, null, null, "user", mark, false,
          new HtmlToPdfPageLayout(size[0], size[1]), mark, "de-DE");
      assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(out.toByteArray()));
      try (PDDocument doc = Loader.loadPDF(out.toByteArray(), "user")) {
        assertEquals("de-DE", doc.getDocumentCatalog().getLanguage());
        // The footer's _PAGENUMBER/_LASTPAGENUMBER gives 1/1 on the single page.
        assertEquals("body\nReport\n1/1", TestPdfs.text(doc).trim());
        PDFormXObject form = (PDFormXObject) doc.getPage(0).getResources()
            .getXObject(doc.getPage(0).getResources().getXObjectNames().iterator().next());
        assertEquals(size[2], form.getBBox().getWidth(), 1);
      }
    }
    // REMOVEWATERMARK on a generated document (a byte[] variable) takes its background away too
    ByteArrayOutputStream out = generated();
    service.applyExtraAttributesForWebkit(settings, out, true, null, null, null, null, mark, false,
        new HtmlToPdfPageLayout(8.5, 11), mark, null);
    pc.setAttribute("gen", out.toByteArray());
    // Point 20,20 renders a light red from the mark, so the white check after removal has
    // something to contradict.
    assertEquals(0xFF4D4D, px(Loader.loadPDF(out.toByteArray()), 0, 20, 20));
    // The source is a variable name with no destination, and afterwards the variable holds a
    // PDFDocWrapper.
    run(pc, attrs("action", "removewatermark", "source", "gen"));
    PDDocument doc = ((PDFDocWrapper) pc.getAttribute("gen")).getDoc();
    assertEquals(WHITE, px(doc, 0, 20, 20));
    // The page text survives the removal.
    assertEquals("body\nReport\n1/1", TestPdfs.text(doc).trim());
  }

  @Test
  void mistakesAreReportedAndLeaveTheSourceAlone() throws Exception {
    File a = make(dir, "a.pdf", false, "one");
    // Opacity 11 is refused, the adjacent check covering a position with a single number.
    assertThrows(PDFException.PDFInvalidOpacityException.class,
        () -> run(pc, attrs("action", "addwatermark", "source", a.getPath(), "text", "X", "opacity", 11)));
    assertThrows(PDFException.EmptyAttributeException2.class,
        () -> run(pc, attrs("action", "addwatermark", "source", a.getPath(), "text", "X", "position", "100")));
    assertThrows(PDFException.EmptyAttributeException2.class,
        () -> run(pc, attrs("action", "addheader", "source", a.getPath(), "text", " ")));
    assertThrows(PDFException.InvalidValueException.class,
        () -> run(pc, attrs("action", "addheader", "source", a.getPath(), "text", "X", "align", "TOP")));
    // addwatermark with no image, text or copyfrom is refused.
    assertThrows(PDFException.MissingAttributeException.class,
        () -> run(pc, attrs("action", "addwatermark", "source", a.getPath())));
    // None of the refused actions changed the source.
    assertEquals("one", text(a, 1));
    // Null settings and null watermark arguments are refused with
    // HtmlToPdfInvalidWaterMarkFileException.
    assertThrows(PDFException.HtmlToPdfInvalidWaterMarkFileException.class,
        () -> new PDFServiceImpl().applyExtraAttributesForWebkit(null, generated(), true, null, null, null, null,
            null, false, new HtmlToPdfPageLayout(8.5, 11), null, null));
  }

  private ByteArrayOutputStream generated() throws IOException {
    // The stream starts out holding a one-page PDF with the text body. Callers read the changed
    // PDF back from the same stream after applyExtraAttributesForWebkit.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(Files.readAllBytes(make(dir, "gen.pdf", false, "body").toPath()));
    return out;
  }

  private static byte[] redPng() throws IOException {
    // A fully opaque 40 x 40 red image, so any covered pixel renders exactly as RED at full
    // opacity.
    BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = red.getGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 40, 40);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(red, "png", out);
    return out.toByteArray();
  }

  private static String text(File pdf, int page) throws IOException {
    try (PDDocument doc = Loader.loadPDF(pdf)) {
      PDFTextStripper stripper = new PDFTextStripper();
      // Page numbers here start at 1, as PDFTextStripper counts them, unlike px's 0-based page
      // index.
      stripper.setStartPage(page);
      stripper.setEndPage(page);
      return stripper.getText(doc).trim();
    }
  }

  /** The colour at x,y (points from the lower left) of the page rendered for screen or for print. */
  private static int px(File pdf, int page, int x, int y, boolean print) throws IOException {
    try (PDDocument doc = Loader.loadPDF(pdf)) {
      BufferedImage img = new PDFRenderer(doc).renderImage(page, 1, ImageType.RGB,
          print ? RenderDestination.PRINT : RenderDestination.VIEW);
      // Image rows run downward, so y is flipped from the page's bottom-up points; the mask drops
      // the alpha byte.
      return img.getRGB(x, img.getHeight() - y) & WHITE;
    }
  }

  private static int px(PDDocument doc, int page, int x, int y) throws IOException {
    // Renders for screen; the caller owns and closes the document.
    BufferedImage img = new PDFRenderer(doc).renderImage(page, 1, ImageType.RGB);
    return img.getRGB(x, img.getHeight() - y) & WHITE;
  }
}
