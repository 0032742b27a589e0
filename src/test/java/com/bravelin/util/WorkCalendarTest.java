/*
 * Checks what WorkCalendar.main logs and the calendar's week test.
 */
package com.bravelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Calendar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** The self-test logs the work minutes from Friday 16:00 to Saturday 16:01, weekends excluded. */
public class WorkCalendarTest {

    @Test
    public void logsOneHourOfWorkTime() {
        StringWriter log = new StringWriter();
        Logger logger = LoggerUtils.getLogger(WorkCalendar.class);
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Level level = logger.getLevel();
        // The logger is set to INFO for the run, and the level and appender are undone in finally.
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        try {
            WorkCalendar.main(new String[0]);
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
        // Expected output is a title line, an empty line, then 60 minutes also shown as 0 weeks, 0
        // days, 1 hour and 0 minutes.
        assertEquals("BizHours test\n\nminutes of work time = 60 = 0 wks 0 days 1 hrs 0 mins\n", log.toString());
    }

    @Test
    public void aSundayIsInTheWeekThatStartedOnTheMondayBefore() {
        // A Sunday at noon and the Monday six days earlier at 10:00 count as the same week, so a
        // week here ends on Sunday.
        WorkCalendar sunday = new WorkCalendar(2003, Calendar.JANUARY, 12, 12, 0, 0);
        assertTrue(sunday.isInSameWeekAsDate(new WorkCalendar(2003, Calendar.JANUARY, 6, 10, 0, 0).getTime()));
    }
}
