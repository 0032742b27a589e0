/*
 * Runs the finger listener in its own JVM on a free localhost port, with a settings path that does
 * not exist, and talks to it as a finger client over raw sockets. Each test that starts a server
 * destroys it in finally. The last test checks that the program exits on its own when its port is
 * taken.
 */
package com.bravelin.whd.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The standalone finger listener, run as its own process on a free localhost port. */
public class FingerServerTest {

    private static Process start(int port) throws Exception {
        // The child uses the test JVM's java binary and class path, and its output is discarded.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-DWHDconfig=" + new File("target/no-such.properties").getAbsolutePath(),
                "-DWHDFingerPort=" + port, "-cp", System.getProperty("java.class.path"),
                FingerServer.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static String finger(int port, String request) throws Exception {
        // A refused connection means the child is not listening yet. The loop allows 101 attempts
        // 200 ms apart, about 20 s in all. readAllBytes returns once the server closes the
        // connection.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(30000);
                OutputStream out = socket.getOutputStream();
                out.write((request + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            } catch (ConnectException notYetListening) {
                if (tries == 100) throw notYetListening;
                Thread.sleep(200);
            }
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released again before the
        // child binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void answersEachFingerWithTheBanner() throws Exception {
        int port = freePort();
        Process server = start(port);
        try {
            String banner = finger(port, "nm_notifyuser");
            assertTrue(banner.endsWith(" mail notification listener\n"));
            // Any other name gets the banner, a usage line, and the banner again.
            assertEquals(banner + "Use 'finger nm_notifyuser' to trigger an e-mail check.\n" + banner,
                    finger(port, "someone"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void aSilentClientDoesNotHoldUpTheNextFinger() throws Exception {
        int port = freePort();
        Process server = start(port);
        try {
            String banner = finger(port, "nm_notifyuser");
            // The open connection never sends a line, yet the next client must still get its
            // banner while it stays open.
            try (Socket silent = new Socket("127.0.0.1", port)) {
                assertEquals(banner, finger(port, "nm_notifyuser"));
            }
        } finally {
            server.destroy();
        }
    }

    @Test
    public void aPortInUseLeavesNoListenerAndTheProgramEnds() throws Exception {
        try (ServerSocket taken = new ServerSocket(freePort())) {
            Process server = start(taken.getLocalPort());
            // With the port already held, the process must end by itself within 60 s with status
            // 0.
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        }
    }
}
