/*
 * Tracks one started server process per client ID. The constructor decrypts the password, confines
 * the requested script to the configured directory, builds the command, and launches the process
 * with an extra environment variable holding a free port. It then collects stderr, waits on stdout
 * for the port line, and finally replaces any earlier session of the same client in the static
 * map. That map, guarded by the class monitor, is the only registry of sessions; checkSession
 * probes a session's process and endSession destroys the process and removes the entry. Client
 * liveness is a timestamp guarded by its own mutex, not by the instance monitor.
 */
package de.ixvania.exam.doors.sessionManager;

import de.ixvania.exam.common.os.StreamGobblerWithHistory;
import de.ixvania.exam.common.os.StreamGobblerWithSingleLineFilter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances of the class handle one synchronizer client's request for a DOORS server instance and save the server's
 * state. Active instances are kept in {@link #getAllSessions()}.
 * <p>
 * For every new {@link EDSSM_RMIInterface#requestServer(String, String, String, byte[])} request by a client, an
 * instance of this class is created which creates the corresponding DOORS Server Process with output gobblers and
 * determines that process's TCP/IP port number.
 */
public class EDSSM_Session {

    protected static final Logger LOGGER = Logger.getLogger(EDSSM_Session.class.getName());

    /**
     * Keyed by client ID. Every access synchronizes on EDSSM_Session.class, either through static
     * synchronized methods or through explicit blocks.
     */
    private static Map<String, EDSSM_Session> activeSessions = new HashMap<String, EDSSM_Session>();
    private static Random random = new Random();

    private final String clientID;
    private final String dxlScriptName;
    private final String username;
    private final byte[] encPwd;
    /**
     * Milliseconds since the epoch. Set at construction, so a new session counts as active for one
     * ping interval before any alive call.
     */
    private long lastAliveTime;
    private final Object clientActiveMutex = new Object();
    /**
     * Set to null after a failed start or after endSession has destroyed a running process.
     */
    private Process serverProcess;
    private int doorsServerPort;

    private final String[] sysEnv;

    private StreamGobblerWithHistory sgErr;
    private StreamGobblerWithSingleLineFilter sgOut;

    public static synchronized Collection<EDSSM_Session> getAllSessions() {
        // Returns a copy, so callers can iterate over it while endSession removes entries from the
        // map.
        return new ArrayList<EDSSM_Session>(activeSessions.values());
    }

    /**
     * Check if the Server Process belonging to the specified session was able to start.
     * <p>
     * To be called perpetually until it returns <code>false</code> or has not returned anything for for a given amount
     * of time.
     * 
     * @return <code>true</code> if the client's session is active and was running. <code>false</code> if the server was
     *         not started or there was an error running it afterwards
     */
    public static synchronized boolean checkSession(final String clientID) {
        final EDSSM_Session session = activeSessions.get(clientID);
        if (session == null) {
            return false;
        }
        try {
            // exitValue throws IllegalThreadStateException while the process is still running,
            // which is reported as true.
            session.serverProcess.exitValue();
        } catch (final IllegalThreadStateException e) {
            return true;
        }
        final String[] errorOutput = session.sgErr.getHistory();
        // After the process has exited, any stderr lines are logged as one string with no
        // separators between them. The result is false whether or not there was stderr output.
        if (errorOutput.length > 0) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                String errorOutputString = "";
                for (final String line : errorOutput) {
                    errorOutputString += line;
                }
                LOGGER.severe(errorOutputString);
            }
            return false;
        }
        return false;
    }

    public static synchronized EDSSM_Session getSession(final String clientID) {
        return activeSessions.get(clientID);
    }

    /**
     * Not synchronized as a whole: it works on a snapshot, and each endSession takes the class
     * lock only to remove its own entry.
     */
    public static void endAllSessions() {
        final Collection<EDSSM_Session> sessions = getAllSessions();
        for (final EDSSM_Session session : sessions) {
            session.endSession();
        }
    }

    /**
     * Find an unused port number in the specified port range by trying random ports. The port is released again before
     * returning, so another process may bind it before it is used.
     */
    private static int findUnusedPort() {
        final EDSSM_PropertyFile prop = EXAM_DOORS_SynchronizerSessionManager.getInstance().getProperties();
        int minPort = prop.getServerPortRangeStart();
        int maxPort = prop.getServerPortRangeEnd();

        ServerSocket trySocket = null;
        int tryPort = -1;
        // This makes at most max - min + 1 random draws, not a sequential scan. Draws may repeat,
        // so some free ports may never be tried; for example, 49153..65535 allows up to 16383
        // attempts.
        for (int i = minPort; i <= maxPort; i++) {
            // nextInt(n) yields 0..n-1, so the port drawn lies in [min, max], both ends included.
            tryPort = minPort + random.nextInt(maxPort - minPort + 1);
            try {
                // Binding succeeds only if no one holds the port at that moment.
                trySocket = new ServerSocket(tryPort);
                break;
            } catch (final IOException e) {
                // Port in use, try another one
            }
        }
        if (trySocket != null) {
            try {
                trySocket.close();
            } catch (final IOException e) {
                throw new RuntimeException("I/O-Error closing try socket", e);
            }
            return tryPort;
        }
        // Returned when every draw failed; the caller puts -1 into the process environment
        // unchanged.
        return -1;
    }

    /**
     * Creates a new {@link EDSSM_Session} instance for the specified client and starts the client's requested DOORS
     * Server Process with an output gobbler for its standard error and output streams.
     * <p>
     * The properties <code>server.startCommand</code> and <code>server.dxlScriptDir</code> define what the server
     * command will look like.
     * <p>
     * 
     * @throws RuntimeException
     *             if there is an IOError starting the DOORS Server Process
     */
    public EDSSM_Session(final String clientID, final String dxlScriptName, final String username,
            final byte[] encPwd, final String[] sysEnv) {

        this.clientID = clientID;
        this.dxlScriptName = dxlScriptName;
        this.username = username;
        this.encPwd = encPwd;
        lastAliveTime = new Date().getTime();
        this.sysEnv = sysEnv;
        // All fields must be assigned first because startServer reads them. If startup throws, the
        // exception leaves the constructor and the session never enters the map.
        startServer();
    }

    /**
     * Starts a new DOORS Server Process using the properties <code>server.startCommand, server.dxlScriptDir and
     * server.portOutputTimeout</code> kept in the session manager's property file. Those properties define what the
     * server command will look like.
     * <p>
     * 
     * @throws RuntimeException
     *             if the DXL script is missing, if there is an IOError starting the DOORS Server Process, or if the
     *             process does not output its port in time
     */
    private synchronized void startServer() {
        final Level gobblerOutputLevel = Level.INFO;

        String pwd = EXAM_DOORS_SynchronizerSessionManager.getInstance().getCrypter().decryptString(encPwd,
                EDSSM_RMIInterface.COMMON_CHARSET);

        final File dxlScriptDir = EXAM_DOORS_SynchronizerSessionManager.getInstance().getProperties()
                .getServerDXLScriptDir();
        final File dxlScript = new File(dxlScriptDir,
                dxlScriptName);
        // Canonical paths are compared, so names such as "../x" or absolute paths outside the
        // directory are rejected. The client gets the same message as for a missing file, and only
        // the log tells the two cases apart.
        if (!isInsideDirectory(dxlScriptDir, dxlScript)) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.severe("DXL-script file for Client with ID '" + clientID
                        + "' is outside the DXL script directory:\n" + dxlScript.getAbsolutePath());
            }
            throw new RuntimeException("DXL-script file '" + dxlScriptName + "' not found on SessionManager Server.");
        }
        if (!dxlScript.exists()) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.severe("DXL-script file for Client with ID '" + clientID + "' not found:\n"
                        + dxlScript.getAbsolutePath());
            }
            throw new RuntimeException("DXL-script file '" + dxlScriptName + "' not found on SessionManager Server.");
        }

        final String serverStartCommand = EXAM_DOORS_SynchronizerSessionManager.getInstance().getProperties()
                .getServerStartCommand();
        // The path is used as a replaceAll replacement string, where a backslash escapes the next
        // character. Doubling them keeps Windows separators; for example, C:\s\a.dxl is inserted
        // as C:\s\a.dxl.
        final String dxlScriptPath = dxlScript.getAbsolutePath().replaceAll("\\\\", "\\\\\\\\");

        if (LOGGER.isLoggable(Level.INFO)) {
            // The logged command substitutes only the script placeholder, so the user and password
            // placeholders appear unfilled in the log.
            LOGGER.info("Starting DOORS Server for Client with ID '" + clientID + "' with command:\n"
                    + serverStartCommand.replaceAll(EXAM_DOORS_SynchronizerSessionManager.PLACEHOLDER_DXL_SCRIPT,
                            dxlScriptPath));
        }
        // In a replacement string, "\" escapes and "$" starts a group reference. After escaping, a
        // password such as a$1 is inserted literally as a$1. The username gets the same treatment
        // through quoteReplacement.
        pwd = pwd.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
        // Split the command before inserting script, user name and password so that they cannot add further arguments
        final StringTokenizer tokenizer = new StringTokenizer(serverStartCommand);
        // The argument count is fixed by the configured command. StringTokenizer splits on spaces,
        // tabs and line breaks, and a substituted value that contains spaces stays inside its
        // single argument.
        final String[] command = new String[tokenizer.countTokens()];
        for (int i = 0; i < command.length; i++) {
            command[i] = tokenizer.nextToken()
                    .replaceAll(EXAM_DOORS_SynchronizerSessionManager.PLACEHOLDER_DXL_SCRIPT, dxlScriptPath)
                    .replaceAll(EXAM_DOORS_SynchronizerSessionManager.PLACEHOLDER_USER,
                            Matcher.quoteReplacement(username))
                    .replaceAll(EXAM_DOORS_SynchronizerSessionManager.PLACEHOLDER_PASSWORD, pwd);
        }

        // copy current system environment
        final String[] processEnv = new String[sysEnv.length + 1];
        System.arraycopy(sysEnv, 0, processEnv, 0, sysEnv.length);
        // The port comes from findUnusedPort, which has already closed its socket, so the started
        // process must bind the port itself.
        processEnv[sysEnv.length] = EXAM_DOORS_SynchronizerSessionManager.ENV_VAR_PORT + "=" + findUnusedPort();

        try {
            // With an environment array, exec gives the child only those variables, which is why
            // the system environment is copied in first.
            serverProcess = Runtime.getRuntime().exec(command, processEnv);
        } catch (final IOException e) {
            throw new RuntimeException("I/O-Error occured starting DOORS Server Process.", e);
        }

        // Start output gobblers
        sgErr = new StreamGobblerWithHistory(serverProcess.getErrorStream(), "STDERR gobbler " + clientID, Level.SEVERE);
        sgErr.start();
        sgOut = new StreamGobblerWithSingleLineFilter(serverProcess.getInputStream(), "STDOUT gobbler " + clientID,
                gobblerOutputLevel, EXAM_DOORS_SynchronizerSessionManager.DOORS_PORT_OUTPUT_REGEX);
        sgOut.start();

        String portLine;
        try {
            // Returns null on timeout, or when stdout closes without a matching line.
            portLine = sgOut.waitForLine(EXAM_DOORS_SynchronizerSessionManager.getInstance().getProperties()
                    .getDOORSServerStartupTimeout());
        } catch (final InterruptedException e) {
            throw new RuntimeException("Thread " + Thread.currentThread().getName() + " interrupted", e);
        }
        if (portLine == null) {
            String reason = "";
            final String[] stdErrHistory = sgErr.getHistory();
            // A failed start includes any stderr output in the message; without stderr output, the
            // message lists likely causes instead.
            if (stdErrHistory.length > 0) {
                reason = "DOORS Server Process output on stdErr is:\n";
                for (final String line : stdErrHistory) {
                    reason += line + "\n";
                }
            } else {
                reason = "Entered wrong user name or password?\n"
                        + "\"server.portOutputTimeout\" in Session Manager configuration too short?";
            }

            // Destroyed before throwing, so a process that never reported its port is not left
            // running.
            serverProcess.destroy();
            serverProcess = null;

            throw new RuntimeException("DOORS Server Process doesn't start as expected.\n"
                    + "Output of TCP/IP port on stdOut missing.\n" + reason);
        }
        final Pattern pattern = Pattern.compile(EXAM_DOORS_SynchronizerSessionManager.DOORS_PORT_OUTPUT_REGEX);
        final Matcher matcher = pattern.matcher(portLine);
        // portLine already matched this same regex in the filter, so matches() succeeds. It must
        // still be called, because start(1) and end(1) need a successful match, and the regex must
        // define group 1.
        matcher.matches();
        final String portStr = portLine.substring(matcher.start(1), matcher.end(1));
        // A group that is not a decimal integer makes parseInt throw NumberFormatException, which
        // is unchecked.
        doorsServerPort = Integer.parseInt(portStr);

        // The old session is ended only after the new server has reported its port, so a failed
        // request leaves the previous session running. Between the removal and the put, getSession
        // returns null for this ID.
        final EDSSM_Session oldSession = getSession(clientID);
        if (oldSession != null) {
            oldSession.endSession();
        }
        synchronized (EDSSM_Session.class) {
            activeSessions.put(clientID, this);
        }
    }

    private static boolean isInsideDirectory(final File dir, final File file) {
        try {
            final String dirPath = dir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            // The trailing separator stops sibling directories from passing. For example, with dir
            // /data/dxl the prefix is /data/dxl/, which /data/dxl2/x does not start with. An
            // IOException counts as outside.
            final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (final IOException e) {
            return false;
        }
    }

    public synchronized void endSession() {
        if (serverProcess != null) {
            try {
                // When the process has already exited, nothing is destroyed and only the map entry
                // is removed below.
                serverProcess.exitValue();
                // Do nothing
            } catch (final IllegalThreadStateException e) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info("Killing DOORS Server Process of client with ID " + this.getClientID() + " (port "
                            + getServerPort() + ").");
                }
                serverProcess.destroy();
                serverProcess = null;
            }
        }
        synchronized (EDSSM_Session.class) {
            // Removes the entry for this client ID in every case, including when there was no
            // process.
            EDSSM_Session.activeSessions.remove(clientID);
        }
    }

    public synchronized int getServerPort() {
        // Stays 0 until startServer has parsed the port.
        return doorsServerPort;
    }

    public boolean isClientActive() {
        // The timeout is read from the properties on every call.
        final int clientPingTimeout = EXAM_DOORS_SynchronizerSessionManager.getInstance().getProperties()
                .getClientPingIntervalAndTimeout();
        synchronized (clientActiveMutex) {
            return (new Date().getTime() - lastAliveTime) < clientPingTimeout;
        }
    }

    public void setClientAlive() {
        synchronized (clientActiveMutex) {
            lastAliveTime = new Date().getTime();
        }
    }

    public String getClientID() {
        return clientID;
    }

}
