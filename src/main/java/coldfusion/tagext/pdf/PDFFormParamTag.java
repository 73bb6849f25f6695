/*
 * Child tag of the PDF form tag that records one named value, at a given index, into the parent's
 * form data object while the parent populates a form. doStartTag depends on pdfFormTag having been
 * set through setAncestor, rejects use under a READ action, and can first turn the value into a
 * base64 image string. It then hands name, value and index to addChildNode on the parent's data
 * object and skips its own body.
 */
package coldfusion.tagext.pdf;

import coldfusion.image.Image;
import coldfusion.pdf.PDFFormException;
import coldfusion.pdf.PDFXMLDataObject;
import coldfusion.pdf.core.PDFException;
import coldfusion.tagext.ChildTag;
import coldfusion.util.RB;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

public class PDFFormParamTag extends ChildTag{

    private PDFFormTag pdfFormTag	= null;
    private String		name;
    private Object		value;
    /**
     * Defaults to 1, and release restores 1 so a reused tag starts from the same index.
     */
    private int		    index   = 1;;
	private boolean	imageField = false;
	
    public PDFFormParamTag() {
		super(PDFFormTag.class);
    }

    public void setName(String name) {
      if(name == null || "".equals(name.trim()))
    	  throw new PDFException.EmptyAttributeException3("name");
      this.name = name;
    }

    public void setValue(Object value) {
     this.value = value;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }
    
    public void setImageField(boolean imageField)
    {
        this.imageField = imageField;
    }
    public int doEndTag() throws JspException {
        onTagEnd();
    	return EVAL_PAGE;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        
        // The parent's action is compared case-insensitively, so "read" is rejected as well.
        if ("READ".equalsIgnoreCase(pdfFormTag.getAction())) {
        	throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.invalidPDFFormParamTagUse"));
        }
        
        PDFXMLDataObject pdfXMLDataObject = pdfFormTag.getPdfDataObject();
        if(imageField)
        {
        		// Values that cannot be turned into an image come back unchanged, so the data
        		// object gets the original value.
        		value = convertImage(value);
        }

        // The parent builds a data object only for its POPULATE action, so without one the value
        // cannot be recorded and an exception is thrown.
        if(pdfXMLDataObject!=null)
        	pdfXMLDataObject.addChildNode(name, value, index);
        else
        	throw new PDFFormException();
        
    	return SKIP_BODY;
    }

	/**
	 * Builds an Image from an Image, a byte array or a string and returns it as base64 in a format
	 * guessed from the source's extension. For a source "photo.JPEG" the suffix "JPEG" becomes
	 * "jpeg" and is kept because it starts with "jp"; a suffix "gif" is replaced by "png".
	 */
	private Object convertImage(Object image) 
	{
			Image result = null;
			String format = "png";
			
				if(image instanceof coldfusion.image.Image)
				{
						result = new Image((Image)image);
						String imgSource = ((Image)image).getSource();
						
						int x=imgSource.lastIndexOf(".");
						if(x!=-1)
							format = imgSource.substring(x+1);
				}
				else
				{
					try {
						// Any array is cast to byte[]; an array of another type throws
						// ClassCastException, which the outer catch turns into a null result.
						if(image.getClass().isArray() || image instanceof byte[])
						{
							result = new Image((byte[])image);
						}
						else if(image instanceof String)
						{
							try
							{
								// A string is first read as base64 data; if that throws, it is
								// loaded as an image location resolved against the page context,
								// and its own extension sets the format.
								Image tempImg = new Image();
								tempImg.readBase64((String)image);
								result = tempImg;
								String imgSource = tempImg.getSource();
								int x=imgSource.lastIndexOf(".");
								if(x!=-1)
									format = imgSource.substring(x+1);
							}
							catch (Exception e)
							{
								result = new Image((String)image, pageContext);
								int x=((String)image).lastIndexOf(".");
								if(x!=-1)
									format = ((String)image).substring(x+1);
							}
						}
					} catch (Exception ex) {
						result = null;
					}
				}
		
			// A null result, from an unsupported type or a failed load, returns the input as
			// given.
			if(result == null)
				return image;
			format= format.toLowerCase();
			if(!(format.startsWith("jp")||format.startsWith("tif")||format.equals("bmp")))
				format = "png";
				
          return result.getBase64String(format);
		}

	public void release()
    {
        name	= null;
        value	= null;
        index = 1;
		imageField = false;
        super.release();
    }
    
    protected void setAncestor(Tag ancestor)
    {
        pdfFormTag = (PDFFormTag)ancestor;
    }
}
