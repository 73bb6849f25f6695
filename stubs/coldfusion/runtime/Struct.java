// Stand-in for the host server's page runtime: a struct, a case-insensitive map that keeps
// the first spelling of each key.
package coldfusion.runtime;

import java.util.TreeMap;

public class Struct extends TreeMap<String, Object> {

    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** The capacity is ignored; a tree map has none. */
    public Struct(int initialCapacity) {
        this();
    }
}
