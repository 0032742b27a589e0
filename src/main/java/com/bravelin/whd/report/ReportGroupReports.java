package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Lists the reports of one report group and lets the user attach reports of the same subscriber
 * that have no group yet, or detach them.
 */
public class ReportGroupReports extends WOComponent {

	// ==========================================================================
	// BASE CLASS EXTENSION
	// ==========================================================================

	/**
	 * Logger for this component.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(ReportGroupReports.class);
	// ........................................................................................................
	// .................. CLASS LOGGING and EDITING
	// CONTEXT MANAGEMENT STRATEGIES
	// ........................................................................................................

	/**
	 * Private class variable controlling the flag defining the strategy to use
	 * within the save actions for invoking saveChanges() on the appropriate
	 * editing contexts in the hierarchy. If NO, will use
	 * MDSDatabaseUtils.saveChangesToDatabase(), which will save the changes to
	 * the whole ec hierarchy. If YES, will simply call saveChanges() on the
	 * current ec.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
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
	 * Binding key for the ReportGroup to edit. Requires a ReportGroup instance.
	 */
	private static final String _REPORT_GROUP_KEY = "reportGroup";

	public ReportGroupReports(WOContext context) {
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

		// An unbound isFirstView counts as a first view; the cached editing context, group and
		// report list are then dropped so a newly bound group is read again.
		if (_isFirstView()) {
			// The flag is only written back when the binding is settable; otherwise every render
			// is a first view and the caches are cleared each time.
			if (canSetValueForBinding(_IS_FIRST_VIEW_KEY))
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			_onFirstView();
		}

		// Restarts row colouring on every render so the rows do not carry on the sequence from the
		// previous page.
		rowColorGenerator.reset();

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

	// ........................................................................................................
	// .................. ACCESSORS
	// ........................................................................................................

	// ............................................................
	// Binding Accessors
	// ............................................................

	private EOEditingContext _ec = null;

	/**
	 * Accessor for the Editing Context. The editing context is first retrieved
	 * from the 'ec' binding. If the latter does not exist, will resort to the
	 * session default editing context. For nested editing context strategies,
	 * uses the inherited 'ec' binding as the parent editing context.
	 *
	 * @return Returns the current editing context (or one nested from it, in
	 *         nested editing context strategies).
	 */
	public EOEditingContext ec() {

		// Resolved once and cached until _onFirstView clears it; a bound 'ec' takes precedence
		// over the session default.
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ec == null) {
				_logger.debug("ReportGroupEditor: No 'ec' binding provided; using session-default editing context.");
				_ec = session().defaultEditingContext();
			}
			// With nesting on, the session must be a MultiECLockManager.Session or the cast throws
			// ClassCastException.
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
		// When unbound, a local DialogMessage is created and kept for the component's lifetime;
		// _onFirstView does not clear it.
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}

	private ReportGroup _reportGroup;

	public ReportGroup reportGroup() {
		// Cached until the next first view; stays null while the binding is unset.
		if (_reportGroup == null) {
			_reportGroup = (ReportGroup) valueForBinding(_REPORT_GROUP_KEY);
		}
		return _reportGroup;
	}

	public Report aReport;
	public Report aReportToAdd;
	
	// ............................................................
	// Computed Accessors
	// ............................................................

	public boolean showEditor;
	public NSMutableArray selectedReports;

	private NSArray _filteredReports;

	/**
	 * Reports of the group's subscriber that are not yet assigned to any
	 * report group.
	 */
	public NSArray filteredReports() {

		// Lists only reports of the group's subscriber whose reportGroup is null. The list is
		// cached; addReport and deleteReport clear it so it is fetched again.
		if (_filteredReports == null) {
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(reportGroup().subscriberId(), "subscriberId");
			// NSDictionary cannot hold a Java null, so NullValue is what binds the reportGroup
			// qualifier to "no group".
			bindings.setObjectForKey(NSKeyValueCoding.NullValue,"reportGroup");
			_filteredReports = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), 
					"Report", "Reports", bindings);
		}

		return _filteredReports;
	}

	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	// ........................................................................................................
	// .................. ACTIONS
	// ........................................................................................................

	public WOComponent saveAction() {

		// assign the selected reports to the report group
		Enumeration enumerator = selectedReports.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Report aReportToAdd = (Report) enumerator.nextElement();
			// Both sides are set so the group's reports and each report's reportGroup agree before
			// the save.
			aReportToAdd.addObjectToBothSidesOfRelationshipWithKey(reportGroup(), "reportGroup");
		}
		
		// save changes using the inherent strategy
		String msg = "";
		try {
			if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				ec().saveChanges();
			} else {
				MDSDatabaseUtils.saveChangesToDatabase(ec());
			}
			// The editor closes only on success; after a failure it stays open and the revert
			// below discards the assignments made above.
			showEditor = false;
			msg = "Changes have been saved.";
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ReportGroupEditor: " + msg, e);
			// revert editing context after error to reset its state to
			// pre-transaction state
			try {
				ec().revert();
			} catch (Exception e2) {
				// A failed revert is only logged, so the user still sees the original save error.
				_logger.error("ReportGroupEditor: "
						+ "An error occurred while attempting to revert "
						+ "editing context after save failure: "
						+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}

		}

		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}

	public WOComponent cancelAction() {
		// Reverts the whole context, which may be the parent's shared one when 'ec' is bound.
		ec().revert();
		return null;
	}

	public WOComponent addReport() {
		showEditor = true;
		// Forces a new fetch so reports assigned since the last fetch are left out of the picker.
		_filteredReports = null;
		selectedReports = new NSMutableArray();
		return null;
	}
	public WOComponent deleteReport() {
		try {
			// The detach is saved at once; no separate save action is needed.
			aReport.removeObjectFromBothSidesOfRelationshipWithKey(reportGroup(), "reportGroup");
			if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				ec().saveChanges();
			} else {
				MDSDatabaseUtils.saveChangesToDatabase(ec());
			}
		} catch (Exception ex) {
			_logger.error("Error while deleting problem type: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		// Fetch again so the detached report shows up among the unassigned ones.
		_filteredReports = null;
		return null;
	}
	
	public WOComponent cancelAdd() {
		showEditor = false;
		return null;
	}

	// ========================================================================
	// PRIVATE
	// ========================================================================

	private boolean _isFirstView() {
		// Anything but an explicit FALSE, including an unbound null, counts as a first view.
		return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}

	private void _onFirstView() {
		_ec = null;
		_reportGroup = null;
		_filteredReports = null;
	}
}
