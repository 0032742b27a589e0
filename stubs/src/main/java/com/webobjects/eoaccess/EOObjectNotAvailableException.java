/* Stand-in for WebObjects' com.webobjects.eoaccess.EOObjectNotAvailableException: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

/** No object (or no row) was found where one was expected. */
public class EOObjectNotAvailableException extends RuntimeException {

	public EOObjectNotAvailableException(String message) {
		super(message);
	}
}
