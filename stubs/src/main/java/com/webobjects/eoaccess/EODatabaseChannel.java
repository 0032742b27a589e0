/* Stand-in for WebObjects' com.webobjects.eoaccess.EODatabaseChannel: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

/** A channel of a database context, with the adaptor channel it fetches through. */
public class EODatabaseChannel {
	private final EODatabaseContext _databaseContext;
	private final EOAdaptorChannel _adaptorChannel;

	public EODatabaseChannel(EODatabaseContext databaseContext) {
		_databaseContext = databaseContext;
		_adaptorChannel = databaseContext.adaptorContext().createAdaptorChannel();
		databaseContext.registerChannel(this);
	}

	public EOAdaptorChannel adaptorChannel() {
		return _adaptorChannel;
	}

	public boolean isFetchInProgress() {
		return _adaptorChannel.isFetchInProgress();
	}
}
