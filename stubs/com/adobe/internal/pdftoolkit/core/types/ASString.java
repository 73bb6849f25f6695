// Replacement for the PDF toolkit's PDF string type.
package com.adobe.internal.pdftoolkit.core.types;

public final class ASString {
    private final String text;

    public ASString(String text) {
        this.text = text;
    }

    public String asString() {
        return text;
    }

    public String toString() {
        return text;
    }
}
