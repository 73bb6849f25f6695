/*
 * Handles one parameter of an enclosing PDF tag and acts on that parent's action when the tag
 * starts. The setters check each attribute and throw on blank or out-of-range values. For MERGE,
 * doStartTag either merges the source into the parent's document or adds it to the parent's
 * portfolio. For REDACT it hands the settings to the parent as a PDFParamInfo, and for
 * ADDATTACHMENTS it adds an AttachmentObject to the parent's list. For ADDSTAMP it stamps at once.
 * release puts every field back to its default so the instance can be reused.
 */
package coldfusion.tagext.pdf;

import coldfusion.pdf.AttachmentObject;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.pdf.PDFFileNotFoundException;
import coldfusion.pdf.PDFParamInfo;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Array;
import coldfusion.tagext.ChildTag;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.redaction.impl.WordMatchingCriteria;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PDFParamTag extends ChildTag {

	/**
	 * After validateSource this holds a resolved file path String, a byte[] or a PDFDocWrapper
	 * taken from a page-visible variable.
	 */
	private Object source;
	private String pages;
	private String password;
	/**
	 * Set through setAncestor. doStartTag reads its action, name, destination and source and
	 * writes results back to it.
	 */
	private PDFTag pdfTag;
	/**
	 * Attribute collection map. A portfolio merge passes it to PDFDocWrapper, and a non-portfolio
	 * merge throws if it is set.
	 */
	private Map args = null;
	/**
	 * Created by validateSource and created again for REDACT and ADDSTAMP.
	 */
	private PDFDocOperation pdfOperation;
	/**
	 * The source attribute exactly as given, before it is resolved. It names portfolio entries and
	 * attachments.
	 */
	private String calledSource;
	private String iconName;
	private String content;
	private String filename;
	private String description;
	private String mimetype;
	private String encoding = "UTF-8";
	private int posCoordinate;
	private static List<String> iconNameList = new ArrayList<String>();
	private List wordstoredact;
	private int rotation = 0;
	/**
	 * -1 means no opacity was given, because setOpacity only accepts 1 to 9.
	 */
	private int opacity = -1;
	private String wordMatchingCriteria = WordMatchingCriteria.MARKWHOLEWORD.name();
	private boolean ignorecase;

	static {
		iconNameList.add("Approved");
		iconNameList.add("Draft");
		iconNameList.add("Experimental");
		iconNameList.add("NotApproved");
		iconNameList.add("AsIs");
		iconNameList.add("Expired");
		iconNameList.add("NotForPublicRelease");
		iconNameList.add("Confidential");
		iconNameList.add("Final");
		iconNameList.add("Sold");
		iconNameList.add("Departmental");
		iconNameList.add("ForComment");
		iconNameList.add("TopSecret");
		iconNameList.add("ForPublicRelease");
	}
	
	public PDFParamTag() {
		super(PDFTag.class);
	}

	public void setAncestor(Tag ancestor) {
		pdfTag = (PDFTag) ancestor;
	}

	/**
	 * A CaseInsensitiveMap is replaced by the result of its duplicate(), and the map itself is
	 * kept if duplicate throws IllegalAccessException. Any other map is kept as given.
	 */
	public void setAttributecollection(Map map) {
  		if(map instanceof CaseInsensitiveMap){
  			try {
				args= ((CaseInsensitiveMap)map).duplicate();
			} catch (IllegalAccessException e) {
				args = map;
			}
  		} else{
  			args=map;
  		}
	}

	public void setSource(String source) {
		// Rejects null, blank and the literal "true" in any case.
		if (source!=null && !"".equals(source.trim()) && ! "true".equalsIgnoreCase(source)) {
			calledSource = source;
			this.source = validateSource(source);
		} else {
			throw new PDFException.EmptyAttributeException("source", "CFPDFPARAM");
		} 

	}

	public String getSource(){
		return calledSource;
	}
	
	/**
	 * findAttribute looks the name up as a page-visible variable, and a failed lookup is ignored
	 * so the name falls back to being a path. A byte[] is accepted and sets removeBackground on
	 * the new operation's handler. A PDFDocWrapper is accepted, and any other found value is
	 * rejected.
	 */
	private Object validateSource(String source) {
		pdfOperation = new PDFDocOperation();
		Object value = null;
		if(null!=pageContext){
			try {
				value = pageContext.findAttribute(source);
			} catch (Exception e) {
			}
		}
		if(value != null) {
			if(value instanceof byte[]) {
				pdfOperation.getPdfDocHandler().removeBackground = true;
				return value;
			}
			else if(!(value instanceof PDFDocWrapper))
				throw new PDFException.EmptyAttributeException("source", "CFPDFPARAM");
			
			return value;
		}
		// If no variable was found, the name is resolved against the page to a full path, which
		// must exist and must not be a directory.
		source = Utils.getFileFullPath(source.trim(), pageContext, true);

		File tempFile = VFSFileFactory.getFileObject(source);
		if (!tempFile.exists() || tempFile.isDirectory()) {
		   throw new PDFFileNotFoundException("source", source, "CFPDFPARAM");	
		}

		return source;

	}
    
	public String getPages() {
		return pages;
	}
	
	public void setPages(String value){
		// Surrounding whitespace is trimmed, and a value that is empty after trimming is rejected.
		value=value.trim();
		if ("".equals(value)) {
			throw new PDFException.EmptyAttributeException("pages", "CFPDFPARAM");
		} else {
			pages = value;
		}
	}
	
	public void setPassword(String password){
		if (password!=null && !"".equals(password.trim())) {
			this.password= password;
		} else {
			throw new PDFException.EmptyAttributeException("password", "CFPDFPARAM");
		}
	}
	
    public void setIconName(String iconName){
    	// Matching ignores case and surrounding whitespace, and the stored value uses the
    	// canonical spelling, so " topsecret " becomes "TopSecret". An unknown name throws
    	// IconNameException.
    	if(iconName != null && !"".equals(iconName.trim())){
    		iconName = iconName.trim();
    		if(iconName.equalsIgnoreCase("Approved"))
    			this.iconName = "Approved";
    		else if(iconName.equalsIgnoreCase("Draft"))
    			this.iconName = "Draft";
    		else if(iconName.equalsIgnoreCase("Experimental"))
    			this.iconName = "Experimental";
    		else if(iconName.equalsIgnoreCase("NotApproved"))
    			this.iconName = "NotApproved";
    		else if(iconName.equalsIgnoreCase("AsIs"))
    			this.iconName = "AsIs";
    		else if(iconName.equalsIgnoreCase("Sold"))
    			this.iconName = "Sold";
    		else if(iconName.equalsIgnoreCase("Final"))
    			this.iconName = "Final";
    		else if(iconName.equalsIgnoreCase("Confidential"))
    			this.iconName = "Confidential";
    		else if(iconName.equalsIgnoreCase("NotForPublicRelease"))
    			this.iconName = "NotForPublicRelease";
    		else if(iconName.equalsIgnoreCase("Expired"))
    			this.iconName = "Expired";
    		else if(iconName.equalsIgnoreCase("Departmental"))
    			this.iconName = "Departmental";
    		else if(iconName.equalsIgnoreCase("ForComment"))
    			this.iconName = "ForComment";
    		else if(iconName.equalsIgnoreCase("TopSecret"))
    			this.iconName = "TopSecret";
    		else if(iconName.equalsIgnoreCase("ForPublicRelease"))
    			this.iconName = "ForPublicRelease";
    		else
    			throw new PDFException.IconNameException();
    	}
    	else {
    		throw new PDFException.EmptyAttributeException("iconName", "CFPDFPARAM");
    	}
    }
	
    public void setNote(String content){
    	if(content != null && !"".equals(content.trim()))
    		this.content = content;
		else
			throw new PDFException.EmptyAttributeException("content", "CFPDFPARAM");
    }
    
    public void setFilename(String filename){
    	this.filename = filename;
  	}
    
    public String getFilename(){
    	return filename;
    }
    
    public void setDescription(String description){
    	if(description != null && !"".equals(description.trim()))
    		this.description = description;
		else
			throw new PDFException.EmptyAttributeException("description", "CFPDFPARAM");
    }
    
    public String getDescription(){
    	return description;
    }
    
    public void setMimetype(String mimetype){
    	if(mimetype != null && !"".equals(mimetype.trim()))
    		this.mimetype = mimetype;
    	else
    		throw new PDFException.EmptyAttributeException("mimetype", "CFPDFPARAM");

  	}
    
    public String getMimetype(){
    	return mimetype;
  	}
    
    public void setEncoding(String encoding){
       	this.encoding = encoding;
  	}
    
    public String getEncoding(){
    	return encoding;
  	}
    
    public List getWordstoredact(){
    	return wordstoredact;
  	}
    
    public void setWordstoredact(Object wordstoredact){
    	Array wordstoredactArray = null;
      	// Only a non-empty CFML Array is accepted. A null, a non-Array or an empty Array all
      	// throw.
      	if(wordstoredact != null && (wordstoredact instanceof Array)){
    		wordstoredactArray = (Array)wordstoredact;
    		if(wordstoredactArray.isEmpty())
        		throw new PDFException.EmptyAttributeException("WORDSTOREDACT", "CFPDFPARAM");
	    	else{
	    		this.wordstoredact = wordstoredactArray;
	    	}
    	}else{
    		throw new PDFException.EmptyAttributeException("WORDSTOREDACT", "CFPDFPARAM");
    	}
  	}
    
    public boolean isIgnorecase(){
    	return ignorecase;
  	}

    public void setIgnorecase(boolean ignorecase){
       	this.ignorecase = ignorecase;
  	}

    public String getWordMatchingCriteria(){
    	return wordMatchingCriteria;
  	}

    public void setWordMatchingCriteria(String wordMatchingCriteria){
    	// Only the three WordMatchingCriteria names are allowed, compared without regard to case.
    	if(wordMatchingCriteria != null && (wordMatchingCriteria.equalsIgnoreCase(WordMatchingCriteria.MARKWHOLEWORD.name()) || wordMatchingCriteria.equalsIgnoreCase(WordMatchingCriteria.MATCHPARTIALWORD_MARKPARTIALWORD.name()) || wordMatchingCriteria.equalsIgnoreCase(WordMatchingCriteria.MATCHPARTIALWORD_MARKWHOLEWORD.name()))) {
    		// stored in enum case so that WordMatchingCriteria.valueOf accepts it
    		this.wordMatchingCriteria = wordMatchingCriteria.toUpperCase(Locale.ROOT);
    	} else {
    		throw new PDFException.InvalidAttributeValueException("WORDMATCHINGCRITERIA", "CFPDFPARAM", "MARKWHOLEWORD,MATCHPARTIALWORD_MARKPARTIALWORD,MATCHPARTIALWORD_MARKWHOLEWORD");
    	}
  	}

	private boolean isWordtoRedactpresent() {
		return wordstoredact != null && !wordstoredact.isEmpty();
	}

	
	/**
	 * Five rows, each holding a single-zero placeholder. release rebuilds the same shape.
	 */
	private int[][] coordinate = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
	public int[][] getCoordinates(){
		return coordinate;
	}
	/**
	 * Needs exactly four comma-separated integers. For example "10, 20, 300, 400" becomes
	 * {10,20,300,400}. A wrong count or a non-integer part throws EmptyAttributeException.
	 */
	public void setCoordinates(String coordinate) {
		coordinate = coordinate.trim();
		if (coordinate.length() == 0) {
			throw new PDFException.EmptyAttributeException("COORDINATE","CFPDFPARAM");
		} else {
		// posCoordinate is reset here, so the parsed quad is stored in row 0 and posCoordinate
		// ends at 1. That count goes to PDFParamInfo and to addStamp.
		posCoordinate = 0;
		String[] tempStr = coordinate.split(",");
		int[] tempInt = new int[4];
		if(tempStr.length!= 4){ 
			throw new PDFException.EmptyAttributeException("COORDINATE","CFPDFPARAM");
		} 
		try {
			for (int k = 0; k < tempStr.length; k++) {
				tempInt[k] = Integer.parseInt(tempStr[k].trim());
			}
		}catch (NumberFormatException nfe) {
			throw new PDFException.EmptyAttributeException("COORDINATE","CFPDFPARAM");
		}
		this.coordinate[posCoordinate] = tempInt;
		posCoordinate++;
		}
	}
	
	public void setRotation(int rotation) {
	    this.rotation=rotation;
	}
	
	public int getRotation() {
	    return this.rotation;
	}
	
	public void setOpacity(int opacity) {
	    // Accepts 1 through 9 only. For example 0 or 10 throws PDFInvalidOpacityException.
	    if(opacity>0 && 10>opacity)
	    this.opacity=opacity;
	    else
		throw new PDFException.PDFInvalidOpacityException(opacity+"");
	}
	
	public int getOpacity() {
	    return opacity;
	}
	
	public int doEndTag() throws JspException {
		this.onTagEnd();
		return EVAL_PAGE;
	}
	
    /**
     * Does all of this tag's work when it starts, based on the parent's action, and never
     * evaluates the body.
     */
    public int doStartTag() throws JspException  {
    	this.onTagStart();
    	
    	// The parent's action must be MERGE, REDACT, ADDSTAMP or ADDATTACHMENTS, compared without
    	// regard to case. Any other action is reported as a missing parent tag.
    	if ( !"MERGE".equalsIgnoreCase(pdfTag.getAction()) && !"REDACT".equalsIgnoreCase(pdfTag.getAction()) && !"ADDSTAMP".equalsIgnoreCase(pdfTag.getAction()) && !"ADDATTACHMENTS".equalsIgnoreCase(pdfTag.getAction()))
    		throw new PDFException.PDFMissingParentTagException();
    	
    		if("MERGE".equalsIgnoreCase(pdfTag.getAction())) {
    			// A merge needs a source on this tag, no source and no directory on the parent,
    			// and a name or a destination on the parent.
    			if(source == null)
    				throw new PDFException.PDFMissingSourceAttribute("source","MERGE");
    			else if(pdfTag.getSource() != null)
    				throw new PDFException.PDFNoSourceException2("source", "MERGE");
    			else if(pdfTag.getDirectory() != null)
    				throw new PDFException.PDFNoDirectoryException2("directory","MERGE");
    			else if(pdfTag.getName() == null && pdfTag.getDestination() == null)
    				throw new PDFException.PDFNameDestinationException("NAME","destination","MERGE");
    			
    			if(!pdfTag.isPortfolio()){
    				if(args != null){
    					throw new PDFException.PDFInvalidArgException();
    				} 				
    				// Merges this source into the parent's current document and replaces the
    				// parent's document with the result.
    				PDFDocument pdfDocument = pdfOperation.merge(pdfTag.getPdfdoc(), source, password, pages, pdfTag.isKeepBookmark(),true);
    				pdfTag.setPdfdoc(pdfDocument);	
    			} else{
    				// A portfolio entry takes the whole document, so pages is not allowed here.
    				if(pages != null)
    					throw new PDFException.PDFInvalidPageException2();

		    		PDFDocWrapper pdfDoc;
		    		// A String path not ending in "pdf" is wrapped as it is. Anything else is read
		    		// into a document first, and the entry name gets ".pdf" added if missing, so a
		    		// variable named "report" is added as "report.pdf".
		    		if(source instanceof String && !((String)source).endsWith("pdf"))
		    			pdfDoc = new PDFDocWrapper(source, password, null, args, calledSource);
    				else{
    					if(!calledSource.endsWith(".pdf"))
    						calledSource += ".pdf";
    					pdfDoc = new PDFDocWrapper(pdfOperation.read(password, source), password, null, args, calledSource);
    				} 	
		    		pdfTag.addToPortfolio(pdfDoc);
    			}
    		}
    		
    		else if("REDACT".equalsIgnoreCase(pdfTag.getAction())) {
     			pdfOperation = new PDFDocOperation();
   				if(pdfTag.getName() == null && pdfTag.getDestination() == null)
    				throw new PDFException.PDFNameDestinationException("NAME", "destination","REDACT");
   				// With no pages given, the redaction covers every page ("*").
   				if(pages == null || pages.isEmpty()){
   					pages = "*";
   				}	
   				
       			// pages is never null at this point, so the block always runs.
       			if (pages != null) {
    				PDFParamInfo paramInfo = new PDFParamInfo();
    				paramInfo.setCoordinate(this.getCoordinates());
    				paramInfo.setPages(this.getPages());
    				paramInfo.setWordstoredact(this.getWordstoredact());
    				// valueOf works because setWordMatchingCriteria stored an exact enum name.
    				paramInfo.setMatchingCriteria(WordMatchingCriteria.valueOf(wordMatchingCriteria));
    				paramInfo.setIgnorecase(this.isIgnorecase());
    				paramInfo.setPosCoordinate(posCoordinate);
    				// Redaction is not done here. The parent receives the collected settings for
    				// each param tag.
    				pdfTag.addParamtagsInfo(paramInfo);
    				}
   			}
    		
    		else if("ADDATTACHMENTS".equalsIgnoreCase(pdfTag.getAction())){
    			if(pdfTag.getName() == null && pdfTag.getDestination() == null)
    				throw new PDFException.PDFNameDestinationException("NAME", "destination","ADDATTACHMENTS");
    			if(source == null) {
    				throw new PDFException.MissingAttributeException("source", "CFPDFPARAM", "ADDATTACHMENTS");
    			}
    			// Records calledSource, the raw attribute value, rather than the resolved path.
    			// Encoding defaults to UTF-8.
    			AttachmentObject attachment = new AttachmentObject(this.getFilename(), this.getMimetype(), this.getEncoding(), this.getDescription(), this.getSource());
    			pdfTag.getAttachmentList().add(attachment);
    		}
    		
    		
    		else {
    			// Given the check at the top, only ADDSTAMP reaches this branch.
    			pdfOperation = new PDFDocOperation();
    				if(pdfTag.getName() == null && pdfTag.getDestination() == null)
	    				throw new PDFException.PDFNameDestinationException("NAME", "destination","ADDSTAMP");

    				if(coordinate == null)
	    				throw new PDFException.MissingAttributeException("COORDINATE", "CFPDFPARAM", "ADDSTAMP");

    				if(iconName == null || iconName.isEmpty())
    					throw new PDFException.MissingAttributeException("ICONNAME", "CFPDFPARAM","ADDSTAMP");
    				
    				// As with REDACT, an empty pages value means every page.
    				if(pages == null || pages.isEmpty())
    					pages = "*";
    				try {
	    				// With no destination, the stamp goes to a new temporary file, which then
	    				// becomes the parent's destination.
	    				if(pdfTag.getDestination() == null) {
	    					File tempFile = File.createTempFile("tmp", ".pdf");
	    					pdfTag.setDestination(tempFile.getAbsolutePath());
	    				}
	    				pdfOperation.addStamp(pdfTag.getDestination(), pdfTag.getSource(), pdfTag.getPassword(), pages, coordinate, iconName, content, posCoordinate, rotation, opacity);
	    				// Pointing the parent's source at the stamped output means a later param
	    				// tag under the same parent stamps the file that already carries the
	    				// earlier stamps.
	    				pdfTag.setSource(pdfTag.getDestination());
    				}catch (IOException e) {
    					throw new PDFException.PDFOperationException("ADDSTAMP", e);
					}
    			}	
    	return SKIP_BODY;
    }

	@Override
	public void release() {
		source = null;
		pages = null;
		password = null;
		pdfTag = null;
		args = null;
		calledSource = null;
		pdfOperation = null;
		ignorecase = false;
		wordstoredact=null;
		coordinate = new int[][] { { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
		posCoordinate = 0;
		iconName = null;
		content = null;
		filename = null;
		description = null;
		mimetype = null;
		encoding = "UTF-8";
		opacity = -1;
		rotation = 0;
		wordMatchingCriteria = WordMatchingCriteria.MARKWHOLEWORD.name();
		super.release();
	}
	
}
