/*
 * Runs the cfpdf tag's redact, addattachments, getattachments, export, import, setinfo, getinfo,
 * sanitize, protect and read actions against small PDFs made in a temporary directory. It then
 * reopens the results with PDFBox to check what was written. Actions run in one of two ways:
 * through run with an attribute struct, or through behind, which prepares a PDFTag that gets
 * cfpdfparam children from param before doEndTag performs the action. Results given a name land as
 * attributes of the shared page context, so later tags and the assertions read them from pc.
 */
package coldfusion.pdf;

import static coldfusion.pdf.TestPdfs.attrs;
import static coldfusion.pdf.TestPdfs.behind;
import static coldfusion.pdf.TestPdfs.make;
import static coldfusion.pdf.TestPdfs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.tagext.pdf.PDFParamTag;
import coldfusion.tagext.pdf.PDFTag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sanitize, redaction, attachments, comments and metadata, run through the tag as a page runs it. */
class ContentTest {

  /**
   * JUnit gives each test method a fresh directory, so names like a.pdf and b.pdf can repeat
   * across tests without clashing.
   */
  @TempDir
  Path dir;

  /**
   * Holds the page variables: documents read under a name and structs written by getinfo or
   * getattachments are all read back with getAttribute.
   */
  private final NeoPageContext pc = new NeoPageContext();

  @Test
  void redactBlacksOutWordsAndAreasAndTheirTextIsGone() throws Exception {
    // Page 1 holds the whole word Smith and page 2 only the longer word Smithson. The word list
    // applies to both pages, while the pages attribute limits the area to page 2.
    File a = make(dir, "a.pdf", false, "Agent Smith met Neo", "Smithson signed");
    File b = dir.resolve("b.pdf").toFile();
    PDFTag tag = behind(pc, new PDFTag(), "action", "redact", "source", a.getPath(), "destination", b.getPath());
    // ignorecase true lets the lower-case entry match the capitalised text.
    param(tag, "wordstoredact", words("smith"), "ignorecase", true);
    param(tag, "coordinates", "60,690,90,720", "pages", "2");
    tag.doEndTag();
    try (PDDocument doc = Loader.loadPDF(b)) {
      String text = TestPdfs.text(doc);
      // Read together, the asserts say page 1 loses Smith but keeps the words around it. Page 2
      // keeps 'ithson signed' while no 'Sm' survives anywhere, so the area removed just the
      // leading letters of Smithson that the word rule left.
      assertFalse(text.contains("Smith "), text);
      assertTrue(text.contains("Agent") && text.contains("met Neo") && text.contains("ithson signed"), text);
      assertFalse(text.contains("Sm"), text);
      // Redaction must leave no annotation behind. Each page's content instead gains a drawn
      // rectangle, found through the PDF 're' operator in its content stream.
      for (PDPage page : doc.getPages()) {
        assertTrue(page.getAnnotations().isEmpty());
        assertTrue(new String(page.getContents().readAllBytes()).contains(" re"), "a black box is drawn");
      }
    }
  }

  @Test
  void eachMatchingCriterionMarksItsPartOfTheWords() throws Exception {
    // One page is redacted with case kept, and each row gives criterion, word and the text that
    // must remain. MARKWHOLEWORD removes only the standalone Smith, leaving 'Smithson and'.
    // MATCHPARTIALWORD_MARKPARTIALWORD cuts both 'Smith' runs, leaving 'son and'.
    // MATCHPARTIALWORD_MARKWHOLEWORD drops both words containing Smith, leaving 'and'. The
    // lower-case 'smith' matches nothing, so the text is unchanged.
    File a = make(dir, "a.pdf", false, "Smithson and Smith");
    String[][] cases = {{"MARKWHOLEWORD", "Smith", "Smithson and"}, {"MATCHPARTIALWORD_MARKPARTIALWORD", "Smith",
        "son and"}, {"MATCHPARTIALWORD_MARKWHOLEWORD", "Smith", "and"},
        {"MATCHPARTIALWORD_MARKWHOLEWORD", "smith", "Smithson and Smith"}};
    // A single tag serves every row, so the release at the end of each pass must clear the
    // previous row's attributes and params before behind prepares it again.
    PDFTag tag = new PDFTag();
    for (String[] c : cases) {
      // With no destination the redacted document goes to the variable r and a.pdf stays as made.
      // The last row expecting the full text depends on this.
      behind(pc, tag, "action", "redact", "source", a.getPath(), "name", "r");
      param(tag, "wordstoredact", words(c[1]), "wordmatchingcriteria", c[0], "ignorecase", false);
      tag.doEndTag();
      assertEquals(c[2], TestPdfs.text(((PDFDocWrapper) pc.getAttribute("r")).getDoc()).trim(), c[0] + " " + c[1]);
      tag.release();
    }
  }

  @Test
  void attachmentsAreEmbeddedThenListedAndExtracted() throws Exception {
    File a = make(dir, "a.pdf", false, "one");
    File notes = dir.resolve("notes.txt").toFile();
    Files.writeString(notes.toPath(), "minutes");
    File b = dir.resolve("b.pdf").toFile();
    PDFTag tag = behind(pc, new PDFTag(), "action", "addattachments", "source", a.getPath(), "destination",
        b.getPath());
    // The attachment name has accented letters, and the same ISO-8859-1 encoding is given here and
    // to getattachments. The result struct and the extracted file are both looked up by that exact
    // name.
    param(tag, "source", notes.getPath(), "filename", "r\u00e9sum\u00e9.txt", "description", "Meeting notes",
        "mimetype", "text/plain", "encoding", "ISO-8859-1");
    tag.doEndTag();
    File out = dir.resolve("out").toFile();
    // extract yes writes each attachment into out, and namekeys filename keys the result struct by
    // file name, which is why the lookup below uses it.
    run(pc, attrs("action", "getattachments", "source", b.getPath(), "name", "att", "extract", "yes",
        "destination", out.getPath(), "encoding", "ISO-8859-1", "namekeys", "filename"));
    Struct att = (Struct) ((Struct) pc.getAttribute("att")).get("r\u00e9sum\u00e9.txt");
    assertEquals("Meeting notes", att.get("description"));
    assertEquals("text/plain", att.get("mimetype"));
    assertEquals("minutes", Files.readString(out.toPath().resolve("r\u00e9sum\u00e9.txt")));
  }

  @Test
  void commentsGoToXfdfAndComeBack() throws Exception {
    File a = make(dir, "a.pdf", false, "one");
    // Builds the source by hand: a text note whose contents need XML escaping and whose popup
    // title is Ann, then a highlight with one quad of eight coordinates, in that order on page 0.
    try (PDDocument doc = Loader.loadPDF(a)) {
      PDAnnotationText note = new PDAnnotationText();
      note.setRectangle(new PDRectangle(100, 600, 20, 20));
      note.setContents("Check <this> & that");
      note.setTitlePopup("Ann");
      PDAnnotationHighlight mark = new PDAnnotationHighlight();
      mark.setRectangle(new PDRectangle(72, 695, 30, 16));
      mark.setQuadPoints(new float[] {72, 711, 102, 711, 72, 695, 102, 695});
      doc.getPage(0).setAnnotations(List.of(note, mark));
      doc.save(a);
    }
    File xfdf = dir.resolve("c.xfdf").toFile();
    run(pc, attrs("action", "export", "type", "comment", "source", a.getPath(), "exportto", xfdf.getPath()));
    // The author title has to appear as an XML attribute in the exported XFDF.
    assertTrue(Files.readString(xfdf.toPath()).contains("title=\"Ann\""));
    File b = make(dir, "b.pdf", false, "one");
    File c = dir.resolve("c.pdf").toFile();
    // The comments are imported onto a fresh one-page file and written to c. Both annotations must
    // come back in their original order, with the escaped characters restored and the full quad
    // kept.
    run(pc, attrs("action", "import", "type", "comment", "source", b.getPath(), "importfrom", xfdf.getPath(),
        "destination", c.getPath()));
    try (PDDocument doc = Loader.loadPDF(c)) {
      List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
      assertEquals(2, annots.size());
      assertEquals("Check <this> & that", annots.get(0).getContents());
      assertEquals("Ann", ((PDAnnotationText) annots.get(0)).getTitlePopup());
      assertEquals(8, ((PDAnnotationHighlight) annots.get(1)).getQuadPoints().length);
    }
  }

  @Test
  void metadataGoesToAnXmpFileAndComesBack() throws Exception {
    File a = make(dir, "a.pdf", false, "one");
    Struct info = new Struct();
    info.put("Title", "Annual report");
    info.put("Author", "Ada");
    // With overwrite true and no destination, setinfo rewrites a.pdf itself, which is why the
    // export below finds the new title.
    run(pc, attrs("action", "setinfo", "source", a.getPath(), "info", info, "overwrite", true));
    File xmp = dir.resolve("m.xmp").toFile();
    run(pc, attrs("action", "export", "type", "metadata", "source", a.getPath(), "exportto", xmp.getPath()));
    assertTrue(Files.readString(xmp.toPath()).contains("Annual report"));
    File b = make(dir, "b.pdf", false, "two");
    // Import with no destination rewrites b itself. getinfo then finds the XMP title and author,
    // and the catalog's metadata stream holds the title too.
    run(pc, attrs("action", "import", "type", "metadata", "source", b.getPath(), "importfrom", xmp.getPath()));
    run(pc, attrs("action", "getinfo", "source", b.getPath(), "name", "facts"));
    assertEquals("Annual report", ((Struct) pc.getAttribute("facts")).get("Title"));
    assertEquals("Ada", ((Struct) pc.getAttribute("facts")).get("Author"));
    try (PDDocument doc = Loader.loadPDF(b)) {
      assertTrue(new String(doc.getDocumentCatalog().getMetadata().toByteArray()).contains("Annual report"));
    }
  }

  @Test
  void sanitizeRemovesHiddenDataAndKeepsThePage() throws Exception {
    // Made with true, the file has a form with a city field. Each block below plants one kind of
    // hidden data: an info title, an empty XMP stream, a JavaScript open action, a JavaScript name
    // tree, a keystroke action on the field, and a link with a URI action.
    File a = make(dir, "a.pdf", true, "visible text");
    try (PDDocument doc = Loader.loadPDF(a)) {
      doc.getDocumentInformation().setTitle("secret title");
      doc.getDocumentCatalog().setMetadata(new PDMetadata(doc));
      doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert(1)"));
      PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
      names.getCOSObject().setItem(COSName.JAVA_SCRIPT, new org.apache.pdfbox.cos.COSDictionary());
      doc.getDocumentCatalog().setNames(names);
      PDFormFieldAdditionalActions aa = new PDFormFieldAdditionalActions();
      aa.setK(new PDActionJavaScript("event.value = 1"));
      doc.getDocumentCatalog().getAcroForm().getField("city").getCOSObject().setItem(COSName.AA, aa);
      PDAnnotationLink link = new PDAnnotationLink();
      link.setRectangle(new PDRectangle(72, 690, 100, 20));
      PDActionURI uri = new PDActionURI();
      uri.setURI("http://localhost/track");
      link.setAction(uri);
      // The link is appended after the annotation already on page 0, so it is looked up at index 1
      // below.
      doc.getPage(0).getAnnotations().add(link);
      doc.save(a);
    }
    File b = dir.resolve("b.pdf").toFile();
    run(pc, attrs("action", "sanitize", "source", a.getPath(), "destination", b.getPath()));
    try (PDDocument doc = Loader.loadPDF(b)) {
      // Every planted item must be gone while the link annotation itself and the page text stay;
      // only the link's action is cleared.
      assertNull(doc.getDocumentInformation().getTitle());
      assertNull(doc.getDocumentCatalog().getMetadata());
      assertNull(doc.getDocumentCatalog().getOpenAction());
      assertNull(doc.getDocumentCatalog().getNames().getJavaScript());
      assertNull(doc.getDocumentCatalog().getAcroForm().getField("city").getCOSObject().getItem(COSName.AA));
      assertNull(((PDAnnotationLink) doc.getPage(0).getAnnotations().get(1)).getAction());
      assertTrue(TestPdfs.text(doc).contains("visible text"));
    }
  }

  @Test
  void theMistakesTheTagsCheckForAreReported() throws Exception {
    File a = make(dir, "a.pdf", false, "one");
    run(pc, attrs("action", "read", "source", a.getPath(), "name", "doc"));
    // A document variable as source with neither name nor destination leaves the result nowhere to
    // go.
    PDFTag noTarget = behind(pc, new PDFTag(), "action", "redact", "source", "doc");
    // That missing target is reported as soon as a param is attached, before doEndTag runs.
    assertThrows(PDFException.PDFNameDestinationException.class, () -> param(noTarget, "pages", "1"));
    PDFTag tag = behind(pc, new PDFTag(), "action", "redact", "source", a.getPath(), "name", "r");
    // An empty word list and coordinates with three numbers instead of four both count as empty;
    // an unknown matching criterion is an invalid value instead.
    assertThrows(PDFException.EmptyAttributeException.class, () -> param(tag, "wordstoredact", new Array()));
    assertThrows(PDFException.EmptyAttributeException.class, () -> param(tag, "coordinates", "1,2,3"));
    assertThrows(PDFException.InvalidAttributeValueException.class,
        () -> param(tag, "wordmatchingcriteria", "EXACT"));
    File locked = dir.resolve("locked.pdf").toFile();
    run(pc, attrs("action", "protect", "source", a.getPath(), "destination", locked.getPath(),
        "newUserPassword", "u", "newOwnerPassword", "o"));
    // The wrong password is only detected when doEndTag opens the protected source, not while the
    // tag is being prepared.
    PDFTag wrong = behind(pc, new PDFTag(), "action", "redact", "source", locked.getPath(), "password", "x",
        "name", "r");
    assertThrows(PDFException.PDFInvalidPassword.class, wrong::doEndTag);
    // A blank exportto counts as empty, and type xml is refused for export.
    assertThrows(PDFException.EmptyAttributeException2.class, () -> run(pc, attrs("action", "export",
        "type", "comment", "source", a.getPath(), "exportto", " ")));
    assertThrows(PDFException.InvalidActionAttributeException.class, () -> run(pc, attrs("action", "export",
        "type", "xml", "source", a.getPath(), "exportto", dir.resolve("x.xfdf").toString())));
  }

  /**
   * Wraps the given strings in a runtime Array, the type passed for wordstoredact.
   */
  private static Array words(String... words) {
    Array array = new Array();
    array.addAll(List.of(words));
    return array;
  }

  /** One cfpdfparam handler for every param, released after each use as a pooled handler is. */
  private final PDFParamTag param = new PDFParamTag();

  /**
   * Attaches one cfpdfparam to parent and runs its start and end tags, which is where param checks
   * throw. The release in finally clears the handler even when they do, so the next call starts
   * clean.
   */
  private void param(PDFTag parent, Object... pairs) throws Exception {
    try {
      TestPdfs.set(pc, param, attrs(pairs)).setParent(parent);
      param.doStartTag();
      param.doEndTag();
    } finally {
      param.release();
    }
  }
}
