// Stand-in for the host server's service registry: boots an OSGi framework (Felix) once, starts
// the PDF module's activator in it, and finds the PDFService in the OSGi service registry.
package coldfusion.server;

import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.ApplicationException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public final class ServiceFactory {

    private static final String ACTIVATOR = "coldfusion.pdf.PdfActivator";

    private static final SecurityService SECURITY = new SecurityService();
    private static Felix framework;
    private static Path storage;

    /** The PDFService registered now; asks the registry on every call. */
    public static PDFService getPDFService() {
        BundleContext ctx = getBundleContext();
        ServiceReference<PDFService> ref = ctx.getServiceReference(PDFService.class);
        PDFService service = ref == null ? null : ctx.getService(ref);
        if (service == null) {
            throw new ApplicationException("No PDFService is registered in the OSGi service registry.");
        }
        return service;
    }

    public static DocumentService getDocumentService() { return new DocumentService(getPDFService()); }
    public static DocumentService getDocumentService(boolean unused) { return getDocumentService(); }
    public static SecurityService getSecurityService() { return SECURITY; }

    /** The system bundle's context, booting the framework on first use. */
    public static synchronized BundleContext getBundleContext() {
        if (framework == null) {
            framework = boot();
        }
        return framework.getBundleContext();
    }

    /** Stops the framework and forgets it; a later call boots again. */
    public static synchronized void shutdown() {
        if (framework == null) {
            return;
        }
        Felix stopping = framework;
        Path cache = storage;
        // The fields are cleared before stopping, so if stop or the cleanup throws, the next
        // getBundleContext still boots a fresh framework.
        framework = null;
        storage = null;
        try {
            stopping.stop();
            stopping.waitForStop(10000);
            try (Stream<Path> files = Files.walk(cache)) {
                // Reverse order visits each folder's files before the folder itself, since
                // File.delete removes only empty folders.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        } catch (Exception e) {
            throw new ApplicationException("The OSGi framework could not be stopped: " + e.getMessage(), e);
        }
    }

    private static Felix boot() {
        try {
            BundleActivator activator = (BundleActivator) Class.forName(ACTIVATOR).getDeclaredConstructor().newInstance();
            Map<String, Object> config = new HashMap<>();
            storage = Files.createTempDirectory("osgi-cache");
            config.put("org.osgi.framework.storage", storage.toString());
            config.put("org.osgi.framework.storage.clean", "onFirstInit");
            // Felix starts these activators with the system bundle's context, so the PDF module
            // registers its PDFService without being installed as a bundle.
            config.put("felix.systembundle.activators", new ArrayList<>(List.of(activator)));
            Felix felix = new Felix(config);
            felix.start();
            return felix;
        } catch (IOException | ReflectiveOperationException | BundleException e) {
            throw new ApplicationException("The OSGi framework could not be started: " + e.getMessage(), e);
        }
    }
}
