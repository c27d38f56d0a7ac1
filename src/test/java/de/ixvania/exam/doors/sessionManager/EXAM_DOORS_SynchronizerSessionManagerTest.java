/*
 * Starts main once for the class, in a background thread on a temporary working folder, then
 * reaches the service only through the RMI registry, as a client would. startService prepares the
 * folder, picks a free registry port and polls the registry until the server object is bound.
 * Every test then shares that one server and its static state. Sessions are keyed by client ID,
 * and started server processes are found as child processes of this JVM. Tests that change
 * settings restore them, so later tests and the final shutdown see the configured start command.
 */
package de.ixvania.exam.doors.sessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixvania.exam.common.crypto.RSAEncrypter;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The service as a user runs it: main started on a working folder holding the shipped files, a client calling it over
 * RMI, and the DOORS stand-in of stubs/ as the started server. main starts once per JVM, so the tests share it and
 * run in name order: shutdown, which ends it for good, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EXAM_DOORS_SynchronizerSessionManagerTest {
    /**
     * Milliseconds. This value is written into the settings as the ping interval and timeout, and
     * it also times how long a silent client waits.
     */
    private static final int PING_TIMEOUT = 1000;
    /**
     * Bounds written to the settings as the port range for started servers; a returned address
     * must fall inside it.
     */
    private static final int PORT_MIN = 50100;
    private static final int PORT_MAX = 50199;
    private static File workingFolder;
    private static Thread mainThread;
    private static EDSSM_RMIInterface server;

    @BeforeClass
    public static void startService() throws Exception {
        // The working folder gets a dxl script folder with one script, plus the settings file and
        // the logging file.
        workingFolder = Files.createTempDirectory("edssm").toFile();
        final File scriptDir = new File(workingFolder, "dxl");
        scriptDir.mkdir();
        Files.write(new File(scriptDir, "sync.dxl").toPath(), "// DXL".getBytes());
        final String settings = EXAM_DOORS_SynchronizerSessionManager.APPL_SPACELESS_NAME + ".properties";
        final String logging = EXAM_DOORS_SynchronizerSessionManager.LOGGING_PROPERTIES_FILE;
        final int registryPort;
        // Binding port 0 lets the system choose a free port. The socket is closed at once so the
        // registry that main creates can use the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            registryPort = socket.getLocalPort();
        }
        // Lines added to a shipped file override its values.
        copyShipped(settings, "sessionManager.port=" + registryPort,
                "client.pingIntervalAndTimeout=" + PING_TIMEOUT, "server.dxlScriptDir=" + scriptDir,
                "server.startCommand=" + new File("stubs/doors").getAbsolutePath()
                        + " -batch %s% -user %u% -password %p%",
                "server.portRange.min=" + PORT_MIN, "server.portRange.max=" + PORT_MAX);
        // Logging goes to a file in the working folder.
        copyShipped(logging, "java.util.logging.FileHandler.pattern=" + new File(workingFolder, "test.log"));

        // main runs in its own thread because it does not return until shutdown, as the last test
        // checks.
        mainThread = new Thread(() -> EXAM_DOORS_SynchronizerSessionManager.main(new String[] { workingFolder
                .getPath() }));
        mainThread.start();
        final Registry registry = LocateRegistry.getRegistry("localhost", registryPort);
        // Polls the registry every 100 ms until the server object is bound. On the 101st failed
        // lookup (tries == 100) the last exception is rethrown, after about ten seconds of
        // sleeping in all.
        for (int tries = 0; server == null; tries++) {
            try {
                server = (EDSSM_RMIInterface) registry.lookup(EDSSM_RMIInterface.SERVER_NAME);
            } catch (final RemoteException | NotBoundException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void copyShipped(final String name, final String... overrides) throws Exception {
        // Copies the shipped file from conf, relative to the working directory, then appends the
        // overrides.
        Files.copy(Paths.get("conf", name), workingFolder.toPath().resolve(name));
        Files.write(workingFolder.toPath().resolve(name), Arrays.asList(overrides), StandardOpenOption.APPEND);
    }

    /**
     * Requests a server for a fixed user, with the password encrypted under the server's own
     * public key in the charset both sides use.
     */
    private static InetSocketAddress requestServer(final String clientID, final String script) throws Exception {
        final RSAEncrypter encrypter = new RSAEncrypter(server.getPublicKey());
        return server.requestServer(clientID, script, "alice",
                encrypter.encryptString("secret", EDSSM_RMIInterface.COMMON_CHARSET));
    }

    /** @return the child processes of this JVM, the started DOORS servers, less those given */
    private static Set<ProcessHandle> childrenExcept(final Set<ProcessHandle> before) {
        final Set<ProcessHandle> children = ProcessHandle.current().children().collect(Collectors.toSet());
        // Removing the earlier snapshot leaves only the processes started since then.
        children.removeAll(before);
        return children;
    }

    @Test
    public void clientGetsRsaPublicKeyFromRegistry() throws Exception {
        assertEquals("RSA", server.getPublicKey().getAlgorithm());
    }

    @Test
    public void clientThatStopsPingingLosesItsSession() throws Exception {
        requestServer("silent", "sync.dxl");
        // Three timeout periods pass without this client calling in, so its session must have
        // expired.
        Thread.sleep(3 * PING_TIMEOUT);
        assertFalse(server.alive("silent"));
    }

    @Test
    public void requestServerAliveAndKillServer() throws Exception {
        final Set<ProcessHandle> before = childrenExcept(Collections.emptySet());
        final InetSocketAddress address = requestServer("client", "sync.dxl");
        final Set<ProcessHandle> started = childrenExcept(before);
        // Exactly one new child process appears for the requested server.
        assertEquals(1, started.size());
        assertTrue(address.getPort() >= PORT_MIN && address.getPort() <= PORT_MAX);
        assertTrue(server.alive("client"));

        server.killServer("client");
        assertFalse(server.alive("client"));
        // Waits for the killed process to exit, and fails after ten seconds.
        started.iterator().next().onExit().get(10, TimeUnit.SECONDS);

        // The script's path is one argument of the start command, a space in it too.
        Files.write(new File(workingFolder, "dxl/sync job.dxl").toPath(), "// DXL".getBytes());
        // A script name containing a space must still start a server.
        requestServer("spaced", "sync job.dxl");
        assertTrue(server.alive("spaced"));
        server.killServer("spaced");
    }

    @Test
    public void requestServerFailsWhenPortLineIsMissing() throws Exception {
        // Changes the running instance's settings directly. The finally block restores them, so
        // later tests start the usual server.
        final EDSSM_PropertyFile properties = EXAM_DOORS_SynchronizerSessionManager.getInstance().getProperties();
        final String startCommand = properties.getServerStartCommand();
        final int timeout = properties.getDOORSServerStartupTimeout();
        // sleep prints nothing, so the 300 ms start-up timeout ends the wait for the port line.
        properties.setServerStartCommand("sleep 10");
        properties.setDOORSServerStartupTimeout(300);
        try {
            requestServer("mute", "sync.dxl");
            fail("no port line, no server");
        } catch (final RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Output of TCP/IP port on stdOut missing"));
        } finally {
            properties.setServerStartCommand(startCommand);
            properties.setDOORSServerStartupTimeout(timeout);
        }
        // A failed start leaves no session behind.
        assertFalse(server.alive("mute"));
    }

    @Test
    public void requestServerRefusesScriptOutsideScriptFolderOrMissing() throws Exception {
        Files.write(new File(workingFolder, "outside.dxl").toPath(), "// DXL".getBytes());
        // A path climbing out of the script folder and a file that does not exist are refused with
        // the same message, and neither opens a session.
        for (final String script : new String[] { "../outside.dxl", "missing.dxl" }) {
            try {
                requestServer("lost", script);
                fail(script + " must not start a server");
            } catch (final RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("not found on SessionManager Server"));
            }
            assertFalse(server.alive("lost"));
        }
    }

    @Test
    public void shutdownEndsOpenSessionsAndMain() throws Exception {
        final Set<ProcessHandle> before = childrenExcept(Collections.emptySet());
        // Two open sessions, each with its own child process, are left for shutdown to end.
        requestServer("first", "sync.dxl");
        requestServer("second", "sync.dxl");
        final Set<ProcessHandle> started = childrenExcept(before);
        assertEquals(2, started.size());

        // shutdown is called with no arguments. Afterwards main's thread must end within ten
        // seconds, and every started process must exit.
        EXAM_DOORS_SynchronizerSessionManager.shutdown(new String[0]);
        mainThread.join(10000);
        assertFalse(mainThread.isAlive());
        for (final ProcessHandle doors : started) {
            doors.onExit().get(10, TimeUnit.SECONDS);
        }
        // The remote object still answers and reports the session gone.
        assertFalse(server.alive("first"));
    }
}
