/*
 * Edits report groups one at a time through a DisplayGroupItemHandler that uses a nested editing
 * context and does not limit saving to the current context. The handler supplies the selected
 * group, editing context, edit mode and next, previous, cancel and save navigation. On first
 * render, the handler is rebuilt, the Group Options tab is selected and edit mode is turned on for
 * a new group. After every save and delete, the session's cached report group array is cleared and
 * the subscriber's refresh flag is updated, so other pages reload the groups.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class ReportGroupEditor extends WOComponent implements	DisplayGroupItemHandler.DeletionProvider {

	protected static Logger		_logger						= LoggerUtils.getLogger(ReportGroupEditor.class);

	private static boolean	_SAVE_CHANGES_TO_CURRENT_EC_ONLY	= false;
	private static boolean	_USE_NESTED_EC	= true;

	private static final String	_EC_KEY							= "ec";
	private static final String	_DIALOG_MESSAGE_OBJECT_KEY		= "dialogMessageObject";
	private static final String	_PREFERENCE_KEY					= "preference";
	private static final String	_IS_FIRST_VIEW_KEY				= "isFirstView";

	public ReportGroupEditor(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// When isFirstView cannot be written back, it never becomes FALSE, so the first-view reset
		// repeats on every render.
		if (_isFirstView()) {
			if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			}
			onFirstView();
		}
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	// DisplayGroupItemHandler.DeletionProvider methods
	public void deleteObject(Object object) {
		// The deletion is saved to the database at once rather than waiting for a later save.
		ReportGroup reportGroup = (ReportGroup) object;
		ec().deleteObject(reportGroup);
		MDSDatabaseUtils.saveChangesToDatabase(ec());
		((Session)session())._reportGroupArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(preference().subscriberId(), false);
	}


	protected void onFirstView() {
		_onFirstView();
	}

	private EOEditingContext	_ec	= null;

	/**
	 * The editing context always comes from the item handler, so it changes whenever the handler
	 * is rebuilt.
	 */
	public EOEditingContext ec() {
		return displayGroupItemHandler().ec();
	}

	DialogMessage	_dialogMessageObjectCache	= null;

	/**
	 * A missing binding falls back to a DialogMessage owned by this component, so error messages
	 * still have somewhere to go. Either choice is cached.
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

	private Preference	_preference;

	/**
	 * Uses the bound preference if there is one, otherwise the session's preference, and caches
	 * the result for this component's lifetime.
	 */
	public Preference preference() {
		if (_preference == null) {
			_preference = (Preference) valueForBinding(_PREFERENCE_KEY);
			if (_preference == null) {
				_preference = ((Session) session()).aPreference();
			}
		}
		return _preference;
	}

	public String	selectedTabName;
	public int		selectedTabIndex;
	public boolean	isSubtabFirstView;

	public WOComponent saveAction() {
		_logger.debug("In ReportGroupEditor.saveAction()...");
		WOComponent nextPage = null;

		String requiredValuesMissingMessage = requiredValuesMissingMessage();
		// When the name is missing, the error is shown and null is returned, which keeps the user
		// on this page with the edits intact.
		if (requiredValuesMissingMessage == null) {
			nextPage = displayGroupItemHandler().save();

			((Session)session())._reportGroupArray = null;
			RefreshFlagHandler.updateRefreshFlagForSubscriberId(preference().subscriberId(), false);
		} else {
			dialogMessageObject().displayErrorMessage(requiredValuesMissingMessage);
		}

		return nextPage;
	}

	public ReportGroup reportGroup() {
		return (ReportGroup) displayGroupItemHandler().selectedObject();
	}

	private DisplayGroupItemHandler	_itemHandler	= null;

	public DisplayGroupItemHandler displayGroupItemHandler() {
		if (_itemHandler == null) {
			_itemHandler = new DisplayGroupItemHandler(this, this, _USE_NESTED_EC, _SAVE_CHANGES_TO_CURRENT_EC_ONLY);
		}
		return _itemHandler;
	}

	public WOComponent nextItem() {
		// Marks the subtab as freshly shown so it resets for the newly selected group.
		isSubtabFirstView = true;
		return displayGroupItemHandler().nextItem();
	}

	public WOComponent prevItem() {
		isSubtabFirstView = true;
		return displayGroupItemHandler().prevItem();
	}

	public WOComponent cancelAction() {
		return displayGroupItemHandler().cancel(reportGroup().isNew());
	}

	protected String requiredValuesMissingMessage() {
		String msg = null;

		if (MDSUtils.isEmptyOrNullString(reportGroup().name())) {
			msg = "You must provide a name for the Report Group.";
		}
		return msg;
	}

	public WOComponent altSaveAction() {
		return saveAction();
	}

	/**
	 * Leaves the editor through cancelAction only when the save showed no error. Otherwise it
	 * returns the save's result.
	 */
	public WOComponent shiftSaveAction() {
		WOComponent nextPage = saveAction();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			nextPage = cancelAction();
		}

		return nextPage;
	}

	public WOComponent altShiftSaveAction() {
		return shiftSaveAction();
	}

	public Boolean editMode() {
		return displayGroupItemHandler().editMode();
	}

	public Report	aReport;
	public TechGroup aTechGroup;
	public LocationGroup aLocationGroup;

	public WOComponent switchTabs() {
		isSubtabFirstView = true;
		return null;
	}

	public WOComponent updateDisplay() {
		return null;
	}

	/**
	 * Anything other than an explicit FALSE, including a missing or null binding, counts as a
	 * first view.
	 */
	private boolean _isFirstView() {
		return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}

	private void _onFirstView() {
		selectedTabName = "Group Options";
		// Dropping the handler forces a new one, so the next call creates it from the current
		// bindings before edit mode is set from whether the group is new.
		_itemHandler = null;
		displayGroupItemHandler().setEditMode(new Boolean(reportGroup().isNew()));
	}
}
