package com.bravelin.util;

import com.webobjects.appserver.WOComponent;

/**
 * A component that can be brought back to its initial state, e.g. when its tab is chosen again
 * (MDSTabPanel).
 */
public interface ResettableComponent {
	public WOComponent resetComponent();
}
