package com.bravelin.util;

/**
 * Implemented by a JDBC plug-in's synchronization factory to hand out the plug-in's
 * MDSPlugInExtensions (see MDSDatabaseUtils.plugInExtensionsFromAdaptor).
 */
public interface MDSPlugInExtensionsProvider {
	public MDSPlugInExtensions plugInExtensions();
}
