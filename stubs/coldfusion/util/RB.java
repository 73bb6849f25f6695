// Stand-in for the host server's resource bundles: messages from <package>/messages.properties.
package coldfusion.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class RB {

    /** The message for key in the bundle of cls's package; the key itself when there is none. */
    public static String getString(Class<?> cls, String key) {
        try {
            return ResourceBundle.getBundle(cls.getPackageName() + ".messages").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
