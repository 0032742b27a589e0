/*
 * Copies one problem type's settings, taken from the aProblemType binding, onto its children. When
 * copyType is 1 the copy reaches every descendant; otherwise it reaches direct children only. All
 * edits are made in one editing context and saved with a single saveChanges. The context comes
 * from the "ec" binding or else the session default, and is optionally wrapped in a nested
 * conflict-resolving context. On failure an error goes to a DialogMessage and the page stays. On
 * success three cached arrays on the session are dropped and a success message is shown. The first
 * render, detected through the isFirstView binding, drops the cached editing context so ec()
 * resolves it again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * This component performs the 'Copy Settings to All Children' function.  It recursively copies 
 * the settings of the "aProblemType" binding to all the children of that problem type.
 */
public class ProblemSettingsCopy extends WOComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(ProblemSettingsCopy.class);

    //--------------------------------------------------------------------------------

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	//--------------------------------------------------------------------------------

	// Change this to true to use a nested, conflict-resolving editing context.

	private static boolean _USE_NESTED_EC = false;

	//--------------------------------------------------------------------------------

    public Integer copyType = new Integer(1);

    /**
     * Names of the bindings this component reads or writes.
     */
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
	private static final String _PROBLEM_TYPE_KEY = "aProblemType";

    //--------------------------------------------------------------------------------

    public ProblemSettingsCopy(WOContext context)
    {
        super(context);
    }

    //--------------------------------------------------------------------------------

    public boolean synchronizesVariablesWithBindings()
    {
        // False means bindings are never pushed into fields automatically, and every access goes
        // through valueForBinding.
        return false;
    }

    //--------------------------------------------------------------------------------

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // When isFirstView is unbound, valueForBinding yields null, which counts as a first view,
        // so the editing context cache is dropped on every render.
        if (_isFirstView())
        {
            // The flag is written back only when the parent can accept it, so an unbound or
            // constant binding is not written.
            if (canSetValueForBinding(_IS_FIRST_VIEW_KEY))
                setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
            
            // Clearing _ec makes the next ec() call resolve the binding again.
            _onFirstView();
        }
        
        super.appendToResponse(aResponse, aContext);
    }

    //--------------------------------------------------------------------------------

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    //--------------------------------------------------------------------------------

    public ProblemType aProblemType()
    {
        // Read afresh on each call with no cache, so copySettingsToChild asks the binding again
        // for every field it copies.
        return (ProblemType)valueForBinding(_PROBLEM_TYPE_KEY);
    }

    //--------------------------------------------------------------------------------

    private EOEditingContext _ec = null;

    public EOEditingContext ec()
    {
        if (_ec == null)
        {
            // The resolved context is cached until _onFirstView clears it.
            _ec = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ec == null)
            {
                _logger.debug("ProblemSettingsCopy: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ec = session().defaultEditingContext();
            }

            if (_USE_NESTED_EC)
            {
                // Runs only when _USE_NESTED_EC is true. The context from the binding or session
                // becomes the parent of the new one, and the new one is registered with the
                // session's lock manager, which needs a Session implementing
                // MultiECLockManager.Session.
                _ec = new MDSConflictResolvingEditingContext(_ec);
                ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
            }
        }
        return _ec;
    }

    //--------------------------------------------------------------------------------

    DialogMessage _dialogMessageObjectCache = null;

    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null)
        {
            // When nothing is bound, a fresh DialogMessage is used, so messages still have an
            // object to go to.
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }

    //--------------------------------------------------------------------------------

    public WOComponent copySettings()
    {
		// Only direct children are visited here, and copySettingsToChild decides whether to go
		// deeper.
		if (aProblemType().hasChildren())
		{
		    Enumeration childEnum = aProblemType().sortedChildren().objectEnumerator();
		    while (childEnum.hasMoreElements())
		    {
				ProblemType childType = (ProblemType)childEnum.nextElement();
				
				copySettingsToChild(childType);
		    }
		}

		try
		{
			// One save covers every child that was changed, so the edits are stored together or
			// fail together.
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			// The exception's text is appended to the message, and returning null keeps the user
			// on the page.
			dialogMessageObject().displayErrorMessage("There was a problem copying the settings: " + ex);
			return null;
		}

		// flush the session's cached problem type arrays
		((Session)session())._problemTypeArrayForCurrentTech = null;	// flush
		((Session)session())._allProblemTypeArray = null;				// flush
		((Session)session())._allFAQCategoriesArray = null;				// flush

		// Reached only after a successful save, so the three session caches above are dropped only
		// when the copy was stored.
		dialogMessageObject().displayInfoMessage("Settings copied to children successfully.");

		return null;
    }

    //--------------------------------------------------------------------------------

    public void copySettingsToChild(ProblemType childType)
    {
		// copy all the settings to all the children
		childType.setTechgroup(aProblemType().techgroup());
		childType.setPriorityType(aProblemType().priorityType());
		childType.setDescriptionRequired(aProblemType().descriptionRequired());
		childType.setDefaultText(aProblemType().defaultText());
		childType.setShowClient(aProblemType().showClient());
		childType.setModelRequired(aProblemType().modelRequired());

		// now take care of the location/department settings
		childType.setSpecificLocations(aProblemType().specificLocations());
		// The location list is copied only when the child now uses specific locations, that is
		// when the copied flag equals Integer 1. The clone gives the child its own array. With any
		// other value, the child's existing locations are left as they were.
		if (new Integer(1).equals(childType.specificLocations()))
		    childType.setLocations(aProblemType().locations().mutableClone());

		childType.setSpecificDepartments(aProblemType().specificDepartments());
		// Same rule as locations: departments are cloned only when specificDepartments equals
		// Integer 1.
		if (new Integer(1).equals(childType.specificDepartments()))
		    childType.setDepartments(aProblemType().departments().mutableClone());

		childType.setSpecificCustomFields(aProblemType().specificCustomFields());
		// Unlike locations and departments, no mutableClone is made here; the source's array is
		// passed to the setter as returned.
		if (new Integer(1).equals(childType.specificCustomFields()))
		    childType.setCustomFieldDefinitions(aProblemType().customFieldDefinitions());

		childType.setClient(aProblemType().client());
		childType.setHideFromFaqs(aProblemType().hideFromFaqs());
		childType.setAttachmentsEnabled(aProblemType().attachmentsEnabled());
		childType.setSurvey(aProblemType().survey());

		// if set, recursively call method
		if (new Integer(1).equals(copyType) && childType.hasChildren())
		{
		    // Reached only when copyType is 1. Each grandchild and deeper descendant receives
		    // aProblemType's settings directly, not its own parent's. With copyType 2, children
		    // are changed but grandchildren are not.
		    Enumeration childEnum = childType.sortedChildren().objectEnumerator();
		    while (childEnum.hasMoreElements())
		    {
				ProblemType problemType = (ProblemType)childEnum.nextElement();
				
				copySettingsToChild(problemType);
		    }
		}
    }

    //--------------------------------------------------------------------------------

    private boolean _isFirstView()
    {
        // Only an explicit Boolean.FALSE means "not first view"; null and TRUE both return true.
        return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
    }

    //--------------------------------------------------------------------------------

    private void _onFirstView()
    {
        // Dropping the cached context here makes ec() pick up the current "ec" binding, or the
        // session default, on this render.
        _ec = null;
    }

    //--------------------------------------------------------------------------------
}
