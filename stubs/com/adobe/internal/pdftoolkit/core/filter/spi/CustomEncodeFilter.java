// Replacement for the PDF toolkit's interface of a custom stream encode filter.
package com.adobe.internal.pdftoolkit.core.filter.spi;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.io.OutputStream;

public interface CustomEncodeFilter {
    ASName getName();

    OutputStream encode(OutputStream dst, FilterParams params) throws CustomFilterException;
}
