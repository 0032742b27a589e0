/* Stand-in for WebObjects' com.webobjects.foundation.NSLog: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.PrintStream;

/** Three loggers: out (System.out), err and debug (System.err); debug levels gate optional debug output. */
public final class NSLog {
    public static final int DebugLevelOff = 0;
    public static final int DebugLevelInformational = 2;

    public static volatile Logger out = new PrintStreamLogger(System.out);
    public static volatile Logger err = new PrintStreamLogger(System.err);
    public static volatile Logger debug = new PrintStreamLogger(System.err);

    private static final int _allowedDebugLevel = DebugLevelOff;
    private static final long _allowedDebugGroups = 0L;

    private NSLog() {
    }

    /** True when the level is allowed and, for a non-zero groups mask, one of the groups is. */
    public static boolean debugLoggingAllowedForLevelAndGroups(int level, long groups) {
        return level <= _allowedDebugLevel && (groups == 0L || (groups & _allowedDebugGroups) != 0L);
    }

    public abstract static class Logger {
        public abstract void appendln(Object value);

        public void appendln() {
            appendln("");
        }
    }

    public static class PrintStreamLogger extends Logger {
        private final PrintStream _stream;

        public PrintStreamLogger(PrintStream stream) {
            _stream = stream;
        }

        public void appendln(Object value) {
            if (value instanceof Throwable) {
                ((Throwable) value).printStackTrace(_stream);
            } else {
                _stream.println(value);
            }
        }
    }
}
