package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;

/**
 * Runs a piece of work in an editing context of its own, apart from the caller's context and its
 * pending changes. Nothing is saved implicitly: the client calls saveChanges() itself.
 */
public class TemporaryEditingContext {

	/** The work to run. */
	public interface Client {
		public void executeWithEditingContext(EOEditingContext ec) throws Throwable;
	}

	/**
	 * Runs the client in a new, locked editing context, which is unlocked and disposed of
	 * afterwards; whatever the client throws is passed on.
	 */
	public static void execute(Client client) throws Throwable {
		EOEditingContext ec = new MDSConflictResolvingEditingContext("temporaryEc");
		ec.lock();
		try {
			client.executeWithEditingContext(ec);
		} finally {
			ec.unlock();
			ec.dispose();
		}
	}
}
