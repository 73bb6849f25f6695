// Replacement for the PDF toolkit's XDP conversion options (only "everything" is used).
package com.adobe.internal.pdftoolkit.services.xdp;

public final class XDPOptionsSet {
    public static final XDPOptionsSet kAll = new XDPOptionsSet();

    private XDPOptionsSet() {
    }
}
