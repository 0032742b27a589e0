/* Stand-in for WebObjects' com.webobjects.eoaccess.EOAdaptorContext: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/** A connection of an adaptor, with its channels and its transaction. */
public abstract class EOAdaptorContext {
	private final EOAdaptor _adaptor;
	private final NSMutableArray<EOAdaptorChannel> _channels = new NSMutableArray<>();

	public EOAdaptorContext(EOAdaptor adaptor) {
		_adaptor = adaptor;
		adaptor._registerAdaptorContext(this);
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	public NSArray<EOAdaptorChannel> channels() {
		synchronized (_channels) {
			return _channels.immutableClone();
		}
	}

	void _registerAdaptorChannel(EOAdaptorChannel channel) {
		synchronized (_channels) {
			_channels.addObject(channel);
		}
	}

	public boolean hasOpenChannels() {
		for (EOAdaptorChannel channel : channels()) {
			if (channel.isOpen()) {
				return true;
			}
		}
		return false;
	}

	public abstract EOAdaptorChannel createAdaptorChannel();

	public abstract void beginTransaction();

	public abstract void commitTransaction();

	public abstract void rollbackTransaction();

	public abstract boolean hasOpenTransaction();

}
