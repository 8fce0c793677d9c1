/*
 * Writes SDK log messages to the Android log and to DiagnosticsLog, with a level threshold and one
 * build flag deciding what gets through. Every public wrapper fixes three arguments, the level, an
 * "always" flag and a "console" flag, and forwards to one of two private routines: log, or
 * logThrowable when a Throwable is passed. When BuildFlags.debugLogging is off, only "always"
 * calls pass, and their caller tag is swapped for an entry from the messages table. Calls without
 * the console flag are also recorded in DiagnosticsLog. The Android log gets the message only when
 * debug logging is on or the level clears minLevel.
 */
package com.apptimize;

import android.util.Log;

public class Logger
{
    /**
     * Filled once by the static block below and only read afterwards: entries 5 and 8 replace the
     * caller's tag, and the other entries are prefixed to message text, one per level, separately
     * for log and logThrowable.
     */
    private static final String[] messages;

    // Decodes the obfuscated string table.
    static
    {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            // Each char is XORed with a key chosen by its position modulo 5, so the five keys
            // repeat every five chars; for example, position 7 gives 7 % 5 = 2 and therefore key
            // 113.
            for (int position = 0; position < chars.length; position++)
            {
                int key;
                switch (position % 5)
                {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 48;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 122;
                        break;
                    default:
                        key = 60;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes equal table entries share one String instance.
            messages[index] = new String(chars).intern();
        }
    }

    public static boolean enabled;
    /**
     * The threshold is compared by enum ordinal and only applies when debug logging is off, since
     * debug builds print every level.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;

    /**
     * Changes only what reaches the Android log; DiagnosticsLog.record is called regardless of
     * this threshold.
     */
    public static void setLevel(ApptimizeOptions.LogLevel level)
    {
        minLevel = level;
    }

    /**
     * Builds a parallel chain of plain Throwables that keep each message but only the top stack
     * frame, recursing through getCause; null yields null, and an empty trace stays empty. For a
     * chain of three throwables it returns three new ones with at most one frame each, and the
     * original exception classes are not kept.
     */
    private static Throwable trimThrowable(Throwable throwable)
    {
        if (throwable == null)
        {
            return null;
        }

        // The cause is trimmed first, so the copy's cause chain is the same length as the
        // original's.
        Throwable trimmed = new Throwable(throwable.getMessage(), trimThrowable(throwable.getCause()));

        if (throwable.getStackTrace().length == 0)
        {
            trimmed.setStackTrace(new StackTraceElement[0]);
        }
        else
        {
            trimmed.setStackTrace(new StackTraceElement[]{throwable.getStackTrace()[0]});
        }
        return trimmed;
    }

    public static String stackTraceOf(Throwable throwable)
    {
        return Log.getStackTraceString(throwable);
    }

    /**
     * The plain wrappers pass always=false and console=false, so in non-debug builds they return
     * without any effect.
     */
    public static void debug(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    public static void error(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void error(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, throwable);
    }

    public static void info(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void info(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, throwable);
    }

    public static void verbose(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warning(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, throwable);
    }

    /**
     * The *Always wrappers set always=true, so they still log when debug logging is off, though
     * under the replacement tag.
     */
    public static void debugAlways(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void errorAlways(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorAlways(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, throwable);
    }

    public static void infoAlways(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void infoAlways(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, throwable);
    }

    public static void verboseAlways(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void warningAlways(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningAlways(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, throwable);
    }

    /**
     * The *Console wrappers set console=true, which skips DiagnosticsLog and writes only to the
     * Android log.
     */
    public static void debugConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugConsole(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, throwable);
    }

    public static void errorConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorConsole(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, throwable);
    }

    public static void infoConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void infoConsole(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, throwable);
    }

    public static void warningConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningConsole(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, throwable);
    }

    public static void debugAlwaysConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorAlwaysConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorAlwaysConsole(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, throwable);
    }

    public static void infoAlwaysConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseAlwaysConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningAlwaysConsole(String tag, String message)
    {
        log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningAlwaysConsole(String tag, String message, Throwable throwable)
    {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, throwable);
    }

    private static void log(ApptimizeOptions.LogLevel level, boolean always, boolean console,
            String tag, String message)
    {
        // With debug logging off, a call without the always flag is dropped entirely: it is
        // neither recorded nor printed.
        if (!BuildFlags.debugLogging)
        {
            if (!always)
            {
                return;
            }

            // The caller's tag is discarded here, so all always-messages in such builds share one
            // tag.
            tag = messages[8];
        }

        if (!console)
        {
            DiagnosticsLog.record(level.getTag(), tag, message, null);
        }

        // The threshold test is a conditional, so the record above can happen without any Android
        // output; for example, if WARNING's ordinal exceeds INFO's and minLevel is WARNING, an
        // infoAlways call is recorded but not printed.
        if (BuildFlags.debugLogging || minLevel.ordinal() <= level.ordinal())
        {
            // Each level gets its own table prefix before the message.
            switch (level)
            {
                case VERBOSE:
                    Log.v(tag, messages[9] + message);
                    break;
                case DEBUG:
                    Log.d(tag, messages[7] + message);
                    break;
                case INFO:
                    Log.i(tag, messages[6] + message);
                    break;
                case WARNING:
                    Log.w(tag, messages[11] + message);
                    break;
                case ERROR:
                    Log.e(tag, messages[10] + message);
                    break;
            }
        }
    }

    /**
     * Follows the same steps as log, but uses table entry 5 as the tag, entries 0 to 4 as
     * prefixes, and passes the throwable on to both outputs.
     */
    private static void logThrowable(ApptimizeOptions.LogLevel level, boolean always,
            boolean console, String tag, String message, Throwable throwable)
    {
        if (!BuildFlags.debugLogging)
        {
            if (!always)
            {
                return;
            }

            tag = messages[5];
        }

        // Trimming applies only when RuntimeChecks.isBusy() is true in non-debug builds; the
        // trimmed copy then goes to both DiagnosticsLog and the Android log.
        if (RuntimeChecks.isBusy() && !BuildFlags.debugLogging)
        {
            throwable = trimThrowable(throwable);
        }

        if (!console)
        {
            DiagnosticsLog.record(level.getTag(), tag, message, throwable);
        }

        if (BuildFlags.debugLogging || minLevel.ordinal() <= level.ordinal())
        {
            switch (level)
            {
                case VERBOSE:
                    Log.v(tag, messages[0] + message, throwable);
                    break;
                case DEBUG:
                    Log.d(tag, messages[4] + message, throwable);
                    break;
                case INFO:
                    Log.i(tag, messages[3] + message, throwable);
                    break;
                case WARNING:
                    Log.w(tag, messages[1] + message, throwable);
                    break;
                case ERROR:
                    Log.e(tag, messages[2] + message, throwable);
                    break;
            }
        }
    }
}
