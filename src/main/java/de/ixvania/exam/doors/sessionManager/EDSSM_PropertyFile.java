/*
 * Typed access to the session manager's settings in a property file. Each setting has a key
 * constant and a default constant, and each getter/setter pair passes them to the inherited typed
 * property methods. The session and server code call these getters each time they need a value
 * instead of keeping copies.
 */
package de.ixvania.exam.doors.sessionManager;

import de.ixvania.exam.common.file.JavaPropertyFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDSSM_PropertyFile extends JavaPropertyFile {
    /**
     * Declaring this means the inherited class is serializable.
     */
    private static final long serialVersionUID = 6186540142122765668L;
    private static final Logger LOGGER = Logger.getLogger(EDSSM_PropertyFile.class.getName());

    public static final String SESSION_MANAGER_PORT = "sessionManager.port";
    /**
     * Sits one below DEFAULT_SERVER_PORT_RANGE_MIN, so with the defaults this port is never among
     * the ports drawn for started servers.
     */
    public static final int DEFAULT_SESSION_MANAGER_PORT = 49152;
    public static final String SESSION_MANAGER_COMMUNICATION_PORT = "sessionManager.communication.port";
    /**
     * When this value reaches EDSSM_RMIServer.init as serverPort, 0 lets RMI export the server
     * object on any free port.
     */
    public static final int DEFAULT_SESSION_MANAGER_COMMUNICATION_PORT = 0;
    public static final String CLIENT_PING_INTERVAL_AND_TIMEOUT = "client.pingIntervalAndTimeout";
    /**
     * In milliseconds. isClientActive treats a client as active only if its last alive call came
     * less than this long ago; with 1000, a ping 999 ms old counts and one 1000 ms old does not.
     */
    public static final int DEFAULT_CLIENT_PING_INTERVAL_AND_TIMEOUT = 1000;
    public static final String SERVER_START_COMMAND = "server.startCommand";
    /**
     * The session splits this on whitespace before substituting the script, user and password
     * placeholders, so each token becomes exactly one process argument.
     */
    public static final String DEFAULT_SERVER_START_COMMAND = "doors -batch %s% -user %u% -password %p%";
    public static final String SERVER_DXL_SCRIPT_DIR = "server.dxlScriptDir";
    /**
     * A relative path, resolved against the working directory of the session manager process.
     */
    public static final File DEFAULT_SERVER_DXL_SCRIPT_DIR = new File("./");
    public static final String SERVER_PORT_RANGE_MIN = "server.portRange.min";
    /**
     * The range is inclusive at both ends and needs min <= max, because findUnusedPort passes max
     * - min + 1 to Random.nextInt, which rejects a bound that is not positive.
     */
    public static final int DEFAULT_SERVER_PORT_RANGE_MIN = 49153;
    public static final String SERVER_PORT_RANGE_MAX = "server.portRange.max";
    public static final int DEFAULT_SERVER_PORT_RANGE_MAX = 65535;
    public static final String SERVER_PORT_OUTPUT_TIMEOUT = "server.portOutputTimeout";
    /**
     * In milliseconds; it is passed to waitForLine, where 0 means wait without limit.
     */
    public static final int DEFAULT_SERVER_PORT_OUTPUT_TIMEOUT = 10000;

    public EDSSM_PropertyFile(final File path, final String propertyFileName, final boolean auto) {
        super(path, propertyFileName, auto);
    }

    public int getSessionManagerPort() {
        return getIntegerProperty(SESSION_MANAGER_PORT, DEFAULT_SESSION_MANAGER_PORT);
    }

    public void setSessionManagerPort(final int port) {
        // The setters take the value first and the key second, the reverse of the getters.
        setIntegerProperty(port, SESSION_MANAGER_PORT);
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Property " + SESSION_MANAGER_PORT + " set to " + port);
        }
    }

    /**
     * Returns the configuration option for the Communication port for sending messages from the Session Manager to the
     * Client.
     */
    public int getSessionManagerResponsePort() {
        return getIntegerProperty(SESSION_MANAGER_COMMUNICATION_PORT, DEFAULT_SESSION_MANAGER_COMMUNICATION_PORT);
    }

    /**
     * Sets the configuration option for the Communication port for sending messages from the Session Manager to the
     * Client.
     */
    public void setSessionManagerResponsePort(final int port) {
        setIntegerProperty(port, SESSION_MANAGER_COMMUNICATION_PORT);
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Property " + SESSION_MANAGER_COMMUNICATION_PORT + " set to " + port);
        }
    }

    public int getClientPingIntervalAndTimeout() {
        return getIntegerProperty(CLIENT_PING_INTERVAL_AND_TIMEOUT, DEFAULT_CLIENT_PING_INTERVAL_AND_TIMEOUT);
    }

    public void setClientPingIntervalAndTimeout(final int sessionManagerTimeOut) {
        setIntegerProperty(sessionManagerTimeOut, CLIENT_PING_INTERVAL_AND_TIMEOUT);
    }

    public String getServerStartCommand() {
        return getTextProperty(SERVER_START_COMMAND, DEFAULT_SERVER_START_COMMAND);
    }

    public void setServerStartCommand(final String doorsStartCommand) {
        setTextProperty(doorsStartCommand, SERVER_START_COMMAND);
    }

    public File getServerDXLScriptDir() {
        try {
            // The checked FileNotFoundException is rethrown unchecked, so session startup fails
            // with a RuntimeException, which requestServer reports and passes back to the client.
            return getFileProperty(SERVER_DXL_SCRIPT_DIR, DEFAULT_SERVER_DXL_SCRIPT_DIR, true);
        } catch (final FileNotFoundException e) {
            throw new RuntimeException("DXL script configured in properties file not found.", e);
        }
    }

    public void setServerDXLScriptDir(final File dxlScriptDir) {
        setFileProperty(dxlScriptDir, SERVER_DXL_SCRIPT_DIR);
    }

    /**
     * Get the first port value that will be used by the SessionManager for subsequent new DOORS server instances.
     */
    public int getServerPortRangeStart() {
        return getIntegerProperty(SERVER_PORT_RANGE_MIN, DEFAULT_SERVER_PORT_RANGE_MIN);
    }

    /**
     * Set the first port value that will be used by the SessionManager for subsequent new DOORS server instances.
     */
    public void setServerPortRangeStart(final int minPort) {
        setIntegerProperty(minPort, SERVER_PORT_RANGE_MIN);
    }

    /**
     * Get the last port value that will be used by the SessionManager for subsequent new DOORS server instances.
     */
    public int getServerPortRangeEnd() {
        return getIntegerProperty(SERVER_PORT_RANGE_MAX, DEFAULT_SERVER_PORT_RANGE_MAX);
    }

    /**
     * Set the last port value that will be used by the SessionManager for subsequent new DOORS server instances.
     */
    public void setServerPortRangeEnd(final int maxPort) {
        setIntegerProperty(maxPort, SERVER_PORT_RANGE_MAX);
    }

    /**
     * The method name differs from its key, which is server.portOutputTimeout; this is how long
     * the session waits for the started server to print its port line.
     */
    public int getDOORSServerStartupTimeout() {
        return getIntegerProperty(SERVER_PORT_OUTPUT_TIMEOUT, DEFAULT_SERVER_PORT_OUTPUT_TIMEOUT);
    }

    public void setDOORSServerStartupTimeout(final int timeout) {
        setIntegerProperty(timeout, SERVER_PORT_OUTPUT_TIMEOUT);
    }
}
