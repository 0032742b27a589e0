package com.bravelin.util;

/**
 * Names that identify the deployed app for logging.
 */
public class LoggerInfo {
  /**
   * Public non-final fields, so callers can replace these names at run time.
   */
  public static String appName = "whd.daemon";

  public static String logName = "daemon";
}
