/*
 * Web session that owns a single editing context, created on first use and locked at once. awake
 * relocks it, while sleep and terminate unlock it. A flag records whether this session holds the
 * lock, so lock and unlock calls stay paired. The constructor forces the context into existence
 * and turns off its undo manager.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.TranslationDictionary;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Daemon's session.
 **/

public class Session extends WOSession {
  // ---------------------------------------------------------------------
  // Constructors & Deallocation
  // ---------------------------------------------------------------------
  public Session() {
    // Calling the accessor here creates the context and leaves it locked with the flag set, so the
    // first awake does not lock it a second time.
    defaultEditingContext().setUndoManager(null);
  }

  public void awake() {
    if (_defaultEditingContext != null && !_isEcLocked) {
      _defaultEditingContext.lock();
      _isEcLocked = true;
    }
  }

  public void sleep() {
    if (_defaultEditingContext != null && _isEcLocked) {
      _defaultEditingContext.unlock();
      _isEcLocked = false;
    }
  }

  public void terminate() {
    if (_defaultEditingContext != null && _isEcLocked) {
      _defaultEditingContext.unlock();
      _isEcLocked = false;
    }
    super.terminate();
  }

  /**
   * True only while this session holds the context's lock; awake, sleep and terminate test it so
   * that each lock is matched by at most one unlock.
   */
  private boolean _isEcLocked = false;

  // ---------------------------------------------------------------------
  // Accessors
  // ---------------------------------------------------------------------
  private EOEditingContext _defaultEditingContext = null;

  public EOEditingContext defaultEditingContext() {
    if (_defaultEditingContext == null) {
      _defaultEditingContext = new MDSConflictResolvingEditingContext(1);
      _defaultEditingContext.lock();
      _isEcLocked = true;
    }
    return _defaultEditingContext;
  }

  private TranslationDictionary _translationDictionary;

  /**
   * Built once per session from a null request and cached; setTranslationDictionary replaces the
   * cached value, and translationDict reads through this accessor.
   */
  public TranslationDictionary translationDictionary() {
    if (_translationDictionary == null) {
      _translationDictionary = LocalizationUtils
          .translationDictionaryForRequest(null);
    }
    return _translationDictionary;
  }

  public void setTranslationDictionary(TranslationDictionary newDictionary) {
    _translationDictionary = newDictionary;
  }

  public NSMutableDictionary translationDict() {
    return translationDictionary().dictWithSubstitutions();
  }
}
