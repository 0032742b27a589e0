package com.bravelin.util;

public class LoggerInfo {
    public static String appName = "whd.helpdesk";
    public static String logName = "helpdesk";
}
