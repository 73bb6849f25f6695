// Replacement for the PDF toolkit's font set: the registered font files and font folders.
package com.adobe.internal.pdftoolkit.core.fontset;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFFontSet {
    private final List<File> fontFiles = new ArrayList<>();
    private final List<File> fontFolders = new ArrayList<>();

    public List<File> getFontFiles() {
        return fontFiles;
    }

    public List<File> getFontFolders() {
        return fontFolders;
    }

    public void addFontFile(File file) {
        fontFiles.add(file);
    }

    public void addFontFolder(File folder) {
        fontFolders.add(folder);
    }
}
