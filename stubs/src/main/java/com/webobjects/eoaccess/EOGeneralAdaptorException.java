/* Stand-in for WebObjects' com.webobjects.eoaccess.EOGeneralAdaptorException: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;

/** A failure of the database or of a save; userInfo says which operation failed and why. */
public class EOGeneralAdaptorException extends RuntimeException {
	public static final String AdaptorFailureKey = "EOAdaptorFailureKey";
	public static final String AdaptorOptimisticLockingFailure = "EOAdaptorOptimisticLockingFailure";
	public static final String FailedAdaptorOperationKey = "EOFailedAdaptorOperationKey";
	public static final String FailedDatabaseOperationKey = "EOFailedDatabaseOperationKey";

	private final NSDictionary _userInfo;

	public EOGeneralAdaptorException(String message) {
		this(message, null);
	}

	public EOGeneralAdaptorException(String message, NSDictionary userInfo) {
		super(message);
		_userInfo = userInfo;
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}
}
