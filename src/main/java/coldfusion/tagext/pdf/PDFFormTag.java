/*
 * Implements the cfpdfform tag, which either fills a PDF form (action POPULATE) or reads its field
 * data. doStartTag checks nesting and attribute combinations, creates the PDFForm, and for
 * POPULATE picks an FDF, XFA or XFDF data object that nested param tags fill through
 * getPdfDataObject. doEndTag then writes the populated PDF, optionally storing it under name, or
 * for other actions exports FDF or extracts field XML into the xmldata and result variables.
 * Toolkit exceptions from either phase are rethrown as PDFFormException with a resource-bundle
 * message.
 */
package coldfusion.tagext.pdf;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.pdf.FDFDataGenerator;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.pdf.PDFForm;
import coldfusion.pdf.PDFFormCFDocProcessor;
import coldfusion.pdf.PDFFormException;
import coldfusion.pdf.PDFXMLDataObject;
import coldfusion.pdf.XFADataXMLGenerator;
import coldfusion.pdf.XFAXMLtoCFStruct;
import coldfusion.pdf.XFDFDataXMLGenerator;
import coldfusion.pdf.XFDFXMLtoCFStruct;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.Struct;
import coldfusion.server.DocumentService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.document.DocumentItemTag;
import coldfusion.tagext.document.DocumentSectionTag;
import coldfusion.tagext.document.DocumentTag;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.IOException;
import java.util.Map;

public class PDFFormTag extends GenericTag {

	/**
	 * Null until doStartTag runs a POPULATE action; child param tags add their values to it before
	 * doEndTag.
	 */
	private PDFXMLDataObject pdfDataObject;
	private PDFForm			 pdfform;
	private String destination;
	private String action;
	private String result;
	private Object datafile;
	private boolean overwritedata = false;
	private Object source;
	private boolean overwrite = false;
	private Logger logger = CFLogs.APPLICATION_LOG;
	/**
	 * Set only when the immediate parent is a DocumentTag, which limits the allowed action and
	 * destination.
	 */
	private boolean CFDocumentParent = false; 
	private DocumentTag parentDocumentTag;
	private static final  String POPULATE ="POPULATE";
	private String fdfData;
	private boolean fdf =false;
	/**
	 * Page-scope variable that receives the populated document as a PDFDocWrapper.
	 */
	private String name = null;
	
	
	public void setName(String destName)
	{
		name = destName;
	}

	public void setFdfData(String fdfFile)
	{
		if (fdfFile == null || "".equals(fdfFile.trim()))
			throw new PDFException.EmptyAttributeForTagException("fdfdata", "cfpdfform");
		// Stored as a full path resolved against the current page, so relative names refer to the
		// page's location.
		fdfFile = Utils.getFileFullPath(fdfFile, pageContext, true);
		this.fdfData= fdfFile;
	}
	
	public void setFdf(boolean fdf)
	{
		this.fdf = fdf;
	}
	
	public void setAction(String action)
	{
		this.action = action;
	}

	public void setOverwritedata(boolean overwritedata) {
		this.overwritedata = overwritedata;
	}

	public void setXmlData(Object datafile) {
		// Only String values are checked for blankness; a null or non-String value is stored
		// without this check.
		if(datafile instanceof String && (datafile == null || "".equals( ((String) datafile).trim())))
			throw new PDFException.EmptyAttributeForTagException("xmldata", "cfpdfform");
		this.datafile = datafile;
	}

	public void setDestination(String destination) {
		if(destination == null || "".equals( destination.trim()))
			throw new PDFException.EmptyAttributeForTagException("destination", "cfpdfform");		
		this.destination = destination;
	}

	public void setResult(String result)
	{
		  if(result == null || "".equals(result.trim()))
		         throw new PDFException.EmptyAttributeForTagException("result", "cfpdfform");
		  this.result = result;
	}
	
	public void setSource(Object source) {
		if(source instanceof String && (source == null || "".equals( ((String) source).trim())))
			throw new PDFException.EmptyAttributeForTagException("source", "cfpdfform");
		// A string naming an existing page attribute is replaced by that attribute's value;
		// otherwise the string itself, such as a file path, is kept.
		if (source instanceof String) {
			Object value = null;
			try {
				// findAttribute searches page, request, session and application scopes; lookup
				// errors are ignored and the raw string is used.
				value = pageContext.findAttribute((String)source);
			}
			catch (Exception ex) {
			}
			if (value != null)
				this.source = value;
			else
				this.source = source;
		}
		else
			this.source = source;
	}
	
	/**
	 * Resets every attribute and derived state so the container can reuse the instance for another
	 * tag invocation.
	 */
	public void release()
	{
		destination = null;
		name		=	null;
		action = 	null;
		result = 	null;
		datafile = 	null;
		source = 	null;
		pdfDataObject =	null;
		pdfform = null;
		overwrite = false;
		overwritedata = false;
		fdf = false;
		CFDocumentParent = false;
		parentDocumentTag = null;
		fdfData = null;
		super.release();
	}
	

	public int doStartTag() throws JspException {
		onTagStart();
        try
         {
        	Tag parentTag = getParent();
        	
        	// Only the direct parent is tested here; a DocumentTag further up is handled by the
        	// else branch instead.
        	if (parentTag instanceof DocumentTag)
            { 
                 DocumentTag documentTag = (DocumentTag)parentTag;
                 PDFFormCFDocProcessor pdfCFDocumentProcessor 
                         = (PDFFormCFDocProcessor)documentTag.getPdfCFDocumentProcessor();
                 documentTag.setChildPDFFormTag(true);
                 // Registers this form with the document processor so it can count pages produced
                 // before the form and the number of form tags.
                 pdfCFDocumentProcessor.calculatePagesInCFDocB4PDFForm(documentTag.getSectionQueue());
                 pdfCFDocumentProcessor.addNumPDFTagsInCfDocument();
                 CFDocumentParent = true;
                 parentDocumentTag = (DocumentTag)parentTag;
            }
        	else
        	{
        		 // Walks every ancestor; nesting inside another PDF form, subform, param, document
        		 // section or document item tag is rejected.
        		 while(parentTag != null)
                 {
                     if(parentTag instanceof PDFSubformTag || parentTag instanceof PDFFormParamTag || parentTag 
                     instanceof DocumentSectionTag || parentTag instanceof DocumentItemTag ||parentTag instanceof PDFFormTag )
                    	throw new PDFException.InvalidUseException();
                    parentTag = parentTag.getParent();
                 }  
        	}
        	
        	// Inside cfdocument the filled form goes into the document, so only POPULATE without a
        	// destination is allowed.
        	if (CFDocumentParent && ( !action.equalsIgnoreCase(POPULATE) || destination != null))
        		throw new PDFException.InvalidActionAttributeException2();
        	
        	// For POPULATE, writing to a destination file and storing into a named variable are
        	// mutually exclusive.
        	if (action.equalsIgnoreCase(POPULATE) && destination != null && name!=null)
        	{
        		throw new PDFException.PDFDestNameException();
        	}
        	
        	// With a name given, the form is filled on a deep copy of a PDFDocWrapper source
        	// rather than on that wrapper itself.
        	if(source instanceof PDFDocWrapper && name!=null)
        		source = PDFDocWrapper.deepCopy((PDFDocWrapper)source,null);
        	
        	if(CFDocumentParent && parentDocumentTag.getFormat()==DocumentService.FLASHPAPER_FORMAT)
        	{
        		throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.FlashPaperPDFFormIncompatibleException"));
        	}
        	
        	// Created for every action, but other actions skip the body and do all their work in
        	// doEndTag.
        	pdfform = new PDFForm(this);
        	
        	// Returning here also skips the FeatureRouter call at the end of this method.
        	if (!action.equalsIgnoreCase(POPULATE))
        		return SKIP_BODY;  
        	
        	// determineFormType is called before pdfform.getDoc is passed to the XFA or XFDF
        	// generators below.
        	int formType = pdfform.determineFormType(source,fContext);
        	
            // An fdf flag or an fdfdata path selects FDF output whatever the form type.
            if (fdf || fdfData != null)
   			{
            	pdfDataObject = new FDFDataGenerator();
   			}
            else if(formType == PDFForm.XML_FORM)
            {
            	pdfDataObject = new XFADataXMLGenerator(pdfform.getDoc());
            }
            else
            {
            	pdfDataObject = new XFDFDataXMLGenerator(pdfform.getDoc());
            }
         }
        
          catch(PDFInvalidDocumentException pdfInvaliddocex) {
    		throw new PDFFormException(pdfInvaliddocex, RB.getString(PDFFormException.class, "cfpdfform.PDFInvalidDocumentException"));
    	  }
          catch(PDFSecurityException pdfSecurityex) {
    		throw new PDFFormException(pdfSecurityex, RB.getString(PDFFormException.class, "cfpdfform.PDFSecurityException"));
    	  }
          catch(IOException ioex) {
          	throw new PDFFormException(ioex, RB.getString(PDFFormException.class, "cfpdfform.IOException"));
          }      
              catch(PDFIOException pdfioex) {
            	throw new PDFFormException(pdfioex, RB.getString(PDFFormException.class, "cfpdfform.PDFIOException"));
              }
              
         catch(com.adobe.internal.pdftoolkit.core.exceptions.PDFException pdfex) {
        	 throw new PDFFormException(pdfex, RB.getString(PDFFormException.class, "cfpdfform.generalPDFFormException"));
         }
         FeatureRouter.getInstance().allowFeature(EFRConstants.pdf_form_processing, tagNameFromClass(), null);
    	 // The body is included so nested param and subform tags can add values to pdfDataObject.
    	 return EVAL_BODY_INCLUDE;
	}
	   
	public int doEndTag() throws JspException {
	        
	    try
	    {
	        if(action.equalsIgnoreCase(POPULATE))
	        {
	        	try {
	        		// Skipped only when both a non-blank xmldata value and an fdfdata path are
	        		// set; with xmldata but no fdfdata the form XML is still built.
	        		if(datafile == null || "".equals(datafile) || fdfData == null)
	        			pdfDataObject.createFormXMLData(overwritedata);
	        	} catch (Exception ex) {
	        		// Any failure while building the form data is wrapped, not only toolkit
	        		// exceptions.
	        		throw new PDFFormException(ex);
	        	}
	            if(logger.isDebugEnabled())
	                logger.debug(pdfDataObject.toString());
	            
	            PDFDocument pdf = null;
	            // Uses the same FDF test as doStartTag, so the data object type always matches the
	            // populate call.
	            if (fdf || fdfData != null) {
	            	pdf = pdfform.populateFDFFields(source, destination, pdfDataObject, out, fContext, overwrite, fdfData,name);
	            }
	            else {
	            	pdf = pdfform.populateFields(source, destination, pdfDataObject, out, fContext, overwrite, datafile,name);
	            }
	            
	            // A returned document is wrapped and stored in page scope under name.
	            if(pdf!=null)
		           	pageContext.setAttribute(name, new PDFDocWrapper(pdf,null,new PDFDocOperation()));
		          
	            // Reports the pages the filled form added back to the enclosing cfdocument so its
	            // page count stays correct.
	            if(parentDocumentTag!=null &&  parentDocumentTag instanceof DocumentTag)
	          	    parentDocumentTag.setPdfFormPageCount(((PDFFormCFDocProcessor)parentDocumentTag.getPdfCFDocumentProcessor()).
	          	    		getNumPagesInPDFForm());
	        }
	        else
	        {
	            
	        	// With an fdfdata path, a read only exports FDF, and the xmldata and result
	        	// attributes are not used.
	        	if(fdfData != null)
	        	{	
	        		pdfform.exportFDF( source, fdfData, fContext );
	        	}
	        	else
	        	{
	        		String dataXML = pdfform.extractFields(source, fContext);
	        		if(logger.isDebugEnabled())
	        			logger.debug(dataXML);
	        	
	        		if(datafile!=null)
	        		{
	        			String datafileStr = null;
	        			try {
		        		    // A non-String xmldata value fails this cast and is reported as an
		        		    // invalid xmldata attribute.
		        		    datafileStr =(String) datafile;
	        			} catch (Exception ex) {
	        				throw new PDFException.InvalidXmlDataAttributeValueException(ex);
	        			}
	        			//check variable name
	        			if(!CFVariableLexer.isValidVariableName(datafileStr))
	        		    	throw new PDFException.InvalidVariableException("xmldata");
	        		    
	        			// XFA field data is wrapped in an xfa:datasets element with the XFA data
	        			// namespace before being stored.
	        			if(pdfform.getFormType() == PDFForm.XML_FORM)
	        		    {
	        				pageContext.setAttribute(datafileStr, 
	        						pdfform.addXMLNode("xfa:datasets",dataXML,"<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">","</xfa:datasets>"));
	        		    }
	        		    else
	        		    {
	        		    	pageContext.setAttribute(datafileStr, dataXML);
	        		    }
	        		}
	        
	        		if(result!=null)
	        		{	Map data = null;
	        			// Form type is determined again from source to choose the XFA or XFDF
	        			// parser for the struct.
	        			int formType = pdfform.determineFormType(source,fContext);
	        			if(formType == PDFForm.XML_FORM)
	        			    data = XFAXMLtoCFStruct.parseXMLtoCF(dataXML);
	        			else
	        			    data = XFDFXMLtoCFStruct.parseXMLtoCF(dataXML);
	        			Struct cfstruct = new Struct();
	        			cfstruct.putAll(data);        		
	        			if(logger.isDebugEnabled())
	        				logger.debug(cfstruct);
	        			//check variable name
	        			if(!CFVariableLexer.isValidVariableName(result))
		        		    throw new PDFException.InvalidVariableException("result");
	        			// The struct is stored in page scope under the result name only after its
	        			// name passes validation.
	        			pageContext.setAttribute(result, cfstruct);
	        		}
	        	}
	        	
	        	
	        }
	     }
	     catch(PDFInvalidDocumentException pdfInvaliddocex) {
	           throw new PDFFormException(pdfInvaliddocex, RB.getString(PDFFormException.class, "cfpdfform.PDFInvalidDocumentException"));
	    } catch(PDFSecurityException pdfSecurityex) {
	            throw new PDFFormException(pdfSecurityex, RB.getString(PDFFormException.class, "cfpdfform.PDFSecurityException"));
	    }
	    catch(IOException ioex) {
	          	throw new PDFFormException(ioex, RB.getString(PDFFormException.class, "cfpdfform.IOException"));
	    } catch(PDFIOException pdfioex) {
	           	throw new PDFFormException(pdfioex, RB.getString(PDFFormException.class, "cfpdfform.PDFIOException"));
	    } catch(com.adobe.internal.pdftoolkit.core.exceptions.PDFException pdfex) {
	        	throw new PDFFormException(pdfex, RB.getString(PDFFormException.class, "cfpdfform.generalPDFFormException"));
	    }
	        // Reached only on success; the exception paths leave without calling onTagEnd.
	        onTagEnd();
	        return EVAL_PAGE;
	    }

	/**
	 * Read by nested PDFFormParamTag instances to add their values.
	 */
	public PDFXMLDataObject getPdfDataObject() {
		return pdfDataObject;
	}

	public void setOverwrite(boolean overwrite)
	{
		this.overwrite = overwrite;
	}

	public boolean isCFDocumentParent() {
		return CFDocumentParent;
	}

	public DocumentTag getParentDocumentTag() {
		return parentDocumentTag;
	}

	/**
	 * Package-private so PDFFormParamTag can refuse use under a READ action.
	 */
	String getAction() {
		return action;
	}

	public boolean isOverwritedata() {
		return overwritedata;
	}
	
}
