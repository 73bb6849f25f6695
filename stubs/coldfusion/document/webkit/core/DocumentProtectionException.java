// Stand-in for the host server's HTML-to-PDF converter: the error of a failed PDF step.
package coldfusion.document.webkit.core;

import coldfusion.runtime.ApplicationException;

public class DocumentProtectionException extends ApplicationException {

    public DocumentProtectionException(Throwable cause) {
        super("The PDF could not be processed: " + cause.getMessage(), cause);
    }
}
