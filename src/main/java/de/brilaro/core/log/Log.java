/*
 * Static logging shortcuts for the levels debug, warn and error. Each call fetches the slf4j
 * logger for its tag, a class or a plain name.
 */
package de.brilaro.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short logging calls, tagged by the calling class; written through slf4j.
 */
public final class Log {
    private Log() {
    }

    private static Logger logger(Class<?> tag) {
        // A null class tag logs under this class's name.
        return LoggerFactory.getLogger(tag == null ? Log.class : tag);
    }

    public static void d(Class<?> tag, String msg) {
        logger(tag).debug(msg);
    }

    public static void d(Class<?> tag, String msg, Throwable t) {
        logger(tag).debug(msg, t);
    }

    public static void d(String tag, String msg) {
        LoggerFactory.getLogger(tag).debug(msg);
    }

    public static void w(Class<?> tag, String msg) {
        logger(tag).warn(msg);
    }

    /**
     * Here the throwable comes before the message, unlike the error overloads.
     */
    public static void w(Class<?> tag, Throwable t, String msg) {
        logger(tag).warn(msg, t);
    }

    public static void e(Class<?> tag, String msg) {
        logger(tag).error(msg);
    }

    public static void e(Class<?> tag, Throwable t) {
        // String.valueOf gives the throwable's class name and message as the log line, or the text
        // null when t is null.
        logger(tag).error(String.valueOf(t), t);
    }

    public static void e(Class<?> tag, String msg, Throwable t) {
        logger(tag).error(msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        LoggerFactory.getLogger(tag).error(msg, t);
    }
}
