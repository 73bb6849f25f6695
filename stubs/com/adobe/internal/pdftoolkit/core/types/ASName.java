// Replacement for the PDF toolkit's PDF name type (a PDF /Name as a Java value).
package com.adobe.internal.pdftoolkit.core.types;

public final class ASName {
    public static final ASName k_V = create("V");
    public static final ASName k_Opt = create("Opt");

    private final String name;

    private ASName(String name) {
        this.name = name;
    }

    public static ASName create(String name) {
        return new ASName(name);
    }

    public String asString() {
        return name;
    }
}
