// Stand-in for the host server's request context: the page and response of the running request.
package coldfusion.filter;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.PageContext;

public class FusionContext {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    public PageContext pageContext;
    public HttpServletResponse response;

    public FusionContext(PageContext pageContext, HttpServletResponse response) {
        this.pageContext = pageContext;
        this.response = response;
    }

    /** The context of the request running on this thread, or null. */
    public static FusionContext getCurrent() { return CURRENT.get(); }
    public static void setCurrent(FusionContext context) { CURRENT.set(context); }
}
