// Stand-in for the host server's security service (sandbox security): checks through the
// SecurityManager when one is installed, and allows everything otherwise.
package coldfusion.server;

import java.security.AccessController;
import java.security.Permission;

public class SecurityService {

    @SuppressWarnings("removal")
    public void checkPermission(Permission p) {
        if (System.getSecurityManager() != null) {
            AccessController.checkPermission(p);
        }
    }
}
