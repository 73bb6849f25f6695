// Stand-in for the host server's JSP layer: the response wrapper used for included pages.
package coldfusion.jsp;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class JspWriterIncludeResponse extends HttpServletResponseWrapper {

    public JspWriterIncludeResponse(HttpServletResponse response) {
        super(response);
    }
}
