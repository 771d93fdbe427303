/*
 * Sends Timber log calls to a logback rolling file, as plain text or as an HTML table. The
 * constructor stores the chosen level and format in static fields and then rebuilds the global
 * logback context, so the last tree built sets the file, format and threshold for the whole
 * process. Timber hands each call to log, which drops verbose entries, adds any exception message
 * to the text and passes it to one static SLF4J logger, whose events reach the file through the
 * root logger's appender.
 */
package de.elnenex.bluetooth.le.android.Saphymo_BLE_Control;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class FileLoggingTree extends Timber.DebugTree {

    public final static String LOGDIR_EXTENSION = "logs";
    private static final String LOG_FILE_SIZE = "1MB";
    private static final int HISTORY_LENGTH = 30;
    private static final String LOG_PREFIX = "SaphymoBLE_log";


    /**
     * Has no appender of its own; its events reach the file through the root logger set up in
     * configureLogger.
     */
    private static Logger mLogger = LoggerFactory.getLogger(FileLoggingTree.class);
    private static Level level = Level.INFO;
    private static boolean html = false;


    public FileLoggingTree(Context context, String logDir, Level lvl, boolean wantHtml) {
        // A null or empty directory falls back to the fixed external-storage path.
        final String path = (logDir == null || logDir.isEmpty())
                ? "/storage/emulated/0/logs/SaphymoBLE"
                : logDir;
        FileLoggingTree.level = lvl;
        FileLoggingTree.html = wantHtml;
        //Creating Logger filename and location.
        configureLogger(path);
    }

    private void configureLogger(String logDirectory) {
        // reset the default context (which may already been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset removes the appenders and levels set so far, so building a second tree does not
        // add a second appender and write every line twice.
        lc.reset();

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
        rfAppender.setContext(lc);
        // Append mode keeps entries from earlier runs in the active file instead of truncating it.
        rfAppender.setAppend(true);
        if (html) {
            rfAppender.setFile(logDirectory + "/" + LOG_PREFIX + "-latest.html");
        } else {
            rfAppender.setFile(logDirectory + "/" + LOG_PREFIX + "-latest.log");
        }

        SizeAndTimeBasedFNATP<ILoggingEvent> fileNamingPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
        fileNamingPolicy.setContext(lc);
        // Rolls the active file over once it grows past this size as well as at each day change;
        // %i in the name pattern numbers the pieces within one day, starting at 0.
        fileNamingPolicy.setMaxFileSize(FileSize.valueOf(LOG_FILE_SIZE));

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setContext(lc);
        if (html) {
            rollingPolicy.setFileNamePattern(logDirectory + "/" + LOG_PREFIX + ".%d{yyyy-MMM-dd}.%i.html");
        } else {
            rollingPolicy.setFileNamePattern(logDirectory + "/" + LOG_PREFIX + ".%d{yyyy-MMM-dd}.%i.log");
        }

        // Rolled files older than thirty periods, here days, are deleted.
        rollingPolicy.setMaxHistory(HISTORY_LENGTH);
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(fileNamingPolicy);
        // The policy gets all its settings, including its parent appender, before start, and only
        // then goes to the appender, which is started last once its encoder is ready.
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.start();
        rfAppender.setRollingPolicy(rollingPolicy);


        if (html) {
            // HTML layout
            HTMLLayout layout = new HTMLLayout();
            layout.setContext(lc);
            layout.setPattern("%d{dd-MM-yyyy HH:mm:ss.SSS}%level%thread%msg");
            layout.start();

            LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<ILoggingEvent>();
            encoder.setContext(lc);
            encoder.setLayout(layout);
            encoder.start();

            rfAppender.setEncoder(encoder);
        } else {
            // Text layout
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            encoder.setCharset(Charset.forName("UTF-8"));
            encoder.setPattern("%date | %level | [%thread] | %msg%n");
            encoder.start();

            rfAppender.setEncoder(encoder);
        }
        // A logback appender that has not been started drops events, so this must follow the
        // encoder and policy setup.
        rfAppender.start();


        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The root level filters again after log has checked its own threshold, so a message must
        // pass both to reach the file.
        root.setLevel(level);
        root.addAppender(rfAppender);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {

        if (priority == Log.VERBOSE) {
            return;
        }


        // Build log message ..
        StringBuilder androidDebugMessage = new StringBuilder(message);
        // .. include exception to message ..
        androidDebugMessage.append(t != null ? ": " + t.getMessage() : "");


        // .. and now handle them both ..
        StringBuilder logMessage = new StringBuilder(tag);
        // The tag is joined to the text with no separator, and an exception adds only its message:
        // tag "Scan", message "lost" and an exception with message "timeout" give "Scanlost:
        // timeout"; a null exception message gives ": null".
        logMessage.append(androidDebugMessage.toString());
        switch (priority) {
            case Log.DEBUG:
                // isGreaterOrEqual tests against the configured threshold: with INFO configured,
                // DEBUG fails and the message is skipped, while INFO, WARN and ERROR pass.
                if (Level.DEBUG.isGreaterOrEqual(level)) {
                    mLogger.debug(logMessage.toString());
                }
                break;

            case Log.INFO:
                if (Level.INFO.isGreaterOrEqual(level)) {
                    mLogger.info(logMessage.toString());
                }
                break;

            case Log.WARN:
                if (Level.WARN.isGreaterOrEqual(level)) {
                    mLogger.warn(logMessage.toString());
                }
                break;

            case Log.ERROR:
                if (Level.ERROR.isGreaterOrEqual(level)) {
                    mLogger.error(logMessage.toString());
                }
                break;

            default:
                // Other priorities, such as Log.ASSERT, go out as info with no threshold check
                // here, though the root level still applies.
                mLogger.info(logMessage.toString());


        }

    }
}
