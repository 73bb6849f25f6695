// Stand-in for the host server's cfdocumentsection tag: holds the section's text (no body
// capture here) and adds itself to the enclosing cfdocument.
package coldfusion.tagext.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import jakarta.servlet.jsp.JspException;

public class DocumentSectionTag extends GenericTag {

    private String text;

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }

    @Override
    public int doStartTag() throws JspException {
        onTagStart();
        DocumentTag document = (DocumentTag) findAncestorWithClass(this, DocumentTag.class);
        if (document == null) {
            throw new ApplicationException("The tag cfdocumentsection must be nested inside a cfdocument tag.");
        }
        document.addSection(this);
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        onTagEnd();
        return EVAL_PAGE;
    }
}
