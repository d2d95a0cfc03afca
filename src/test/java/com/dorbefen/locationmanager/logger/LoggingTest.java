/*
 * Exercises TSLog with its log store behind it. It writes lines at each level, reads them back
 * with LogDatabaseReader and clears them, checks that the log level decides which levels are
 * stored, and starts a bare SQLiteLogAppender on its own. Each test sets the level and clears the
 * store first, because the stored log is shared between tests.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void linesLoggedAtEachLevelAreStoredReadBackAndCleared() {
        TSLog.setLogLevel(TSLog.LOG_LEVEL_VERBOSE);
        LogDatabaseReader.clear();
        TSLog.logger.error("first");
        TSLog.logger.warn("second");
        TSLog.logger.info("third");
        // The throwable's message, boom, is expected in the stored text along with the line
        // itself.
        TSLog.logger.debug("fourth", new IllegalStateException("boom"));

        String log = LogDatabaseReader.getLog();
        for (String line : new String[] {"first", "second", "third", "fourth", "ERROR", "WARN", "INFO", "DEBUG", "boom"}) {
            assertTrue(line + " in " + log, log.contains(line));
        }

        assertTrue(LogDatabaseReader.clear());
        // what is left is clear's own line, logged after the rows were deleted
        log = LogDatabaseReader.getLog();
        assertFalse(log.contains("first"));
        assertTrue(log.contains("INFO"));
    }

    @Test
    public void theLogLevelFiltersWhatIsWritten() {
        // At WARNING, error and warning lines are stored, while info and debug lines are dropped.
        TSLog.setLogLevel(TSLog.LOG_LEVEL_WARNING);
        LogDatabaseReader.clear();
        TSLog.logger.error("kept error");
        TSLog.logger.warn("kept warning");
        TSLog.logger.info("dropped info");
        TSLog.logger.debug("dropped debug");

        String log = LogDatabaseReader.getLog();
        assertTrue(log.contains("kept error"));
        assertTrue(log.contains("kept warning"));
        assertFalse(log.contains("dropped"));

        TSLog.setLogLevel(TSLog.LOG_LEVEL_OFF);
        LogDatabaseReader.clear();
        TSLog.logger.error("silenced");
        // At OFF nothing is stored, not even the line clear writes, so getLog returns empty text.
        assertEquals("", LogDatabaseReader.getLog());
    }

    @Test
    public void anAppenderWhoseStartFoundNoDatabaseStops() {
        // Built directly, this appender stays unstarted after start(), and stop() must still run
        // without throwing.
        SQLiteLogAppender appender = new SQLiteLogAppender();
        appender.start();
        assertFalse(appender.isStarted());
        appender.stop();
    }
}
