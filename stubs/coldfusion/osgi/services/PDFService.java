// Stand-in for the host server's OSGi service interface of the PDF module (PDFServiceImpl
// implements it; the server finds it in the OSGi service registry).
package coldfusion.osgi.services;

import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public interface PDFService {

    Object deepCopy(Object obj);

    Object writeDocument(String password, Object source, boolean handleEncryption, boolean createXref);

    Object getAssemblerFontSet();

    boolean validateArchive(String value, String path);

    boolean validateDDX(String value, NeoPageContext pageContext);

    boolean readFile(String fname);

    boolean isPDFObject(Object value);

    byte[] getSourceAsByte(Object binObj);

    byte[] deepCopyByte(Object data);

    Struct getInfo(String canonicalPath, String name, boolean utc);

    String extractText(String canonicalPath, String password, String pages, String type, boolean honourSpaces,
            boolean useStructure, boolean overwrite, String destination);

    boolean isPDFCoreObject(Object source);

    void applyExtraAttributesForWebkit(DocumentSettingsWebkit settingsObj, ByteArrayOutputStream byteout,
            boolean addWaterMark, String encryption, String ownerpassword, String permissions, String userpassword,
            Object WatermarkFile, boolean encryptionSet, HtmlToPdfPageLayout pagelayout,
            Object WatermarkFileOriginal, String language);

    byte[] mergePDF(byte[] byteArray, Object processor, String encryption, String ownerpassword,
            String userpassword, PdfPermissions pdfPermissions);

    int getNumPagesInPDFForm(Object processor);

    Object getPDFFormCFDocProcessor(Object document);

    void initFonts(LinkedList pdfFontSetUri, List files, LinkedList folders);
}
