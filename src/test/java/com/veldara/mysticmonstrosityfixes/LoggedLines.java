/*
 * Collects the formatted messages of one named log4j logger into a list. It attaches itself as an
 * appender when constructed and detaches in close, so a test can wrap the logging code in
 * try-with-resources and then read lines.
 */
package com.veldara.mysticmonstrosityfixes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** The messages one logger writes at the given level or above while this is open. */
public final class LoggedLines extends AbstractAppender implements AutoCloseable {
    /**
     * The list is copy-on-write so messages logged on other threads can be added while the test
     * reads or iterates it.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final Logger logger;
    private final Level least;

    public LoggedLines(String loggerName) {
        this(loggerName, Level.ALL);
    }

    public LoggedLines(String loggerName, Level least) {
        // The appender is named logged, has no filter or layout, and ignores exceptions.
        super("logged", null, null, true, Property.EMPTY_ARRAY);
        this.least = least;
        this.logger = (Logger) LogManager.getLogger(loggerName);
        // The appender is started before it is attached, so log4j treats it as running from its
        // first event.
        start();
        logger.addAppender(this);
    }

    @Override
    public void append(LogEvent event) {
        // isMoreSpecificThan also holds for an equal level, so with least set to WARN both WARN
        // and ERROR messages are kept.
        if (event.getLevel().isMoreSpecificThan(least)) lines.add(event.getMessage().getFormattedMessage());
    }

    @Override
    public void close() {
        logger.removeAppender(this);
    }
}
