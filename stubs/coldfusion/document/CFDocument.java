// Stand-in for the host server's cfdocument: the protection settings of the generated document.
package coldfusion.document;

import coldfusion.document.pdf.core.PdfPermissions;

public class CFDocument {

    private String encryption, ownerPassword, userPassword;
    private PdfPermissions permissions;

    public String getEncryption() { return encryption; }
    public void setEncryption(String encryption) { this.encryption = encryption; }
    public String getOwnerPassword() { return ownerPassword; }
    public void setOwnerPassword(String ownerPassword) { this.ownerPassword = ownerPassword; }
    public String getUserPassword() { return userPassword; }
    public void setUserPassword(String userPassword) { this.userPassword = userPassword; }
    public PdfPermissions getPermissions() { return permissions; }
    public void setPermissions(PdfPermissions permissions) { this.permissions = permissions; }
}
