/*
 * Scopes nested form content to a named subform of the enclosing form tag. It pushes the name and
 * index onto the parent's data object when it starts and pops them when it ends. The body is
 * included in between, so tags inside it work within that subform.
 */
package coldfusion.tagext.pdf;

import coldfusion.pdf.core.PDFException;
import coldfusion.tagext.ChildTag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

public class PDFSubformTag extends ChildTag
{

    private String name;
    Tag parentTag = null;
    /**
     * Defaults to 1 when no index is given, and release restores that default.
     */
    private int index = 1;

    public PDFSubformTag()
    {
        super(PDFFormTag.class);
    }

    public void setName(String name)
    {
        if (name != null && !"".equals(name.trim()))
        {
            this.name = name;
        }
        else
        {
            throw new PDFException.PDFSubformTagEmptyAttributeException("name");
        }
    }
    public void setIndex(int index)
    {
        this.index = index;
    }
    public int doEndTag() throws JspException
    {
        ((PDFFormTag) parentTag).getPdfDataObject().popSubform();
        onTagEnd();
        return EVAL_PAGE;
    }
    
    public int doStartTag() throws JspException
    {
        onTagStart();

        ((PDFFormTag) parentTag).getPdfDataObject().pushSubform(name, index);

        return EVAL_BODY_INCLUDE;
    }

    protected void setAncestor(Tag ancestor) 
    {
        parentTag = ancestor;
    }
    
    @Override
    public void release()
    {
        name = null;
        parentTag = null;
        index = 1;
        super.release();
    }

}
