/*
 * Runs cfpdf's read, write, protect, setinfo, getinfo and deletepages actions through run against
 * small PDFs made in a temporary directory. It checks the output by reopening it with PDFBox or by
 * reading variables from the shared page context. A document read under a name becomes a
 * PDFDocWrapper attribute of that context, which later tags can name as their source. Mistaken
 * attributes are checked for the exception class thrown and, where it matters, for the offending
 * value in the message.
 */
package coldfusion.pdf;

import static coldfusion.pdf.TestPdfs.attrs;
import static coldfusion.pdf.TestPdfs.make;
import static coldfusion.pdf.TestPdfs.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.DocumentFileExistsException;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core document actions of cfpdf, run through the tag as a page runs it. */
class CoreDocumentTest {

  /**
   * JUnit gives each test method a fresh directory, so file names can repeat across tests.
   */
  @TempDir
  Path dir;

  /**
   * Holds the page variables the tags read as sources and write results into.
   */
  private final NeoPageContext pc = new NeoPageContext();

  @Test
  void readTakesAFileAByteArrayADocumentVariableAndAProtectedFile() throws Exception {
    File a = make(dir, "a.pdf", false, "one", "two");
    run(pc, attrs("action", "read", "source", a.getPath(), "name", "fromFile"));
    PDFDocWrapper fromFile = (PDFDocWrapper) pc.getAttribute("fromFile");
    assertEquals(2, fromFile.getDoc().getNumberOfPages());

    // A byte array stored under a variable name is accepted as source, just as a file path is.
    pc.setAttribute("bytes", Files.readAllBytes(a.toPath()));
    run(pc, attrs("action", "read", "source", "bytes", "name", "fromBytes"));
    assertEquals(2, ((PDFDocWrapper) pc.getAttribute("fromBytes")).getDoc().getNumberOfPages());

    // Naming an existing document variable as source and another name as target must yield an
    // independent wrapper and PDDocument, so work on copy cannot reach fromFile.
    run(pc, attrs("action", "read", "source", "fromFile", "name", "copy"));
    PDFDocWrapper copy = (PDFDocWrapper) pc.getAttribute("copy");
    assertTrue(copy != fromFile && copy.getDoc() != fromFile.getDoc(), "another name gets its own copy");

    File locked = dir.resolve("locked.pdf").toFile();
    run(pc, attrs("action", "protect", "source", a.getPath(), "destination", locked.getPath(),
        "newUserPassword", "user", "newOwnerPassword", "owner"));
    // The wrapper keeps the password the file was opened with, here the user password.
    run(pc, attrs("action", "read", "source", locked.getPath(), "password", "user", "name", "opened"));
    assertEquals("user", ((PDFDocWrapper) pc.getAttribute("opened")).getPassword());
    // the variable serves later tags again and again, and what they write stays protected
    for (String target : new String[] {"w1.pdf", "w2.pdf"}) {
      File written = dir.resolve(target).toFile();
      run(pc, attrs("action", "write", "source", "opened", "destination", written.getPath()));
      // Each written file must stay encrypted: no password fails, the user password shows both
      // pages, and the owner password has full rights. Writing twice shows the first write neither
      // uses up nor decrypts the variable.
      assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(written));
      try (PDDocument doc = Loader.loadPDF(written, "user")) {
        assertEquals("one\ntwo", TestPdfs.text(doc).trim());
      }
      assertTrue(Loader.loadPDF(written, "owner").getCurrentAccessPermission().isOwnerPermission());
    }
    // A wrong password on a protected file surfaces as PDFInvalidPassword, not PDFBox's own
    // exception.
    assertThrows(PDFException.PDFInvalidPassword.class,
        () -> run(pc, attrs("action", "read", "source", locked.getPath(), "password", "wrong", "name", "x")));
  }

  @Test
  void setInfoWritesWhatGetInfoReadsBack() throws Exception {
    File a = make(dir, "a.pdf", false, "one", "two", "three");
    // Keys are set in one case and read back in another, so getinfo's struct must match them
    // regardless of case. Department is a custom key that has to survive too.
    Struct info = new Struct();
    info.put("title", "Annual report");
    info.put("Author", "Ada");
    info.put("Department", "Finance");
    File b = dir.resolve("b.pdf").toFile();
    run(pc, attrs("action", "setinfo", "source", a.getPath(), "info", info, "destination", b.getPath()));
    run(pc, attrs("action", "getinfo", "source", b.getPath(), "name", "facts"));
    Struct facts = (Struct) pc.getAttribute("facts");
    assertEquals("Annual report", facts.get("TITLE"));
    assertEquals("Ada", facts.get("author"));
    assertEquals("Finance", facts.get("Department"));
    // Beyond the keys set, getinfo reports computed facts: a page count of 3, 'No Security' for an
    // unencrypted file, each page's size (612 wide here), and an empty string rather than null for
    // an unset Subject.
    assertEquals(3, facts.get("TotalPages"));
    assertEquals("No Security", facts.get("Encryption"));
    assertEquals(612f, ((Struct) ((List) facts.get("PageSizes")).get(0)).get("Width"));
    assertEquals("", facts.get("Subject"));
  }

  @Test
  void deletePagesKeepsTheRestInOrderAndRejectsPagesOutOfRange() throws Exception {
    File a = make(dir, "a.pdf", false, "p1", "p2", "p3", "p4", "p5");
    File b = dir.resolve("b.pdf").toFile();
    // '1,3-4' on five pages removes p1, p3 and p4, leaving p2 then p5 in order.
    run(pc, attrs("action", "deletepages", "source", a.getPath(), "pages", "1,3-4", "destination", b.getPath()));
    try (PDDocument doc = Loader.loadPDF(b)) {
      assertEquals("p2\np5", TestPdfs.text(doc).trim());
    }
    // with neither name nor destination the source file itself is rewritten
    run(pc, attrs("action", "deletepages", "source", a.getPath(), "pages", "5-"));
    try (PDDocument doc = Loader.loadPDF(a)) {
      assertEquals(4, doc.getNumberOfPages());
    }
    // Omitting pages gives NoPageException. A range past the end, 2-9 on the now four-page file,
    // gives InvalidPageException, and its message names the range and the page count.
    assertThrows(PDFException.NoPageException.class,
        () -> run(pc, attrs("action", "deletepages", "source", a.getPath())));
    PDFException e = assertThrows(PDFException.InvalidPageException.class,
        () -> run(pc, attrs("action", "deletepages", "source", a.getPath(), "pages", "2-9", "name", "x")));
    assertTrue(e.getMessage().contains("2-9") && e.getMessage().contains("4 pages"), e.getMessage());
  }

  @Test
  void protectLocksWithTheUserPasswordAndGivesTheOwnerFullRights() throws Exception {
    File a = make(dir, "a.pdf", false, "secret");
    // Each row pairs an encrypt value with the key length in bits that PDFBox must report. AES
    // rows must also have an encryption version of 4 or more, and RC4 rows less.
    String[][] expected = {{"RC4_40", "40"}, {"RC4_128", "128"}, {"AES_128", "128"}, {"AES_256R6", "256"}};
    for (String[] algorithm : expected) {
      File b = dir.resolve(algorithm[0] + ".pdf").toFile();
      run(pc, attrs("action", "protect", "source", a.getPath(), "destination", b.getPath(), "encrypt", algorithm[0],
          "newUserPassword", "u", "newOwnerPassword", "o", "permissions", "AllowPrinting,AllowCopy"));
      assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(b));
      try (PDDocument user = Loader.loadPDF(b, "u"); PDDocument owner = Loader.loadPDF(b, "o")) {
        assertEquals(Integer.parseInt(algorithm[1]), user.getEncryption().getLength(), algorithm[0]);
        assertEquals(algorithm[0].startsWith("AES"), user.getEncryption().getVersion() >= 4, algorithm[0]);
        AccessPermission ap = user.getCurrentAccessPermission();
        // AllowPrinting and AllowCopy grant the user print and content extraction only; modify and
        // form filling stay denied.
        assertTrue(ap.canPrint() && ap.canExtractContent() && !ap.canModify() && !ap.canFillInForm());
        assertTrue(owner.getCurrentAccessPermission().isOwnerPermission());
        assertEquals("secret", TestPdfs.text(user).trim());
      }
    }
    // the variable keeps the protected document, opened with the new owner password
    run(pc, attrs("action", "protect", "source", a.getPath(), "name", "doc", "newOwnerPassword", "o",
        "newUserPassword", "u", "permissions", "None"));
    // Protecting into a variable keeps the new owner password in the wrapper.
    assertEquals("o", ((PDFDocWrapper) pc.getAttribute("doc")).getPassword());
    run(pc, attrs("action", "write", "source", "doc", "destination", dir.resolve("w.pdf").toString()));
    // Permissions None removes printing, and the copy written from the variable keeps that
    // restriction for the user.
    assertFalse(Loader.loadPDF(dir.resolve("w.pdf").toFile(), "u").getCurrentAccessPermission().canPrint());
    File open = dir.resolve("open.pdf").toFile();
    // encrypt NONE, with the owner password given as password, decrypts the file so it opens with
    // no password.
    run(pc, attrs("action", "protect", "source", dir.resolve("AES_128.pdf").toString(), "password", "o",
        "encrypt", "NONE", "destination", open.getPath()));
    try (PDDocument doc = Loader.loadPDF(open)) {
      assertFalse(doc.isEncrypted());
    }
    // Equal user and owner passwords fail validation; an unknown permission name has its own
    // exception.
    assertThrows(PDFException.PDFActionValidateException.class, () -> run(pc, attrs("action", "protect",
        "source", a.getPath(), "name", "x", "newUserPassword", "same", "newOwnerPassword", "same")));
    assertThrows(PDFException.InvalidPermissionException.class, () -> run(pc, attrs("action", "protect",
        "source", a.getPath(), "name", "x", "newOwnerPassword", "o", "permissions", "AllowEverything")));
  }

  @Test
  void writeSavesWithVersionFlattenIncrementalAndEncodeAll() throws Exception {
    // Made with true, the file has a form whose field value Oslo must survive flattening as text.
    File a = make(dir, "a.pdf", true, "form page");
    byte[] original = Files.readAllBytes(a.toPath());
    File flat = dir.resolve("flat.pdf").toFile();
    // The header's first eight bytes must show version 1.3. flatten must leave no fields but keep
    // their values as page text, and encodeAll must give every content stream of page 0 a filter.
    run(pc, attrs("action", "write", "source", a.getPath(), "destination", flat.getPath(), "version", 1.3,
        "flatten", true, "encodeAll", true));
    byte[] written = Files.readAllBytes(flat.toPath());
    assertEquals("%PDF-1.3", new String(written, 0, 8, "ISO-8859-1"));
    try (PDDocument doc = Loader.loadPDF(flat)) {
      assertTrue(doc.getDocumentCatalog().getAcroForm() == null
          || doc.getDocumentCatalog().getAcroForm().getFields().isEmpty(), "no field is left");
      assertTrue(TestPdfs.text(doc).contains("Oslo"), "the field's value is page content now");
      doc.getPage(0).getContentStreams().forEachRemaining(s -> assertTrue(s.getCOSObject().getFilters() != null));
    }
    File incremental = dir.resolve("inc.pdf").toFile();
    // An incremental save appends, so the new file is longer and begins with every byte of the
    // original unchanged.
    run(pc, attrs("action", "write", "source", a.getPath(), "destination", incremental.getPath(),
        "saveOption", "incremental"));
    byte[] appended = Files.readAllBytes(incremental.toPath());
    assertTrue(appended.length > original.length);
    assertArrayEquals(original, java.util.Arrays.copyOf(appended, original.length));
  }

  @Test
  void attributeMistakesAreReportedWithTheirValues() throws Exception {
    File a = make(dir, "a.pdf", false, "one");
    // A blank source counts as empty, and the message names the attribute.
    PDFException empty = assertThrows(PDFException.EmptyAttributeException2.class,
        () -> run(pc, attrs("action", "read", "source", " ", "name", "x")));
    assertTrue(empty.getMessage().contains("source"));
    String missing = dir.resolve("missing.pdf").toString();
    // For a file that does not exist, the message carries its path.
    PDFException notFound = assertThrows(PDFFileNotFoundException.class,
        () -> run(pc, attrs("action", "getinfo", "source", missing, "name", "x")));
    assertTrue(notFound.getMessage().contains(missing));
    File exists = make(dir, "exists.pdf", false, "x");
    // A destination that already exists, with no overwrite given, is refused.
    assertThrows(DocumentFileExistsException.class, () -> run(pc, attrs("action", "deletepages",
        "source", a.getPath(), "pages", "1", "destination", exists.getPath())));
    // With no source at all, the unknown encrypt value DES is what gets reported, and the message
    // quotes it.
    PDFException bad = assertThrows(PDFException.InvalidValueException.class,
        () -> run(pc, attrs("action", "protect", "encrypt", "DES")));
    assertTrue(bad.getMessage().contains("DES"));
    // read takes a name, not a destination, so giving both is refused.
    assertThrows(PDFException.PDFDestNameException.class, () -> run(pc, attrs("action", "read",
        "source", a.getPath(), "name", "x", "destination", dir.resolve("new.pdf").toString())));
  }
}
