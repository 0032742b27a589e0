/*
 * Captures what AppValidator.main prints and checks three of its lines against AppProperties and
 * the clock.
 */
package com.bravelin.whd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The release tool prints the version and time lines for AppProperties (pasted nowhere). */
public class AppValidatorTest {

    @Test
    public void printsTheVersionItsHashAndTheCurrentTime() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Taken before the run so the printed time can be bounded from both sides.
        long before = System.currentTimeMillis();
        // System.out is swapped for a buffer and put back in finally.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            AppValidator.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
        assertTrue(lines[0].startsWith("Version and time codings for ") && lines[0].endsWith(" " + AppProperties.appVersion()));
        // Index 4 is the fifth printed line, and it must hold the VERSION declaration for the
        // current version.
        assertEquals("\tprivate static String VERSION = \"" + AppProperties.appVersion() + "\";", lines[4]);
        // The hash of the version is the one AppProperties holds for it.
        assertEquals("\tprivate static String _ve = \"vbHG99MWTHXkGONW54SoDw==\";", lines[5]);
        // Dropping every non-digit leaves the milliseconds from the seventh line.
        long ms = Long.parseLong(lines[6].replaceAll("\\D", ""));
        assertTrue(ms >= before && ms <= System.currentTimeMillis());
    }
}
