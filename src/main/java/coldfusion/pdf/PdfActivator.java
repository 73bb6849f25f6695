/*
 * Registers one PDFServiceImpl under the PDFService interface name when the bundle starts, and
 * withdraws it when the bundle stops.
 */
package coldfusion.pdf;

import coldfusion.osgi.services.PDFService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PdfActivator implements BundleActivator {

    private ServiceRegistration serviceReg;
    private String bundleName = "security";

    public void start(BundleContext context) {
        serviceReg = context.registerService(PDFService.class.getName(), new PDFServiceImpl(), null);
    }

    public void stop(BundleContext context) {
        // The null check and reset make stop harmless without a registration and prevent
        // unregistering twice.
        if (serviceReg != null) {
            serviceReg.unregister();
            serviceReg = null;
        }
    }

}
