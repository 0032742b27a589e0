package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
Editor component for editing the <CODE>LdapConnection</CODE> EO class.
<P><DL>
<DT><STRONG>Bindings</STRONG></DT>
<DD><SMALL>
<TABLE BORDER COLS="2" WIDTH="100%">
<THEAD>
<TR><TH><STRONG>Binding</STRONG></TH><TH><STRONG>Description</STRONG></TH></TR>
</THEAD>
<TR><TD>ec</TD>
	<TD>The optional binding that indicates the editing context to be used by this component.</TD></TR>
<TR><TD>dialogMessageObject</TD>
	<TD>The object used for displaying dialog messages to the user.</TD></TR>
<TR><TD>isFirstView</TD>
	<TD>[settable] &nbsp; A boolean that, when TRUE, indicates that the component is being displayed for the first time.</TD></TR>
</TABLE>
</SMALL></DD>
</DL>
*/
public class LdapConnectionEditor extends WOComponent 
{
	// ==========================================================================
	// STATIC DATA MEMBERS
	
	protected static Logger _logger = LoggerUtils.getLogger(LdapConnectionEditor.class);
	/**
	Determines whether this component will save changes to only the current editing context or to multiple
	editing contexts (such as the parent of the current editing context in a multi-level editing context
	hierarchy). When TRUE, only the changes in the current editing context will be saved; when FALSE, the
	changes in all parent editing contexts will be saved as well.
	*/
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY					= "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY	= "dialogMessageObject";
	private static final String _IS_FIRST_VIEW_KEY			= "isFirstView";
	
	// ==========================================================================
	// INSTANCE DATA MEMBERS
	
	private WOComponent _drawerComponent;
	
	// ==========================================================================
	// CONSTRUCTOR
	
	public LdapConnectionEditor(WOContext context) {
		super(context);
	}
	
	// ==========================================================================
	// GENERAL-PURPOSE METHODS
	
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	/**
	 * Created once per component instance and reused on later calls.
	 */
	public WOComponent drawerComponent() {
		if (_drawerComponent == null) {
			_drawerComponent = new TestComponent(context());
		}
		return _drawerComponent;
	}
	
	// ==========================================================================
	// AVA METHODS
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The flag is reset to FALSE before the first-view work runs, so the cache reset happens
		// once per first display. The parent must bind isFirstView to a settable value.
		if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW_KEY))) {
			setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			_onFirstView();
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	// ==========================================================================
	// PSEUDO-BINDING ACCESSOR/UTILITY METHODS
	
	private EOEditingContext _ecCache = null;
	
	public EOEditingContext ec() {
		// This runs again after each cache reset. Without an ec binding the session default
		// context is used. Either way it is wrapped in a conflict-resolving context and registered
		// with the session lock manager. The session must implement MultiECLockManager.Session, or
		// the cast throws.
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("LdapConnectionEditor: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
			// Set ec to be an auto-resolving editing context...
			_ecCache = new MDSConflictResolvingEditingContext(_ecCache);
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
		}
		return _ecCache;
	}
	
	DialogMessage _dialogMessageObjectCache = null;
	
	/**
	 * Without a binding, the component creates its own DialogMessage, which only it reads.
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}
	
	// ==========================================================================
	// TABBED-PANEL METHODS
	
	public String selectedTabName;
	public int selectedTabIndex;
	public boolean switchedTabs;
	
	public WOComponent switchedTabsAction() {
		// Only set here; nothing in this class clears it.
		switchedTabs = true;
		return null;
	}
	
	public WOComponent updatePanelLayout() {
		
		return null;
	}
	
	// ==========================================================================
	// UI METHODS
	
	/**
	Saves changes to the editing context; if {@link #_SAVE_CHANGES_TO_CURRENT_EC_ONLY _SAVE_CHANGES_TO_CURRENT_EC_ONLY}
	is <CODE>true</CODE>, then only the changes in the bound-to EC will be saved; otherwise, changes in all the EC
	hierarchy above the bound-to EC will be saved.
	*/
	public WOComponent saveAction() {
		String msg = "";
		try {
			ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				// Saves go from child to parent, so each level's changes reach its parent before
				// the parent saves. The walk stops at the first parent store that is not an
				// editing context, and that store is not saved here.
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("LdapConnectionEditor: " + msg, e);
			// Only this component's context is reverted. Parent contexts saved before the failure
			// keep what they saved. A failing revert is logged, and the message is still shown.
			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("LdapConnectionEditor: "
					+ "An error occurred while attempting to revert editing context after save failure: "
					+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		// Success and failure both go through displayInfoMessage.
		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}
	
	/**
	Reverts the unsaved changes in the editing context.
	*/
	public WOComponent cancelAction() {
		ec().revert();
		return null;
	}
	
	// ==========================================================================
	// PRIVATE METHODS
	
	private void _onFirstView() {
		// Dropping the cache makes the next ec() call re-read the ec binding and build a new
		// wrapper registered with the lock manager.
		_ecCache = null;
	}
	
}
