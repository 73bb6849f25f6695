package coldfusion.pdf;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PdfActivator implements BundleActivator {

    private ServiceRegistration serviceReg;
    private String bundleName = "security";

    /**
     * Start and stop do no work; nothing is registered or released here.
     */
    public void start(BundleContext context) {
    }

    public void stop(BundleContext context) {
    }

}
