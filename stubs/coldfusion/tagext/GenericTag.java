// Stand-in for the host server's tag base class: readies the page's writer and request context.
package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.TagSupport;
import java.security.Permission;

public class GenericTag extends TagSupport {

    protected JspWriter out;
    protected FusionContext fContext;

    protected Permission getPermission() { return null; }

    /** Checks the tag's permission, then readies out and fContext for the page. */
    protected void onTagStart() {
        Permission permission = getPermission();
        if (permission != null) {
            ServiceFactory.getSecurityService().checkPermission(permission);
        }
        out = pageContext.getOut();
        fContext = new FusionContext(pageContext, (HttpServletResponse) pageContext.getResponse());
        FusionContext.setCurrent(fContext);
    }

    /** Forgets the writer and context; the page's current FusionContext stays. */
    protected void onTagEnd() {
        out = null;
        fContext = null;
    }

    /** "cf" + the simple class name without a trailing "Tag", lower-cased: PDFTag gives "cfpdf". */
    protected String tagNameFromClass() { return tagName(getClass()); }

    static String tagName(Class<?> cls) {
        return "cf" + cls.getSimpleName().replaceAll("Tag$", "").toLowerCase();
    }
}
