// Stand-in for the host server's permission on virtual (ram://) files.
package coldfusion.vfs;

import java.security.BasicPermission;

public class VFilePermission extends BasicPermission {

    public VFilePermission(String path, String actions) {
        super(path, actions);
    }
}
