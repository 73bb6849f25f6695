// Stand-in for the host server's cfdocument: the error of an existing output file.
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentFileExistsException extends ApplicationException {

    public DocumentFileExistsException(String path) {
        super("The file " + path + " already exists. Set overwrite to true to replace it.");
    }
}
