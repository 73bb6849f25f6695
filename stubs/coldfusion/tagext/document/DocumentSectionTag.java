// Stand-in for the host server's cfdocumentsection tag: holds the section's text (no body
// capture here) and adds itself to the enclosing cfdocument.
package coldfusion.tagext.document;

import coldfusion.tagext.ChildTag;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

public class DocumentSectionTag extends ChildTag {

    private String text;

    public DocumentSectionTag() { super(DocumentTag.class); }

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }

    @Override
    protected void setAncestor(Tag ancestor) { ((DocumentTag) ancestor).addSection(this); }

    @Override
    public int doStartTag() throws JspException {
        onTagStart();
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        onTagEnd();
        return EVAL_PAGE;
    }
}
