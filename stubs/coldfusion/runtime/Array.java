// Stand-in for the host server's page runtime: an array, a plain list.
package coldfusion.runtime;

import java.util.ArrayList;

public class Array extends ArrayList<Object> {

    public Array() {
        super();
    }

    public Array(int initialCapacity) {
        super(initialCapacity);
    }
}
