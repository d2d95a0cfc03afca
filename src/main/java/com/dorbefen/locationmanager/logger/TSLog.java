/*
 * Sets up the library's shared logback logger and keeps its SQLite appender pointed at the current
 * application's database file. When the class loads, the prefix strings are computed first through
 * the logger package's decoder, then the logger and appender are created. The static block then
 * gives the appender the logger's context, starts it on the database path through getDatabaseFile,
 * and only then attaches it. The remaining methods change the level and retention, or return a
 * message with one of the prefixes added.
 */
package com.dorbefen.locationmanager.logger;

import android.app.ActivityThread;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.util.Duration;

import org.slf4j.LoggerFactory;

import java.io.File;

/**
 * The library's logger: every class writes to {@link #logger}, which logback sends to logcat and, through
 * {@link SQLiteLogAppender}, to the log database that {@link LogDatabaseReader} reads.
 */
public class TSLog {
    /**
     * Each prefix passes through the decoder twice, once inside TSLog$TSLog$Encoded.of and once
     * here. The decoder keys its output on the class and method name at a stored stack depth, so
     * moving these initializers into another method or class can change the resulting text.
     */
    private static final String ICON_ERROR  = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String ICON_OK     = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String ICON_WARN   = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String ICON_OFF    = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String ICON_ON     = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String ICON_CALENDAR = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String ICON_INFO   = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String ICON_NOTICE = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String BOX_ROW     = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));
    private static final String HR          = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));

    /**
     * Resolves to com.dorbefen.locationmanager.logger.TSLog.db inside the application's database
     * directory.
     */
    private static final String DATABASE_NAME = TSLog.class.getName() + ".db";

    public static final int LOG_LEVEL_OFF     = 0;
    public static final int LOG_LEVEL_ERROR   = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO    = 3;
    public static final int LOG_LEVEL_DEBUG   = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    public static final Logger logger = (Logger) LoggerFactory.getLogger(TSLog.class);

    private static final SQLiteLogAppender appender = new SQLiteLogAppender();

    static {
        // The context and path are set and the appender is started before addAppender, so events
        // logged through logger reach an appender that is already running.
        appender.setContext(logger.getLoggerContext());
        getDatabaseFile();
        logger.addAppender(appender);
    }

    /** The application's log database; the appender is (re)started on it when the application is new. */
    public static File getDatabaseFile() {
        File file = ActivityThread.currentApplication().getDatabasePath(DATABASE_NAME);
        // Locking on the appender keeps two threads from both stopping and restarting it. When the
        // path already matches, the call only returns the file.
        synchronized (appender) {
            if (!file.getPath().equals(appender.getDatabasePath())) {
                if (appender.isStarted()) {
                    appender.stop();
                }
                appender.setDatabasePath(file.getPath());
                appender.start();
            }
        }
        return file;
    }

    public static void setLogLevel(Integer level) {
        // Unboxing a null level throws NullPointerException. Any value outside 0 to 4, such as 5
        // or 9, selects TRACE.
        switch (level) {
            case LOG_LEVEL_OFF:     logger.setLevel(Level.OFF); break;
            case LOG_LEVEL_ERROR:   logger.setLevel(Level.ERROR); break;
            case LOG_LEVEL_WARNING: logger.setLevel(Level.WARN); break;
            case LOG_LEVEL_INFO:    logger.setLevel(Level.INFO); break;
            case LOG_LEVEL_DEBUG:   logger.setLevel(Level.DEBUG); break;
            default:                logger.setLevel(Level.TRACE); break;
        }
    }

    /** Log rows older than this many days are removed from the log database. */
    public static void setMaxHistory(Integer days) {
        appender.setCleanupDurationString(Duration.buildByDays(days).toString());
    }

    public static String error(String message)    { return ICON_ERROR + message; }
    public static String ok(String message)       { return ICON_OK + message; }
    public static String warn(String message)     { return ICON_WARN + message; }
    public static String off(String message)      { return ICON_OFF + message; }
    public static String on(String message)       { return ICON_ON + message; }
    public static String calendar(String message) { return ICON_CALENDAR + message; }
    public static String info(String message)     { return ICON_INFO + message; }
    public static String notice(String message)   { return ICON_NOTICE + message; }
    public static String boxRow(String message)   { return BOX_ROW + message; }
    /**
     * header puts the HR string on both sides of the message; every other helper adds its prefix
     * only in front.
     */
    public static String header(String message)   { return HR + message + HR; }
}
