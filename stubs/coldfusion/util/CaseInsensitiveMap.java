// Stand-in for the host server's case-insensitive map (attributecollection values).
package coldfusion.util;

import java.util.Map;
import java.util.TreeMap;

public class CaseInsensitiveMap extends TreeMap<String, Object> {

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveMap(Map<String, ?> map) {
        this();
        putAll(map);
    }

    /**
     * A shallow copy: the values are shared with this map.
     */
    public CaseInsensitiveMap duplicate() throws IllegalAccessException {
        return new CaseInsensitiveMap(this);
    }
}
