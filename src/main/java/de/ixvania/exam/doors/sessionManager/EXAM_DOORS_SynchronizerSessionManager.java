package de.ixvania.exam.doors.sessionManager;

import de.ixvania.exam.common.crypto.RSADecrypter;
import de.ixvania.exam.common.exception.ExceptionUtil;
import de.ixvania.exam.common.exception.UnloggableRuntimeException;
import de.ixvania.exam.common.util.ManifestUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This application manages DOORS sessions for the DOORS Synchronizer service. It can be stopped by calling the
 * shutdown command.
 * 
 */
public class EXAM_DOORS_SynchronizerSessionManager {
	/** name of application and directory */
	public static final String APPL_SPACELESS_NAME = "EXAM_DOORS_SynchronizerSessionManager";

	/** name of this app's java.util.logging properties file */
	public static final String LOGGING_PROPERTIES_FILE = APPL_SPACELESS_NAME + "Logging.properties";

	private static final Logger LOGGER = Logger.getLogger(EXAM_DOORS_SynchronizerSessionManager.class.getName());
	private static boolean keepRunning = true;

	/** place-holder for path of dxl script executed within a DOORS session */
	public static final String PLACEHOLDER_DXL_SCRIPT = "%s%";

	/** place-holder for the user name used to log into DOORS */
	public static final String PLACEHOLDER_USER = "%u%";

	/** place-holder for the password used to log into DOORS */
	public static final String PLACEHOLDER_PASSWORD = "%p%";

	/** name of environment variable from which the DOORS server port to use can be taken */
	public static final String ENV_VAR_PORT = "PORT";

	/** regular expression to find the server port in process outputs of started DOORS servers */
	public static final String DOORS_PORT_OUTPUT_REGEX = "@@@SERVER_PORT=([0-9]+)";

	/**
	 * main method of application
	 * 
	 * @param args
	 * <br>
	 * args[0] EXAM-DOORS Synchronizer Session Manager Working Folder Path ... containing the .properties
	 * files for EXAM-DOORS Synchronizer Session Manager. If not set the current folder will be used.<br>
	 */
	@SuppressWarnings("resource")
	public static void main(String[] args) {
		// ensures that always console output exists:
		System.out.println("Initializing...");

		try {
			// usage always throws, so more than one argument ends the app through the catch below.
			if (args.length > 1) {
				usage();
			}
			File workingFolder = new File(System.getProperty("user.dir"));
			if (args.length == 1) {
				workingFolder = new File(args[0]);
				if (!workingFolder.exists()) {
					// Logging is not configured yet, so this exception type is printed to the
					// console instead of logged.
					throw new UnloggableRuntimeException("Invalid command line arguments.\nDirectory " +
							workingFolder.getAbsolutePath() + " does not exist.");
				}
			}
			// Must be set before readConfiguration, which reads the file this property names.
			System.setProperty("java.util.logging.config.file", new File(workingFolder, LOGGING_PROPERTIES_FILE)
					.getAbsolutePath());
			try {
				LogManager.getLogManager().readConfiguration();
			} catch (final IOException ex) {
				throw new UnloggableRuntimeException("Error reading logging-configuration file", ex);
			}
			System.out.println("Initialized. Watch logfile for further outputs.");

			if (LOGGER.isLoggable(Level.INFO)) {
				LOGGER.info(ManifestUtil.getTitle(EXAM_DOORS_SynchronizerSessionManager.class) + " " +
						ManifestUtil.getVersion(EXAM_DOORS_SynchronizerSessionManager.class));
			}
			// Assigned under the same monitor that shutdown and the session loop use.
			synchronized (EXAM_DOORS_SynchronizerSessionManager.class) {
				theInstance = new EXAM_DOORS_SynchronizerSessionManager(workingFolder);
			}

			theInstance.sessionLoop();
		} catch (final RuntimeException ex) {
			treatRuntimeException(ex, LOGGER);
		} finally {
			// Runs after shutdown, errors or interrupts alike, so no session outlives the process.
			EDSSM_Session.endAllSessions();
		}
	} // end of main(String[])

	/**
	 * shutdown processing ... may be called as a service command
	 */
	@SuppressWarnings("unused")
	public static synchronized void shutdown(String[] args) {
		// Written under the same monitor the loop reads it under, so the loop sees the change when
		// it wakes.
		keepRunning = false;
		// Wakes the session loop at once instead of after the next ping interval.
		EXAM_DOORS_SynchronizerSessionManager.class.notifyAll();
	}

	/**
	 * returns the one and only instance of EXAM-DOORS Synchronizer Session Manager
	 */
	public static EXAM_DOORS_SynchronizerSessionManager getInstance() {
		// null until main has built the instance.
		return theInstance;
	}

	/**
	 * single instance of original class
	 */
	private static EXAM_DOORS_SynchronizerSessionManager theInstance;

	/**
	 * central type-of-exception dependent exception handling, logging messages etc.
	 * 
	 * @param ex
	 *            exception to treat
	 */
	public static void treatRuntimeException(final RuntimeException ex, final Logger loggerToUse) {
		final String logText = "Error on thread \"" + Thread.currentThread().getName() + "\"\n" +
				ExceptionUtil.getErrorOutput(ex, true);
		if (loggerToUse.isLoggable(Level.SEVERE)) {
			// UnloggableRuntimeException goes only to the console, and only when SEVERE is
			// loggable on the given logger.
			if (!(ex instanceof UnloggableRuntimeException)) {
				loggerToUse.severe(logText);
			} else {
				System.out.println(logText);
			}
		}
	} // end of treatRuntimeException(RuntimeException)

	/**
	 * prints usage text and throws generic exception
	 */
	private static void usage() {
		throw new RuntimeException("Command line arguments: \n" +
				"[working directory] Directory containing the .properties files of EXAM-DOORS Synchronizer Session Manager.\n");
	}

	/**
	 * Constructor to create an only instance.
	 * 
	 * @param workingFolder
	 *            contains the .properties files of this app
	 */
	public EXAM_DOORS_SynchronizerSessionManager(final File workingFolder) {
		this.properties = new EDSSM_PropertyFile(workingFolder, APPL_SPACELESS_NAME, true);
		// initialize a RSA crypter for password decryption:
		this.rsaCrypter = new RSADecrypter();
	}

	/**
	 * @return object to decrypt encrypted passwords
	 */
	public RSADecrypter getCrypter() {
		return rsaCrypter;
	}

	/**
	 * @return property handler for this app's .properties file
	 */
	public EDSSM_PropertyFile getProperties() {
		return properties;
	}

	/**
	 * method for session loop - wait for client requests, check if client connection is still alive etc.
	 */
	private void sessionLoop() {
		final int registryPort = this.properties.getSessionManagerPort();
		final int serverPort = this.properties.getSessionManagerResponsePort();

		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("waiting for RMI requests on port " + registryPort + ". communication port is " +
					serverPort + ".");
		}

		// start RMI server receiving the SessionManager client's requests
		EDSSM_RMIServer.init(registryPort, serverPort);

		final int clientPingIntervalAndTimeout = this.properties.getClientPingIntervalAndTimeout();
		// The class monitor is held for the whole loop and is only released inside wait, so
		// shutdown runs only between checks.
		synchronized (EXAM_DOORS_SynchronizerSessionManager.class) {
			// main loop: get available sessions, check their connection state
			while (keepRunning) {
				final Collection<EDSSM_Session> sessions = EDSSM_Session.getAllSessions();
				for (EDSSM_Session session : sessions) {
					if (!session.isClientActive()) {
						if (LOGGER.isLoggable(Level.INFO)) {
							LOGGER.info("Connection to client with ID " + session.getClientID() + " (port " +
									session.getServerPort() + ") lost.");
						}
						session.endSession();
					}
				}
				// wait until the next check or until shutdown is requested
				try {
					// wait releases the class monitor, so the synchronized shutdown can get in,
					// clear keepRunning and wake this loop before the interval ends. Without the
					// surrounding synchronized block, wait would throw
					// IllegalMonitorStateException. A value of 0 waits until notified, and a
					// negative value throws IllegalArgumentException.
					EXAM_DOORS_SynchronizerSessionManager.class.wait(clientPingIntervalAndTimeout);
				} catch (final InterruptedException ex) {
					// Turned into a RuntimeException so main logs it and ends all sessions.
					throw new RuntimeException(Thread.currentThread().getName() + " interrupted.", ex);
				}
			} // end of while(keepRunning)
		} // end of synchronized(...)
	}

	/**
	 * object to decrypt RSA encrypted passwords
	 */
	private RSADecrypter rsaCrypter;

	/**
	 * Handler for the property values.
	 */
	private EDSSM_PropertyFile properties;
} // end of class EXAM_DOORS_SynchronizerSessionManager
