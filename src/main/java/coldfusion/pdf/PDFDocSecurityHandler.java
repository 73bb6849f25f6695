package coldfusion.pdf;

import coldfusion.pdf.core.PDFException;

import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/**
 * Password security: the lock that PROTECT and generated documents are saved with, and the check
 * of what an opened document allows.
 */
public class PDFDocSecurityHandler {

  /**
   * The lock for the passwords, the encrypt value (RC4_40, RC4_128, RC4_128M, AES_128, AES_256R5,
   * AES_256R6; RC4_128 when null) and a comma list of permission names. Null for encrypt NONE. With
   * strict, an unknown permission name is an error; otherwise it is skipped. A null owner password
   * becomes a random one, so the restrictions cannot be lifted.
   */
  public SecurityLock encrypt(PDFDocument doc, String ownerPassword, String userPassword, String encryption,
      String permissions, boolean strict) {
    if ("NONE".equalsIgnoreCase(encryption)) {
      return null;
    }
    StandardProtectionPolicy policy = new StandardProtectionPolicy(
        ownerPassword == null ? new BigInteger(128, new SecureRandom()).toString(16) : ownerPassword,
        userPassword == null ? "" : userPassword, toAccessPermission(permissions, strict));
    String algorithm = encryption == null ? "RC4_128" : encryption.toUpperCase();
    // PDFBox writes 256-bit AES as revision 6 only, so AES_256R5 is written as revision 6 too.
    policy.setEncryptionKeyLength(algorithm.equals("RC4_40") ? 40 : algorithm.startsWith("AES_256") ? 256 : 128);
    policy.setPreferAES(algorithm.startsWith("AES"));
    return new SecurityLock(policy);
  }

  public boolean isActionAllowed(PDFDocument doc, ObjectOperations operation) {
    return PermissionsManager.newInstance(doc).isPermitted(operation);
  }

  /** Permission names for the PDF permission bits; null or empty allows everything. */
  static AccessPermission toAccessPermission(String permissions, boolean strict) {
    if (permissions == null || permissions.trim().isEmpty()) {
      return new AccessPermission();
    }
    AccessPermission ap = new AccessPermission(0);
    for (String name : permissions.split(",")) {
      switch (name.trim().toLowerCase()) {
        case "all":
          ap = new AccessPermission();
          break;
        case "none":
          break;
        case "allowprinting":
          ap.setCanPrint(true);
          ap.setCanPrintFaithful(true);
          break;
        case "allowdegradedprinting":
          ap.setCanPrint(true);
          break;
        case "allowmodifycontents":
          ap.setCanModify(true);
          break;
        case "allowcopy":
          ap.setCanExtractContent(true);
          break;
        case "allowscreenreaders":
          ap.setCanExtractForAccessibility(true);
          break;
        case "allowmodifyannotations":
          ap.setCanModifyAnnotations(true);
          break;
        case "allowfillin":
          ap.setCanFillInForm(true);
          break;
        case "allowassembly":
          ap.setCanAssembleDocument(true);
          break;
        default:
          if (strict) {
            throw new PDFException.InvalidPermissionException(name.trim());
          }
      }
    }
    return ap;
  }
}
