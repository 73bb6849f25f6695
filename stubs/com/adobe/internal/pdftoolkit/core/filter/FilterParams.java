// Replacement for the PDF toolkit's stream filter parameters (decode parameters by name).
package com.adobe.internal.pdftoolkit.core.filter;

import java.util.HashMap;

public class FilterParams extends HashMap<String, Object> {
}
