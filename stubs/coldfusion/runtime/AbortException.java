// Stand-in for the host server's page runtime: thrown to end the page (cfabort).
package coldfusion.runtime;

public class AbortException extends RuntimeException {

    public AbortException() {
        super("The page was ended.");
    }
}
