/*
 * Checks PDFServiceImpl as ServiceFactory finds it in the OSGi registry, the service's helpers for
 * PDF objects and bytes, and the RunTags command-line start. The registry behind ServiceFactory is
 * shared by every test in the class and shut down once after all of them. The activator test
 * depends on exactly one PDFService being registered when it begins.
 */
package coldfusion.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.osgi.services.PDFService;
import coldfusion.server.ServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/** The PDF service as the server finds it in the OSGi registry, and the module's start. */
class ServiceTest {

  @TempDir
  Path dir;

  @AfterAll
  static void stopFramework() {
    // Runs once, after every test, because the registry is shared.
    ServiceFactory.shutdown();
  }

  @Test
  void theActivatorRegistersTheServiceOnStartAndUnregistersItOnStop() throws Exception {
    PDFService service = ServiceFactory.getPDFService();
    assertTrue(service instanceof PDFServiceImpl);
    BundleContext context = ServiceFactory.getBundleContext();
    // A second activator on the same context adds its own registration, and stopping it removes
    // only that one, so the count goes 2 then 1.
    PdfActivator second = new PdfActivator();
    second.start(context);
    assertEquals(2, context.getServiceReferences(PDFService.class, null).size());
    second.stop(context);
    assertEquals(1, context.getServiceReferences(PDFService.class, null).size());
  }

  @Test
  void objectHelpersTellPdfsFromOtherValues() throws Exception {
    PDFService service = ServiceFactory.getPDFService();
    File a = TestPdfs.make(dir, "a.pdf", false, "one", "two");
    File text = dir.resolve("a.txt").toFile();
    Files.writeString(text.toPath(), "not a pdf");
    assertTrue(service.readFile(a.getPath()));
    // A file that is not a PDF gives false rather than an exception.
    assertFalse(service.readFile(text.getPath()));

    PDFDocOperation operation = new PDFDocOperation();
    PDFDocWrapper wrapper = new PDFDocWrapper(operation.read(null, a.getPath()), null, operation);
    assertTrue(service.isPDFObject(wrapper));
    // The raw bytes of a PDF are not a PDF object; isPDFCoreObject accepts the wrapper and the
    // PDDocument inside it, but not a path string.
    assertFalse(service.isPDFObject(Files.readAllBytes(a.toPath())));
    assertTrue(service.isPDFCoreObject(wrapper));
    assertTrue(service.isPDFCoreObject(wrapper.getDoc()));
    assertFalse(service.isPDFCoreObject("a.pdf"));

    PDFDocWrapper copy = (PDFDocWrapper) service.deepCopy(wrapper);
    // Removing a page from the copy must leave the original at 2 pages.
    copy.getDoc().removePage(0);
    assertEquals(2, wrapper.getDoc().getNumberOfPages(), "the copy is independent");
    // Three byte paths (deep copy, source bytes, and writeDocument from a path) must each give a
    // loadable 2-page PDF.
    for (byte[] bytes : new byte[][] {service.deepCopyByte(wrapper), service.getSourceAsByte(wrapper),
        (byte[]) service.writeDocument(null, a.getPath(), false, false)}) {
      try (PDDocument doc = Loader.loadPDF(bytes)) {
        assertEquals(2, doc.getNumberOfPages());
      }
    }
    assertThrows(coldfusion.pdf.core.PDFException.PDFOperationException.class,
        () -> service.writeDocument(null, text.getPath(), false, false));
    assertEquals(2, service.getInfo(a.getPath(), null, true).get("TotalPages"));
  }

  @Test
  void theStartRunsTagsFromTheCommandLineAndPrintsThePageVariables() throws Exception {
    File a = TestPdfs.make(dir, "a.pdf", false, "one", "two");
    File b = dir.resolve("b.pdf").toFile();
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is captured so the printed variables can be checked, and restored in finally
    // even if main throws.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      // "--" separates tags; each tag's name is followed by key=value attributes.
      coldfusion.example.RunTags.main(new String[] {"cfpdf", "action=getinfo", "source=" + a, "name=info",
          "--", "cfpdf", "action=protect", "source=" + a, "destination=" + b, "newownerpassword=o",
          "--", "cfpdf", "action=merge", "source=" + a, "pages=1", "name=merged"});
    } finally {
      System.setOut(console);
    }
    String output = printed.toString("UTF-8");
    assertTrue(output.contains("TotalPages"), output);
    // main returns normally yet the output names FeatureNotAvailableException, the error a merge
    // start throws in PageTest, so a failing tag is reported rather than thrown.
    assertTrue(output.contains("FeatureNotAvailableException"), output);
    // The protect tag ran: b.pdf opens with owner password "o".
    assertNotNull(Loader.loadPDF(b, "o"));
    assertArrayEquals(new byte[] {'%', 'P', 'D', 'F'}, java.util.Arrays.copyOf(Files.readAllBytes(b.toPath()), 4));
  }
}
