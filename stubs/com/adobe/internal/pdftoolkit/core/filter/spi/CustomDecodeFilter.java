// Replacement for the PDF toolkit's interface of a custom stream decode filter.
package com.adobe.internal.pdftoolkit.core.filter.spi;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.io.InputStream;

public interface CustomDecodeFilter {
    ASName getName();

    InputStream decode(InputStream in, FilterParams params) throws CustomFilterException;

    FilterParams updateFilterParams(FilterParams params);
}
