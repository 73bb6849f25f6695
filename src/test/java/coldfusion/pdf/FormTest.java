/*
 * Drives the cfpdfform actions by building PDFs with PDFBox in a temporary directory and running
 * PDFFormTag, PDFSubformTag and PDFFormParamTag through their setters and doStartTag/doEndTag, the
 * way a page nests them. Each test then reloads the output with PDFBox, or reads it back through a
 * READ tag. All helpers share one NeoPageContext, whose attributes carry results such as r, x, doc
 * and generated from one call to the next. The order matters: a populate tag is opened first, its
 * subforms and params start and end beneath it, and nothing is written until the populate tag's
 * doEndTag.
 */
package coldfusion.pdf;

import static coldfusion.pdf.TestPdfs.make;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.tagext.pdf.PDFFormParamTag;
import coldfusion.tagext.pdf.PDFFormTag;
import coldfusion.tagext.pdf.PDFSubformTag;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TagSupport;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cfpdfform actions, run through the tags as a page runs them, from behind the licence check. */
class FormTest {

  /**
   * JUnit fills this with a fresh directory, and every fixture and output file of a test lives
   * there.
   */
  @TempDir
  Path dir;

  /**
   * Page variables set by the tags (r, x, doc, generated, gen) land in this context's attributes,
   * so each read() overwrites the previous result.
   */
  private final NeoPageContext pc = new NeoPageContext();

  /** An AcroForm with a text field (city), a check box (agree), radio buttons (color) and a list (fruit). */
  private File acroForm() throws IOException {
    // Only the check box, radio group and list are added below. The AcroForm fetched next must
    // already exist in the file from make, since it is used without a null check.
    File file = make(dir, "acro.pdf", true, "Form");
    try (PDDocument doc = Loader.loadPDF(file)) {
      PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
      PDPage page = doc.getPage(0);
      PDCheckBox agree = new PDCheckBox(form);
      agree.setPartialName("agree");
      widget(doc, agree, 500, "Yes");
      PDRadioButton color = new PDRadioButton(form);
      color.setPartialName("color");
      // The group gets two widgets: widget() names the first one's on state "red" and lets the
      // second fall back to "blue", which the populate test later selects.
      color.setWidgets(Arrays.asList(new PDAnnotationWidget(), new PDAnnotationWidget()));
      widget(doc, color, 450, "red");
      PDListBox fruit = new PDListBox(form);
      fruit.setPartialName("fruit");
      fruit.setMultiSelect(true);
      fruit.setOptions(Arrays.asList("apple", "pear", "plum"));
      // A list box has no on/off appearance states, so its single widget is placed and attached to
      // the page directly instead of going through widget().
      fruit.getWidgets().get(0).setRectangle(new PDRectangle(72, 300, 100, 60));
      fruit.getWidgets().get(0).setPage(page);
      // setPage alone does not put the widget on the page; it must also be in the page's
      // annotation list.
      page.getAnnotations().add(fruit.getWidgets().get(0));
      // The three fields are appended to the form's existing field list, so any field the file
      // already had stays ahead of them.
      form.getFields().addAll(Arrays.asList(agree, color, fruit));
      doc.save(file);
    }
    return file;
  }

  /**
   * Gives every widget of a field a 20 x 20 box on page 0 and a normal-appearance dictionary
   * holding an on state and Off, with the box left Off. Widgets step right by 30 points, so the
   * two color widgets at y 450 sit at x 72 and x 102.
   */
  private static void widget(PDDocument doc, PDTerminalField field, float y, String... states) throws IOException {
    List<PDAnnotationWidget> widgets = field.getWidgets();
    for (int i = 0; i < widgets.size(); i++) {
      PDAnnotationWidget widget = widgets.get(i);
      widget.setRectangle(new PDRectangle(72 + 30 * i, y, 20, 20));
      widget.setPage(doc.getPage(0));
      COSDictionary normal = new COSDictionary();
      // states[i] names widget i's on state, and widgets beyond the given names get "blue": for
      // color, states is {"red"}, so widget 0 is red and widget 1 is blue.
      String on = states.length > i ? states[i] : "blue";
      for (String state : new String[] {on, "Off"}) {
        PDAppearanceStream stream = new PDAppearanceStream(doc);
        stream.setBBox(new PDRectangle(20, 20));
        normal.setItem(state, stream);
      }
      PDAppearanceDictionary appearance = new PDAppearanceDictionary();
      appearance.getCOSObject().setItem(COSName.N, normal);
      widget.setAppearance(appearance);
      // Every box starts at Off, so a checked box or a chosen radio in the output can only come
      // from populate.
      widget.getCOSObject().setName(COSName.AS, "Off");
      doc.getPage(0).getAnnotations().add(widget);
    }
  }

  /** An XFA form: an AcroForm whose /XFA holds a template and a datasets packet with the given data (none: null). */
  private File xfaForm(String data) throws IOException {
    File file = make(dir, "xfa.pdf", true, "XFA form");
    try (PDDocument doc = Loader.loadPDF(file)) {
      COSArray xfa = new COSArray();
      // The template declares subform form1 with field name and a nested subform address with
      // field city; the datasets packet wraps the caller's data in xfa:data.
      String[][] packets = {{"template", "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
          + "<subform name=\"form1\"><field name=\"name\"/><subform name=\"address\"><field name=\"city\"/>"
          + "</subform></subform></template>"}, {"datasets", "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/"
          + "xfa-data/1.0/\"><xfa:data>" + data + "</xfa:data></xfa:datasets>"}};
      // With null data only the template packet is kept, so the form has no datasets at all. With
      // "" the datasets packet exists but its xfa:data is empty.
      for (String[] packet : data == null ? Arrays.copyOf(packets, 1) : packets) {
        COSStream stream = doc.getDocument().createCOSStream();
        try (java.io.OutputStream out = stream.createOutputStream()) {
          out.write(packet[1].getBytes(StandardCharsets.UTF_8));
        }
        xfa.add(new COSString(packet[0]));
        xfa.add(stream);
      }
      PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
      // The /XFA array alternates packet name and packet stream, in the order the loop added them.
      form.getCOSObject().setItem(COSName.XFA, xfa);
      // The hybrid AcroForm side mirrors the XFA field as form1[0] with child name[0], giving the
      // full name form1[0].name[0] that the subform test looks up.
      PDNonTerminalField form1 = new PDNonTerminalField(form);
      form1.setPartialName("form1[0]");
      PDTextField name = new PDTextField(form);
      name.setPartialName("name[0]");
      name.getWidgets().get(0).setRectangle(new PDRectangle(72, 500, 200, 20));
      name.getWidgets().get(0).setPage(doc.getPage(0));
      doc.getPage(0).getAnnotations().add(name.getWidgets().get(0));
      form1.setChildren(List.of(name));
      // The child's /Parent points back at form1 so that its full name resolves through the
      // parent.
      name.getCOSObject().setItem(COSName.PARENT, form1);
      // Only form1 is a top-level field; name is reached through form1's kids.
      form.getFields().add(form1);
      doc.save(file);
    }
    return file;
  }

  /** Sets a tag's page, parent and attributes (by their setters, as the page does). */
  private <T extends TagSupport> T tag(T tag, Tag parent, Object... pairs) throws Exception {
    // The parent links a param or subform tag to the populate or subform tag it belongs to;
    // top-level tags get null.
    tag.setParent(parent);
    return TestPdfs.set(pc, tag, TestPdfs.attrs(pairs));
  }

  /** A POPULATE cfpdfform started behind the licence check. */
  private PDFFormTag populate(Object... pairs) throws Exception {
    // The action is set through tag(), while the caller's pairs go through TestPdfs.behind.
    // Callers then add params and finish with doEndTag.
    return TestPdfs.behind(pc, tag(new PDFFormTag(), null, "action", "populate"), pairs);
  }

  private void param(Tag parent, String name, Object value, Object... more) throws Exception {
    // Builds the name/value pairs and then copies any extra pairs after them: with more =
    // {"index", 2} the array becomes name, n, value, v, index, 2.
    Object[] all = Arrays.copyOf(new Object[] {"name", name, "value", value}, more.length + 4);
    System.arraycopy(more, 0, all, 4, more.length);
    PDFFormParamTag param = tag(new PDFFormParamTag(), parent, all);
    // A param has no body, so it is started and ended at once while its parent tag is still open.
    param.doStartTag();
    param.doEndTag();
  }

  private Struct read(Object source) throws Exception {
    // The source may be a path or a page-variable value (the fdf test passes the object stored as
    // doc). The struct goes to r and the XML to x.
    PDFFormTag read = tag(new PDFFormTag(), null, "action", "read", "source", source, "result", "r",
        "xmldata", "x");
    read.doStartTag();
    read.doEndTag();
    return (Struct) pc.getAttribute("r");
  }

  private static String xfaData(File pdf) throws IOException {
    // getXFA().getBytes() gives the /XFA content as one string, template included, which is why
    // callers search it with contains.
    try (PDDocument doc = Loader.loadPDF(pdf)) {
      return new String(doc.getDocumentCatalog().getAcroForm().getXFA().getBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void populateFillsEachKindOfAcroFormFieldAndReadGivesThemBack() throws Exception {
    File source = acroForm();
    File filled = dir.resolve("filled.pdf").toFile();
    PDFFormTag form = populate("source", source.getPath(), "destination", filled.getPath());
    param(form, "city", "Bergen");
    param(form, "agree", "Yes");
    // "blue" is the second radio widget's on state, the one widget() chose by fallback.
    param(form, "color", "blue");
    // A list value selects several options of the multi-select list at once.
    param(form, "fruit", Arrays.asList("apple", "plum"));
    form.doEndTag();

    try (PDDocument doc = Loader.loadPDF(filled)) {
      PDAcroForm acro = doc.getDocumentCatalog().getAcroForm();
      assertEquals("Bergen", acro.getField("city").getValueAsString());
      assertTrue(((PDCheckBox) acro.getField("agree")).isChecked());
      assertEquals("blue", ((PDRadioButton) acro.getField("color")).getValue());
      assertEquals(List.of("apple", "plum"), ((PDListBox) acro.getField("fruit")).getValue());
      // Page 0's first annotation is taken to be city's widget, since the widgets added in
      // acroForm() were appended after the file's own; the check proves the appearance was redrawn
      // with the value.
      assertTrue(new String(doc.getPage(0).getAnnotations().get(0).getNormalAppearanceStream().getContentStream()
          .toByteArray(), StandardCharsets.ISO_8859_1).contains("Bergen"), "the field shows its new value");
    }
    Struct result = read(filled.getPath());
    assertEquals("Bergen", result.get("city"));
    // A checked box reads back as the name of its on state.
    assertEquals("Yes", result.get("agree"));
    assertEquals(List.of("apple", "plum"), result.get("fruit"));
    // The radio value is checked in the XML string held in x, as a value element.
    assertTrue(((String) pc.getAttribute("x")).contains("<value>blue</value>"));
  }

  @Test
  void populateAnXfaFormFromSubformsWithIndexAndWriteItAsXdp() throws Exception {
    // Empty data gives a datasets packet with an empty xfa:data, so every element asserted below
    // was created by populate.
    File source = xfaForm("");
    File filled = dir.resolve("filled.pdf").toFile();
    PDFFormTag form = populate("source", source.getPath(), "destination", filled.getPath());
    PDFSubformTag form1 = tag(new PDFSubformTag(), form, "name", "form1");
    form1.doStartTag();
    param(form1, "name", "Ada");
    // With index 2 the address subform is the second occurrence, so populate creates an empty
    // first address before the one holding city, as the assertion shows.
    PDFSubformTag address = tag(new PDFSubformTag(), form1, "name", "address", "index", 2);
    address.doStartTag();
    param(address, "city", "Oslo");
    // Subforms are ended innermost first, mirroring their nesting in a page.
    address.doEndTag();
    form1.doEndTag();
    form.doEndTag();

    assertTrue(xfaData(filled).contains("<xfa:data><form1><name>Ada</name><address /><address><city>Oslo</city>"
        + "</address></form1></xfa:data>"), xfaData(filled));
    try (PDDocument doc = Loader.loadPDF(filled)) {
      // The value also reaches the hybrid AcroForm field form1[0].name[0] built in xfaForm().
      assertEquals("Ada", doc.getDocumentCatalog().getAcroForm().getField("form1[0].name[0]").getValueAsString(),
          "the hybrid form's own field shows the value too");
    }
    Struct result = read(filled.getPath());
    assertEquals("Ada", ((Struct) result.get("form1")).get("name"));
    // For an XFA form the XML in x is the datasets packet.
    assertTrue(((String) pc.getAttribute("x")).startsWith("<xfa:datasets"));

    File xdp = dir.resolve("filled.xdp").toFile();
    // The destination ends in .xdp, so the output is an XML document holding the new data and a
    // chunk element, not a PDF.
    form = populate("source", filled.getPath(), "destination", xdp.getPath());
    param(form, "name", "Grace");
    form.doEndTag();
    String text = Files.readString(xdp.toPath());
    assertTrue(text.startsWith("<?xml") && text.contains("<name>Grace</name>") && text.contains("<chunk>JVBERi0"));

    // This data has repeated buyer names and two items, to test which occurrence each param or
    // indexed subform lands on.
    form = populate("source", xfaForm("<form1><buyer><name>B</name><name>C</name></buyer><seller><name>S</name>"
        + "</seller><item><qty>5</qty></item><item><qty>6</qty></item></form1>").getPath(), "destination",
        filled.getPath(), "overwrite", true);
    form1 = tag(new PDFSubformTag(), form, "name", "form1");
    form1.doStartTag();
    PDFSubformTag seller = tag(new PDFSubformTag(), form1, "name", "seller");
    seller.doStartTag();
    param(seller, "name", "NewSeller");
    seller.doEndTag();
    // Index 2 picks the second item, so qty 7 replaces the 6 there and the first item's qty 5
    // stays.
    PDFSubformTag item = tag(new PDFSubformTag(), form1, "name", "item", "index", 2);
    item.doStartTag();
    param(item, "qty", "7");
    item.doEndTag();
    form1.doEndTag();
    // Top-level params with index 2: name's second occurrence C becomes D. qty has only one
    // occurrence in the first item, so a second qty holding 9 is added there, as the assertion
    // below shows.
    param(form, "name", "D", "index", 2);
    param(form, "qty", "9", "index", 2);
    form.doEndTag();
    assertTrue(xfaData(filled).contains("<form1><buyer><name>B</name><name>D</name></buyer><seller><name>NewSeller"
        + "</name></seller><item><qty>5</qty><qty>9</qty></item><item><qty>7</qty></item></form1>"), xfaData(filled));

    // The form has no datasets packet, and the assertion shows populate creating one with the
    // data.
    form = populate("source", xfaForm(null).getPath(), "destination", filled.getPath(), "overwrite", true);
    form1 = tag(new PDFSubformTag(), form, "name", "form1");
    form1.doStartTag();
    param(form1, "name", "Eve");
    form1.doEndTag();
    form.doEndTag();
    assertTrue(xfaData(filled).contains("<xfa:data><form1><name>Eve</name></form1>"), xfaData(filled));
    // Two name elements separated by city come back from READ as a list in document order.
    result = read(xfaForm("<form1>\n <name>A</name>\n <city>X</city>\n <name>B</name>\n</form1>").getPath());
    assertEquals(List.of("A", "B"), ((Struct) result.get("form1")).get("name"));
  }

  @Test
  void xmlDataFromAFileOrAStringMergesOrOverwritesTheFormData() throws Exception {
    File source = xfaForm("<form1><name>old</name><note>kept</note></form1>");
    File data = dir.resolve("data.xml").toFile();
    // The value is indented and breaks over a line, which the regex below allows as any whitespace
    // between Ada and King.
    Files.writeString(data.toPath(), " <form1><name>Ada\nKing</name></form1>");
    File merged = dir.resolve("merged.pdf").toFile();
    // Without overwritedata the XML is merged: name is replaced and note, absent from the new
    // data, is kept.
    PDFFormTag form = populate("source", source.getPath(), "destination", merged.getPath(), "xmldata", data.getPath());
    form.doEndTag();
    assertTrue(xfaData(merged).matches("(?s).*<name>Ada\\s+King</name><note>kept</note>.*"), xfaData(merged));

    File replaced = dir.resolve("replaced.pdf").toFile();
    // overwritedata replaces the whole data, so note disappears.
    form = populate("source", source.getPath(), "destination", replaced.getPath(), "overwritedata", true,
        "xmldata", "<form1><name>Bo</name></form1>");
    form.doEndTag();
    assertTrue(xfaData(replaced).contains("<xfa:data><form1><name>Bo</name></form1></xfa:data>"), xfaData(replaced));
    // release() resets the tag, so the same instance can be configured and run again; the XML
    // prolog does not stop a merge, and note is kept.
    form.release();
    TestPdfs.behind(pc, tag(form, null, "action", "populate"), "source", source.getPath(), "destination",
        replaced.getPath(), "overwrite", true, "xmldata",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><form1><name>Cy</name></form1>").doEndTag();
    assertTrue(xfaData(replaced).contains("<name>Cy</name><note>kept</note>"), xfaData(replaced));

    File acro = dir.resolve("acro-data.pdf").toFile();
    // On an AcroForm the xmldata is XFDF, and its city field value fills the text field.
    form = populate("source", acroForm().getPath(), "destination", acro.getPath(),
        "xmldata", "<xfdf><fields><field name=\"city\"><value>Rome</value></field></fields></xfdf>");
    form.doEndTag();
    assertEquals("Rome", read(acro.getPath()).get("city"));

    // The same XFDF with a prolog, line breaks and indentation must give the same result.
    form = populate("source", acro.getPath(), "destination", replaced.getPath(), "overwrite", true, "xmldata",
        "<?xml version=\"1.0\"?>\n<xfdf>\n <fields>\n  <field name=\"city\">\n   <value>Quito</value>\n  </field>\n"
        + " </fields>\n</xfdf>");
    form.doEndTag();
    assertEquals("Quito", read(replaced.getPath()).get("city"));
  }

  @Test
  void fdfDataFillsTheFormAndReadExportsFdf() throws Exception {
    File source = acroForm();
    File fdf = dir.resolve("data.fdf").toFile();
    // READ with fdfdata exports the form's values as an FDF file at that path.
    PDFFormTag read = tag(new PDFFormTag(), null, "action", "read", "source", source.getPath(), "fdfdata",
        fdf.getPath());
    read.doStartTag();
    read.doEndTag();
    // FDF has a PDF-like byte layout, so it is read as ISO-8859-1 to check its %FDF header.
    assertTrue(Files.readString(fdf.toPath(), StandardCharsets.ISO_8859_1).startsWith("%FDF"));

    File filled = dir.resolve("filled.pdf").toFile();
    PDFFormTag form = populate("source", make(dir, "blank.pdf", true, "x").getPath(), "destination",
        filled.getPath(), "fdfdata", fdf.getPath());
    form.doEndTag();
    assertEquals("Oslo", read(filled.getPath()).get("city"));

    // With name instead of destination, and fdf set, the result is kept in page variable doc; READ
    // and later populate and write calls take it from there.
    form = populate("source", source.getPath(), "name", "doc", "fdf", true);
    param(form, "city", "Lima");
    form.doEndTag();
    assertEquals("Lima", read(pc.getAttribute("doc")).get("city"));
    populate("source", pc.getAttribute("doc"), "destination", dir.resolve("d.pdf").toString()).doEndTag();
    // For write the source is the variable name "doc", not its value.
    TestPdfs.run(pc, TestPdfs.attrs("action", "write", "source", "doc", "destination",
        dir.resolve("w.pdf").toString()));

    PDFFormTag xfa = populate("source", xfaForm("").getPath(), "destination", dir.resolve("no.pdf").toString(),
        "fdfdata", fdf.getPath());
    // FDF data is refused for an XFA form, and only when the populate tag ends.
    assertThrows(coldfusion.pdf.core.PDFException.FDFNotAllowedException.class, xfa::doEndTag);
  }

  @Test
  void withNeitherDestinationNorNameThePdfGoesToTheResponseAndThePageEnds() throws Exception {
    // With neither destination nor name, doEndTag sends the PDF in the response and throws
    // AbortException to end the page.
    PDFFormTag form = populate("source", acroForm().getPath());
    param(form, "city", "Pisa");
    assertThrows(AbortException.class, form::doEndTag);
    org.springframework.mock.web.MockHttpServletResponse response =
        (org.springframework.mock.web.MockHttpServletResponse) pc.getResponse();
    assertEquals("application/pdf", response.getContentType());
    assertTrue(response.getHeader("Content-disposition").startsWith("inline;filename="));
    try (PDDocument doc = Loader.loadPDF(response.getContentAsByteArray())) {
      assertEquals("Pisa", doc.getDocumentCatalog().getAcroForm().getField("city").getValueAsString());
      // The PDF sent in the response carries a document-level JavaScript named nocache.
      assertTrue(doc.getDocumentCatalog().getNames().getJavaScript().getNames().containsKey("nocache"));
    }
  }

  @Test
  void theMistakesTheTagsCheckForAreRefused() throws Exception {
    File source = acroForm();
    PDFFormTag form = populate("source", source.getPath(), "destination", dir.resolve("a.pdf").toString());
    // A blank param name is refused as soon as the param runs.
    assertThrows(coldfusion.pdf.core.PDFException.EmptyAttributeException3.class, () -> param(form, " ", "x"));
    PDFFormTag read = tag(new PDFFormTag(), null, "action", "read", "source", source.getPath(), "result", "r");
    read.doStartTag();
    // Params are refused under a READ tag.
    assertThrows(PDFFormException.class, () -> param(read, "city", "x"));
    PDFFormTag txt = populate("source", source.getPath(), "destination", dir.resolve("a.txt").toString());
    // A destination without a .pdf extension is caught only when the tag ends.
    assertThrows(coldfusion.pdf.core.PDFException.InvalidFileNameException.class, txt::doEndTag);
    PDFFormTag both = tag(new PDFFormTag(), null, "action", "populate", "source", source.getPath(),
        "destination", dir.resolve("b.pdf").toString(), "name", "n");
    // This tag is built with tag() rather than populate(), so that doStartTag is the call under
    // test: destination and name together are refused there.
    assertThrows(coldfusion.pdf.core.PDFException.PDFDestNameException.class, both::doStartTag);
  }

  @Test
  void aFormWithSignatureFieldsIsSavedIncrementallyAndOneThatForbidsFillingInIsRefused() throws Exception {
    File source = acroForm();
    try (PDDocument doc = Loader.loadPDF(source)) {
      // Giving the form a signature field makes populate save incrementally.
      doc.getDocumentCatalog().getAcroForm().getFields().add(
          new org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField(doc.getDocumentCatalog().getAcroForm()));
      doc.save(source);
    }
    File filled = dir.resolve("filled.pdf").toFile();
    PDFFormTag form = populate("source", source.getPath(), "destination", filled.getPath());
    param(form, "city", "Turku");
    form.doEndTag();
    byte[] original = Files.readAllBytes(source.toPath());
    // An incremental save appends to the file, so the output must begin with every byte of the
    // source.
    assertTrue(Arrays.equals(original, Arrays.copyOf(Files.readAllBytes(filled.toPath()), original.length)));
    assertEquals("Turku", read(filled.getPath()).get("city"));

    File locked = dir.resolve("locked.pdf").toFile();
    // Protecting with an owner password and only AllowPrinting leaves form filling forbidden, so
    // the populate below is refused when it ends.
    TestPdfs.run(pc, TestPdfs.attrs("action", "protect", "source", acroForm().getPath(), "destination",
        locked.getPath(), "newOwnerPassword", "owner", "permissions", "AllowPrinting"));
    PDFFormTag denied = populate("source", locked.getPath(), "destination", dir.resolve("no.pdf").toString());
    param(denied, "city", "x");
    assertThrows(coldfusion.pdf.core.PDFException.FormFillNotAllowedException.class, denied::doEndTag);
  }

  @Test
  void aFormInsideCfdocumentStandsWhereTheTagStoodInTheProtectedResult() throws Exception {
    // The document tag's result goes to page variable generated, protected with both passwords and
    // allowing printing only.
    coldfusion.tagext.document.DocumentTag document = tag(new coldfusion.tagext.document.DocumentTag(), null,
        "name", "generated", "userPassword", "user", "ownerPassword", "owner", "permissions", "AllowPrinting");
    document.doStartTag();
    tag(new coldfusion.tagext.document.DocumentSectionTag(), document, "text", "Before").doStartTag();
    // With the document tag as parent and no destination, the filled form's pages join the
    // document.
    PDFFormTag form = TestPdfs.behind(pc, tag(new PDFFormTag(), document), "action", "populate", "source",
        acroForm().getPath());
    param(form, "city", "Tromso");
    form.doEndTag();
    // The form made by acroForm() has one page, which the document tag counts.
    assertEquals(1, document.getPdfFormPageCount());
    tag(new coldfusion.tagext.document.DocumentSectionTag(), document, "text", "After").doStartTag();
    // Form pages are added even without params; this one brings two pages.
    form = TestPdfs.behind(pc, tag(new PDFFormTag(), document), "action", "populate", "source",
        make(dir, "2.pdf", true, "Two", "Pages").getPath());
    form.doEndTag();
    tag(new coldfusion.tagext.document.DocumentSectionTag(), document, "text", "End").doStartTag();
    document.doEndTag();

    try (PDDocument doc = Loader.loadPDF((byte[]) pc.getAttribute("generated"), "user")) {
      // The page text order shows each form's pages standing between the sections around its tag.
      assertEquals(List.of("Before", "Form", "After", "Two", "Pages", "End"),
          Arrays.asList(TestPdfs.text(doc).trim().split("\\s+")));
      assertEquals("Tromso", doc.getDocumentCatalog().getAcroForm().getField("city").getValueAsString());
      // The protection is applied to the whole result, form pages included.
      assertTrue(doc.getCurrentAccessPermission().canPrint() && !doc.getCurrentAccessPermission().canModify());
    }
  }
}
