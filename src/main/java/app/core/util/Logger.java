/*
 * Static logging gate over Android's Log: a shared static level, set directly or through
 * setDebugEnabled, decides whether each call reaches Log. The one-argument overloads prefix the
 * message with the caller's file, line and method and use a fixed tag.
 */
package app.core.util;

import android.util.Log;

public final class Logger {

    /**
     * Compared against Log's priority constants, where VERBOSE is lowest and ERROR highest; a call
     * passes only when level is at most its own priority.
     */
    public static int level = Log.WARN;

    public static void setDebugEnabled(boolean enabled) {
        if (enabled) {
            level = Log.VERBOSE;
        } else {
            level = Log.ERROR;
        }
    }

    public static void debug(String msg) {
        debug("ARLOG", getCallerLocation() + ' ' + msg);
    }

    public static void debug(String tag, String msg) {
        if (level > Log.DEBUG) {
            return;
        }
    }

    public static void info(String tag, String msg) {
        // With the default WARN (5), INFO (4) is lower, so info messages are dropped until
        // setDebugEnabled(true) lowers level to VERBOSE.
        if (level > Log.INFO) {
            return;
        }
        Log.i(tag, msg);
    }

    public static void error(String msg) {
        error("ARLOG", getCallerLocation() + ' ' + msg);
    }

    public static void error(String tag, String msg) {
        if (level > Log.ERROR) {
            return;
        }
    }

    public static String getCallerLocation() {
        // Frame 0 is this method and frame 1 is the debug or error overload that called it, so
        // index 2 is the code that called that overload; calling this directly from elsewhere
        // names the wrong frame.
        StackTraceElement cl = new Exception().getStackTrace()[2];
        StringBuffer sb = new StringBuffer("[");
        sb.append(cl.getFileName()).append(" | ");
        sb.append(cl.getLineNumber()).append(" | ");
        sb.append(cl.getMethodName());
        sb.append("]");

        return sb.toString();
    }
}
