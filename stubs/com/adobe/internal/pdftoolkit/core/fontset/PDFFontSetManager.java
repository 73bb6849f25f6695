// Replacement for the PDF toolkit's font set manager; only its construction is used (the font
// set itself comes from FontSetBuilder).
package com.adobe.internal.pdftoolkit.core.fontset;

public class PDFFontSetManager {
}
