/*
 * Runs HostAddressFinder.main with a temporary appender on its logger and compares the single
 * logged line with this host's name.
 */
package com.bravelin.util;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.net.InetAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** The command line logs the name of the best address of this host. */
public class HostAddressFinderTest {

    @Test
    public void logsTheLocalHostName() throws Exception {
        StringWriter log = new StringWriter();
        Logger logger = LoggerUtils.getLogger(HostAddressFinder.class);
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
        // Level and appender are restored in finally so the change does not leak into other tests.
        Level level = logger.getLevel();
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        try {
            HostAddressFinder.main(new String[0]);
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
        // The %p %m%n layout makes the line the level name, a space, the message and a newline.
        assertEquals("INFO Detected address = " + InetAddress.getLocalHost().getHostName() + "\n", log.toString());
    }
}
