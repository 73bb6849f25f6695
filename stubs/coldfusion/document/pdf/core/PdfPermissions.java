// Stand-in for the host server's cfdocument: the permissions of a protected document.
package coldfusion.document.pdf.core;

public class PdfPermissions {

    private final String permissions;

    /** A comma list of permission names, e.g. "AllowPrinting,AllowCopy". */
    public PdfPermissions(String permissions) { this.permissions = permissions; }

    public String getPermissions() { return permissions; }

    @Override
    public String toString() { return permissions; }
}
