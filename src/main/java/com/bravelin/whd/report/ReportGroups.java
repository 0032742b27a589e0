package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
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
import com.webobjects.foundation.NSDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Lists the report groups of the current preference's subscriber, 25 per page, and opens an inline
 * editor for new or existing groups.
 */
public class ReportGroups extends WOComponent {

	// ==========================================================================
	// BASE CLASS EXTENSION
	// ==========================================================================

	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	// ........................................................................................................
	// .................. CLASS LOGGING and EDITING
	// CONTEXT MANAGEMENT STRATEGIES
	// ........................................................................................................
	protected static Logger _logger = LoggerUtils.getLogger(ReportGroups.class);

	/**
	 * Private class variable controlling the flag defining the strategy to use
	 * within saveAction() for invoking saveChanges() on the appropriate editing
	 * contexts in the hierarchy. If NO, will also save the changes to each
	 * parent editing context in the hierarchy. If YES, will simply call
	 * saveChanges() on the current ec.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	/**
	 * Private class variable controlling the flag defining the strategy to use
	 * within -ec() for selecting newly created ec instances. If YES, will use
	 * builtin nested ecs. If NO, will check for the inherited 'ec' binding, and
	 * if present will use it; if not, will directly use the default ec.
	 */
	private static boolean _USE_NESTED_EC = false;

	/**
	 * Binding key for the Editing Context.
	 */
	private static final String _EC_KEY = "ec";
	/**
	 * Binding key for the dialog-message object. Requires a DialogMessage.
	 */
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	/**
	 * Binding key for the 'first view' flag. Requires a boolean. Defaults to
	 * YES.
	 */
	private static final String _IS_FIRST_VIEW_KEY = "isFirstView";

	/**
	 * Binding key for the Preference instance. Requires a Preference instance.
	 */
	private static final String _PREFERENCE_KEY = "preference";

	public ReportGroups(WOContext context) {
		super(context);

	}

	/**
	 * Disables automatic synchronization of variables with bindings; binding
	 * values are read explicitly through the accessors.
	 *
	 * @return YES to enable bindings synch, NO to disable it.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/**
	 * Called before the component is rendered.
	 *
	 * @param aResponse
	 *            the in-progress WOResponse
	 * @param aContext
	 *            the current WOContext
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

		if (_isFirstView()) {
			if (canSetValueForBinding(_IS_FIRST_VIEW_KEY))
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			_onFirstView();
		}

		rowColorGenerator.reset();

		// reset the DG so it is refetched on the next access, keeping the
		// current batch index -> only if not editing any reportGroup
		if (!showReportGroupEditor) {
			if (_listDG != null) {
				// The batch index is saved before the display group is discarded so the new one
				// reopens the same page.
				_currentBatchIndex = _listDG.currentBatchIndex();
				_listDG = null;
			}
		}

		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Called at the beginning of each request.
	 *
	 * @param aRequest
	 *            the in-progress WORequest
	 * @param aContext
	 *            the current WOContext
	 */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	// ========================================================================
	// ACCESSORS
	// ========================================================================

	// ------------------------------------------------------------------------
	// Binding Accessors
	// ------------------------------------------------------------------------

	private EOEditingContext _ec = null;

	/**
	 * Accessor for the Editing Context. The editing context is first retrieved
	 * from the 'ec' binding. If the latter does not exist, will resort to the
	 * session default editing context. For nested editing context strategies,
	 * uses the inherited 'ec' binding as the parent editing context.
	 *
	 */
	public EOEditingContext ec() {

		// Cached; _onFirstView clears only this cache in this component.
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ec == null) {
				_logger.debug("ReportGroups: No 'ec' binding provided; using session-default editing context.");
				_ec = session().defaultEditingContext();
			}
			if (_USE_NESTED_EC) {
				_ec = new MDSConflictResolvingEditingContext(_ec);
				((MultiECLockManager.Session) session()).ecLockManager().registerEditingContext(_ec);
			}
		}
		return _ec;
	}

	/** cache for [self dialogMessageObject] accessor */
	DialogMessage _dialogMessageObjectCache = null;

	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}

	private Preference _preference;

	public Preference preference() {
		// Falls back to the session's aPreference when unbound; the session must then be this
		// application's Session.
		if (_preference == null) {
			_preference = (Preference) valueForBinding(_PREFERENCE_KEY);
			if (_preference == null) {
				_preference = ((Session) session()).aPreference();
			}
		}
		return _preference;
	}

	// ------------------------------------------------------------------------
	// Computed Accessors
	// ------------------------------------------------------------------------

	private WODisplayGroup _listDG = null;

	public WODisplayGroup listDG() {

		if (_listDG == null) {

			_logger.debug("Refetching ReportGroups.listDG()...");

			// Scoped to the subscriber of the current preference, the same id newAction stamps on
			// new groups.
			NSDictionary bindings = new NSDictionary(_subscriber().id(), "subscriberId");
			NSArray objects = EOUtilities.objectsWithFetchSpecificationAndBindings(
					ec(), "ReportGroup",
					"ReportGroups", bindings);

			Enumeration objEnum = objects.objectEnumerator();
			// Each group's 'reports' relationship is refreshed on every fetch, one call per group.
			while (objEnum.hasMoreElements()) {
				MDSDatabaseUtils.refreshToManyRelationship((ReportGroup) objEnum
						.nextElement(), "reports");
			}
			_listDG = new WODisplayGroup();
			_listDG.setObjectArray(objects);
			// Sorted by name ignoring case, 25 rows per batch. The batch index is 1-based;
			// _currentBatchIndex starts at 1, the first page.
			_listDG.setSortOrderings(new NSArray(new EOSortOrdering(
					"name", EOSortOrdering.CompareCaseInsensitiveAscending)));
			_listDG.setNumberOfObjectsPerBatch(25);
			_listDG.setCurrentBatchIndex(_currentBatchIndex);

		}
		return _listDG;
	}

	public boolean editMode;
	public ReportGroup aReportGroup;
	public Report aReport;
	public boolean showReportGroupEditor;

	// ========================================================================
	// ACTIONS
	// ========================================================================

	public WOComponent saveAction() {

		// save changes using the inherent strategy
		String msg = "";
		try {
			// _SAVE_CHANGES_TO_CURRENT_EC_ONLY is true, so only this context is saved and the
			// parent chain below is skipped.
			ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				/*
				 * Force saving to the persistence store: explicitly loop
				 * through the ec parentStore chain and force the save.
				 */
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext) parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ReportGroups: " + msg, e);
			// revert editing context after error to reset its state to
			// pre-transaction state
			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("ReportGroups: "
						+ "An error occurred while attempting to revert "
						+ "editing context after save failure: "
						+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}

	public WOComponent cancelAction() {
		ec().revert();
		return null;
	}

	public WOComponent cancelReportGroupEditing() {
		// Reverting discards a group inserted by newAction. With the editor flag cleared, the next
		// render also drops listDG, so the list no longer holds that group.
		ec().revert();
		showReportGroupEditor = false;
		return null;
	}
	
	public WOComponent deleteCallbackAction() {
		// Closing the editor lets the next render discard listDG, so the list is fetched again.
		showReportGroupEditor = false;
		return null;
		
	}

	public WOComponent editAction() {
		// The selected object is the group handed to the editor; isFirstEditorView is raised on
		// every edit or new.
		listDG().setSelectedObject(aReportGroup);
		isFirstEditorView = true;
		showReportGroupEditor = true;
		editMode = true;
		return null;
	}

	public WOComponent newAction() {

		// create the new object and insert it into the ec
		ReportGroup reportGroup = (ReportGroup) EOUtilities.createAndInsertInstance(
				ec(), "ReportGroup");
		// Both the relationship and the raw subscriberId are set, because the 'ReportGroups' fetch
		// filters on subscriberId.
		reportGroup.setSubscriber(_subscriber());
		reportGroup.setSubscriberId(_subscriber().id());
		// Appended at the end (index = current count) and selected. Since the editor is now shown,
		// appendToResponse keeps this display group, so the unsaved group stays listed.
		listDG().insertObjectAtIndex(reportGroup, listDG().allObjects().count());
		listDG().setSelectedObject(reportGroup);

		isFirstEditorView = true;
		showReportGroupEditor = true;
		editMode = true;

		return null;
	}

	private Subscriber _subscriber() {
		return preference().subscriber();
	}

	// ========================================================================
	// PRIVATE
	// ========================================================================

	private boolean _isFirstView() {
		// Anything but an explicit FALSE, including an unbound null, counts as a first view.
		return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}

	public boolean isFirstEditorView;

	private void _onFirstView() {
		// Only the editing context is reset here; the preference and the display group keep their
		// caches.
		_ec = null;
	}

	private int _currentBatchIndex = 1;

}
