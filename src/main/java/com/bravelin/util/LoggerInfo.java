/*
 * Holds public, mutable static application and log names, each also returned by a same-named
 * static accessor.
 */
package com.bravelin.util;

public class LoggerInfo {
    public static String appName = "whd.helpdesk";
    public static String logName = "helpdesk";
    public static String appName() { return appName; }
    public static String logName() { return logName; }
}
