// Stand-in for the host server's tag permission: the right to use a tag, by tag name.
package coldfusion.tagext;

import java.security.BasicPermission;

public class GenericTagPermission extends BasicPermission {

    public GenericTagPermission(String name) {
        super(name);
    }
}
