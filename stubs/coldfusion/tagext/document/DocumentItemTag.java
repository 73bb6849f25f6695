// Stand-in for the host server's cfdocumentitem tag (page breaks, headers, footers): it only
// takes its type; this stand-in renders no items.
package coldfusion.tagext.document;

import coldfusion.tagext.GenericTag;

public class DocumentItemTag extends GenericTag {

    private String type;

    public void setType(String type) { this.type = type; }

    @Override
    public int doStartTag() { return SKIP_BODY; }

    @Override
    public int doEndTag() { return EVAL_PAGE; }
}
