// Stand-in for the host server's file helpers (cffile).
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileUtils {

    /** Writes the text in the charset, creating parent folders; failures become ApplicationException. */
    public static void writeFile(String path, String content, String charset) {
        try {
            Path file = Paths.get(path).toAbsolutePath();
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, content.getBytes(Charset.forName(charset)));
        } catch (IOException | RuntimeException e) {
            throw new ApplicationException("The file " + path + " could not be written: " + e.getMessage(), e);
        }
    }
}
