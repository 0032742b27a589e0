package com.bravelin.whd.daemon;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.TranslationDictionary;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Keeps its own editing context locked while the session handles a request and unlocked between
 * requests; _isEcLocked keeps lock and unlock calls paired.
 */
public class Session extends WOSession {

	// DESIGNATED INITIALIZER ----------------------------------------------------

	public Session() {
		/*
		 * Disable undo/redo.
		 */
		this.defaultEditingContext().setUndoManager(null);
	}


	// SLEEP/WAKE/TERMINATE MANAGEMENT -------------------------------------------

	/**
	 * <code>awake</code> is overridden to ensure that the session's editing context is locked.
	 */
	public void awake() {
		if (_defaultEditingContext != null) {
			// The context is created already locked, so the first awake after creation must not
			// lock it a second time.
			if (!this._isEcLocked) {
				_defaultEditingContext.lock();
				this._isEcLocked = true;
			}
		}
	}

	/**
	 * <code>sleep</code> is overridden to ensure that the session's editing context is unlocked.
	 */
	public void sleep() {
		if (_defaultEditingContext != null) {
			// The flag check stops a sleep after terminate, or a repeated sleep, from unlocking an
			// unlocked context.
			if (this._isEcLocked) {
				_defaultEditingContext.unlock();
				this._isEcLocked = false;
			}
		}
	}

	/**
	 * <code>terminate</code> is overridden to ensure that the session's editing context is unlocked.
	 */
	public void terminate() {
		if (_defaultEditingContext != null) {
			if (this._isEcLocked) {
				_defaultEditingContext.unlock();
				this._isEcLocked = false;
			}
		}
		super.terminate();
	}


	// EDITING CONTEXT MANAGEMENT ------------------------------------------------

	/**
	 * <code>_isEcLocked</code> maintains the session's default editing context locked state.
	 */
	private boolean _isEcLocked = false;

	/**
	 * <code>_defaultEditingContext</code> the session's default editing context.
	 */
	private EOEditingContext _defaultEditingContext = null;

	/**
	 * <code>defaultEditingContext</code> returns the session's default editing context.
	 * @return the default editing context
	 */
	public EOEditingContext defaultEditingContext() {
		// Field initializers run before the constructor body, so the constructor's call finds null
		// and creates the context here.
		if (this._defaultEditingContext == null) {
			// make sure we have a valid database connection
			if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
				// This is only printed; the context is still created.
				System.out.println("Invalid database connection...");
			}

			this._defaultEditingContext = new MDSConflictResolvingEditingContext(1);
			this._defaultEditingContext.lock();
			// It is created locked with the flag set, so the next sleep releases it.
			this._isEcLocked = true;
		}
		return _defaultEditingContext;
	}


	// WOTRANSLATION MANAGEMENT ---------------------------------------------------

	/**
	 * <code>_translationDictionary</code> TranslationDictionary instance for translation substitution.
	 */
	private TranslationDictionary _translationDictionary;

	/**
	 * <code>translationDictionary</code> returns the session's _translationDictionary.
	 * @return the current _translationDictionary.
	 */
	public TranslationDictionary translationDictionary() {
		if (this._translationDictionary == null) {
			// Built once and cached for the session until setTranslationDictionary replaces it.
			this._translationDictionary = LocalizationUtils.translationDictionaryForRequest(null);
		}
		return _translationDictionary;
	}

	/**
	 * <code>setTranslationDictionary</code> sets the session's _translationDictionary to a new TranslationDictionary.
	 * @param newDictionary The TranslationDictionary to use.
	 */
	public void setTranslationDictionary(TranslationDictionary newDictionary) {
		this._translationDictionary = newDictionary;
	}

	public NSMutableDictionary translationDict() {
		return this.translationDictionary().dictWithSubstitutions();
	}

}
