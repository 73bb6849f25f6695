// Stand-in for the host server's utilities: resolving a page's file paths.
package coldfusion.util;

import jakarta.servlet.jsp.PageContext;
import java.io.File;

public final class Utils {

    /** A relative path is resolved against the page's folder (the working directory), then normalised;
     *  "" gives that folder with a trailing separator. */
    public static String getFileFullPath(String path, PageContext pc, boolean unused) {
        String pageDir = new File(System.getProperty("user.dir")).getAbsolutePath();
        if (path == null || path.isEmpty()) {
            return pageDir.endsWith(File.separator) ? pageDir : pageDir + File.separator;
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(pageDir, path);
        }
        return file.toPath().normalize().toString();
    }
}
