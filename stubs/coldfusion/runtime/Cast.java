// Stand-in for the host server's page runtime: value conversion.
package coldfusion.runtime;

public final class Cast {

    /** null gives "", bytes are decoded with the platform charset, anything else String.valueOf. */
    public static String _String(Object o) {
        return o == null ? "" : o instanceof byte[] ? new String((byte[]) o) : String.valueOf(o);
    }
}
