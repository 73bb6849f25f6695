// Stand-in for the host server's stream helpers.
package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    public static byte[] toByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
