/*
 * Builds links to resources, either as "cid:" references registered in its own
 * EmbeddedResourceRegistry or as plain URLs under a server root, chosen by the flag fixed at
 * construction.
 */
package com.bravelin.util;

import com.webobjects.foundation.NSData;

public class EmbeddableResourcesManager {
	private String _serverUrlRoot;
	private String _resourcePathRoot;
	private EmbeddedResourceRegistry _resourceRegistry;
	private boolean _useEmbedded;
	
	public EmbeddableResourcesManager(String serverUrlRoot, String resourcePathRoot, boolean useEmbedded) {
		_serverUrlRoot = serverUrlRoot;
		_resourcePathRoot = resourcePathRoot;
		_resourceRegistry = new EmbeddedResourceRegistry();
		_useEmbedded = useEmbedded;
	}
	
	public EmbeddedResourceRegistry resourceRegistry() {
		return _resourceRegistry;
	}
	
	public String urlForResource(String resourceRelativePath) {
		return urlForResource(resourceRelativePath, null);
	}
	
	public String urlForResource(String resourceRelativePath, NSData resourceData) {
		String resourceName;
		
		if(_useEmbedded) {
			// A repeated path gets its existing id back, so the cid name stays stable; any given
			// data is cached under that name.
			int id = _resourceRegistry.register(_resourcePathRoot + "/" + resourceRelativePath, resourceData);
			resourceName = "cid:" + _resourceRegistry.nameForResourceId(id);
		} else {
			resourceName = _serverUrlRoot + "/" + resourceRelativePath;
		}
		
		return resourceName;
	}
	
	public boolean usingEmbedded() {
		return _useEmbedded;
	}
}
