// Stand-in for the host server's cfdocumentitem tag (page breaks, headers, footers): the form tag
// only asks whether its parent is one; this stand-in renders no items.
package coldfusion.tagext.document;

import coldfusion.tagext.GenericTag;

public class DocumentItemTag extends GenericTag {
}
