/*
 * Tests the cfpdf page actions by running PDFTag the way a page would: attributes go through the
 * tag's setters, then doStartTag and doEndTag run, and PDFBox checks the files or page variables
 * that result. Each test builds its inputs in the JUnit temp directory, either with TestPdfs.make
 * (one page per text, Helvetica) or with doc(), which draws with an embedded font. All tags in a
 * test share one NeoPageContext, so a variable written by one tag (a read into "docVar", or raw
 * bytes set as an attribute) can be named as a source by a later tag. Merge tags go through
 * merge(), which expects doStartTag to throw FeatureNotAvailableException and then carries on with
 * params and doEndTag.
 */
package coldfusion.pdf;

import static coldfusion.pdf.TestPdfs.attrs;
import static coldfusion.pdf.TestPdfs.make;
import static coldfusion.pdf.TestPdfs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.pdf.PDFParamTag;
import coldfusion.tagext.pdf.PDFTag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page actions of cfpdf: merge, transform, text, images, thumbnails and optimize. */
class PageTest {

  /**
   * JUnit fills this with a new temporary directory; f and image resolve every file name against
   * it.
   */
  @TempDir
  Path dir;

  /**
   * Holds page variables between tags: run writes results into it, and merge params look up
   * sources such as "bytes" and "docVar" by name in it.
   */
  private final NeoPageContext pc = new NeoPageContext();

  /** Gives each attribute to the tag's setter, as the page does. */
  private <T extends jakarta.servlet.jsp.tagext.Tag> T set(T tag, Object... pairs) throws Exception {
    // attrs keeps the pairs in order in a LinkedHashMap, so setters run in the order given; a
    // setter is found by a case-insensitive match on "set" plus the key with one parameter, and an
    // exception it throws comes out unwrapped, which the mistakes test relies on.
    return TestPdfs.set(pc, tag, TestPdfs.attrs(pairs));
  }

  /** A MERGE tag started as the page starts it: it stops at the licence check. */
  private PDFTag merge(Object... pairs) throws Exception {
    // The returned tag has already had doStartTag called, with the FeatureNotAvailableException
    // asserted by behind, so callers go straight on to params and doEndTag.
    return TestPdfs.behind(pc, set(new PDFTag(), "action", "merge"), pairs);
  }

  /**
   * The parent is set before the other pairs; each call appends one source to the merge, and the
   * order of calls is the order pages are added.
   */
  private void param(PDFTag parent, Object... pairs) throws Exception {
    PDFParamTag param = set(set(new PDFParamTag(), "parent", parent), pairs);
    param.doStartTag();
    param.doEndTag();
  }

  private String f(String name) {
    return dir.resolve(name).toString();
  }

  private BufferedImage image(String name) throws Exception {
    return ImageIO.read(dir.resolve(name).toFile());
  }

  /**
   * PDFTextStripper ends each page with a line break; trimming and turning breaks into spaces
   * makes pages "a1", "a2" and "b1" read as "a1 a2 b1".
   */
  private static String text(String pdf) throws Exception {
    try (PDDocument doc = Loader.loadPDF(new File(pdf))) {
      return TestPdfs.text(doc).trim().replace('\n', ' ');
    }
  }

  /** A one-page document with an embedded font; draw fills its page. */
  private static PDDocument doc(String path, Draw draw) throws Exception {
    // The font is set before draw runs so draw can show text straight away; the document is saved,
    // closed, and then loaded again, and the caller must close the returned copy.
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
        cs.setFont(PDType0Font.load(doc, PDDocument.class.getResourceAsStream(
            "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")), 12);
        draw.on(doc, cs);
      }
      doc.save(path);
    }
    return Loader.loadPDF(new File(path));
  }

  /**
   * Gets the document as well as the stream so a drawing can create image objects in it.
   */
  interface Draw {
    void on(PDDocument doc, PDPageContentStream cs) throws Exception;
  }

  @Test
  void mergeTakesAFileListOneFileWithPagesAndADirectory() throws Exception {
    String a = make(dir, "a.pdf", false, "a1", "a2").getPath();
    // A comma list merges whole files in list order: a1 a2 from a.pdf, then b1.
    merge("source", a + "," + make(dir, "b.pdf", false, "b1"), "destination", f("list.pdf")).doEndTag();
    assertEquals("a1 a2 b1", text(f("list.pdf")));
    // With one source file, pages picks from it; "2" keeps only a2.
    merge("source", a, "pages", "2", "destination", f("one.pdf")).doEndTag();
    assertEquals("a2", text(f("one.pdf")));

    Path in = Files.createDirectory(dir.resolve("in"));
    // Setting this one a minute ahead makes 1.pdf newer than 2.pdf, so time order and name order
    // can be told apart.
    make(in, "1.pdf", false, "first").setLastModified(System.currentTimeMillis() + 60000);
    make(in, "2.pdf", false, "second");
    Files.writeString(in.resolve("3.txt"), "not a pdf");
    merge("directory", in.toString(), "order", "name", "destination", f("name.pdf")).doEndTag();
    // Without ascending, name order puts 2.pdf before 1.pdf; the 3.txt is left out with no error
    // while stopOnError is unset.
    assertEquals("second first", text(f("name.pdf")));
    merge("directory", in.toString(), "order", "time", "ascending", true, "destination", f("time.pdf")).doEndTag();
    // Ascending by time puts the older 2.pdf first.
    assertEquals("second first", text(f("time.pdf")));
    PDFTag stop = merge("directory", in.toString(), "stopOnError", true, "name", "s");
    // With stopOnError the text file fails the whole merge instead of being skipped.
    assertThrows(PDFException.NotAPDFException.class, stop::doEndTag);
  }

  @Test
  void mergeAppendsParamSourcesInTagOrderAndPackagesAPortfolio() throws Exception {
    File a = make(dir, "a.pdf", false, "a1", "a2");
    // Adds one bookmark per page, titled by page index (mark0, mark1), and saves it over a.pdf for
    // the bookmark checks below.
    try (PDDocument marked = Loader.loadPDF(a)) {
      marked.getDocumentCatalog().setDocumentOutline(new PDDocumentOutline());
      for (PDPage page : marked.getPages()) {
        PDOutlineItem mark = new PDOutlineItem();
        mark.setDestination(page);
        mark.setTitle("mark" + marked.getPages().indexOf(page));
        marked.getDocumentCatalog().getDocumentOutline().addLast(mark);
      }
      marked.save(a);
    }
    // The locked copy needs user password "u", which the first param passes.
    run(pc, attrs("action", "protect", "source", a.getPath(), "destination", f("locked.pdf"), "newUserPassword", "u"));
    pc.setAttribute("bytes", Files.readAllBytes(make(dir, "b.pdf", false, "b1").toPath()));
    run(pc, attrs("action", "read", "source", make(dir, "c.pdf", false, "c1", "c2").getPath(), "name", "docVar"));
    PDFTag tag = merge("destination", f("out.pdf"), "keepBookmark", false);
    param(tag, "source", f("locked.pdf"), "password", "u", "pages", "2");
    param(tag, "source", "bytes");
    param(tag, "source", "docVar", "pages", "1");
    param(tag, "source", a.getPath());
    tag.doEndTag();
    // Traced in param order: page 2 of the locked file gives a2, the byte array b1, page 1 of
    // docVar c1, and all of a.pdf a1 a2; keepBookmark false leaves the result with no outline.
    assertEquals("a2 b1 c1 a1 a2", text(f("out.pdf")));
    assertNull(Loader.loadPDF(new File(f("out.pdf"))).getDocumentCatalog().getDocumentOutline());
    // Taking only page 1 from docVar does not change the document the variable holds.
    assertEquals(2, ((PDFDocWrapper) pc.getAttribute("docVar")).getDoc().getNumberOfPages());
    merge("source", a.getPath(), "pages", "2", "destination", f("m.pdf")).doEndTag();
    PDDocumentOutline marks = Loader.loadPDF(new File(f("m.pdf"))).getDocumentCatalog().getDocumentOutline();
    // With bookmarks kept by default, both ends of the outline are mark1, so mark0, whose page was
    // dropped, is at neither end.
    assertEquals("mark1 mark1", marks.getFirstChild().getTitle() + " " + marks.getLastChild().getTitle());

    Files.writeString(dir.resolve("notes.txt"), "plain notes");
    PDFTag portfolio = merge("package", true, "destination", f("pack.pdf"));
    // In a package, a variable source is embedded as a file named after the variable plus ".pdf",
    // and attributecollection supplies its description.
    param(portfolio, "source", "docVar", "attributecollection", Map.of("description", "Doc C"));
    // A non-PDF file is accepted in a package and embedded under its own file name.
    param(portfolio, "source", f("notes.txt"));
    portfolio.doEndTag();
    try (PDDocument doc = Loader.loadPDF(new File(f("pack.pdf")))) {
      assertTrue(doc.getDocumentCatalog().getCOSObject().containsKey(COSName.COLLECTION));
      var files = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames();
      assertEquals("[docVar.pdf, notes.txt]", files.keySet().toString());
      assertEquals("Doc C", files.get("docVar.pdf").getFileDescription());
      // The embedded copy of docVar holds all its pages, not a page selection.
      assertEquals(2, Loader.loadPDF(files.get("docVar.pdf").getEmbeddedFile().toByteArray()).getNumberOfPages());
      assertEquals("plain notes", new String(files.get("notes.txt").getEmbeddedFile().toByteArray()));
    }
  }

  @Test
  void transformRotatesScalesAndMovesThePagesGiven() throws Exception {
    // Only page 2 is changed: rotation goes into the page's Rotate entry and the scales and
    // position into a cm matrix wrapped in q and Q.
    run(pc, attrs("action", "transform", "source", make(dir, "a.pdf", false, "one", "two").getPath(), "destination",
        f("out.pdf"), "rotation", 90, "hScale", 0.5, "vScale", 2.0, "position", "10,20", "pages", "2"));
    try (PDDocument doc = Loader.loadPDF(new File(f("out.pdf")))) {
      assertEquals("0 90", doc.getPage(0).getRotation() + " " + doc.getPage(1).getRotation());
      String content = new String(doc.getPage(1).getContents().readAllBytes());
      // The matrix is hScale 0 0 vScale x y, so a point at (100,100) ends up at (0.5*100+10,
      // 2*100+20) = (60,220).
      assertTrue(content.startsWith("q\n0.5 0 0 2 10 20 cm") && content.trim().endsWith("Q"), content);
      assertTrue(!new String(doc.getPage(0).getContents().readAllBytes()).contains(" cm"));
    }
  }

  @Test
  void extractTextGivesXmlWithQuadsOrPlainText() throws Exception {
    String a = f("a.pdf");
    doc(a, (doc, cs) -> {
      for (String line : new String[] {"bottom   line", "top <ø>"}) {
        cs.beginText();
        // The y position comes from the text length: "bottom   line" (13 chars) sits at 280 and
        // "top <ø>" (7 chars) at 520, so the line drawn second is higher on the page.
        cs.newLineAtOffset(72, (20 - line.length()) * 40);
        cs.showText(line);
        cs.endText();
      }
    }).close();
    run(pc, attrs("action", "extracttext", "source", a, "type", "string", "name", "plain"));
    // By default text follows the content stream order, bottom line first, and keeps the three
    // spaces.
    assertEquals("bottom   line\ntop <ø>", pc.getAttribute("plain").toString().trim());
    run(pc, attrs("action", "extracttext", "source", a, "type", "string", "name", "sorted", "useStructure", false,
        "honourSpaces", false));
    // With useStructure and honourSpaces off, lines are sorted top down and the run of spaces
    // shrinks to one.
    assertEquals("top <ø>\nbottom line", pc.getAttribute("sorted").toString().trim());
    // addQuads with a destination writes XML in the charset given; the asserts check one Word
    // element per word, starting at x 72.0, with < and > escaped.
    run(pc, attrs("action", "extracttext", "source", a, "addQuads", true, "destination", f("a.xml"), "charset", "UTF-16"));
    String xml = Files.readString(Path.of(f("a.xml")), java.nio.charset.StandardCharsets.UTF_16);
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-16\"?>") && xml.contains(
        "<Page pageNumber=\"1\"><Word quad=\"72.0,") && xml.contains(">top</Word><Word quad=\"")
        && xml.contains("&lt;ø&gt;</Word>"), xml);

    PDFServiceImpl service = new PDFServiceImpl();
    // The text is both returned and written to the destination; writing to the same existing file
    // again fails with FileOverwriteException.
    String text = service.extractText(a, null, "1", "string", true, true, false, f("a.txt"));
    assertEquals(text, Files.readString(Path.of(f("a.txt"))));
    assertThrows(PDFException.FileOverwriteException.class,
        () -> service.extractText(a, null, "1", "xml", true, true, false, f("a.txt")));
  }

  @Test
  void thumbnailWritesAnImagePerPageInTheFormatAndSizeAsked() throws Exception {
    String a = make(dir, "report.pdf", false, "one", "two").getPath();
    run(pc, attrs("action", "thumbnail", "source", a, "destination", f("thumbs"), "format", "png",
        "scale", 50, "transparent", true, "pages", "2", "imagePrefix", "t"));
    BufferedImage png = image("thumbs/t_page_2.png");
    assertTrue(png.getWidth() == 306 && png.getColorModel().hasAlpha() && !Files.exists(dir.resolve("thumbs/t_page_1.png")));
    run(pc, attrs("action", "thumbnail", "source", a, "destination", f("thumbs"), "overwrite", true,
        "format", "tiff", "maxLength", 100, "compressTiffs", true, "hiRes", true, "pages", "1"));
    assertEquals(100, image("thumbs/report_page_1.tif").getHeight());
    run(pc, attrs("action", "thumbnail", "source", a, "destination", f("thumbs"), "overwrite", true,
        "jpgDpi", 36, "pages", "1"));
    assertEquals(306, image("thumbs/report_page_1.jpg").getWidth());
  }

  /** A JBIG2 segment of page 1. */
  private static byte[] segment(int number, int type, byte[] data) {
    // Header layout: 4-byte segment number, flags byte holding the type, a zero byte for no
    // referred segments, 1-byte page association 1, and 4-byte data length, so the header takes 11
    // bytes before the data.
    return ByteBuffer.allocate(11 + data.length).putInt(number).put((byte) type).put((byte) 0).put((byte) 1)
        .putInt(data.length).put(data).array();
  }

  private static COSStream stream(PDDocument doc, byte[] data) throws Exception {
    // Written through the raw stream so the bytes are stored as given and read under whatever
    // Filter the caller sets afterwards.
    COSStream stream = doc.getDocument().createCOSStream();
    try (OutputStream os = stream.createRawOutputStream()) {
      os.write(data);
    }
    return stream;
  }

  @Test
  void extractImageWritesEveryImageAndDecodesJbig2ThroughTheCustomFilter() throws Exception {
    BufferedImage bits = new BufferedImage(40, 16, BufferedImage.TYPE_BYTE_BINARY);
    bits.getGraphics().fillRect(8, 4, 20, 6);
    // A DCT (JPEG) image, which extraction should write back byte for byte.
    ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_BYTE_GRAY), "jpg", new File(f("g.jpg")));
    doc(f("a.pdf"), (doc, cs) -> {
      // the page information (in the globals), then an immediate lossless generic region coded with MMR
      byte[] mmr = CCITTFactory.createFromImage(doc, bits).getCOSObject().createRawInputStream().readAllBytes();
      // Type 39 data: width 40, height 16, x and y 0 (the eight-byte zero), combination operator
      // 0, then generic region flags 1 to select MMR, then the coded bits: 18 bytes before them.
      COSStream jbig2 = stream(doc, segment(1, 39, ByteBuffer.allocate(18 + mmr.length).putInt(40).putInt(16)
          .putLong(0).put((byte) 0).put((byte) 1).put(mmr).array()));
      COSDictionary parms = new COSDictionary();
      // Type 48 data is 19 bytes: width 40 and height 16, with resolutions, flags and striping
      // left zero.
      parms.setItem(COSName.JBIG2_GLOBALS, stream(doc, segment(0, 48, ByteBuffer.allocate(19).putInt(40).putInt(16).array())));
      jbig2.setItem(COSName.DECODE_PARMS, parms);
      jbig2.setItem(COSName.FILTER, COSName.JBIG2_DECODE);
      jbig2.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
      jbig2.setInt(COSName.BITS_PER_COMPONENT, 1);
      // A stream built by hand carries no size, so width and height are set to match the region.
      PDImageXObject image = new PDImageXObject(new PDStream(jbig2), null);
      image.setWidth(40);
      image.setHeight(16);
      cs.drawImage(image, 10, 10);
      cs.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB)), 99, 99);
      cs.drawImage(PDImageXObject.createFromFile(f("g.jpg"), doc), 5, 5);
    }).close();
    // Images are numbered from 1 in drawing order after the prefix: the JBIG2 and Flate images
    // come out as PNG, the JPEG as JPG.
    run(pc, attrs("action", "extractimage", "source", f("a.pdf"), "destination", f("images"), "imagePrefix", "img"));
    BufferedImage decoded = image("images/img-1.png");
    // 640 = 40*16; index i maps to x = i%40, y = i/40, e.g. 45 to (5,1), and every pixel must
    // match the source bitmap.
    for (int i = 0; i < 640; i++) {
      assertEquals(bits.getRGB(i % 40, i / 40), decoded.getRGB(i % 40, i / 40), "pixel " + i);
    }
    assertEquals(7, image("images/img-2.png").getWidth());
    // A mismatch of -1 means the two files are identical.
    assertEquals(-1, Files.mismatch(Path.of(f("g.jpg")), Path.of(f("images/img-3.jpg"))));
  }

  @Test
  void optimizeDownsamplesImagesAndDropsEachFlaggedPart() throws Exception {
    BufferedImage noise = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    // Each of the 200*100 pixels gets a colour from its index, so the image is large once
    // compressed and downsampling has visible effect on the file size.
    for (int i = 0; i < 20000; i++) {
      noise.setRGB(i % 200, i / 200, i * 7919);
    }
    try (PDDocument doc = doc(f("a.pdf"), (d, cs) -> {
      cs.drawImage(LosslessFactory.createFromImage(d, noise), 0, 0);
      cs.beginText();
      cs.showText("font");
      cs.endText();
    })) {
      PDPage page = doc.getPage(0);
      // One part is added for each no* flag below: link and text annotations, a page thumbnail, a
      // title, a JavaScript open action, outlines, metadata and embedded files.
      page.getAnnotations().add(new PDAnnotationLink());
      page.getAnnotations().add(new PDAnnotationText());
      page.getCOSObject().setItem(COSName.THUMB, stream(doc, new byte[99]));
      doc.getDocumentInformation().setTitle("t");
      doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert(1)"));
      COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
      catalog.setItem(COSName.OUTLINES, new COSDictionary());
      catalog.setItem(COSName.METADATA, stream(doc, new byte[99]));
      catalog.setItem(COSName.NAMES, new COSDictionary());
      catalog.getCOSDictionary(COSName.NAMES).setItem(COSName.EMBEDDED_FILES, new COSDictionary());
      doc.save(f("b.pdf"));
    }
    // hScale 0.5 and vScale 0.25 take the 200x100 image to 100x25.
    run(pc, attrs("action", "optimize", "source", f("b.pdf"), "destination", f("out.pdf"), "algo", "bilinear",
        "hScale", 0.5, "vScale", 0.25, "noJavascripts", true, "noThumbnails", true, "noBookmarks", true,
        "noComments", true, "noMetadata", true, "noAttachments", true, "noLinks", true, "noFonts", true));
    assertTrue(new File(f("out.pdf")).length() * 2 < new File(f("b.pdf")).length());
    try (PDDocument doc = Loader.loadPDF(new File(f("out.pdf")))) {
      PDPage page = doc.getPage(0);
      PDImageXObject image = (PDImageXObject) page.getResources().getXObject(COSName.getPDFName("Im1"));
      assertEquals("100x25", image.getWidth() + "x" + image.getHeight());
      assertTrue(page.getAnnotations().isEmpty() && !page.getCOSObject().containsKey(COSName.THUMB));
      COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
      // The names dictionary stays, emptied of its embedded files entry.
      assertEquals(0, catalog.getCOSDictionary(COSName.NAMES).size());
      assertTrue(java.util.Collections.disjoint(catalog.keySet(), List.of(COSName.OPEN_ACTION, COSName.OUTLINES,
          COSName.METADATA)), catalog.keySet().toString());
      assertNull(doc.getDocumentInformation().getTitle());
      // noFonts leaves font F1 in place but with no embedded TrueType program.
      assertNull(page.getResources().getFont(COSName.getPDFName("F1")).getFontDescriptor().getFontFile2());
    }
  }

  @Test
  void mistakesTheTagChecksAreRefused() throws Exception {
    String a = make(dir, "a.pdf", false, "one").getPath();
    // A list of several sources with pages is refused at doStartTag; pages works with a single
    // file, as the first merge test shows.
    assertThrows(PDFException.InvalidSourceAttributeException.class, () -> set(new PDFTag(), "action", "merge",
        "source", a + "," + a, "pages", "1", "name", "m").doStartTag());
    // A missing directory is refused by the setter itself, before any start.
    assertThrows(PDFFileNotFoundException.class, () -> set(new PDFTag(), "action", "merge", "directory", f("no")));
    // Each row: expected exception, action, attribute and value, then an optional second attribute
    // and value.
    Object[][] mistakes = {
        {PDFException.PDFInvalidFormatException.class, "thumbnail", "format", "gif"},
        {PDFException.PDFFormatSpecificException.class, "thumbnail", "format", "png", "jpgDpi", 72},
        {PDFException.PDFInvalidScaleException.class, "thumbnail", "scale", 0},
        {PDFException.PDFInvalidScaleException.class, "optimize", "algo", "bicubic", "vScale", 2.0},
        {PDFException.InvalidValueException.class, "transform", "rotation", 45}};
    for (Object[] m : mistakes) {
      // The destination joins action and value, e.g. "thumbnailgif", so each row has its own path.
      Map<String, Object> attributes = attrs("action", m[1], "source", a, "destination", f(m[1] + "" + m[3]), m[2], m[3]);
      if (m.length > 4) {
        attributes.put((String) m[4], m[5]);
      }
      assertThrows(((Class<?>) m[0]).asSubclass(Exception.class), () -> run(pc, attributes), m[1] + " " + m[2]);
    }
  }
}
