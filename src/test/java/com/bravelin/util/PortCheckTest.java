/*
 * Starts PortCheck in a child JVM and checks only its exit code.
 */
package com.bravelin.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/** The port check, run as its own process, answers with its exit code. */
public class PortCheckTest {

    private static int run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = PortCheck.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Stderr is merged into stdout and both are discarded, so the child's output is never
        // read.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    public void aPortInUseIsOneAndAFreePortIsZero() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port. While the socket is open the check returns 1, and
        // after it closes the same port returns 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            assertEquals(1, run(String.valueOf(port)));
        }
        assertEquals(0, run(String.valueOf(port)));
    }

    @Test
    public void missingPortIsInvalidUsage() throws Exception {
        // Both a missing argument and a non-numeric one give exit code 3.
        assertEquals(3, run());
    }

    @Test
    public void nonNumericPortIsInvalidUsage() throws Exception {
        assertEquals(3, run("http"));
    }
}
