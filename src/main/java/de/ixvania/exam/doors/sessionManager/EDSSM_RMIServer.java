/*
 * Exposes the session manager over RMI. init must run once before clients connect: it snapshots
 * the environment, creates a registry in this JVM, exports and binds the server object, and checks
 * that the local address resolves. The remote methods then delegate to EDSSM_Session's static
 * session map, and getPublicKey reads the crypter from the session manager singleton.
 */
package de.ixvania.exam.doors.sessionManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDSSM_RMIServer extends UnicastRemoteObject implements EDSSM_RMIInterface {
    private static final Logger LOGGER = Logger.getLogger(EDSSM_RMIServer.class.getName());
    private static final long serialVersionUID = -2021726747057331924L;
    /**
     * Entries of the form NAME=value, filled by init and handed to every new session. It stays
     * null until init has run, and sessions copy it into each started process's environment.
     */
    private static String[] sysEnv = null;

    private EDSSM_RMIServer(final int port) throws RemoteException {
        // The object is exported on this port as soon as it is constructed.
        super(port);
    }

    @SuppressWarnings("unused")
    private EDSSM_RMIServer(final int port, final RMIClientSocketFactory csf, final RMIServerSocketFactory ssf)
            throws RemoteException {
        super(port, csf, ssf);
    }

    /**
     * Initializes the RMI registry and the RMI server.
     * 
     * @param registryPort
     *            Port that the RMI registry shall listen on
     * @param serverPort
     *            Port that the RMI server shall listen on; can be any open port or 0 === "pick any port";
     */
    public static void init(final int registryPort, final int serverPort) {
        // Copy system environment
        final Map<String, String> sysEnvVars = System.getenv();
        // The order of entries follows the map's key iteration. The NAME=value form is what
        // Runtime.exec expects for its environment array.
        sysEnv = new String[sysEnvVars.size()];
        int i = 0;
        for (final String envVarName : sysEnvVars.keySet()) {
            final String envVarValue = sysEnvVars.get(envVarName);
            sysEnv[i++] = envVarName + "=" + envVarValue;
        }

        // Create RMI Registry
        Registry reg;
        try {
            // Starts a registry inside this JVM. This throws a RemoteException when the port
            // cannot be used, and init turns that into an unchecked failure.
            reg = LocateRegistry.createRegistry(registryPort);
        } catch (final RemoteException re) {
            throw new RuntimeException("RMI Registry could not be exported.", re);
        }

        // Register our RMI Server instance
        try {
            final EDSSM_RMIServer obj = new EDSSM_RMIServer(serverPort);
            // rebind replaces any existing binding under this name instead of failing.
            reg.rebind(SERVER_NAME, obj);
            final String remoteToString = obj.getRef().remoteToString();
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Registered EDSSM_RMIServer as \"" + remoteToString + "\".");
            }
        } catch (final AccessException e) {
            throw new RuntimeException("No permission to register RMI server.", e);
        } catch (final RemoteException e) {
            throw new RuntimeException("Failed to register RMI server.", e);
        }

        // Resolve the local address of our server
        try {
            // The result is discarded. The call makes a bad java.rmi.server.hostname fail at
            // startup rather than at the first client request. An IllegalStateException from the
            // check is not caught here and also ends init.
            getLocalAdress();
        } catch (final UnknownHostException e) {
            throw new RuntimeException("Could not find out local IP adress.", e);
        }
    }

    public static InetAddress getLocalAdress() throws UnknownHostException {
        // This is the same property RMI uses as the host name in exported stubs, so the address
        // returned to clients matches what RMI advertises.
        final String rmiHostName = System.getProperty("java.rmi.server.hostname");
        InetAddress localAddress;
        if (rmiHostName != null) {
            localAddress = InetAddress.getByName(rmiHostName);
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Resolved System Property \"java.rmi.server.hostname=" + rmiHostName + "\" to address "
                        + localAddress.getHostAddress());
            }
            final InetAddress[] allByName = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            // The configured host must resolve to one of the addresses of this machine's own host
            // name; a name that resolves to some other machine raises IllegalStateException.
            if (!Arrays.asList(allByName).contains(localAddress)) {
                throw new IllegalStateException("Value \"" + rmiHostName
                        + "\" of system property \"java.rmi.server.hostname\" must be a valid adress for the local machine.\n"
                        + "Allowed: " + Arrays.deepToString(allByName));
            }
        } else {
            localAddress = InetAddress.getLocalHost();
        }
        return localAddress;
    }

    @Override
    public boolean alive(final String clientID) {
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest(new Date().getTime() + " Alive sign received from client with ID " + clientID);
        }
        // An unknown client ID returns false without creating anything.
        final EDSSM_Session session = EDSSM_Session.getSession(clientID);
        if (session != null) {
            // The timestamp is refreshed even when the server process turns out to have exited.
            session.setClientAlive();
            // checkSession looks the ID up again under the class lock, so a session ended between
            // the two lookups yields false.
            return EDSSM_Session.checkSession(clientID);
        }
        return false;
    }

    @Override
    public void killServer(final String clientID) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Processing exit request for cleint with ID " + clientID);
        }
        final EDSSM_Session session = EDSSM_Session.getSession(clientID);
        // An unknown client ID is ignored, and endSession also removes the entry from the session
        // map.
        if (session != null) {
            session.endSession();
        }
    }

    @Override
    public PublicKey getPublicKey() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Processing public key request.");
        }
        // Returns null when no crypter is configured, which the interface documents as the signal
        // to send the password unencrypted.
        if (EXAM_DOORS_SynchronizerSessionManager.getInstance().getCrypter() == null) {
            return null;
        }
        return EXAM_DOORS_SynchronizerSessionManager.getInstance().getCrypter().getPublicKey();
    }

    @Override
    public InetSocketAddress requestServer(final String clientID, final String dxlScriptName, final String username,
            final byte[] encPwd) {
        try {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Processing server request for client with ID " + clientID);
            }
            // The constructor blocks until the started process prints its port or the startup
            // timeout passes, so this remote call can last that long.
            final EDSSM_Session session = new EDSSM_Session(clientID, dxlScriptName, username, encPwd, sysEnv);
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Session created for client with ID " + clientID + ". Server port="
                        + session.getServerPort());
            }
            try {
                // Combines this machine's address with the port parsed from the process output.
                return new InetSocketAddress(getLocalAdress(), session.getServerPort());
            } catch (final UnknownHostException e) {
                throw new RuntimeException("Could not find out local IP adress.", e);
            }
        } catch (final RuntimeException e) {
            // The exception is handed to the session manager's handler and then rethrown, so the
            // RMI client still receives it.
            EXAM_DOORS_SynchronizerSessionManager.treatRuntimeException(e, LOGGER);
            throw e;
        }
    }
}
