/*
 * End-to-end tests of the cfpdf actions ARCHIVE, the signature actions and PROCESSDDX, and of the
 * font registration of the PDF service. Each test builds input PDFs with TestPdfs.make in its own
 * temporary folder. It then runs a tag through TestPdfs.run, or calls PDFDocOperation and
 * PDFServiceImpl directly, and reopens the output with PDFBox to check its content. The service
 * framework started by ServiceFactory is shut down once, after all tests.
 */
package coldfusion.pdf;

import static coldfusion.pdf.TestPdfs.attrs;
import static coldfusion.pdf.TestPdfs.make;
import static coldfusion.pdf.TestPdfs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.pdf.PDFFormParamTag;
import coldfusion.tagext.pdf.PDFFormTag;
import coldfusion.tagext.pdf.PDFTag;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ARCHIVE, the signature actions, PROCESSDDX and the fonts of the DDX engine. */
class ArchiveSignatureTest {

  /**
   * A TrueType font read from the PDFBox jar on the classpath, so the tests need no system fonts.
   */
  private static final String TTF = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

  /**
   * A new folder for each test, so the fixed file names used below never clash between tests.
   */
  @TempDir
  Path dir;

  /**
   * JUnit creates a new instance for each test method, so each test gets its own page context and
   * service.
   */
  private final NeoPageContext pc = new NeoPageContext();
  private final PDFServiceImpl service = new PDFServiceImpl();

  @AfterAll
  static void stopFramework() {
    ServiceFactory.shutdown();
  }

  @Test
  void archiveWritesPdfAThatPreflightAccepts() throws Exception {
    File plain = make(dir, "plain.pdf", false, "one", "two");
    assertFalse(service.validateArchive("1b", plain.getPath()), "a plain PDF is not PDF/A");
    // mixed adds what the archiver must deal with: a Times font that is not embedded, an embedded
    // Type0 font, a link annotation with no flags set, and the MarkInfo and structure tree root
    // that level A looks for.
    File mixed = dir.resolve("mixed.pdf").toFile();
    try (PDDocument doc = Loader.loadPDF(plain)) {
      // Page index 1 is the second page. APPEND keeps the existing content, and false leaves the
      // new stream uncompressed.
      try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(1), AppendMode.APPEND, false)) {
        cs.beginText();
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN), 12);
        cs.showText("Times ");
        cs.setFont(PDType0Font.load(doc, getClass().getResourceAsStream(TTF)), 12);
        cs.showText("Liberation");
        cs.endText();
      }
      PDAnnotationLink link = new PDAnnotationLink();
      link.setRectangle(new PDRectangle(72, 690, 90, 20));
      doc.getPage(0).getAnnotations().add(link);
      PDMarkInfo mark = new PDMarkInfo();
      mark.setMarked(true);
      doc.getDocumentCatalog().setMarkInfo(mark);
      doc.getDocumentCatalog().setStructureTreeRoot(new PDStructureTreeRoot());
      doc.save(mixed);
    }
    File a1b = dir.resolve("a1b.pdf").toFile();
    File a2u = dir.resolve("a2u.pdf").toFile();
    File a1a = dir.resolve("a1a.pdf").toFile();
    // The first run gives no standard, and its result is then checked as part 1 and as 1b. The
    // other runs ask for 2u and 1a.
    run(pc, attrs("action", "archive", "source", mixed.getPath(), "destination", a1b.getPath()));
    run(pc, attrs("action", "archive", "source", mixed.getPath(), "destination", a2u.getPath(), "standard", "2u"));
    run(pc, attrs("action", "archive", "source", plain.getPath(), "destination", a1a.getPath(), "standard", "1a"));
    try (PDDocument doc = Loader.loadPDF(a1b)) {
      // The XMP metadata must declare part 1, and exactly one output intent must be present.
      assertTrue(new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8)
          .contains("<pdfaid:part>1</pdfaid:part>"));
      assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
    }
    assertTrue(service.validateArchive("1b", a1b.getPath()), "fonts embedded, annotations printed");
    // a1a was made from plain, which has no MarkInfo or structure tree, so validation at level A
    // fails.
    assertFalse(service.validateArchive("1a", a1a.getPath()), "level A needs MarkInfo and StructTreeRoot");
    // overwrite is set because a1a.pdf already exists from the run above; the source is now mixed,
    // which carries the level-A structure.
    run(pc, attrs("action", "archive", "source", mixed.getPath(), "destination", a1a.getPath(), "standard", "1a",
        "overwrite", true));
    assertTrue(service.validateArchive("1a", a1a.getPath()));
    // A 2u file also passes 2b, but fails 2a and fails any part-1 check.
    assertTrue(service.validateArchive("2b", a2u.getPath()), "u conformance satisfies b");
    assertFalse(service.validateArchive("2a", a2u.getPath()));
    assertFalse(service.validateArchive("1b", a2u.getPath()));
  }

  @Test
  void signValidateTamperUnsignAndReadFields() throws Exception {
    File a = make(dir, "a.pdf", false, "one", "two");
    File ks = keystore();
    File field = dir.resolve("field.pdf").toFile();
    // Adds an empty signature field named approver on page 2, which the first signing below fills.
    run(pc, attrs("action", "createsignaturefield", "source", a.getPath(), "destination", field.getPath(),
        "signaturefieldname", "approver", "position", "100,100", "pages", "2"));
    PDFDocOperation op = new PDFDocOperation();
    File signed = dir.resolve("signed.pdf").toFile();
    op.signDocument(field.getPath(), signed.getPath(), null, ks.getPath(), "signer", "keypass", "storepass", null, null,
        -1, -1, false, "approver", false);
    File twice = dir.resolve("twice.pdf").toFile();
    // The second signing passes no alias and no field name but a page, a position and a size, and
    // it yields a second signature. The keystore holds only the signer key.
    op.signDocument(signed.getPath(), twice.getPath(), null, ks.getPath(), null, "keypass", "storepass", "1",
        new int[] {300, 100}, 200, 40, false, null, false);

    // The result is keyed by signature field, one entry for each signature.
    Struct result = op.validateSignatures(twice.getPath(), null);
    assertEquals(2, result.size());
    Struct first = (Struct) result.get("approver");
    assertEquals(true, first.get("Unchanged"));
    assertEquals(false, first.get("CoversDocument"), "the second signature was appended after it");
    assertEquals(true, first.get("Valid"));
    assertEquals("Test Signer", first.get("Signer"));
    // Once approver is removed, the only entry left is the second signature, and it must be valid
    // too.
    result.remove("approver");
    assertEquals(true, ((Struct) result.values().iterator().next()).get("Valid"));

    // One row per signature field. Row 0 is approver on page 2.
    QueryTable fields = op.readSignatures(twice.getPath(), null);
    assertEquals(2, fields.getRowCount());
    assertEquals("approver", fields.getValue(0, "Name"));
    assertEquals(2, fields.getValue(0, "Page"));
    assertEquals(true, fields.getValue(0, "Signed"));

    // Changes the text "one" in signed.pdf to "One". ISO-8859-1 maps each byte to one char, so the
    // string index is also the byte offset, and at + 1 is the letter after the opening
    // parenthesis.
    byte[] bytes = Files.readAllBytes(signed.toPath());
    int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("(one) Tj");
    bytes[at + 1] = 'O';
    File tampered = dir.resolve("tampered.pdf").toFile();
    Files.write(tampered.toPath(), bytes);
    assertEquals(false, ((Struct) op.validateSignatures(tampered.getPath(), null).get("approver")).get("Valid"));

    // After unsigning, no signatures are left to validate, but the field is still listed with
    // Signed false.
    File unsigned = dir.resolve("unsigned.pdf").toFile();
    op.unsignDocument(twice.getPath(), unsigned.getPath(), null, true, null);
    assertTrue(op.validateSignatures(unsigned.getPath(), null).isEmpty());
    assertEquals(false, op.readSignatures(unsigned.getPath(), null).getValue(0, "Signed"));

    File certified = dir.resolve("certified.pdf").toFile();
    // The certify flag is true here, and validation must report the signature as certifying.
    op.signDocument(a.getPath(), certified.getPath(), null, ks.getPath(), null, "keypass", "storepass", null, null,
        -1, -1, true, null, false);
    Struct cert = (Struct) op.validateSignatures(certified.getPath(), null).values().iterator().next();
    assertEquals(true, cert.get("Certifying"));
    assertEquals(true, cert.get("Valid"));
  }

  @Test
  void signatureActionsStopAtTheLicenceCheckAndSignChecksItsValues() throws Exception {
    File a = make(dir, "a.pdf", false, "one", "two");
    File ks = keystore();
    // Through the tag, SIGN with valid attributes stops at doEndTag with
    // FeatureNotAvailableException.
    PDFTag tag = TestPdfs.set(pc, new PDFTag(), attrs("action", "sign", "source", a.getPath(), "keystore",
        ks.getPath(), "name", "signed"));
    tag.doStartTag();
    assertThrows(FeatureNotAvailableException.class, tag::doEndTag);

    // These runs raise their own errors instead of the licence error, so the keystore and pages
    // checks come before the licence check.
    assertThrows(PDFException.KeyStoreNotFoundException.class, () -> run(pc, attrs("action", "sign",
        "source", a.getPath(), "keystore", dir.resolve("missing.p12").toString(), "name", "x")));
    assertThrows(PDFException.InvalidPageValueException.class, () -> run(pc, attrs("action", "sign",
        "source", a.getPath(), "keystore", ks.getPath(), "pages", "1-2", "name", "x")));
    PDFDocOperation op = new PDFDocOperation();
    // A wrong store password surfaces as KeyStoreReadException, whose text contains "could not be
    // opened".
    PDFException wrong = assertThrows(PDFException.class, () -> op.signDocument(a.getPath(), null, null, ks.getPath(),
        null, "keypass", "wrong", null, null, -1, -1, false, null, false));
    assertTrue(wrong.getMessage().contains("could not be opened"), wrong.getMessage());
    // The alias nobody is not in the keystore, and unsigning the field nobody also fails.
    assertThrows(PDFException.class, () -> op.signDocument(a.getPath(), null, null, ks.getPath(), "nobody",
        "keypass", "storepass", null, null, -1, -1, false, null, false));
    assertThrows(PDFException.class, () -> op.unsignDocument(a.getPath(), null, null, false, "nobody"));
  }

  @Test
  void processDdxAssemblesInputsIntoOutputs() throws Exception {
    File a = make(dir, "a.pdf", false, "a1", "a2");
    File b = make(dir, "b.pdf", false, "b1");
    File ddx = dir.resolve("join.ddx").toFile();
    // The result Out takes page 2 of First, then all of Second.
    Files.writeString(ddx.toPath(), "<DDX><PDF result=\"Out\">"
        + "<PDF source=\"First\" pages=\"2\"/><PDF source=\"Second\"/></PDF></DDX>");
    // The keys differ in case from the DDX names, FIRST for First and second for Second, so the
    // inputs are matched without regard to case.
    Struct in = new Struct();
    in.put("FIRST", a.getPath());
    in.put("second", b.getPath());
    // OUT matches the result Out. Other has no result in the DDX, so its status is reported as
    // failed.
    Struct out = new Struct();
    File joined = dir.resolve("joined.pdf").toFile();
    out.put("OUT", joined.getPath());
    out.put("Other", dir.resolve("other.pdf").toString());
    run(pc, attrs("action", "processddx", "ddxfile", ddx.getPath(), "inputfiles", in, "outputfiles", out,
        "name", "status"));
    Struct status = (Struct) pc.getAttribute("status");
    assertEquals("successful", status.get("Out"));
    assertTrue(((String) status.get("Other")).startsWith("failed"), (String) status.get("Other"));
    try (PDDocument doc = Loader.loadPDF(joined)) {
      assertEquals("a2\nb1", TestPdfs.text(doc).trim());
    }
    assertTrue(service.validateDDX(ddx.getPath(), pc));

    // An element the engine does not support makes validateDDX return false, and processing raises
    // an error that names it.
    String unknown = "<DDX><PDF result=\"Out\"><Watermark/></PDF></DDX>";
    assertFalse(service.validateDDX(unknown, pc));
    Files.writeString(ddx.toPath(), unknown);
    PDFException bad = assertThrows(PDFException.class, () -> run(pc, attrs("action", "processddx",
        "ddxfile", ddx.getPath(), "inputfiles", in, "outputfiles", out, "name", "status")));
    assertTrue(bad.getMessage().contains("<Watermark> is not supported"), bad.getMessage());

    // An empty inputfiles struct and a ddxfile of only a blank each raise their specific exception
    // types.
    assertThrows(PDFException.PDFEmptyStructException.class, () -> run(pc, attrs("action", "processddx",
        "ddxfile", ddx.getPath(), "inputfiles", new Struct(), "outputfiles", out, "name", "status")));
    assertThrows(PDFException.EmptyAttributeException2.class, () -> run(pc, attrs("action", "processddx",
        "ddxfile", " ", "inputfiles", in, "outputfiles", out, "name", "status")));
  }

  @Test
  void registeredFontsReachTheFontSetOfTheDocumentService() throws Exception {
    File font = dir.resolve("a.ttf").toFile();
    Files.copy(getClass().getResourceAsStream(TTF), font.toPath());
    // Registers a folder URI, one font file and the folder /fonts.
    ServiceFactory.getPDFService().initFonts(new LinkedList<Object>(List.of(dir.toUri().toString())),
        List.of(font.getPath()), new LinkedList<Object>(List.of("/fonts")));
    PDFFontSet set = (PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet();
    assertEquals(List.of(font), set.getFontFiles());
    // The folder list comes back with /fonts first and the registered temporary folder second.
    assertEquals(List.of(new File("/fonts"), dir.toFile()), set.getFontFolders());
    File filled = dir.resolve("filled.pdf").toFile();
    // Each row holds the fdf flag, the field value and the font expected in the appearance. The
    // Cyrillic value, with and without FDF, must be drawn in the registered LiberationSans, and
    // the Latin value in Helvetica.
    for (Object[] c : new Object[][] {{false, "Привет Мир", "LiberationSans"}, {true, "Привет Мир", "LiberationSans"},
        {false, "Bergen", "Helvetica"}}) {
      PDFFormTag form = TestPdfs.behind(pc, new PDFFormTag(), "action", "populate", "source",
          make(dir, "f.pdf", true, "x").getPath(), "destination", filled.getPath(), "overwrite", true, "fdf", c[0]);
      PDFFormParamTag param = TestPdfs.set(pc, new PDFFormParamTag(), attrs("name", "city", "value", c[1]));
      param.setParent(form);
      param.doStartTag();
      form.doEndTag();
      try (PDDocument doc = Loader.loadPDF(filled)) {
        PDTextField city = (PDTextField) doc.getDocumentCatalog().getAcroForm().getField("city");
        PDAppearanceStream look = city.getWidgets().get(0).getNormalAppearanceStream();
        // The default appearance starts with the font resource name, as in "/Helv 12 Tf 0 g". Its
        // first token without the slash is the key under which the appearance resources hold the
        // font.
        String name = city.getDefaultAppearance().split(" ")[0].substring(1);
        assertEquals(c[1], city.getValue());
        assertEquals(c[2], look.getResources().getFont(COSName.getPDFName(name)).getName());
      }
    }
  }

  /** A PKCS12 keystore with a self-signed RSA key "signer" (store password storepass, key password keypass). */
  private File keystore() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // A 2048-bit RSA key.
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Test Signer,O=Tests");
    // The validity runs from one day before now to one day after (86400000 ms is 24 hours), so the
    // certificate is valid throughout the test.
    long now = System.currentTimeMillis();
    // Self-signed: the subject and the issuer are the same name, the serial number is 1, and the
    // certificate is signed with the key's own private half.
    Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    KeyStore store = KeyStore.getInstance("PKCS12");
    // load(null, null) creates an empty store that entries can be added to.
    store.load(null, null);
    // The key password differs from the store password, so the tests must pass each in its place.
    store.setKeyEntry("signer", pair.getPrivate(), "keypass".toCharArray(), new Certificate[] {cert});
    File file = dir.resolve("keys.p12").toFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      store.store(out, "storepass".toCharArray());
    }
    return file;
  }
}
