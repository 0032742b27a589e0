package com.bravelin.util;

/**
 * A context that can be told to write every URL as a complete URL with a fixed security setting
 * and port (MDSContext, MDSServletContext).
 */
public interface MDSContextExtensions {
	public void forceCompleteURLs(boolean isSecure, int port);
}
