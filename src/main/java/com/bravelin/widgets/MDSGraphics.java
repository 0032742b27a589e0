package com.bravelin.widgets;

/**
 * Hands out the graphics provider the charts draw with.
 */
public class MDSGraphics {

	/**
	 * An in-memory image (MDSJavaGraphics), which needs no display and so also works headless.
	 */
	public static MDSGraphicsProvider newDefaultGraphicsProvider() {
		return new MDSJavaGraphics();
	}
}
