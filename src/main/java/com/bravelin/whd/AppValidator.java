/*
 * Prints the version, its MD5 digest with the "{MD5}" prefix removed, and the current time in
 * milliseconds, as Java statements to paste into AppProperties for its _ve and _ms checks.
 */
package com.bravelin.whd;

import com.bravelin.util.MD5;

import java.util.Date;

public class AppValidator {
  private static String VERSION = "8.4.6.9";

  public static void main(String args[]) {
    System.out.println("Version and time codings for Web Help Desk " + VERSION);
    System.out.println("Current time: " + new Date());
    System.out.println("\nUpdate AppProperties.java with these statements:");
    System.out.println("\tprivate static String VERSION = \"" + VERSION + "\";"); 
    System.out.println("\tprivate static String _ve = \"" + MD5.encrypt(VERSION).replaceAll("\\{MD5\\}", "") + "\";"); 
    System.out.println("\tprivate static long _ms = " + new Date().getTime() + "L;"); 
    
  }  
}
