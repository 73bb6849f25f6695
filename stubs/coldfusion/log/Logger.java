// Stand-in for the host server's logger, over java.util.logging.
package coldfusion.log;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger log;

    public Logger(String name) { log = java.util.logging.Logger.getLogger("coldfusion." + name); }

    public boolean isDebugEnabled() { return log.isLoggable(Level.FINE); }
    public void debug(Object message) { log.fine(String.valueOf(message)); }
    public void info(String message) { log.info(message); }
    public void info(String message, Throwable t) { log.log(Level.INFO, message, t); }
}
