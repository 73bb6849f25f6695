// Plain stand-in for the DDX engine: only its font registry (the fonts registered through
// initFonts); it runs no DDX.
package com.adobe.internal.ddxm;

import java.io.File;
import java.net.URI;
import java.util.*;

public class Executive {
    private static List<File> fontFiles = List.of();
    private static List<File> fontFolders = List.of();

    /** Registers font files and folders (Strings, Files or file: URIs); font set URIs are folders. */
    public static synchronized void initFonts(LinkedList<?> pdfFontSetUri, List<?> files, LinkedList<?> folders) {
        List<File> dirs = toFiles(folders);
        dirs.addAll(toFiles(pdfFontSetUri));
        fontFiles = List.copyOf(toFiles(files));
        fontFolders = List.copyOf(dirs);
    }

    public static synchronized List<File> getFontFiles() {
        return fontFiles;
    }

    public static synchronized List<File> getFontFolders() {
        return fontFolders;
    }

    private static List<File> toFiles(Collection<?> items) {
        List<File> out = new ArrayList<>();
        for (Object o : items == null ? List.of() : items) {
            String s = String.valueOf(o);
            try {
                out.add(o instanceof File ? (File) o : s.startsWith("file:") ? new File(new URI(s)) : new File(s));
            } catch (Exception e) {
                out.add(new File(s));
            }
        }
        return out;
    }
}
