package com.bravelin.whd;

import com.bravelin.util.MD5;

import java.util.Date;

/**
 * Prints the version and time codings to be placed in AppProperties.
 */

public class AppValidator {
	
	/** The version of Web Help Desk in major.minor.subminor format. */
	private static String VERSION = "7.3.3";

    /**
     * Prints the VERSION, _ve and _ms lines for AppProperties. The VERSION here must equal
     * AppProperties.VERSION, or isVersionValid fails.
     */
    public static void main(String[] args) {

        System.out.println("Version and time codings for Web Help Desk " + VERSION);
        System.out.println("Current time: " + new Date());
        System.out.println("\nUpdate AppProperties.java with these statements:");
        System.out.println("\tprivate static String VERSION = \"" + VERSION + "\";");
        // Strips the "{MD5}" prefix, because isVersionValid adds it back before comparing.
        System.out.println("\tprivate static String _ve = \"" + MD5.encrypt(VERSION).replaceAll("\\{MD5\\}", "") + "\";");
        System.out.println("\tprivate static long _ms = " + new Date().getTime() + "L;");
    }

}
