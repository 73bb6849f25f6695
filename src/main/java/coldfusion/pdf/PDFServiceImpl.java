/*
 * Adapts the PDFService interface onto this package's PDF helpers, mostly by casting an untyped
 * argument to PDFDocWrapper or PDFFormCFDocProcessor and delegating, with checked IOException and
 * PDFException rethrown as a runtime PDFOperationException tagged "WRITE". The main logic of its
 * own is applyExtraAttributesForWebkit. It parses rendered PDF bytes into a PDFDocument, sets
 * accessibility properties, and then optionally adds a header and footer, a watermark and
 * encryption. It then saves the result back into the caller's stream. Save options flow from the
 * protection step into the save step, so encryption is applied only when the document is written.
 */
package coldfusion.pdf;

import coldfusion.document.CFDocument;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.document.webkit.core.DocumentProtectionException;
import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HeaderFooterObject;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.image.Image;
import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import com.adobe.internal.ddxm.Executive;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdfm.util.FontSetBuilder;
import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSetManager;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

public class PDFServiceImpl implements PDFService
{

  @Override
  public Object deepCopy(Object obj) 
  {
    
    // The cast throws ClassCastException for anything but a PDFDocWrapper, and the copy is made
    // with the source's own password.
    PDFDocWrapper source = (PDFDocWrapper) obj;
	return PDFDocWrapper.deepCopy(source, source.getPassword());
  }

  @Override
  public Object writeDocument(String password, Object source, boolean handleEncryption, boolean createXref) 
  {
	    // A new operation and handler are built per call, so this service keeps no document state
	    // between calls.
	    PDFDocHandler docHandler = new PDFDocOperation().getPdfDocHandler();
	    
		try 
		{
			// Any I/O or PDF failure reaches the caller as an error.
			PDFDocument pdfDocument = docHandler.readInternal(password, source, handleEncryption, createXref);
			return docHandler.writeDocument(pdfDocument, null);
		} 
		catch (IOException e) 
		{
			// Both catch blocks wrap with the same "WRITE" tag, so callers see one runtime
			// exception type whichever failure occurred.
			throw new coldfusion.pdf.core.PDFException.PDFOperationException("WRITE", e);
		} 
		catch (PDFException e) 
		{
			throw new coldfusion.pdf.core.PDFException.PDFOperationException("WRITE", e);
		}		
  }
	
  @Override
  public Object getAssemblerFontSet() 
  {
	  new PDFFontSetManager();
	  return FontSetBuilder.getPdfFontSet();
  }
  
  @Override
  public boolean validateArchive(String value,String path)
  {
	  boolean result = false;
	  result = PDFDocOperation.validateArchive(value, path);
	  return result;
  }

  @Override
  public boolean validateDDX(String value,NeoPageContext pageContext)
  {
      boolean valid;
      try
      {
          // Only whether this call throws matters: any exception of any type becomes false instead
          // of propagating.
          PDFDocOperation.validateDDX(value, pageContext);
          valid = true;
      } catch(Exception pex)
      {
          valid = false;
      }
	  return valid;
  }

  @Override
  public boolean readFile(String fname)
  {
  	return PDFDocHandler.readFile(fname);
  }

  @Override
  public boolean isPDFObject(Object value)
  {
      return PDFDocHandler.isPDFObject(value);
  }
  
  @Override
  public byte[] getSourceAsByte(Object binObj) 
  {
	  byte[] sourceBytes = null;
	  // The wrapper is copied with a null password before serializing, so getSourceAsByte works on
	  // the copy rather than the caller's wrapper.
	  PDFDocWrapper newDoc = PDFDocWrapper.deepCopy((PDFDocWrapper) binObj, null);
	  try 
	  {
		// The password passed on is read from the copy, not from the argument.
		sourceBytes = (byte[]) new PDFDocOperation().getSourceAsByte(newDoc, newDoc.getPassword());
	  } 
	  catch (PDFException e) 
	  {
		throw new coldfusion.pdf.core.PDFException.PDFOperationException("WRITE", e);
	  }
	  catch (IOException e) 
	  {
		throw new coldfusion.pdf.core.PDFException.PDFOperationException("WRITE", e);
	  }
	  
	  return sourceBytes ;
  }
  
  
  @Override
  public byte[] deepCopyByte(Object data)
  {
	  return PDFDocWrapper.deepCopyByte((PDFDocWrapper)data, null);
  }

  @Override
  public Struct getInfo(String canonicalPath, String name,boolean utc) 
  {
		PDFDocOperation pdfOperation = new PDFDocOperation();
		Struct info = pdfOperation.getInfo(canonicalPath, name,utc);
		return info;
  }

  @Override
  public String extractText(String canonicalPath, String password, String pages, String type, boolean honourSpaces,
		  boolean useStructure, boolean overwrite, String destination) 
  {
		PDFDocOperation pdfOperation = new PDFDocOperation();
		return pdfOperation.extractText(canonicalPath, password, pages, type, honourSpaces, useStructure, overwrite, destination);
  }

  @Override
  public boolean isPDFCoreObject(Object source) 
  {
	// Accepts either a wrapper or a raw PDFCore object, and a null source gives false because
	// instanceof is false for null.
	return (source instanceof PDFDocWrapper || source instanceof PDFCore) ? true : false;
  }

  /**
   * Receives the generated PDF as a byte stream, applies the PDF related processing to it
   * and writes the result back into the same stream.
   */
  
public void applyExtraAttributesForWebkit(DocumentSettingsWebkit settingsObj, ByteArrayOutputStream byteout, boolean addWaterMark, String encryption, String ownerpassword, String permissions, String userpassword, Object WatermarkFile, boolean encryptionSet, HtmlToPdfPageLayout pagelayout, Object WatermarkFileOriginal, String language) {
	  PDFDocOperation pdfDocOperation = new PDFDocOperation();
	  PDFDocHandler pdfDocHandler = pdfDocOperation.getPdfDocHandler();
	  try 
	  {
		//1.Read the byte as input stream to PDF Core  object.
		PDFDocument pdfDocument = PDFDocument.newInstance(new InputStreamByteReader(new ByteArrayInputStream(byteout.toByteArray())),PDFOpenOptions.newInstance());
		PDFSaveFullOptions saveFullOptions = PDFSaveFullOptions.newInstance();
		// Accessibility properties are set on every call, before any of the optional steps.
		pdfDocHandler.setPropertiesFor508Compliance(pdfDocument,language);
		//2. Add Header/footer to PDF Core document object.
		if(settingsObj != null) {
			addHeaderFooter(settingsObj, pdfDocHandler, pdfDocument);
		}
		//3. Add Watermark to PDF Core document object.
		if(addWaterMark) {
			addWatermark(pdfDocHandler, pdfDocument, (Image)WatermarkFile, pagelayout, (Image)WatermarkFileOriginal);
		}

		//4. Add protection attributes to PDF Core document object.
		if((encryption != null && encryption.length() > 0) || (ownerpassword != null && ownerpassword.length() > 0) 
				|| (userpassword != null && userpassword.length() > 0) || (permissions != null && permissions.length() > 0)) 
		{
			// The returned options carry the security lock in place of the default options.
			saveFullOptions = addProtectionAttributes(pdfDocHandler, pdfDocument, saveFullOptions, permissions, userpassword, ownerpassword, encryption,encryptionSet);
		}
		//5. Save the document and write the bytes back to the stream.
		savePDFDocumentObj(pdfDocHandler, pdfDocument, saveFullOptions, byteout);
	}
	catch (PDFInvalidDocumentException e) {
		throw new DocumentProtectionException(e);
	}
	catch (PDFIOException e) {
		throw new DocumentProtectionException(e);
	}
	catch (PDFSecurityException e) {
		throw new DocumentProtectionException(e);
	}
	catch (IOException e) {
		throw new DocumentProtectionException(e);
	}
	catch (PDFException e) {
		throw new DocumentProtectionException(e);
	}
  }
private void savePDFDocumentObj(PDFDocHandler pdfDocHandler, PDFDocument pdfDocument, PDFSaveFullOptions saveFullOptions, ByteArrayOutputStream byteout) throws IOException, PDFException {
	// Serializing before the reset means that if writeDocument throws, byteout still holds the
	// original rendered bytes.
	byte[] savedBytes = pdfDocHandler.writeDocument(pdfDocument, saveFullOptions);
	// reset empties the buffer so the saved PDF replaces the rendered bytes instead of being
	// appended to them.
	byteout.reset();
	byteout.write(savedBytes);
}
private void addHeaderFooter(DocumentSettingsWebkit settingsObj,PDFDocHandler pdfDocHandler, PDFDocument pdfDocument)  {
	try {
		HeaderFooterObject headerObj = settingsObj.getHeader();
		HeaderFooterObject footerObj = settingsObj.getFooter();
		if(headerObj != null) {
			// Header and footer are applied independently, and either may be absent. The header is
			// positioned by its top margin and the footer by its bottom margin, and the
			// "ADDHEADER" or "ADDFOOTER" string selects which one is drawn.
			pdfDocHandler.addHFForDocument(pdfDocument,headerObj.getOpacity(), headerObj.isShowOnPrint(),
					headerObj.getContentProvider(), (Image)headerObj.getImage(), "ADDHEADER", 
					headerObj.getNumberFormat(), headerObj.getAlign(), headerObj.getLeftMargin(), 
					headerObj.getRightMargin(), headerObj.getTopMargin());
		}
		if(footerObj != null) {
			pdfDocHandler.addHFForDocument(pdfDocument,footerObj.getOpacity(), footerObj.isShowOnPrint(),
							footerObj.getContentProvider(), (Image)footerObj.getImage(), "ADDFOOTER", 
						       	footerObj.getNumberFormat(), footerObj.getAlign(), footerObj.getLeftMargin(), 
							footerObj.getRightMargin(), footerObj.getBottomMargin());
		}
	} 
	catch (PDFException e) 
	{
		 throw new coldfusion.pdf.core.PDFException.DocumentHeaderFooterException(e);
	}
}
private void addWatermark(PDFDocHandler pdfDocHandler,PDFDocument pdfDocument, Image WatermarkFile,
    HtmlToPdfPageLayout pagelayout, Image WatermarkFileOriginal) throws PDFInvalidDocumentException,
    PDFIOException, PDFSecurityException, PDFInvalidParameterException {
  // A missing watermark image is rejected before anything is added to the document.
  if (WatermarkFile == null) {
    throw new coldfusion.pdf.core.PDFException.HtmlToPdfInvalidWaterMarkFileException();
  }

  try {

    int[] position = new int[]{0, 0};
    
    // Only an exact 8.5 by 11 page uses the prepared WatermarkFile as it is, while every other
    // size gets a background resized from WatermarkFileOriginal.
    if (pagelayout.getPagewidth() == 8.5 && pagelayout.getPageheight() == 11)
    {
      pdfDocHandler.addBackgroundForDocument(pdfDocument, WatermarkFile, true, 7, position, 0, true);
    } else {
      Image image = new Image(WatermarkFileOriginal);
      // Multiplying by 72 turns inches into points; for example, an 8.27 by 11.69 page gives a
      // 595.44 by 841.68 image.
      image.resize(String.valueOf(pagelayout.getPagewidth() * 72),
          String.valueOf(pagelayout.getPageheight() * 72), "highestPerformance");
      pdfDocHandler.addBackgroundForDocument(pdfDocument, image, true, 7, position, 0, true);
    }
  } catch (IOException e) {
    // The document is not saved without the watermark it asks for.
    throw new DocumentProtectionException(e);
  }
}
@SuppressWarnings("deprecation")
private PDFSaveFullOptions addProtectionAttributes(PDFDocHandler pdfDocHandler,PDFDocument pdfDocument,PDFSaveFullOptions saveFullOptions, String permissions, String userpassword, String ownerpassword, String encryption,boolean encryptionSet) throws PDFException, UnsupportedEncodingException 
{
	// Only null is replaced, so an empty owner password is passed on as given. The random 128-bit
	// value prints as up to 32 hex digits.
	if(ownerpassword == null) {
		// unpredictable owner password so the restrictions cannot be lifted by guessing it
		ownerpassword = new BigInteger(128, new SecureRandom()).toString(16);
	}
	// When encryption was set explicitly with a non-empty algorithm but no permissions, the
	// permissions become "None". For example, if permissions is "" and encryption is non-empty
	// with encryptionSet true, the result is "None"; with encryptionSet false, permissions stay
	// empty.
	if((permissions == null || (permissions != null && permissions.length() == 0)) && encryptionSet){
		if(encryption != null && encryption.length() > 0) {
			permissions = "None";
		}
	}
	SecurityLock securityLock = pdfDocHandler.getPdfDocSecurityHandler().encrypt(pdfDocument, ownerpassword, userpassword, encryption, permissions,true);
	// If encrypt yields no lock, the incoming options are returned unchanged.
	if(securityLock != null) {
		saveFullOptions = PDFSaveFullOptions.newInstance(securityLock);
	}
	return saveFullOptions;
}

@Override
public byte[] mergePDF(byte[] byteArray, Object processor, String encryption,
		String ownerpassword, String userpassword, PdfPermissions pdfPermissions) 
{
	// The processor must be the object returned by getPDFFormCFDocProcessor, or the cast fails.
	return ((PDFFormCFDocProcessor) processor).mergePDF(byteArray, encryption, ownerpassword, userpassword,pdfPermissions);
}

@Override
public int getNumPagesInPDFForm(Object processor) {
	
	return ((PDFFormCFDocProcessor) processor).getNumPagesInPDFForm();
}

  @Override
  public Object getPDFFormCFDocProcessor(Object document) {
    
    // The returned service is not used; the call is made before the processor is built.
    ServiceFactory.getDocumentService(true);
    
    return new PDFFormCFDocProcessor( (CFDocument) document);    
  }

public void initFonts(LinkedList pdfFontSetUri, List files, LinkedList folders) 
{
	Executive.initFonts(pdfFontSetUri, files, folders);
}

}
