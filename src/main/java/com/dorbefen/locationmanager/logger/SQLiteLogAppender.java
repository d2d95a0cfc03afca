/*
 * Logback appender that writes logging events into SQLite tables whose SQL comes from logback's
 * SQLBuilder: one row per event, one per merged context or MDC property, and one per stack-trace
 * line. Nothing is stored until start succeeds. start resolves the database file, opens or creates
 * it, builds the insert SQL from the name resolver, creates the tables and runs a first cleanup,
 * and only then marks the appender started. Each append stores the event row inside a transaction
 * and uses the returned row id to link its property and exception rows. A replaceable cleaner
 * deletes old events, at most once per configured cleanup duration.
 */
package com.dorbefen.locationmanager.logger;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import ch.qos.logback.classic.android.SQLiteLogCleaner;
import ch.qos.logback.classic.db.SQLBuilder;
import ch.qos.logback.classic.db.names.DBNameResolver;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.android.CommonPathUtil;
import ch.qos.logback.core.util.Duration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Logback appender that stores logging events, their properties and exceptions in a SQLite database.
 */
public class SQLiteLogAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    /**
     * Opened in start and closed in stop or finalize; every insert and cleanup goes through this
     * connection.
     */
    private SQLiteDatabase database;

    /**
     * Insert SQL generated in start from nameResolver and compiled into a fresh statement for each
     * use.
     */
    private String eventInsertSql;
    private String mdcInsertSql;
    private String exceptionInsertSql;

    private DBNameResolver nameResolver;

    private final static int TIMESTAMP_INDEX = 1;
    private final static int MESSAGE_INDEX = TIMESTAMP_INDEX + 1;
    private final static int LOGGER_INDEX = MESSAGE_INDEX + 1;
    private final static int LEVEL_INDEX = LOGGER_INDEX + 1;
    private final static int THREAD_INDEX = LEVEL_INDEX + 1;

    private final static int FLAGS_INDEX = THREAD_INDEX + 1;

    private final static int ARG_INDEX_START = FLAGS_INDEX + 1;
    /**
     * Three past the start, giving four argument slots: 7, 8, 9 and 10.
     */
    private final static int ARG_INDEX_END = ARG_INDEX_START + 3;

    private final static int FILE_INDEX = ARG_INDEX_END + 1;
    private final static int CLASS_INDEX = FILE_INDEX + 1;
    private final static int METHOD_INDEX = CLASS_INDEX + 1;
    private final static int LINE_INDEX = METHOD_INDEX + 1;

    /**
     * Bits stored in the flags column: properties give 1, a throwable gives 2, and both give 3.
     */
    private final static short HAS_PROPERTIES = (1 << 0);
    private final static short HAS_THROWABLE = (1 << 1);

    /**
     * File name used inside the package's database directory when no explicit path is usable.
     */
    private static String dbFileName = TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""));

    private String databasePath;
    private Duration cleanupDuration;
    /**
     * Zero means no cleanup has run yet, which makes the next check due at once.
     */
    private long lastCleanupTime = 0;

    private SQLiteLogCleaner logCleaner;

    public SQLiteLogAppender() {}

    public void setNameResolver(DBNameResolver nameResolver) {
        // Only takes effect if set before start; start falls back to DefaultDBNameResolver when
        // this is null.
        this.nameResolver = nameResolver;
    }
    public String getCleanupDurationString() {
        return (cleanupDuration != null) ? cleanupDuration.toString() : "";
    }

    public long getCleanupMillis() {
        // Zero when no duration is set, a value at which isCleanupDue never fires.
        return (cleanupDuration != null) ? cleanupDuration.getMilliseconds() : 0;
    }
    public void setCleanupDurationString(String durationStr) {
        // Parsed with logback's Duration.valueOf; a duration of zero or less leaves cleanup
        // switched off.
        cleanupDuration = Duration.valueOf(durationStr);
    }

    public String getDatabasePath() {
        return databasePath;
    }

    /**
     * @param databasePath if not present/null, will set based on a default location
     */
    @SuppressWarnings("unused")
    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    /**
     * Uses the given path when it is non-blank and not a directory. Otherwise it falls back to
     * dbFileName inside the app database directory for a package name read from the context
     * properties. With no context the result is null. With a context but a blank package name, the
     * earlier value (null or the directory) is returned unchanged.
     */
    public File resolveDatabaseFile(String databasePath) {
        File databaseFile = null;

        if (databasePath != null && databasePath.trim().length() > 0) {
            databaseFile = new File(databasePath);
        }

        if (databaseFile == null || databaseFile.isDirectory()) {
            if (getContext() != null) {
                String packageName = getContext().getProperty(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));

                if (packageName != null && packageName.trim().length() > 0) {
                    String dbFilenameWithPackage = CommonPathUtil.getDatabaseDirectoryPath(packageName);
                    databaseFile = new File(dbFilenameWithPackage, dbFileName);
                }
            } else {
                databaseFile = null;
            }
        }
        return databaseFile;
    }

    public void start() {
        boolean success = false;
        // Cleared first so that a failure at any step below leaves the appender stopped, and
        // appendEvent then ignores events.
        started = false;
        File databaseFile = resolveDatabaseFile(databasePath);
        if (databaseFile == null) {
            addError(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
        } else {
            try {
                File parent = databaseFile.getParentFile();
                // Creates the database directory if it is missing, since openOrCreateDatabase
                // cannot create a file in a directory that does not exist.
                parent.mkdirs();
                addInfo(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")) + databaseFile.getAbsolutePath());
                database = SQLiteDatabase.openOrCreateDatabase(databaseFile.getPath(), null);
                success = true;
            } catch (SQLiteException e) {
                addError(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")), e);
            }

            if (success) {
                if (nameResolver == null) {
                    nameResolver = new DefaultDBNameResolver();
                }

                // The insert SQL and the tables are both generated from the same resolver, so
                // their table and column names match.
                exceptionInsertSql = SQLBuilder.buildInsertExceptionSQL(nameResolver);
                mdcInsertSql = SQLBuilder.buildInsertPropertiesSQL(nameResolver);
                eventInsertSql = SQLBuilder.buildInsertSQL(nameResolver);
                try {
                    database.execSQL(SQLBuilder.buildCreateLoggingEventTableSQL(nameResolver));
                    database.execSQL(SQLBuilder.buildCreatePropertyTableSQL(nameResolver));
                    database.execSQL(SQLBuilder.buildCreateExceptionTableSQL(nameResolver));
                    // Cleanup runs before the appender counts as started, so a due cleanup removes
                    // old rows right after opening.
                    cleanupIfNeeded(database);

                    super.start();
                    started = true;
                } catch (SQLiteException e) {
                    addError(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")), e);
                }
            }
        }
    }

    private void cleanupIfNeeded(SQLiteDatabase db) {
        // The time is recorded before the cleaner runs, so if the cleaner throws, no new attempt
        // is made until another full duration has passed.
        if (isCleanupDue(cleanupDuration, lastCleanupTime)) {
            lastCleanupTime = System.currentTimeMillis();
            getLogCleaner().performLogCleanup(db, cleanupDuration);
        }
    }

    private boolean isCleanupDue(Duration dbCleaningDuration, long lastCleaningTime) {
        boolean isDue = false;
        if (dbCleaningDuration != null && dbCleaningDuration.getMilliseconds() > 0) {
            long currTime = System.currentTimeMillis();
            // Example with a one-hour duration of 3,600,000 ms: a last cleanup at 1,000,000 is due
            // again from 4,600,000 onward, and a last time of 0 is due at once.
            isDue = (lastCleaningTime <= 0) || (currTime - lastCleaningTime >= dbCleaningDuration.getMilliseconds());
        }
        return isDue;
    }

    public SQLiteLogCleaner getLogCleaner() {
        if (logCleaner == null) {
            logCleaner = new SQLiteLogCleaner() {
                @Override
                public void performLogCleanup(SQLiteDatabase db, Duration cleanupDuration) {
                    // Rows older than now minus the duration are removed; for example, now
                    // 10,000,000 ms with a duration of 3,600,000 ms gives a cutoff of 6,400,000.
                    long cleanupEndTimestamp = System.currentTimeMillis() - cleanupDuration.getMilliseconds();
                    String deleteTraces = SQLBuilder.buildDeleteExpiredLogsSQL(nameResolver, cleanupEndTimestamp);
                    db.execSQL(deleteTraces);
                }
            };
        }
        return logCleaner;
    }
    /**
     * A cleaner set here is kept; getLogCleaner builds the default only when this field is null.
     */
    public void setLogCleaner(SQLiteLogCleaner logCleaner) {
        this.logCleaner = logCleaner;
    }

    @Override
    protected void finalize() {
        if (database != null) {
            database.close();
        }
    }

    public void stop() {
        if (database != null) {
            database.close();
        }
        // Reset so that after a restart the first check runs a cleanup right away.
        lastCleanupTime = 0;
    }

    public void appendEvent(ILoggingEvent event) {
        // Events that arrive before a successful start, or after start failed, are dropped without
        // any error.
        if (isStarted()) {
            try {
                // Cleanup runs on the same connection before the insert and outside the
                // transaction.
                cleanupIfNeeded(database);

                SQLiteStatement insertStatement = database.compileStatement(eventInsertSql);
                try {
                    database.beginTransaction();
                    long eventId = insertEvent(event, insertStatement);

                    // Only a real row id commits; on -1 the transaction is ended without success,
                    // which rolls it back.
                    if (eventId != -1) {
                        insertEventDetails(event, eventId);
                        database.setTransactionSuccessful();
                    }
                } finally {
                    // Runs even when a property or exception insert throws, so the transaction is
                    // ended and the compiled statement closed.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    insertStatement.close();
                }
            } catch (Throwable e) {
                // Any failure, including Errors, is reported through logback's status system
                // instead of reaching the code that logged the event.
                addError(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")), e);
            }
        }
    }

    /**
     * Store a LoggingEvent, returning the eventId of the inserted row.
     * Returns -1 on an error
     */
    private long insertEvent(ILoggingEvent event, SQLiteStatement insertStatement) {
        long eventId = -1;

        bindEvent(insertStatement, event);

        Object[] args = event.getArgumentArray();
        bindArguments(insertStatement, args);

        bindCaller(insertStatement, event.getCallerData());
        /** Retrieve eventId */

        try {
            // executeInsert returns the new row id, which becomes the event id for the detail
            // rows.
            eventId = insertStatement.executeInsert();
        } catch (SQLiteException e) {
            addWarn(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")), e);
        }

        return eventId;
    }

    private void insertEventDetails(ILoggingEvent event, long eventId) {
        /** Mapped Diagnostic Context */
        Map<String, String> mdc = collectProperties(event);
        // Properties are stored before the exception rows; both use the same event id and run
        // inside the caller's open transaction.
        insertProperties(mdc, eventId);

        /** Exception */
        IThrowableProxy tp = event.getThrowableProxy();

        if (tp != null) {
            insertThrowable(tp, eventId);
        }
    }

    /**
     * Bind values from the logging event to the log_event table statement,
     * excluding MDC properties and Arguments, which shall be inserted separately.
     */
    @SuppressWarnings("ConstantConditions")
    private void bindEvent(SQLiteStatement insertStatement, ILoggingEvent event) {
        insertStatement.bindLong(TIMESTAMP_INDEX, (event.getTimeStamp()));
        insertStatement.bindString(MESSAGE_INDEX, (event.getFormattedMessage()));
        insertStatement.bindString(LOGGER_INDEX, (event.getLoggerName()));
        // bindString rejects null, so a missing message, logger name or thread name throws here
        // and ends in appendEvent's error handler.
        insertStatement.bindString(LEVEL_INDEX, (event.getLevel().toString()));
        insertStatement.bindString(THREAD_INDEX, (event.getThreadName()));
        insertStatement.bindLong(FLAGS_INDEX, (buildFlags(event)));
    }

    /** Bind arguments to eventSQL statement */
    private void bindArguments(SQLiteStatement insertStatement, Object[] args) {
        int argsLength = (args != null) ? args.length : 0;
        int arg = 0;

        // At most four arguments are bound. With six arguments, arguments 0 to 3 go to slots 7 to
        // 10 and the rest are dropped. Slots without an argument stay unbound and are stored as
        // NULL.
        for (arg = 0; arg < argsLength && arg <= ARG_INDEX_END - ARG_INDEX_START; arg++) {
            String argStr = toSafeString(args[arg]);
            insertStatement.bindString(ARG_INDEX_START + arg, (argStr));
        }
    }

    /**
     * Convert an object to a String, so it can be inserted into the database.
     * If the resulting String is larger than the column, truncate it.
     */
    private String toSafeString(Object obj) {
        String argStr = null;

        if (obj != null) {
            argStr = obj.toString();
        }
        if (argStr != null) {
            // Values longer than 254 characters keep only the first 254; for example, a
            // 300-character string loses its last 46.
            if (argStr.length() > 254) {
                argStr = argStr.substring(0, 254);
            }
        } else {
            argStr = "";
        }

        return argStr;
    }

    private static short buildFlags(ILoggingEvent event) {
        short flags = 0;

        int mdcPropertiesSize = 0;
        // Either property source being non-empty sets HAS_PROPERTIES; collectProperties later
        // merges these same two maps.
        if (event.getMDCPropertyMap() != null) {
            mdcPropertiesSize = event.getMDCPropertyMap().keySet().size();
        }

        int contextPropertiesSize = 0;
        if (event.getLoggerContextVO().getPropertyMap() != null) {
            contextPropertiesSize = event.getLoggerContextVO().getPropertyMap().size();
        }

        if (mdcPropertiesSize > 0 || contextPropertiesSize > 0) {
            flags |= HAS_PROPERTIES;
        }

        if (event.getThrowableProxy() != null) {
            flags |= HAS_THROWABLE;
        }

        return flags;
    }

    private Map<String, String> collectProperties(ILoggingEvent event) {
        Map<String, String> properties = new HashMap<>();

        Map<String, String> context = event.getLoggerContextVO().getPropertyMap();
        if (context != null) {
            // Context properties go in first and MDC entries after them, so an MDC key replaces a
            // context property with the same name.
            properties.putAll(context);
        }

        Map<String, String> mdc = event.getMDCPropertyMap();
        if (mdc != null) {
            properties.putAll(mdc);
        }

        return properties;
    }

    /**
     * Insert the property key/value pairs.
     */
    private void insertProperties(Map<String, String> mergedPropertyMap, long eventId) {
        if (mergedPropertyMap.size() == 0) { /* nothing to do */ } else {
            SQLiteStatement insertStatement = database.compileStatement(mdcInsertSql);
            try {
                Set<String> propertiesKeys = mergedPropertyMap.keySet();
                // The one compiled statement is reused; all three parameters are rebound before
                // each executeInsert, giving one row per key.
                for (String key : propertiesKeys) {
                    insertStatement.bindLong(1, (eventId));
                    insertStatement.bindString(2, (key));
                    String value = (mergedPropertyMap.get(key));
                    insertStatement.bindString(3, value);
                    insertStatement.executeInsert();
                }
            } finally {
                insertStatement.close();
            }
        }
    }

    /**
     * Bind the stackTraceElement to the statement insert.
     */
    private void bindCaller(SQLiteStatement insertStatement, StackTraceElement[] callerData) {
        if (callerData != null && callerData.length > 0) {
            // Only the first element, the immediate caller, is stored; with no caller data the
            // file, class, method and line slots stay unbound.
            StackTraceElement immediateCallerData = callerData[0];
            if (immediateCallerData != null) {
                insertStatement.bindString(FILE_INDEX, (
                        (immediateCallerData.getFileName() != null) ? immediateCallerData.getFileName() : TSLog$TSLog.decode(TSLog$TSLog$Encoded.of(""))));
                insertStatement.bindString(CLASS_INDEX, (immediateCallerData.getClassName()));
                insertStatement.bindString(METHOD_INDEX, (immediateCallerData.getMethodName()));
                insertStatement.bindString(LINE_INDEX, (Integer.toString(immediateCallerData.getLineNumber())));
            }
        }
    }

    /**
     * Insert a single throwable row.
     */
    private void insertExceptionRow(SQLiteStatement insertStatement, String text, short i, long eventId) {
        // Parameter order is event id, row ordinal, then trace text.
        insertStatement.bindLong(1, (eventId));
        insertStatement.bindLong(2, (i));
        insertStatement.bindString(3, (text));
        insertStatement.executeInsert();
    }

    /**
     * Insert a throwable and all of it's stack trace into the DB.
     */
    private void insertThrowable(IThrowableProxy tp, long eventId) {
        SQLiteStatement insertStatement = database.compileStatement(exceptionInsertSql);

        try {
            // The ordinal keeps counting across the whole cause chain, so each row of one event
            // gets the next ordinal in printed order.
            short i = 0;
            while (tp != null) {
                StringBuilder sb = new StringBuilder();
                ThrowableProxyUtil.subjoinFirstLine(sb, tp);
                insertExceptionRow(insertStatement, sb.toString(), i++, eventId);

                int commonFrames = tp.getCommonFrames();
                StackTraceElementProxy[] stepArray = tp.getStackTraceElementProxyArray();

                // Trailing frames shared with the enclosing trace are left out and replaced by one
                // summary row with their count. Example: a top throwable with 5 frames and a cause
                // with 4 frames, 2 of them common, gives row 0 header, rows 1 to 5 frames, row 6
                // cause header, rows 7 and 8 frames, and row 9 summary.
                for (int j = 0; j < stepArray.length - commonFrames; j++) {
                    StringBuilder sbuf = new StringBuilder();
                    sbuf.append('\t');
                    ThrowableProxyUtil.subjoinSTEP(sbuf, stepArray[j]);
                    insertExceptionRow(insertStatement, sbuf.toString(), i++, eventId);
                }

                if (commonFrames > 0) {
                    StringBuilder sbuf = new StringBuilder();
                    sbuf.append('\t').append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")))
                            .append(commonFrames)
                            .append(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")));
                    insertExceptionRow(insertStatement, sbuf.toString(), i++, eventId);
                }

                tp = tp.getCause();
            }
        } finally {
            insertStatement.close();
        }
    }

    @Override
    public void append(ILoggingEvent eventObject) {
        // Logback's entry point for each event; UnsynchronizedAppenderBase does not serialize
        // these calls, so several threads may reach appendEvent at the same time.
        appendEvent(eventObject);
    }
}
