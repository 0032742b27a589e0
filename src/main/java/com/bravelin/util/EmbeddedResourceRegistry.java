package com.bravelin.util;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOResourceManager;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPathUtilities;

import java.io.InputStream;

/**
 * Registry class for interning references to embedded resources. Provides methods for
 * registering a resource, and for turning the hash code of that resource's path into
 * a name usable as a Content-Id for a MIME part, for the "cid:" scheme
 * that's used in HTML documents to link into the attachments of multipart/related
 * messages.<br>
 * <br>
 * To use this to build an HTML-ized email (that is, with and image that appears
 * inline), use code of this form:<br>
 * <br>
 * <code>
 * EmbeddedResourceRegistry resourceReg = new EmbeddedResourceRegistry();<br>
 * String html = "&lt;html&gt;&lt;img src="cid:" + resourceReg.nameForResourceId(resourceReg.register("footer.gif")) + "&gt;&lt;/html&gt;";
 * </code>
 */
public class EmbeddedResourceRegistry {
	/**
	 * The prefix prepended to generated resource names.
	 */
	public static final String WHD_RESOURCE_PREFIX = "";
	
	private NSMutableDictionary _resourceDict;
	private int _resourceCount;
	private WOResourceManager _resourceManager;

	/**
	 * Static, so all registries share one cache keyed by generated name. Data registered for a
	 * name replaces what any registry cached before.
	 */
	private static NSMutableDictionary _resourceDataCache = new NSMutableDictionary();
	
	public EmbeddedResourceRegistry() {
		_resourceDict = new NSMutableDictionary();
		_resourceCount = 0;
		_resourceManager = WOApplication.application().resourceManager();
	}
	
	/**
	 * Adds the resourcePath to the registry and assigns it an id. If resourcePath is already
	 * in the registry, the currently existing id is returned. The resourceData, if given, is
	 * stored in the data cache so that later data fetches can be served from the cache
	 * instead of the resource manager.
	 */
	public synchronized int register(String resourcePath, NSData resourceData) {
		Number idNumber = (Number)_resourceDict.objectForKey(resourcePath);
		if(idNumber == null) {
			// Ids are handed out as 0, 1, 2, ... in order of first registration.
			_resourceDict.setObjectForKey(idNumber = new Integer(_resourceCount++), resourcePath);
		}
		
		int id = idNumber.intValue();
		
		// Note that, even if the number is already existing, we make sure it is in the data cache
		if(resourceData != null) {
			String resourceName = nameForResourceId(id);
			synchronized(EmbeddedResourceRegistry.class) {
				_resourceDataCache.setObjectForKey(resourceData, resourceName);
			}
		}
		
		return id;
	}
	
	public int register(String resourcePath) {
		return register(resourcePath, null);
	}
	
	public String resourcePathForResourceId(int id) {
		// Reverse lookup scans the values; an id not issued since the last clear() throws.
		NSArray ids = _resourceDict.allKeysForObject(new Integer(id));
		if(ids.count() == 0) {
			throw new IllegalArgumentException("No resource for id " + id);
		}
		return (String)ids.objectAtIndex(0);
	}
	
	public String nameForResourceId(int id) {
		// The name is the prefix plus the hex hash code of the resource path, followed by the
		// path extension, if there is one
		String resourcePath = resourcePathForResourceId(id);
		// toHexString treats the hash as unsigned, so a negative hash gives eight hex digits and
		// no minus sign. Paths with equal hash codes and extensions get the same name, and so the
		// same cache entry.
		String resourceName = Integer.toHexString(resourcePath.hashCode());
		// pathExtension gives an empty string when there is none, so no dot is added. For example,
		// "img/logo.gif" gives the hex hash followed by ".gif".
		String extension = NSPathUtilities.pathExtension(resourcePath);
		if(extension.length() > 0) {
			extension = "." + extension;
		}
		return WHD_RESOURCE_PREFIX + resourceName + extension;
	}
	
	public InputStream inputStreamForResourceId(int id) {
		return _resourceManager.inputStreamForResourceNamed(resourcePathForResourceId(id), null, null);
	}
	
	public String contentTypeForResourceId(int id) {
		// Looks up by the generated name, not the path; the name keeps the path's extension.
		return _resourceManager.contentTypeForResourceNamed(nameForResourceId(id));
	}
	
	public synchronized NSData dataForResourceId(int id) {
		String resourceName = nameForResourceId(id);
		NSData data;
		synchronized(EmbeddedResourceRegistry.class) {
			data = (NSData)_resourceDataCache.objectForKey(resourceName);
		}
		if(data == null) {
			byte[] bytes =
				_resourceManager.bytesForResourceNamed(resourcePathForResourceId(id), null, null);
			// A missing resource is cached as empty data. Later calls then return empty NSData
			// instead of null and skip the resource manager.
			data = (bytes == null) ? new NSData() : new NSData(bytes);
			synchronized(EmbeddedResourceRegistry.class) {
				_resourceDataCache.setObjectForKey(data, resourceName);
			}
		}
		
		return data;
	}
	
	/**
	 * Ids restart at 0. The shared data cache is left as it is.
	 */
	public void clear() {
		_resourceDict = new NSMutableDictionary();
		_resourceCount = 0;
	}
	
	public synchronized void clearDataCache() {
		// Replaces the cache for every registry at once.
		synchronized(EmbeddedResourceRegistry.class) {
			_resourceDataCache = new NSMutableDictionary();
		}
		
		// Run the garbage collector after emptying the cache
		System.gc();
	}
	
	public int count() {
		return _resourceCount;
	}
}
