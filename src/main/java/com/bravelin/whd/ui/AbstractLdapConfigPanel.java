/*
 * Edits LDAP connection records through a DisplayGroupItemHandler, which provides selection,
 * navigation, save, cancel and the dialog message area, while this component serves as the
 * handler's deletion provider. Deleting a connection flags the connection and, through a bulk
 * update, every client row that points at it. It also drops the session's cached connection list
 * and updates the subscriber's refresh flag. Saving first checks the required attributes, then
 * saves and tests the connection, and switches back to edit mode if the test fails. A
 * "switchedTabs" binding is reset to false after each render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class AbstractLdapConfigPanel extends WOComponent implements DisplayGroupItemHandler.DeletionProvider {

// STATIC ATTRIBUTES
    protected static Logger _logger = LoggerUtils.getLogger(AbstractLdapConfigPanel.class);
    /**
     * Passed as the last constructor argument of DisplayGroupItemHandler in
     * displayGroupItemHandler().
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static String _SWITCHED_TABS_KEY = "switchedTabs";

// CONSTRUCTORS
    public AbstractLdapConfigPanel(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

// REQUEST-PROCESSING

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The handler's caches are cleared before rendering, and the switchedTabs binding is set
        // to false only after super renders, so switchedTabs() reads true for just the one render
        // that follows a tab switch.
        displayGroupItemHandler().clearCaches();
        super.appendToResponse(aResponse, aContext);
        if (canSetValueForBinding(_SWITCHED_TABS_KEY)) {
            setValueForBinding(Boolean.FALSE, _SWITCHED_TABS_KEY);
        }
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

// HANDLE DELETION
    public void deleteObject(Object object) {
        // The handler passes the selected object; anything other than an LdapConnection fails with
        // ClassCastException.
        LdapConnection aLdapConnection = (LdapConnection)object;
        // Set "deleted" on the connection and its clients,
        // ...and mark the Subscriber for refresh of credentials.
        // First, set "deleted" flag on ldapConnection and commit change to database.
        aLdapConnection.setDeleted(new Integer(1));
        // The connection's deleted flag is saved before the bulk update, so it is already
        // committed if the Client update fails.
        aLdapConnection.editingContext().saveChanges();
        // Then set deleted=true for all clients of ldapConnection at once.
        int updateCount = MDSDatabaseUtils.updateQualifiedRowsWithBindings("Client",
                                                                           EOQualifier.qualifierWithQualifierFormat("ldapConnectionId = %@",
                                                                                                                    new NSArray(MDSDatabaseUtils.primaryKeyForObject(aLdapConnection))),
                                                                           new NSDictionary(new Integer(1), "deleted"));
        _logger.info("Marked " + updateCount + " clients of LDAP connection " + aLdapConnection.displayName() + " deleted.");
        ((Session)session())._ldapConnectionArray = null;  // force reload next time
        RefreshFlagHandler.updateRefreshFlagForSubscriberId(aLdapConnection.subscriber().id(), false);
    }

// ACCESSORS
    public DialogMessage dialogMessageObject() {
        return displayGroupItemHandler().dialogMessageObject();
    }

    public boolean switchedTabs() {
        // Only an explicit Boolean.TRUE counts; a null, unbound or non-Boolean value gives false.
        return Boolean.TRUE.equals(valueForBinding(_SWITCHED_TABS_KEY));
    }

    // returns the currently selected LDAP connection
    public LdapConnection ldapConnection() {
        // This is whatever the handler currently has selected, so it may be null when nothing is
        // selected.
        return (LdapConnection)displayGroupItemHandler().selectedObject();
    }

    private DisplayGroupItemHandler _itemHandler = null;
    /**
     * Created once per component instance and reused; this component is passed both as the owning
     * component and as the DeletionProvider that receives deleteObject.
     */
    public DisplayGroupItemHandler displayGroupItemHandler() {
        if (_itemHandler == null) {
            _itemHandler = new DisplayGroupItemHandler(this, this, false, _SAVE_CHANGES_TO_CURRENT_EC_ONLY);
        }
        return _itemHandler;
    }

    public WOComponent nextItem() {
        return displayGroupItemHandler().nextItem();
    }
    public WOComponent prevItem() {
        return displayGroupItemHandler().prevItem();
    }
    public WOComponent cancelAction() {
        return displayGroupItemHandler().cancel();
    }
    public String deleteButtonWarningMsg() {
        return "Deleting this LDAP Connection will cause all its client records to be deleted as well. Are you sure you want to continue?";
    }

    // Saves, then tests the connection; on failure shows the error and returns to edit mode.
    public WOComponent saveAction() {
        WOComponent nextPage = null;

        boolean requiredValuesMissing = false;
        try {
            ldapConnection().verifyRequiredAttributesProvided();
        } catch (MDSLdapClient.MDSLdapSchemaException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            requiredValuesMissing = true;
        }
        if (!requiredValuesMissing) {
            nextPage = displayGroupItemHandler().save();
            try {
                ldapConnection().assertConnection();
            } catch(Exception e) {
                dialogMessageObject().displayErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
                displayGroupItemHandler().setEditMode(Boolean.TRUE);  // force back into editMode
            }
        }

        return nextPage;
    }

}
