/*
 * Lists a subscriber's active LDAP connections in a sorted, batched display group and handles
 * creating, editing, saving, cancelling, deleting and syncing them. The editing context, dialog
 * message and preference come from bindings when supplied and fall back to session defaults, and
 * each is cached lazily. appendToResponse clears some caches so each render rereads them. The
 * edit, new and cancel actions set the selected connection, the edit mode and showConfigPanel,
 * while save and delete commit the editing context and report the result through the dialog
 * message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlag;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class LdapConfigListPanel extends WOComponent {
  private static Logger _logger =
    LoggerUtils.getLogger(LdapConfigListPanel.class);

  /*
   * When false, saving also pushes the changes up through every parent
   * editing context.
   */
  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

  /**
   * Binding names read through valueForBinding, because automatic binding synchronisation is
   * turned off.
   */
  private static final String _EC_KEY = "ec";

  private static final String _DIALOG_MESSAGE_OBJECT_KEY =
    "dialogMessageObject";

  private static final String _PREFERENCE_KEY = "aPreference";

  private EOEditingContext _ecCache = null;

  DialogMessage _dialogMessageObjectCache = null;

  private Preference _preference;

  public String selectedTabName;

  public Number selectedTabIndex;

  private boolean _isEditMode;

  public LdapConnection aLdapConnection;
  public boolean showConfigPanel;

  private NSArray _activeLdapConnections = null;

  private WODisplayGroup _listDG = null;

  public LdapConfigListPanel(WOContext context) {
    super(context);
    showConfigPanel = false;
  }

  /**
   * Returning false makes bindings readable only through explicit valueForBinding calls, as the
   * lazy getters below do.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  /**
   * The editing context, connection list and preference are read again for each response. The
   * dialog message and _listDG survive across requests; _listDG is cleared only by performRefresh
   * and cancelCallback.
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    _ecCache = null;
    _activeLdapConnections = null;
    _preference = null;
    super.appendToResponse(aResponse, aContext);
  }

  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }

  /**
   * Cached until the next appendToResponse; a missing binding falls back to the session's default
   * editing context.
   */
  public EOEditingContext ec() {
    if (_ecCache == null) {
      _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
      if (_ecCache == null) {
        _logger.debug("LdapConnectionEditor: No 'ec' binding provided; using session-default editing context.");
        _ecCache = session().defaultEditingContext();
      }
    }
    return _ecCache;
  }

  /**
   * The fallback DialogMessage lasts as long as the component, so messages set by actions are
   * still there at render time.
   */
  public DialogMessage dialogMessageObject() {
    if (_dialogMessageObjectCache == null) {
      _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
      if (_dialogMessageObjectCache == null) {
        _dialogMessageObjectCache = new DialogMessage();
      }
    }
    return _dialogMessageObjectCache;
  }

  public Preference preference() {
    if (_preference == null) {
      _preference = (Preference) valueForBinding(_PREFERENCE_KEY);
      if (_preference == null) {
        // The session is assumed to be this application's Session subclass for the cast to
        // succeed.
        _preference = ((Session) session()).aPreference();
      }
    }
    return _preference;
  }

  public void setIsEditMode(boolean value) {
    this._isEditMode = value;
  }

  public boolean isEditMode() {
    return _isEditMode;
  }

  /**
   * Shown only with two or more active connections; it asks the subscriber on every call instead
   * of using the cached list.
   */
  public boolean showSyncAll() {
    boolean show = false;
    NSArray activeConnections = _subscriber().activeLdapConnections();
    if (activeConnections != null && activeConnections.count() > 1) {
      show = true;
    }
    return show;
  }

  public NSArray activeLdapConnections() {
    if (_activeLdapConnections == null) {
      _activeLdapConnections =
          LdapConnection.activeLdapConnectionsForSubscriber(ec(), _subscriber());
    }
    return _activeLdapConnections;
  }

  /**
   * A value of 1 means new clients get an e-mail; any other value selects the other text. The
   * escaped "\\n" reaches the output as backslash-n characters rather than as a line break.
   */
  public String syncNowConfirmMessage() {
    String message = "";
    if (preference().emailOnAccountCreation().intValue() == 1) {
      message += "An e-mail will be sent to new clients.";
    } else {
      message += "An e-mail will NOT be sent to new clients.";
    }
    message += " Do you wish to continue?";
    message += "\\n\\n(You may change this setting in Preferences&nbsp;&gt; Users&nbsp;&gt; Client&nbsp;Options.)";
    return message;
  }

  /**
   * Built once and kept across requests until performRefresh or cancelCallback clears it, so
   * changes to the list show only after that. It is fetched directly, not through the per-response
   * cache, sorted by displayName ascending, with 20 rows per batch.
   */
  public WODisplayGroup listDG() {
    if (_listDG == null) {
      NSArray activeLdapConnections =
          LdapConnection.activeLdapConnectionsForSubscriber(ec(), _subscriber());
      _listDG = new WODisplayGroup();
      _listDG.setObjectArray(activeLdapConnections);
      _listDG.setSortOrderings(new NSArray(new EOSortOrdering("displayName",
          EOSortOrdering.CompareAscending)));
      _listDG.setNumberOfObjectsPerBatch(20);
    }
    return _listDG;
  }

  /**
   * The flag is ignored; any refresh drops the display group.
   */
  public void performRefresh(RefreshFlag refreshFlag) {
    _logger.debug("Clearing listDG cache...");
    _listDG = null;
  }

  public WOComponent updatePanelLayout() {
    return null;
  }

  public WOComponent saveAction() {
    return saveAction("Changes have been saved.");
  }

  /**
   * Saves the current editing context. When the static flag is false, it also walks up the parent
   * chain, saving each parent editing context and stopping at the first parent store that is not
   * an editing context.
   */
  public WOComponent saveAction(String msg) {
    try {
      ec().saveChanges();
      if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
        EOObjectStore parentObjectStore;
        for (EOEditingContext ec = ec(); (parentObjectStore =
              ec.parentObjectStore()) instanceof EOEditingContext;) {
          ec = (EOEditingContext) parentObjectStore;
          ec.saveChanges();
        }
      }
    } catch (Exception e) {
      // On failure the success text is replaced by the error and all unsaved changes are reverted;
      // a failure to revert is only logged.
      msg = new StringBuffer().append("An error occurred while attempting to save changes: ").append(MDSUtils.beautifiedMessageForThrowable(e)).toString();
      _logger.error(new StringBuffer()
          .append("LdapConnectionEditor: ").append(msg).toString(), e);
      try {
        ec().revert();
      } catch (Exception e2) {
        _logger.error(new StringBuffer()
            .append("LdapConnectionEditor: An error occurred while attempting to revert editing context after save failure: ")
            .append(MDSUtils.beautifiedMessageForThrowable(e2)).toString(), e2);
      }
    }
    // The same info-style message carries either the success text or the error text.
    dialogMessageObject().displayInfoMessage(msg);
    return null;
  }

  public WOComponent cancelAction() {
    ec().revert();
    return null;
  }

  /**
   * Opens an existing connection read-only: it selects the connection, leaves edit mode off and
   * shows the panel.
   */
  public WOComponent edit() {
    listDG().setSelectedObject(this.aLdapConnection);
    setIsEditMode(false);
    showConfigPanel = true;
    return null;
  }

  public WOComponent saveCallback() {
    // need to save form
    saveAction();
    // The panel stays open after saving, even when the save failed and was reverted.
    showConfigPanel = true;
    return null;
  }

  public WOComponent cancelCallback() {
    cancelAction();
    // Dropping the display group also removes a new connection that was inserted into it but never
    // saved.
    _listDG = null;
    showConfigPanel = false;
    return null;
  }

  /**
   * Commits whatever the editing context holds with a delete-specific success message, then hides
   * the panel.
   */
  public WOComponent deleteCallback() {
    saveAction("The LDAP Connection was successfully deleted.");
    showConfigPanel = false;
    return null;
  }

  public WOComponent syncAll() {
    SyncWithLDAP syncPage = (SyncWithLDAP) pageWithName("SyncWithLDAP");
    syncPage.setCallingComponent(this);
    syncPage.setDialogMessage(dialogMessageObject());
    // Passes no connection, and control returns to this component; sync() passes the row's
    // connection and returns to the parent.
    syncPage.setLdapConnection(null);
    return syncPage;
  }

  public WOComponent sync() {
    SyncWithLDAP syncPage = (SyncWithLDAP) pageWithName("SyncWithLDAP");
    syncPage.setCallingComponent(parent());
    syncPage.setDialogMessage(dialogMessageObject());
    syncPage.setLdapConnection(this.aLdapConnection);
    return syncPage;
  }

  /**
   * Inserts a connection with default values into the editing context, appends it to the display
   * group, selects it and opens it in edit mode. Nothing is stored until saveAction runs.
   */
  public WOComponent newLdapConnection() {
    LdapConnection newConnection =
        (LdapConnection) EOUtilities.createAndInsertInstance(ec(), "LdapConnection");

    newConnection.setHost("127.0.0.1");

    // Default to OpenLdap:
    newConnection.setIsActiveDirectory(new Integer(0));

    newConnection.setSchemaId(new Integer(LdapConnection.DEFAULT_SCHEMA));

    // Default = true
    newConnection.setSyncDepartments(new Integer(1));
    // Default = true
    newConnection.setSyncLocations(new Integer(1));
    // Default = true
    newConnection.setSyncRooms(new Integer(1));
    // Default = 3:00AM
    newConnection.setAutoSyncMinuteOfDay(new Integer(180));
    newConnection.setAutoSyncDaysFlags(new Integer(1));
    newConnection.setBaseDN("dc=company,dc=com");
    newConnection.setMgrUserName("");
    newConnection.setMgrPassword("");
    // Default to [389]:
    newConnection.setPort(new Integer(389));

    // Set the relationship
    newConnection.setSubscriber(_subscriber());
    // Both the relationship and the foreign key value are set.
    newConnection.setSubscriberId(_subscriber().id());

    newConnection.setDeleted(new Integer(0));
    newConnection.setUseFullNameAttribute(new Integer(0));
    // Default = false
    newConnection.setUseSsl(new Integer(0));
    newConnection.setAuthenticationAttribute("");
    newConnection.setDetectSchema(new Integer(1));

    newConnection.setIgnoreBlankValues(new Integer(1));

    // Inserting at index count() appends the new connection after all existing rows.
    listDG().insertObjectAtIndex(newConnection, listDG().allObjects().count());
    listDG().setSelectedObject(newConnection);
    setIsEditMode(true);
    showConfigPanel = true;

    return null;
  }

  /**
   * The subscriber comes from the bound preference or, failing that, from the session's
   * preference.
   */
  private Subscriber _subscriber() {
    return preference().subscriber();
  }
}
