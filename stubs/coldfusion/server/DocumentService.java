// Stand-in for the host server's document service (cfdocument), handing on to the PDF service.
package coldfusion.server;

import coldfusion.osgi.services.PDFService;

public class DocumentService {

    public static final int PDF_FORMAT = 1;
    public static final int FLASHPAPER_FORMAT = 2;

    private final PDFService pdfService;

    public DocumentService(PDFService pdfService) { this.pdfService = pdfService; }
    public Object getAssemblerFontSet() { return pdfService.getAssemblerFontSet(); }
}
