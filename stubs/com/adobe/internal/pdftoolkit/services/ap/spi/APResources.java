// Replacement for the PDF toolkit's appearance resources: the registered fonts, which a field's
// appearance uses where the field's own font cannot show its value (the locale is not used).
package com.adobe.internal.pdftoolkit.services.ap.spi;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

public class APResources {
    private final PDFFontSet fonts;
    private final Map<File, PDFont> loaded = new HashMap<>();

    public APResources(PDFFontSet fonts, Locale locale, Object unused) {
        this.fonts = fonts;
    }

    /**
     * Where the font of the text field's default appearance cannot show the value, gives the field the first
     * registered font (a font file, or a file in a font folder) that can, loaded into the form's default resources.
     */
    public void fit(PDDocument doc, PDField field, String value) throws IOException {
        PDResources resources = doc.getDocumentCatalog().getAcroForm(null).getDefaultResources();
        if (!(field instanceof PDVariableText) || value == null || resources == null || fonts == null) {
            return;
        }
        PDVariableText text = (PDVariableText) field;
        Matcher da = Pattern.compile("/(\\S+)(\\s+\\S+\\s+Tf)").matcher(text.getDefaultAppearance());
        if (!da.find() || shows(resources.getFont(COSName.getPDFName(da.group(1))), value)) {
            return;
        }
        List<File> files = new ArrayList<>(fonts.getFontFiles());
        for (File folder : fonts.getFontFolders()) {
            File[] inFolder = folder.listFiles();
            files.addAll(inFolder == null ? List.of() : Arrays.asList(inFolder));
        }
        for (File file : files) {
            if (!loaded.containsKey(file)) {
                try (InputStream in = new FileInputStream(file)) {
                    loaded.put(file, PDType0Font.load(doc, in, false));
                } catch (IOException e) {
                    loaded.put(file, null); // not a font that PDFBox can load
                }
            }
            if (shows(loaded.get(file), value)) {
                text.setDefaultAppearance(da.replaceFirst("/" + resources.add(loaded.get(file)).getName() + "$2"));
                return;
            }
        }
    }

    private static boolean shows(PDFont font, String value) {
        try {
            return font != null && font.encode(value.replaceAll("\\s", "")) != null;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }
}
