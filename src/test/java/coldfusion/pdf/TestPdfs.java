package coldfusion.pdf;

import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.pdf.PDFTag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;

/** Test helpers: PDFs made in code, and a cfpdf tag run as a page would run it. */
final class TestPdfs {

  private TestPdfs() {
  }

  /** A PDF with one page per text, each page showing its text; with a text field when form. */
  static File make(Path dir, String name, boolean form, String... texts) throws IOException {
    File file = dir.resolve(name).toFile();
    try (PDDocument doc = new PDDocument()) {
      PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      for (String text : texts) {
        PDPage page = new PDPage(PDRectangle.LETTER);
        doc.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
          cs.beginText();
          cs.setFont(font, 14);
          cs.newLineAtOffset(72, 700);
          cs.showText(text);
          cs.endText();
        }
      }
      if (form) {
        PDAcroForm acroForm = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(acroForm);
        PDResources resources = new PDResources();
        resources.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), font);
        acroForm.setDefaultResources(resources);
        acroForm.setDefaultAppearance("/Helv 12 Tf 0 g");
        PDTextField field = new PDTextField(acroForm);
        field.setPartialName("city");
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(72, 600, 200, 20));
        widget.setPage(doc.getPage(0));
        doc.getPage(0).getAnnotations().add(widget);
        acroForm.getFields().add(field);
        field.setValue("Oslo");
      }
      doc.save(file);
    }
    return file;
  }

  static String text(PDDocument doc) throws IOException {
    return new PDFTextStripper().getText(doc);
  }

  static Map<String, Object> attrs(Object... pairs) {
    Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /** Sets a tag's page, then each attribute through its setter, as the page does. */
  static <T extends jakarta.servlet.jsp.tagext.Tag> T set(NeoPageContext pc, T tag, Map<String, Object> attributes)
      throws Exception {
    tag.setPageContext(pc);
    for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
      for (java.lang.reflect.Method m : tag.getClass().getMethods()) {
        if (m.getName().equalsIgnoreCase("set" + attribute.getKey()) && m.getParameterCount() == 1) {
          try {
            m.invoke(tag, attribute.getValue());
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
          }
        }
      }
    }
    return tag;
  }

  /** A tag with its attributes set, whose start stops at the licence check; the page goes on behind it. */
  static <T extends jakarta.servlet.jsp.tagext.Tag> T behind(NeoPageContext pc, T tag, Object... pairs)
      throws Exception {
    set(pc, tag, attrs(pairs));
    assertThrows(FeatureNotAvailableException.class, tag::doStartTag);
    return tag;
  }

  /** Runs a cfpdf tag with its attributes through the setters, doStartTag and doEndTag. */
  static PDFTag run(NeoPageContext pc, Map<String, Object> attributes) throws Exception {
    PDFTag tag = set(pc, new PDFTag(), attributes);
    tag.doStartTag();
    tag.doEndTag();
    return tag;
  }
}
