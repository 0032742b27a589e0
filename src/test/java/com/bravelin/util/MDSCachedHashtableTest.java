/*
 * Runs MDSCachedHashtable.main with a temporary appender on its logger and checks that exactly two
 * lines were captured.
 */
package com.bravelin.util;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** The self-test puts two keys that share a cache slot and logs both values back. */
public class MDSCachedHashtableTest {

    @Test
    public void logsBothValuesOfKeysSharingTheirFirstFourLetters() {
        StringWriter log = new StringWriter();
        Logger logger = LoggerUtils.getLogger(MDSCachedHashtable.class);
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Level level = logger.getLevel();
        // The logger is raised to DEBUG for the run, and the old level is put back in finally.
        logger.setLevel(Level.DEBUG);
        logger.addAppender(appender);
        try {
            MDSCachedHashtable.main(new String[0]);
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
        // Each key comes back with its own value, so the second put did not replace the first.
        assertEquals("Robin = Robin Sample\nRobin2 = Casey Doe\n", log.toString());
    }
}
