/*
 * Fills and exports PDF form data for a form tag. A source (a file path, a byte array, an open
 * PDFDocument or a PDFDocWrapper) is opened and unlocked by readSource. determineFormType then
 * caches that document and its kind, XFA (XML_FORM) or AcroForm, in the fields doc and formType,
 * and the later steps reuse them. populateFields and populateFDFFields check form-fill permission
 * and import data. They then pass the document to a parent document processor, stream it to the
 * response (ending the request with AbortException), or save it to a .pdf/.xdp file or to a new
 * in-memory document. extractFields and exportFDF write the form data back out, and most
 * operations close the document in their finally blocks.
 */
package coldfusion.pdf;

import coldfusion.filter.FusionContext;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.log.CFLogs;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.pdf.PDFFormTag;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.util.XmlUtils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFilePermission;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.RandomAccessFileByteWriter;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFNameDictionary;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveIncrementalOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFText;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFActionJavaScript;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFNamedJavaScripts;
import com.adobe.internal.pdftoolkit.services.ap.AppearanceService;
import com.adobe.internal.pdftoolkit.services.ap.TextFormatterImpl;
import com.adobe.internal.pdftoolkit.services.ap.spi.APContext;
import com.adobe.internal.pdftoolkit.services.ap.spi.APResources;
import com.adobe.internal.pdftoolkit.services.ap.spi.TextFormatter;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureManager;
import com.adobe.internal.pdftoolkit.services.fdf.FDFDocument;
import com.adobe.internal.pdftoolkit.services.fdf.FDFService;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;
import com.adobe.internal.pdftoolkit.services.xdp.XDPOptionsSet;
import com.adobe.internal.pdftoolkit.services.xdp.XDPService;
import com.adobe.internal.pdftoolkit.services.xfa.XFAService;
import com.adobe.internal.pdftoolkit.services.xfdf.XFDFService;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance holds one document and its form kind, and is tied to the tag that supplies the
 * overwritedata flag and the parent-document link.
 */
public class PDFForm {

	/**
	 * Results of determineFormType; the field formType also uses 0 to mean the kind has not been
	 * worked out yet.
	 */
	public static final int		NOT_A_FORM				= -1;
	public static final int		ACROFORM				= 1;
	public static final int		XML_FORM				= 2;

	// Output formats
	public static final int		XDP_FORMAT				= 1;
	public static final int		PDF_FORMAT				= 2;

	/**
	 * Wrapped around bare XFA data in populateFields when the data file lacks an xfa:datasets
	 * element.
	 */
	public static final String	XFA_DATASET_START_TAG	= "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">";
	public static final String	XFA_DATASET_END_TAG		= "</xfa:datasets>";
	public static final String	XFA_DATA_START_TAG		= "<xfa:data>";
	public static final String	XFA_DATA_END_TAG		= "</xfa:data>";

	/**
	 * Suffix of the inline file name that writeToBrowser sends.
	 */
	private static final String	TEMPPDFNAME				= "_temp.pdf";

	public static final String	XFA_DATASETS			= "xfa:datasets";
	public static final String	XFA_DATA				= "xfa:data";

	/**
	 * Set by readPDFfromByteArray and by determineFormType; while it is non-null and formType is
	 * non-zero, later calls reuse it instead of reading the source again.
	 */
	private PDFDocument			doc						= null;
	private int					formType				= 0;
	/**
	 * Filled only when the source is a file path, and used in the message when a non-XFA form is
	 * saved as XDP; stays null for byte and document sources.
	 */
	private String				resolvedFilePath		= null;

	private PDFFormTag			pdfFormtag;

	public PDFForm(PDFFormTag pdfformtag) {
		this.pdfFormtag = pdfformtag;
	}

	/**
	 * Assigns the field doc as well as returning it, so a document re-read from bytes in
	 * saveDocument becomes this form's current document. Exceptions from closing the reader are
	 * ignored.
	 */
	private PDFDocument readPDFfromByteArray(byte[] srcPdfBytes) throws PDFInvalidDocumentException, PDFSecurityException, PDFIOException, IOException {

		ByteArrayInputStream byteArrayInputStream = null;
		InputStreamByteReader byteReader = null;

		try {
			byteArrayInputStream = new ByteArrayInputStream(srcPdfBytes);
			byteReader = new InputStreamByteReader(byteArrayInputStream);
			doc = PDFDocument.newInstance(byteReader, PDFOpenOptions.newInstance());

		} finally {
			try {
				byteReader.close();
			} catch (Exception ignoreex) {
			}

		}
		return doc;

	}

	/**
	 * Opens the file through the VFS layer inside doPrivileged, so the read is checked against
	 * this class's own permissions rather than those of the calling page. run declares only
	 * FileNotFoundException, so that is the only exception the catch maps. Both the stream and the
	 * reader are closed in finally, once the document has been opened.
	 */
	private PDFDocument readSrcPDF(String srcPdfName) throws PDFInvalidDocumentException, PDFSecurityException, PDFIOException, IOException {
		PDFDocument doc = null;
		InputStream srcPdfFile = null;
		InputStreamByteReader byteReader = null;
		try {

			srcPdfFile = (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws FileNotFoundException {
					InputStream srcPdfFileTemp = VFSFileFactory.getInputStream(srcPdfName);
					return srcPdfFileTemp;
				}
			});

			byteReader = new InputStreamByteReader(srcPdfFile);
			doc = PDFDocument.newInstance(byteReader, PDFOpenOptions.newInstance());

		} catch (PrivilegedActionException paex) {
			if (paex.getException() instanceof FileNotFoundException)
				throw new PDFException.FileCouldNotBeFoundException(paex.getException(), srcPdfName);
		}

		finally {
			if (srcPdfFile != null)
				srcPdfFile.close();
			if (byteReader != null)
				byteReader.close();
		}

		return doc;

	}

	/**
	 * Imports XML form data and routes the filled document. It returns the new in-memory document
	 * when name is given without destPDFName, and null on the parent and file paths. The browser
	 * path ends by throwing AbortException.
	 */
	public PDFDocument populateFields(Object src, String destPDFName, PDFXMLDataObject pdfDataObject, JspWriter out, FusionContext fcontext, boolean overwrite,
			Object dataFile, String name) throws IOException, com.adobe.internal.pdftoolkit.core.exceptions.PDFException {

		InputStream formDataInputStream = null;
		HttpServletResponse response = fcontext.response;
		PageContext pageContext = fcontext.pageContext;

		try {

			// Opens the source and sets doc and formType only on first use; later calls reuse the
			// cached document.
			if (doc == null || formType == 0) {
				formType = determineFormType(src, fcontext);
			}

			// Without a data file, the XML already built in pdfDataObject is imported as is.
			if (dataFile == null) {
				formDataInputStream = new ByteArrayInputStream(pdfDataObject.getXML());
			} else {
				String fileContent = null;

				try {
					fileContent = readXmlData(dataFile, fcontext);
				} catch (Exception ex) {
					throw new PDFException.XMLDataAttributeValueException(ex);
				}

				// An empty data file is logged and treated as empty data rather than rejected.
				if (fileContent == null) {
					fileContent = "";
					CFLogs.SERVER_LOG.info("Datafile supplied to <cfpdfform> does not have any content");
				}

				// Overwrite mode imports the file text itself, after adding any missing envelope.
				// Otherwise the text is parsed into a struct and rebuilt through pdfDataObject.
				if (pdfFormtag.isOverwritedata()) {
					if (formType == XML_FORM) {
						// Example: data "<a>1</a>" becomes the datasets start tag, "<xfa:data>",
						// "<a>1</a>", "</xfa:data>", then "</xfa:datasets>".
						String xfadatapre = PDFForm.XFA_DATASET_START_TAG + PDFForm.XFA_DATA_START_TAG;
						String xfadatapost = PDFForm.XFA_DATA_END_TAG + PDFForm.XFA_DATASET_END_TAG;
						fileContent = addXMLNode(PDFForm.XFA_DATASETS, fileContent, xfadatapre, xfadatapost);
					} else {
						String fieldspre = "<fields>";
						String fieldspost = "</fields>";
						// Wraps the content twice, first in <fields> and then in the xfdf root,
						// and each wrapper is added only when its search text is absent.
						fileContent = addXMLNode("<fields>", fileContent, fieldspre, fieldspost);
						String xfdfpre = "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">";
						String xfdfpost = "</xfdf>";
						fileContent = addXMLNode("<xfdf", fileContent, xfdfpre, xfdfpost);
					}

					formDataInputStream = new ByteArrayInputStream(fileContent.getBytes("UTF-8"));
				} else {
					// Merge mode: the parsed struct feeds pdfDataObject, which then regenerates
					// the XML that gets imported.
					Map dataStruct = XFAXMLtoCFStruct.parseXMLtoCF(fileContent);

					if (formType == XML_FORM) {
						pdfDataObject.buildFormParamsListFromDataFileStruct(dataStruct, new Vector());
					} else {

						// An AcroForm may still receive XFA-shaped data, so the parser is picked
						// from whether xfa:datasets or xfa:data appear in the text.
						if (fileContent.contains(PDFForm.XFA_DATASETS) || fileContent.contains(PDFForm.XFA_DATA))
							dataStruct = XFAXMLtoCFStruct.parseXMLtoCF(fileContent, true);
						else
							dataStruct = XFDFXMLtoCFStruct.parseXMLtoCF(fileContent);

						pdfDataObject.buildFormParamsListFromDataFileStruct(dataStruct, new Vector());
					}

					try {
						pdfDataObject.createFormXMLData(pdfFormtag.isOverwritedata());
					} catch (Exception ex) {
						throw new PDFFormException(ex);
					}

					formDataInputStream = new ByteArrayInputStream(pdfDataObject.getXML());
				}
			}

			// Check Permission for filling the form
			PermissionsManager mgr = PermissionsManager.newInstance(doc);

			// Either permission, import or fill-in, is enough to allow the import.
			boolean bAllowed = mgr.isPermitted(ObjectOperations.FORM_IMPORT) || mgr.isPermitted(ObjectOperations.FORM_FILLIN);
			if (!bAllowed)
				throw new PDFException.FormFillNotAllowedException();

			if (formType == XML_FORM) {

				// For XFA forms the data replaces the document's datasets element.
				XFAService.importElement(doc, XFAService.XFAElement.DATASETS, formDataInputStream);
			} else {

				XFDFService.importFormData(doc, formDataInputStream);

				// For AcroForms, XFDF import sets only the field values. Appearances are then
				// regenerated with the server's assembler font set and the root locale so the
				// filled values are drawn.
				APResources apResources = new APResources((PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet(), Locale.ROOT, null);
				APContext apContext = new APContext(apResources, true, null);

				TextFormatter textFormatter = new TextFormatterImpl(doc);

				AppearanceService.generateAppearances(doc, apContext, textFormatter);

			}

			// Output order: a parent document tag takes the document first, then streaming applies
			// when neither a file nor a result name is given, else saveDocument writes a file or
			// builds an in-memory copy.
			if (pdfFormtag.isCFDocumentParent()) {
				PDFFormCFDocProcessor pdfformCFDocProcessor = (PDFFormCFDocProcessor) pdfFormtag.getParentDocumentTag().getPdfCFDocumentProcessor();
				pdfformCFDocProcessor.setPdfForm(doc);
			} else if (destPDFName == null && (name == null)) {
				writeToBrowser(src, response, doc, out, pageContext);
			} else {

				return saveDocument(destPDFName, doc, overwrite, fcontext);
			}

		} finally {
			// The document stays open when a parent processor now owns it or when name is given.
			// In the in-memory case saveDocument has replaced doc with the returned copy.
			if (!pdfFormtag.isCFDocumentParent() && (doc != null) && name == null) {
				doc.close();
			}
			if (formDataInputStream != null) {
				formDataInputStream.close();
			}
		}

		return null;

	}

	/**
	 * Same flow as populateFields but with FDF data, which only AcroForms accept. Data comes from
	 * pdfDataObject's XML or from an FDF file that must exist.
	 */
	public PDFDocument populateFDFFields(Object src, String destPDFName, PDFXMLDataObject pdfDataObject, JspWriter out, FusionContext fcontext, boolean overwrite,
			String fdfData, String name) throws IOException, com.adobe.internal.pdftoolkit.core.exceptions.PDFException {

		InputStream formDataInputStream = null;
		HttpServletResponse response = fcontext.response;
		PageContext pageContext = fcontext.pageContext;
		// The FDF path is looked up through the VFS layer as given, without resolving it against
		// the page.
		File dataFile = fdfData == null ? null : VFSFileFactory.getFileObject(fdfData);

		ByteReader fdfByteReader = null;
		FDFDocument fdfDoc = null;

		try {

			if (doc == null || formType == 0) {
				formType = determineFormType(src, fcontext);
			}

			// XFA forms are rejected before any data is read.
			if (formType == XML_FORM)
				throw new PDFException.FDFNotAllowedException();

			if (dataFile == null) {
				formDataInputStream = new ByteArrayInputStream(pdfDataObject.getXML());
			} else {
				if (!dataFile.exists())
					throw new PDFException.FileCouldNotBeFoundException(dataFile.getAbsolutePath());
				formDataInputStream = new FileInputStream(dataFile);
			}

			// Check Permission for filling the form
			PermissionsManager mgr = PermissionsManager.newInstance(doc);

			boolean bAllowed = mgr.isPermitted(ObjectOperations.FORM_IMPORT) || mgr.isPermitted(ObjectOperations.FORM_FILLIN);
			if (!bAllowed)
				throw new PDFException.FormFillNotAllowedException();

			fdfByteReader = new InputStreamByteReader(formDataInputStream);
			
			// The FDF is parsed from the stream and merged by FDFService using the assembler font
			// set and the root locale.
			fdfDoc = FDFDocument.newInstance(fdfByteReader);
			FDFService fdfService = new FDFService(doc);
			fdfService.importForm(fdfDoc, (PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet(), Locale.ROOT, false);
			
			// Output routing and the return value follow the same rules as populateFields.
			if (pdfFormtag.isCFDocumentParent()) {
				PDFFormCFDocProcessor pdfformCFDocProcessor = (PDFFormCFDocProcessor) pdfFormtag.getParentDocumentTag().getPdfCFDocumentProcessor();
				pdfformCFDocProcessor.setPdfForm(doc);
			} else if (destPDFName == null && (name == null)) {
				writeToBrowser(src, response, doc, out, pageContext);
			} else {

				return saveDocument(destPDFName, doc, overwrite, fcontext);
			}

		}

		finally {
			// Besides the document, the data stream, FDF document and FDF reader are all released
			// whatever the outcome.
			if (!pdfFormtag.isCFDocumentParent() && (doc != null) && name == null) {
				doc.close();
			}
			if (formDataInputStream != null) {
				formDataInputStream.close();
			}
			if (fdfDoc != null) {
				fdfDoc.close();
			}

			if (fdfByteReader != null) {
				fdfByteReader.close();
			}

		}

		return null;

	}

	/**
	 * Exports the form data as a UTF-8 string: the XFA datasets element for XFA forms, XFDF for
	 * AcroForms. The document is closed once the export is done.
	 */
	public String extractFields(Object sourcePDF, FusionContext fcontext) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, IOException,
			PDFInvalidXMLException, com.adobe.internal.pdftoolkit.core.exceptions.PDFException {
		OutputStream out = null;

		try {

			if (doc == null || formType == 0) {
				formType = determineFormType(sourcePDF, fcontext);
			}

			out = new ByteArrayOutputStream();
			if (formType == XML_FORM) {
				XFAService.exportElement(doc, XFAService.XFAElement.DATASETS, out);
			} else {
				XFDFService.exportFormData(doc, out);
			}

		} finally {
			if (doc != null) {
				doc.close();
			}
		}

		// out is a ByteArrayOutputStream whenever this is reached, because any failure above
		// leaves through the finally before getting here.
		byte[] dataBytes = ((ByteArrayOutputStream) out).toByteArray();

		String dataXML = null;
		try {
			dataXML = new String(dataBytes, "UTF-8");
		} catch (UnsupportedEncodingException unsupportencodingex) {
			throw unsupportencodingex;
		} finally {
			if (out != null)
				out.close();
		}

		return dataXML;

	}

	/**
	 * Writes the form's data as an FDF file; XFA forms are refused. The fdfFile path is opened as
	 * given, and RandomAccessFile in "rw" mode creates it when absent.
	 */
	public void exportFDF(Object sourcePDF, String fdfFile, FusionContext fcontext) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException,
			IOException, PDFInvalidXMLException, com.adobe.internal.pdftoolkit.core.exceptions.PDFException {

		FDFDocument fdfDoc = null;
		ByteWriter outputFDF = null;

		try {

			if (doc == null || formType == 0) {
				formType = determineFormType(sourcePDF, fcontext);
			}

			if (formType == XML_FORM)
				throw new PDFException.FDFNotAllowedException();

			RandomAccessFile outputFDFFile = null;
			try {
				outputFDFFile = new RandomAccessFile(fdfFile, "rw");
			} catch (FileNotFoundException fnfe) {
				throw new PDFException.FileCouldNotBeFoundException(fnfe, fdfFile);
			}
			outputFDF = new RandomAccessFileByteWriter(outputFDFFile);

			FDFService fdfService = new FDFService(doc);
			// The exported FDF document is saved through the byte writer, and the source document,
			// the writer and the FDF document are closed in finally.
			fdfDoc = fdfService.exportForm(null);
			fdfDoc.save(outputFDF);
		}

		finally {
			if (doc != null) {
				doc.close();
			}

			if (outputFDF != null) {
				outputFDF.close();
			}

			if (fdfDoc != null) {
				fdfDoc.close();
			}
		}
	}

	/**
	 * With a file name, writes PDF or XDP to that file and returns null. With a null name, saves
	 * to memory and returns a new document read back from those bytes, which readPDFfromByteArray
	 * also stores in doc.
	 */
	private PDFDocument saveDocument(String fileName, PDFDocument pdfDocument, boolean overwrite, FusionContext fcontext)
			throws com.adobe.internal.pdftoolkit.core.exceptions.PDFException, IOException {
		String fullFilePath = null;

		if (fileName != null) {
			// The write check runs before anything is written, and with overwrite it deletes an
			// existing writable file.
			fullFilePath = Utils.getFileFullPath(fileName, fcontext.pageContext, true);
			checkFileWritePermission(fullFilePath, overwrite);
		}

		// Defaults to PDF, which is what a null name uses.
		int format = PDF_FORMAT;

		// The extension test ignores case, so "Out.XDP" selects XDP and "out.txt" throws
		// InvalidFileNameException.
		if (fileName != null && fileName.toLowerCase().endsWith(".pdf")) {
			format = PDF_FORMAT;
		} else if (fileName != null && fileName.toLowerCase().endsWith(".xdp")) {
			format = XDP_FORMAT;
		} else if (fileName != null) {
			throw new PDFException.InvalidFileNameException(fullFilePath);
		}

		// XDP output is only allowed for XFA forms.
		if (format == XDP_FORMAT && formType != XML_FORM)
			throw new PDFException.XDPConvertException(resolvedFilePath);

		RandomAccessFile outputPDFFile = null;
		ByteWriter outputPDF = null;
		if (fullFilePath != null) {
			outputPDFFile = null;
			try {
				outputPDFFile = new RandomAccessFile(fullFilePath, "rw");
			} catch (FileNotFoundException fnfe) {
				throw new PDFException.FileCouldNotBeFoundException(fnfe, fileName);
			}
			outputPDF = new RandomAccessFileByteWriter(outputPDFFile);
		} else {
			outputPDF = new ByteArrayByteWriter();
		}

		try {
			if (format == XDP_FORMAT) {
				XDPService.convert(pdfDocument, XDPOptionsSet.kAll, outputPDF, null);
			} else {
				savePDF(pdfDocument, outputPDF);
			}
		} finally {
			// The file is let go even when the write fails; closing it again below does nothing.
			if (outputPDFFile != null)
				outputPDF.close();
		}

		// Only the in-memory writer leads to a returned document; the file branch releases both
		// the writer and the file.
		if (outputPDF instanceof ByteArrayByteWriter) {
			return readSource(((ByteArrayByteWriter) outputPDF).toByteArray(), FusionContext.getCurrent());
		} else {

			if (outputPDF != null)
				outputPDF.close();

			if (outputPDFFile != null)
				outputPDFFile.close();

			return null;
		}

	}

	/**
	 * Example: a source whose identity hash is 12345 yields "12345_temp.pdf".
	 */
	private String getTempFileName(Object src) {
		return System.identityHashCode(src) + TEMPPDFNAME;
	}

	// Used for writing to the output stream
	private void writeToBrowser(Object src, HttpServletResponse response, PDFDocument pdfDocument, JspWriter out, PageContext pageContext)
			throws PDFInvalidDocumentException, PDFIOException, PDFInvalidParameterException, PDFSecurityException, IOException,
			com.adobe.internal.pdftoolkit.core.exceptions.PDFException {
		// The whole PDF is built in memory first so its length can be sent as the content length.
		ByteArrayByteWriter outputPDF = new ByteArrayByteWriter();
		savePDF(pdfDocument, outputPDF);

		byte[] pdfbytes = outputPDF.toByteArray();

		String tempFileName = getTempFileName(src);
		response.setHeader("Content-disposition", "inline;filename=\"" + tempFileName + "\"");
		response.setHeader("Expires", "0");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setHeader("Pragma", "public");

		// Include wrappers are unwrapped so the content type and bytes go to the underlying
		// response.
		Object finalResponse = response;
		while (finalResponse instanceof JspWriterIncludeResponse) {
			finalResponse = ((JspWriterIncludeResponse) finalResponse).getResponse();
		}

		// Clears any page output already buffered and turns off flushing so only the PDF bytes
		// reach the client.
		if (out instanceof CFOutput) {
			((CFOutput) out).clearAll();
		}

		if (pageContext instanceof NeoPageContext) {
			((NeoPageContext) pageContext).setFlushOutput(false);
		}

		((ServletResponse) finalResponse).setContentType("application/pdf");
		OutputStream os = ((ServletResponse) finalResponse).getOutputStream();

		response.setContentLength(pdfbytes.length);
		os.write(pdfbytes);
		os.flush();

		if (outputPDF != null) {
			outputPDF.close();
		}

		// Stops further page processing once the PDF has been sent.
		throw new AbortException();

	}

	/**
	 * Turns a source into an open document. A PDFDocument is returned unchanged and not unlocked.
	 * A byte array or file path is read and then unlocked. Any other type throws
	 * InvalidAttributeValueException2.
	 */
	private PDFDocument readSource(Object source, FusionContext fContext) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, IOException,
			com.adobe.internal.pdftoolkit.core.exceptions.PDFException {

		int BYTEARRAY = 0;
		int FILENAME = 1;
		int sourceType = -1;

		if (source instanceof PDFDocument)
			return (PDFDocument) source;
		else if (source instanceof byte[])
			sourceType = BYTEARRAY;
		else if (source instanceof String) {
			sourceType = FILENAME;
		} else if (source instanceof PDFDocWrapper)
			// A copy, as the form closes the document it works on and the variable keeps its own.
			return PDFDocWrapper.deepCopy((PDFDocWrapper) source, null).getDoc();
		else {
			throw new PDFException.InvalidAttributeValueException2();
		}

		PDFDocument doc = null;
		if (sourceType == FILENAME) {
			// The path is resolved against the page and kept for later error messages.
			resolvedFilePath = Utils.getFileFullPath((String) source, fContext.pageContext, true);
			doc = readSrcPDF(resolvedFilePath);
		} else {
			doc = readPDFfromByteArray((byte[]) source);
		}

		// Documents read from bytes or a file are unlocked before use.
		checkNUnlock(doc);
		return doc;
	}

	/**
	 * Returns the cached kind when a document is already open; otherwise it reads the source and
	 * stores both the document and its kind.
	 */
	public int determineFormType(Object sourcePDF, FusionContext fcontext) throws PDFIOException, PDFInvalidDocumentException, PDFSecurityException, IOException,
			com.adobe.internal.pdftoolkit.core.exceptions.PDFException {
		if (doc != null && formType != 0)
			return formType;
		doc = readSource(sourcePDF, fcontext);
		return formType = determineFormType(doc);
	}

	/**
	 * A null document, or one with no interactive form, throws NotAPDFFormException. A form
	 * carrying XFA counts as XML_FORM and any other as ACROFORM.
	 */
	public static int determineFormType(PDFDocument doc) throws PDFIOException, PDFInvalidDocumentException, PDFSecurityException, IOException,
			com.adobe.internal.pdftoolkit.core.exceptions.PDFException {

		int formType = 0;

		if (doc == null)
			throw new PDFException.NotAPDFFormException();

		PDFInteractiveForm interactiveForm = doc.getInteractiveForm();

		if (interactiveForm == null) {

			throw new PDFException.NotAPDFFormException();
		}

		if (interactiveForm.hasXFA())
			formType = XML_FORM;
		else
			formType = ACROFORM;

		return formType;
	}

	// Helper method to read text files.
	private String readTextFile(String fileName, FusionContext fContext) {

		// Resolves the name against the page, then reads it as UTF-8 through the VFS layer.
		fileName = Utils.getFileFullPath(fileName, fContext.pageContext, true);
		StringBuffer fileContent = new StringBuffer();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(VFSFileFactory.getInputStream(fileName), "UTF-8"))) {
			String str = null;

			// Each line gets '\n' appended, so "a\r\nb" comes back as "a\nb\n".
			while ((str = in.readLine()) != null) {
				fileContent.append(str).append('\n');
			}
		} catch (FileNotFoundException fnfe) {
			throw new PDFException.FileCouldNotBeFoundException(fnfe, fileName);
		} catch (IOException ioe) {
			throw new PDFException.FileIOException(fileName);
		}

		return fileContent.toString();

	}

	/**
	 * Reads a URL body as text with the platform's default charset, joining lines with '\n'. Other
	 * exceptions are rethrown as IOException so callers only handle one type.
	 */
	private String readUrl(String url) throws IOException {

		InputStream inStream = null;

		try {
			HttpURLConnection httpCon = (HttpURLConnection) new URL(url).openConnection();

			inStream = httpCon.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			StringBuffer strBuf = new StringBuffer();

			String tmp = null;

			while ((tmp = reader.readLine()) != null) {
				strBuf.append(tmp + "\n");
			}

			return strBuf.toString();

		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			if (inStream != null)
				inStream.close();
		}

	}

	/**
	 * Order of checks: XML node objects are serialized; a string with both '<' and '>' is inline
	 * XML and must parse; a string starting with "http" and containing "://" is fetched, falling
	 * back to a file on an IO error; anything else is read as a file first.
	 */
	private String readXmlData(Object xmlSource, FusionContext fcontext) throws IOException {

		String xmlData = null;

		if (xmlSource instanceof XmlNodeList) {
			return (((XmlNodeList) xmlSource).toString());
		} else if (xmlSource instanceof Document) {
			return (XmlUtils.serialize((Document) xmlSource, XmlUtils.createDefaultFormat(), true));
		} else if (xmlSource instanceof Element) {
			return (XmlUtils.serialize((Element) xmlSource, XmlUtils.createDefaultFormat(), true));
		}

		String xmlSourceString = null;
		// A non-string value that is not one of the node types fails the cast and becomes
		// XMLDataAttributeValueException.
		try {
			xmlSourceString = (String) xmlSource;
		} catch (Exception ex) {
			throw new PDFException.XMLDataAttributeValueException(ex);
		}

		// The text is parsed only to validate it; the original string is what gets returned.
		if ((xmlSourceString.indexOf("<") != -1) && (xmlSourceString.indexOf(">") != -1)) {
			try {
				XmlProcessor.parse(xmlSourceString, true);
				return xmlSourceString;
			} catch (Exception ex) {
				throw new PDFException.DataAttributeInvalidXMLException(ex);
			}
		}

		if (xmlSourceString.trim().toLowerCase().startsWith("http") && (xmlSourceString.indexOf("://") != -1)) {
			try {
				xmlData = readUrl(xmlSourceString);
			} catch (IOException ioe) {
				xmlData = readTextFile(xmlSourceString, fcontext);
			}
			return xmlData;
		}

		// If the file is missing the value is tried as a URL, and if that also fails the original
		// not-found error is thrown.
		try {
			xmlData = readTextFile(xmlSourceString, fcontext);
		} catch (PDFException.FileCouldNotBeFoundException e) {
			try {
				xmlData = readUrl(xmlSourceString);
			} catch (Exception e1) {
				throw e;
			}

		}

		return xmlData;

	}

	/**
	 * Runs the same write check as saveDocument, which may delete an existing file when overwrite
	 * is true, then writes the content as UTF-8 through the VFS layer.
	 */
	public void writeTextFile(String fileName, String content, boolean overwrite) {
		checkFileWritePermission(fileName, overwrite);

		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(VFSFileFactory.getOutputStream(fileName), "UTF-8"))) {
			out.write(content);
		} catch (FileNotFoundException fnfe) {
			throw new PDFException.FileCouldNotBeFoundException(fnfe, fileName);
		} catch (UnsupportedEncodingException ueex) {
			throw new PDFFormException(ueex);
		} catch (IOException ioex) {
			throw new PDFFormException(ioex);
		}
	}

	// Adds a document-level "this.nocache=true;" JavaScript entry.
	private static void addNoCacheJavaScript(PDFDocument pdfDocument) {
		try {

			String jscode = "this.nocache=true;";

			// Any failure while adding the entry is caught here, so saving goes on without it.
			// PDFInvalidParameterException is dropped silently and other errors are logged.
			PDFNameDictionary pdfNameDictionary = pdfDocument.requireCatalog().procureNameDictionary();

			PDFNamedJavaScripts namedJavaScripts = pdfNameDictionary != null ? pdfNameDictionary.procureNamedJavaScripts() : null;

			if (namedJavaScripts != null) {
				PDFActionJavaScript js = PDFActionJavaScript.newInstance(pdfDocument, PDFText.newInstance(pdfDocument, jscode));

				// Add the javascript action to the name dictionary.
				namedJavaScripts.addEntry(new ASString("nocache"), js);
			}
		} catch (PDFInvalidParameterException e) {

		} catch (Exception ex) {
			CFLogs.SERVER_LOG.info("Javascript entry this.nocache=true could not be added", ex);

		}

	}

	public PDFDocument getDoc() {
		return doc;
	}

	public int getFormType() {
		return formType;
	}

	/**
	 * Wraps the content in pre and post only when searchstring is absent. An XML declaration stays
	 * first: "<?xml version='1.0'?><a/>" becomes the declaration, then pre, "<a/>" and post. The
	 * first "?>" marks where the declaration ends.
	 */
	public String addXMLNode(String searchstring, String fileContent, String pre, String post) {

		StringBuffer modifiedXMLString = new StringBuffer(fileContent);
		if (fileContent.indexOf(searchstring) == -1) {
			int indexOfxml = fileContent.indexOf("<?xml");
			if (indexOfxml == -1) {
				modifiedXMLString.insert(0, pre);
				modifiedXMLString.append(post);
			} else {
				int indexofxmlEnd = fileContent.indexOf("?>");
				modifiedXMLString.insert(indexofxmlEnd + 2, pre);
				modifiedXMLString.append(post);
			}
		}

		return modifiedXMLString.toString();

	}

	/**
	 * A directory target always fails, and a missing file passes without changes. An existing file
	 * that cannot be written throws a read-only or read-write error depending on canRead. Without
	 * overwrite an existing file throws FileOverwriteException. With overwrite, write permission
	 * is checked and the file deleted before the caller writes.
	 */
	public void checkFileWritePermission(String fullFilePath, boolean overwrite) {
		File outputFile = VFSFileFactory.getFileObject(fullFilePath);
		if (outputFile.isDirectory()) {
			throw new PDFException.TargetFileIsDirectoryException(fullFilePath);
		}
		if (outputFile.exists()) {
			if (!outputFile.canWrite()) {
				if (outputFile.canRead())
					throw new PDFException.FileReadOnlyException(fullFilePath);
				else
					throw new PDFException.FileReadWriteException(fullFilePath);
			} else if (overwrite) {
				try {
					// VFS paths are checked with VFilePermission and ordinary paths with
					// FilePermission. A denied check becomes FileAccessException and leaves the
					// file in place.
					if (VFSFileFactory.checkIfVFile(outputFile.getAbsolutePath()))
						ServiceFactory.getSecurityService().checkPermission(new VFilePermission(outputFile.getAbsolutePath(), "write"));
					else
						ServiceFactory.getSecurityService().checkPermission(new FilePermission(outputFile.getAbsolutePath(), "write"));

					/* User should have write permission on the file for overwrite */
					outputFile.delete();
				} catch (AccessControlException e) {
					throw new PDFException.FileAccessException(fullFilePath);
				}
			} else {
				throw new PDFException.FileOverwriteException(fullFilePath);
			}
		}

	}

	static void savePDF(PDFDocument pdfDocument, ByteWriter outputPDF) throws com.adobe.internal.pdftoolkit.core.exceptions.PDFException {

		// Check if incremental save - PDFSaveIncrementalOptions is required, else use PDFSaveFullOptions
		SignatureManager sigMgr = SignatureManager.newInstance(pdfDocument);
		// Documents with usage rights or signature fields are saved incrementally so the existing
		// bytes, and with them the signatures, stay unchanged. Only a full save adds the nocache
		// script.
		if (sigMgr.hasUsageRights() || sigMgr.hasSignatureFields()) {
			// To Preserve the digital signatures use incremental save
			pdfDocument.save(outputPDF, PDFSaveIncrementalOptions.newInstance());
		} else {
			addNoCacheJavaScript(pdfDocument);

			pdfDocument.save(outputPDF, PDFSaveFullOptions.newInstance());
		}

	}

	private void checkNUnlock(PDFDocument doc) {
		// Locked documents are unlocked with a password key built from the document alone. Failure
		// becomes PDFFormException with the localized unlock message.
		if (!doc.isUnlocked()) {
			try {
				SecurityKeyPassword defaultKey = SecurityKeyPassword.newInstance(doc);
				doc.unlock(defaultKey);
			} catch (com.adobe.internal.pdftoolkit.core.exceptions.PDFException pdfEx) {
				throw new PDFFormException(pdfEx, RB.getString(PDFFormException.class, "cfpdfform.unlock"));
			}
		}
	}

	static {
		// Runs once when the class loads and tries to load and initialize the XFA model class
		// under this class's privileges. Any Throwable is ignored.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				try {
					Class.forName("com.adobe.xfa.Model");
				} catch (Throwable t) {
					// The XFA model class may be absent; loading it is optional.
				}
				return null;
			}
		});
	}

}
