/*
 * Forwards log records to the java.util.logging logger named ZRIntegration. Each overload maps to
 * the matching Logger.log call, so level filtering and handlers come from that logger's
 * configuration.
 */
package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reporting integration's log.
 */
public class ZRLogger
{
    private static final Logger LOGGER = Logger.getLogger("ZRIntegration");

    public static void log(Level level, String message)
    {
        LOGGER.log(level, message);
    }

    public static void log(Level level, String message, Throwable thrown)
    {
        LOGGER.log(level, message, thrown);
    }

    public static void log(Level level, String message, Object param)
    {
        // param fills the {0} placeholder of message when the formatter applies parameters.
        LOGGER.log(level, message, param);
    }

    public static void log(Level level, String message, Object[] params)
    {
        LOGGER.log(level, message, params);
    }
}
