// Stand-in for the host server's cfdocument tag. A renderer stand-in: each cfdocumentsection's
// text becomes one Letter page in Helvetica (PDFBox), with no HTML layout; a cfpdfform inside
// it is merged in through the PDF service.
package coldfusion.tagext.document;

import coldfusion.document.CFDocument;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.Utils;
import jakarta.servlet.jsp.JspException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class DocumentTag extends GenericTag {

    private final List<DocumentSectionTag> sectionQueue = new ArrayList<>();
    private Object pdfCFDocumentProcessor;
    private boolean childPDFFormTag;
    private int format = DocumentService.PDF_FORMAT;
    private int pdfFormPageCount;
    private String filename, name, encryption, ownerPassword, userPassword, permissions;

    public void setFormat(String format) {
        this.format = format.equalsIgnoreCase("flashpaper")
                ? DocumentService.FLASHPAPER_FORMAT : DocumentService.PDF_FORMAT;
    }

    public int getFormat() { return format; }
    /** The output file, resolved against the page. */
    public void setFilename(String filename) { this.filename = Utils.getFileFullPath(filename, pageContext, true); }
    /** The page variable that receives the PDF bytes. */
    public void setName(String name) { this.name = name; }
    public void setEncryption(String encryption) { this.encryption = encryption; }
    public void setOwnerPassword(String ownerPassword) { this.ownerPassword = ownerPassword; }
    public void setUserPassword(String userPassword) { this.userPassword = userPassword; }
    public void setPermissions(String permissions) { this.permissions = permissions; }
    public Object getPdfCFDocumentProcessor() { return pdfCFDocumentProcessor; }
    public void setChildPDFFormTag(boolean childPDFFormTag) { this.childPDFFormTag = childPDFFormTag; }
    public List<DocumentSectionTag> getSectionQueue() { return sectionQueue; }
    public void setPdfFormPageCount(int pdfFormPageCount) { this.pdfFormPageCount = pdfFormPageCount; }
    public int getPdfFormPageCount() { return pdfFormPageCount; }
    public void addSection(DocumentSectionTag section) { sectionQueue.add(section); }

    @Override
    public int doStartTag() throws JspException {
        onTagStart();
        sectionQueue.clear();
        childPDFFormTag = false;
        pdfCFDocumentProcessor = ServiceFactory.getPDFService().getPDFFormCFDocProcessor(new CFDocument());
        // EVAL_BODY_INCLUDE writes the tag body straight to the page output, so only section text
        // reaches the PDF, whereas the real cfdocument takes its body as the document's content.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            byte[] bytes = render();
            if (childPDFFormTag) {
                bytes = ServiceFactory.getPDFService().mergePDF(bytes, pdfCFDocumentProcessor, encryption,
                        ownerPassword, userPassword, pdfPermissions());
            }
            // With neither filename nor name the bytes are dropped here, while the real cfdocument
            // sends the PDF to the browser.
            if (filename != null) {
                Path file = Paths.get(filename);
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, bytes);
            } else if (name != null) {
                pageContext.setAttribute(name, bytes);
            }
        } catch (IOException e) {
            throw new ApplicationException("The document could not be written: " + e, e);
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    private PdfPermissions pdfPermissions() {
        return permissions == null ? null : new PdfPermissions(permissions);
    }

    /** One page per section, its text split into lines on '\n' (lines past the page are cut). */
    private byte[] render() throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument doc = new PDDocument()) {
            for (DocumentSectionTag section : sectionQueue) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 12);
                    cs.setLeading(14.5f);
                    cs.newLineAtOffset(72, page.getMediaBox().getHeight() - 72);
                    String[] lines = Objects.toString(section.getText(), "").split("\r?\n");
                    // The real cfdocument carries longer content onto following pages instead of
                    // stopping after 44 lines.
                    for (int i = 0; i < lines.length && i < 44; i++) {
                        cs.showText(encodable(font, lines[i]));
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            if (doc.getNumberOfPages() == 0) {
                doc.addPage(new PDPage(PDRectangle.LETTER));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The line with each character the font cannot show replaced by '?'. */
    private static String encodable(PDType1Font font, String line) {
        StringBuilder out = new StringBuilder();
        line.codePoints().forEach(cp -> {
            String ch = Character.toString(cp);
            try {
                font.encode(ch);
                out.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                out.append('?');
            }
        });
        return out.toString();
    }
}
