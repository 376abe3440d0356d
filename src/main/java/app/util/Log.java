/*
 * Static wrappers over one java.util.logging Logger named app: log and info write at INFO, warn
 * and logException at WARNING, error and logError at SEVERE, and trace at FINEST.
 */
package app.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Messages of the library, through java.util.logging (logger "app"). */
public final class Log {
    private static final Logger LOGGER = Logger.getLogger("app");

    private Log() {
    }

    public static void log(String message) {
        LOGGER.log(Level.INFO, message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void error(Object message) {
        if (message instanceof Throwable) {
            // A Throwable is passed as the thrown object so its stack trace is logged, with its
            // toString as the message.
            LOGGER.log(Level.SEVERE, String.valueOf(message), (Throwable) message);
        } else {
            LOGGER.severe(String.valueOf(message));
        }
    }

    /** A trace message naming the object it comes from. */
    public static void trace(Object source, String message) {
        // The message string is built even when FINEST is not logged.
        LOGGER.finest(source + ": " + message);
    }

    public static void logException(Throwable t) {
        LOGGER.log(Level.WARNING, String.valueOf(t), t);
    }

    public static void logError(Throwable t) {
        LOGGER.log(Level.SEVERE, String.valueOf(t), t);
    }
}
