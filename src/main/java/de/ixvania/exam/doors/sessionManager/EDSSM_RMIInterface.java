/*
 * The remote contract for clients. A client fetches the public key, calls requestServer with an
 * encrypted password, then polls alive under the same client ID and finally calls killServer. The
 * client ID keys every call, and a new request under an existing ID replaces that client's
 * previous session. Every method declares RemoteException for transport failures.
 */
package de.ixvania.exam.doors.sessionManager;

import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.PublicKey;

/**
 * RMI Server Interface of the EXAM-DOORS-Synchronizer SessionMgr that receives requests sent by the Java-based clients
 * of the SessionManager. Requests may be
 * <ul>
 * <li>for starting a new DOORS server instance with read-only access to a list of previously defined modules (a
 * "session") or</li>
 * <li>for a currently running DOORS server instance to shut itself down.</li>
 * </ul>
 */
public interface EDSSM_RMIInterface extends Remote {

    /**
     * The registry name that init binds the server under; clients must look up this exact string.
     */
    public static final String SERVER_NAME = "EXAM_DOORS_SychronizerSessionManager";
    /**
     * The server decrypts the password bytes into a string with this charset, so clients must
     * encode the password with the same one.
     */
    public static final String COMMON_CHARSET = "UTF-8";

    /**
     * Exports the session manager's public key.
     * 
     * @return the public key, <code>null</code> if {@link #requestServer(String, String, String, byte[])} must be sent
     *         unencrypted.
     * @throws RemoteException
     *             in case of connection problems
     */
    public PublicKey getPublicKey() throws RemoteException;

    /**
     * Request that the SessionManager start a DOORS server and receive its port number.
     * <p>
     * Client application specific for creation of this DOORS Server.
     */
    public InetSocketAddress requestServer(final String clientID, final String dxlScript, final String user,
            final byte[] encPwd) throws RemoteException;

    /**
     * Checks if the client's DOORS Server is still alive.
     * <p>
     * Continuously polling; returns <code>false</code> if no session exists for the client or its DOORS Server has
     * terminated.
     */
    public boolean alive(final String clientID) throws RemoteException;

    /**
     * Requests that the DOORS server that was previously started for client <code>clientID</code> shut itself down.
     * <p>
     * The <code>alive</code> function will return <code>false</code> for this session now.
     */
    public void killServer(final String clientID) throws RemoteException;

}
