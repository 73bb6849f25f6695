// Stand-in for the host server's page runtime: the page's output writer.
package coldfusion.runtime;

import jakarta.servlet.jsp.JspWriter;
import java.io.IOException;

public abstract class CFOutput extends JspWriter {

    protected CFOutput(int bufferSize, boolean autoFlush) {
        super(bufferSize, autoFlush);
    }

    public void clearAll() throws IOException {
        clear();
    }
}
