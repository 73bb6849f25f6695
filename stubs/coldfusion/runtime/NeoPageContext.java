// Stand-in for the host server's page context: Spring's MockPageContext plus the flush flag.
package coldfusion.runtime;

import org.springframework.mock.web.MockPageContext;

public class NeoPageContext extends MockPageContext {

    private boolean flushOutput = true;

    /** Whether the page's buffered output goes to the response when the page ends. */
    public void setFlushOutput(boolean flushOutput) { this.flushOutput = flushOutput; }
}
