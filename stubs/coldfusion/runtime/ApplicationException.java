// Stand-in for the host server's page runtime: the base of the errors a page reports.
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {

    public ApplicationException() { super(); }
    public ApplicationException(String message) { super(message); }
    public ApplicationException(String message, Throwable cause) { super(message, cause); }
}
