// Stand-in for the host server's stream helpers.
package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    /** Reads the stream to its end. */
    public static byte[] toByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
