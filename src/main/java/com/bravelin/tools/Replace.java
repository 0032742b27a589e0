/*
 * Reads lines from the file named in the first of three arguments, or from standard input when
 * only two are given, and prints each line with every match of the search pattern replaced.
 * Backslashes in both arguments are doubled first, so they are matched and inserted literally,
 * while other regex characters in the search string keep their meaning.
 */
package com.bravelin.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Provides a simple command-line search/replace utility. 
 **/
public final class Replace {	
	/**
	 * Doubles each backslash, so "a\b" becomes "a\\b"; a null argument returns null.
	 */
	public static String escapeBackslashes(String s) {
		if (s == null) return null;
		
		StringBuffer sb = new StringBuffer();
		final int n = s.length();
		
		for (int i=0; i < n; i++) {
			char c = s.charAt(i);
			
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}
	
	public static String replace(String str, String search, String replace) {
		return str.replaceAll(search, replace);
	}
	
	public static void main(String[] argv) throws IOException {
		InputStream 		inputStream = null;
		String				searchStr=""; 
		String 				replaceStr="";
		String 				str="";
		
		if (argv.length < 2 || argv.length > 3) {
		    System.out.println("Usage: Replace [file] <search> <replace>");
		    System.exit(1);
		}
		if (argv.length == 2) {
			inputStream = System.in;
			searchStr = argv[0];
			replaceStr = argv[1];
		} else {
			inputStream = new FileInputStream(argv[0]);
			searchStr = argv[1];
			replaceStr = argv[2];
		}
			
		BufferedReader dis = new BufferedReader(new InputStreamReader(inputStream));
		
		while ((str = dis.readLine()) != null) {
		    System.out.println(str.replaceAll(escapeBackslashes(searchStr), escapeBackslashes(replaceStr)));
		}
	}
}
