// Stand-in for the host server's virtual file system: plain files only (no ram:// files).
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class VFSFileFactory {

    public static File getFileObject(String path) { return new File(path); }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    public static OutputStream getOutputStream(String path) throws FileNotFoundException {
        return new FileOutputStream(path);
    }

    /** True only for a virtual path such as "ram://a.pdf". */
    public static boolean checkIfVFile(String path) {
        return path != null && path.toLowerCase().startsWith("ram://");
    }
}
