// Stand-in for the host server's cfdocument: the error of an unknown permission value.
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidEncryptionPermission extends ApplicationException {

    public DocumentInvalidEncryptionPermission(String permissions) {
        super("The permissions value " + permissions + " is not valid.");
    }
}
