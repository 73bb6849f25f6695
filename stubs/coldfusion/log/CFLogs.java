// Stand-in for the host server's log files.
package coldfusion.log;

public final class CFLogs {

    public static final Logger SERVER_LOG = new Logger("server");
    public static final Logger APPLICATION_LOG = new Logger("application");
}
