/*
 * Runs the Replace main class in a child JVM on the test's own class path and checks its exit code
 * and combined output.
 */
package com.bravelin.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The search/replace command line, run as its own process. */
public class ReplaceTest {

    private static String[] run(String... args) throws Exception {
        // Four fixed slots come first: the running JVM's java launcher, -cp, the class path and
        // the class name; the test's arguments follow.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Replace.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output is drained before waitFor, and the exit code comes back as a string.
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    public void replacesEveryMatchOfEachLineOfTheFile() throws Exception {
        File file = File.createTempFile("replace", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "C:\\old\\bin old\nnothing here\n".getBytes(StandardCharsets.UTF_8));
        // Both matches on the first line change, and the backslash in the replacement is copied
        // literally: C:\old\bin old becomes C:\new\dir\bin new\dir, while the line without a match
        // is echoed unchanged.
        String[] result = run(file.getPath(), "old", "new\\dir");
        assertEquals("0", result[0]);
        assertEquals("C:\\new\\dir\\bin new\\dir\nnothing here\n", result[1]);
    }

    @Test
    public void missingArgumentsPrintTheUsageAndFail() throws Exception {
        String[] result = run("only-one");
        assertEquals("1", result[0]);
        assertEquals("Usage: Replace [file] <search> <replace>\n", result[1]);
    }
}
