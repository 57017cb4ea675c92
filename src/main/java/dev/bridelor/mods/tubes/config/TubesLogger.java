/*
 * Passes debug messages to an SLF4J logger only when the mod's debug-logging option is on,
 * checking it on every call; the logger's own debug level still applies after that check. The
 * fixed one-argument and two-argument overloads match SLF4J's signatures, so those calls build no
 * varargs array.
 */
package dev.bridelor.mods.tubes.config;

import org.slf4j.Logger;

/**
 * Helper for gated debug logging utilities.
 */
public final class TubesLogger {

    private TubesLogger() {}

    public static void debug(Logger logger, String msg) {
        if (TubesConfig.isDebugLoggingEnabled()) {
            logger.debug(msg);
        }
    }

    public static void debug(Logger logger, String format, Object arg) {
        if (TubesConfig.isDebugLoggingEnabled()) {
            logger.debug(format, arg);
        }
    }

    public static void debug(Logger logger, String format, Object arg1, Object arg2) {
        if (TubesConfig.isDebugLoggingEnabled()) {
            logger.debug(format, arg1, arg2);
        }
    }

    /**
     * Reached only for three or more arguments; the array goes to SLF4J's varargs debug method.
     */
    public static void debug(Logger logger, String format, Object... args) {
        if (TubesConfig.isDebugLoggingEnabled()) {
            logger.debug(format, args);
        }
    }

    public static boolean isDebugEnabled() {
        return TubesConfig.isDebugLoggingEnabled();
    }
}
