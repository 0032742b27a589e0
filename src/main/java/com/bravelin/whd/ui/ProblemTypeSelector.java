/*
 * Presents a problem type as a chain of dropdowns: one parent popup for each level of the selected
 * type's hierarchy, plus a child popup listing what can be chosen under the selected parent.
 * appendToResponse resets per-render state, reads the option bindings, and seeds the selected
 * parent from the selectedProblemType binding. parentPopupName hands out the names ParentPopup0,
 * ParentPopup1, and so on in call order, and takeValuesFromRequest reads form values under those
 * same names. Each form value is an index into the sibling list for the matching hierarchy entry,
 * or into the child list for ChildPopup. The chosen type is written back to the
 * selectedProblemType binding. Lists are filtered by client interface, locked state, reporting
 * client, location, department and FAQ search.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * This component displays a selection dropdown for the problem types of the Helpdesk.  Two dropdowns
 * are actually created, one for the "parent" problem type and one for the point at which the user
 * clicks.  This is so that if the user clicks on a category that has child problem types, that category
 * will drop down and show it's sub-points.
 * 
 * @binding selectedProblemType	expects an instance of com.bravelin.whd.ProblemType (optional)
 * @binding highlightSubtype	expects an instance of java.lang.Boolean (optional)
 * @binding clientForFilteringProblemTypes	expects an instance of com.bravelin.whd.Client (optional)
 * @binding location	expects an instance of com.bravelin.whd.Location (optional)
 * @binding department	expects an instance of com.bravelin.whd.Department (optional)
 * @binding isClientInterface	expects an instance of java.lang.Boolean (optional)
 * @binding restrictSize	expects an instance of java.lang.Boolean (optional)
 * @binding hideLockedProblemTypes	expects an instance of java.lang.Boolean (optional)
 * @binding isFaqSearch	expects an instance of java.lang.Boolean (optional)
 * 
 * @see ProblemTypeSelectorSingleString
 */
public class ProblemTypeSelector extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(ProblemTypeSelector.class);

    //----------------------------------------------------------------------------------------------------

    public final String PARENT_POPUP_NAME = "ParentPopup";
    /**
     * Form key of the single popup that lists the children of the selected parent.
     */
    public final String CHILD_POPUP_NAME = "ChildPopup";

    //----------------------------------------------------------------------------------------------------

    public NSMutableArray problemTypeLists;
    /**
     * Cleared directly at each render, because setSelectedParentType ignores null and could not
     * clear the parent.
     */
    private ProblemType _selectedProblemType;
    private ProblemType _selectedParentType;
    public String errorMessage;
    public boolean highlightSubtype = false;
    public Client clientReporter;
    public boolean isClientInterface = false;
    public boolean restrictSize = false;
    public boolean hideLockedProblemTypes;
    public boolean isFaqSearch = false;
    protected NSArray problemTypeHeirarchy;
    private int parentPopupNameNumber = 0;	// this is reset in appendToResponse()
    public ProblemType aProblemType;
    public boolean isSearchPage = false;

    //----------------------------------------------------------------------------------------------------

    public ProblemTypeSelector(WOContext context)
    {
        super(context);
    }

    //----------------------------------------------------------------------------------------------------

    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
		// Cleared before the bindings are read, so a selection from an earlier request does not
		// survive when the binding is now null.
		_selectedParentType = null;			// cleared on every appendToResponse()
		_selectedProblemType = null;		// ditto
		parentPopupNameNumber = 0;			// resets the number of the name of each popup

        // A missing binding resets the flag to false. The other flags below keep their earlier
        // value when their binding is absent.
        if (valueForBinding("hideLockedProblemTypes") != null)
		    hideLockedProblemTypes = ((Boolean)valueForBinding("hideLockedProblemTypes")).booleanValue();
		else
		    hideLockedProblemTypes = false;
		
		// The bound type becomes the selected parent, not the selected problem type, so the child
		// popup lists that type's children.
		if (valueForBinding("selectedProblemType") != null)
		    setSelectedParentType((ProblemType)valueForBinding("selectedProblemType"));
		
		if (valueForBinding("highlightSubtype") != null)
		{
		    highlightSubtype = ((Boolean)valueForBinding("highlightSubtype")).booleanValue();
		}
	
		// Null when unbound, which turns off all client-based filtering below.
		clientReporter = (Client)valueForBinding("clientForFilteringProblemTypes");
		
		if (valueForBinding("isClientInterface") != null)
		{
		    isClientInterface = ((Boolean)valueForBinding("isClientInterface")).booleanValue();
		}
		
		if (valueForBinding("restrictSize") != null)
		{
		    restrictSize = ((Boolean)valueForBinding("restrictSize")).booleanValue();
		}
		
		if (valueForBinding("isSearchPage") != null)
		{
		    isSearchPage = ((Boolean)valueForBinding("isSearchPage")).booleanValue();
		}

        super.appendToResponse(aResponse, aContext);
    }

    //----------------------------------------------------------------------------------------------------

    private String _problemTypeArrayToString(NSArray array)
    {
    	// Builds a space-separated list of names for log output: types named A and B give "{ A B
    	// }", and null gives "{}".
    	if (array == null)
    		return "{}";
    	
    	String str = "{";
    	for (int i = 0; i < array.count(); i ++)
    		str += " " + ((ProblemType)array.objectAtIndex(i)).problemTypeName();
    	str += " }";
    	
    	return str;
    }
    
    //----------------------------------------------------------------------------------------------------

    /**
     *	Reads the parent popups and the child popup from the submitted form
     *	and pushes the resulting selection to the 'selectedProblemType' binding.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
    	boolean parentTypeChanged = false;
    	// A snapshot taken before the loop, so popups are matched to the hierarchy they were
    	// rendered from even after the setters below change the selection.
    	NSArray currentProblemTypeHeirarchy = problemTypeHeirarchy();
    	
        int popupNumber = 0;
        String popupName = PARENT_POPUP_NAME + popupNumber;
        String formValue;

        ProblemType problemTypeFromForm = null;
        ProblemType problemTypeFromPreviousFormValue = null;

		// Reading stops at the first popup name missing from the form.
		while ( (formValue = aRequest.stringFormValueForKey(popupName)) != null)
		{
		    try
		    {
				int popupSelectionNumber = Integer.parseInt(formValue);
				
				// Entry popupNumber of the hierarchy selects the list shown in that popup: the
				// children of its parent, or the top-level types for a root.
				ProblemType aParentProblemType = (ProblemType)currentProblemTypeHeirarchy.objectAtIndex(popupNumber);
				NSArray popup = _problemTypeListForProblemType(aParentProblemType);
					
				problemTypeFromForm = (ProblemType)popup.objectAtIndex(popupSelectionNumber);
				
				// A choice that is not already in the hierarchy means this popup was changed. The
				// selection is cleared, the choice becomes the new parent, and later popups are
				// ignored because they describe the old branch. For example, with hierarchy
				// [Hardware, Printer], changing popup 0 to Software makes Software the parent and
				// stops the loop.
				if (currentProblemTypeHeirarchy.count() > 0 && !MDSUtils.eoArrayContainsEo(currentProblemTypeHeirarchy, problemTypeFromForm))
				{
					setSelectedProblemType(null);
					setSelectedParentType(problemTypeFromForm);
					parentTypeChanged = true;
					
					break;
				}
		    }
		    catch (NumberFormatException e)
		    {
		    	// A value that is not a number falls back to the type chosen in the previous
		    	// popup. This bypasses the null guard, so on popup 0 the parent becomes null and
		    	// the top-level list is shown. The loop then goes on to the next popup.
		    	_selectedParentType = problemTypeFromPreviousFormValue;
		    	parentTypeChanged = true;
		    }
		    catch (Exception e)
		    {
		    	// Any other failure, such as an index that no longer fits a list that changed, is
		    	// logged and that popup is skipped.
		    	_logger.warn("Could not set problem type from form.  It was possibly because the problem type location was changed recently (i.e. e few seconds ago) to a location that does not match the client's location.", e);
		    }

		    // After an exception, problemTypeFromForm still holds the last value read
		    // successfully, so that value carries forward.
		    problemTypeFromPreviousFormValue = problemTypeFromForm;

		    // Pre-increment, so the next key is ParentPopup1 after ParentPopup0.
		    popupName = PARENT_POPUP_NAME + ++popupNumber;
		}    

		// The child popup counts only when no parent popup changed the branch.
		if (!parentTypeChanged)
		{
		    String childPopupFormValue = aRequest.stringFormValueForKey(CHILD_POPUP_NAME);
		    _logger.debug("Checking to see if value from popup number " + popupNumber + " changed . . .");
		    _logger.debug("\tPopupFormValue = " + childPopupFormValue);
	
		    if (childPopupFormValue != null)
		    {
		    	try
		    	{
		    		int childPopupSelectionNumber = Integer.parseInt(childPopupFormValue);
		    		// The index is resolved against the child list for the parent as it stands
		    		// now. With no earlier selected type, setSelectedProblemType also makes a
		    		// non-null choice the selected parent, and that parent is what gets written to
		    		// the binding below.
		    		setSelectedProblemType( (ProblemType)childListForSelectedParentType().objectAtIndex(childPopupSelectionNumber));
		    		
				    _logger.debug("\tpopup number " + popupNumber + " did change.");
		    	}
		    	catch (NumberFormatException e)
		    	{
		    	}
		    	catch (Exception e)
		    	{
		    		_logger.warn("Could not set selected problem type.  It was possibly because the problem type location was changed recently (i.e. e few seconds ago) to a location that does not match the client's location.", e);
		    	}
		    }
		}
		
		// The binding receives the selected parent, not _selectedProblemType. Since null never
		// replaces the parent, an unchanged form writes the previous parent back.
		setValueForBinding(selectedParentType(), "selectedProblemType");
    }

    //----------------------------------------------------------------------------------------------------

    public ProblemType selectedParentType()
    {
	    return _selectedParentType;
    }

    //----------------------------------------------------------------------------------------------------

    public void setSelectedParentType(ProblemType newParentType)
    {
		// Only a non-null value replaces the selected parent type.
		if (newParentType != null)
		    _selectedParentType = newParentType;
    }

    //----------------------------------------------------------------------------------------------------

    public ProblemType selectedProblemType()
    {
	    return _selectedProblemType;
    }

    //----------------------------------------------------------------------------------------------------

    public void setSelectedProblemType(ProblemType newProblemType)
    {
		_logger.debug("Setting _selectedProblemType to " + (newProblemType == null ? null : newProblemType.problemTypeName()));
	
		// The children test runs on the type held before the assignment at the end. A null old
		// value counts as having children, so the new value also becomes the parent.
		if (!_areEqual(selectedProblemType(), newProblemType))
		    if (selectedProblemTypeHasChildren())
				setSelectedParentType(newProblemType);
	
		_selectedProblemType = newProblemType;
    }

    //----------------------------------------------------------------------------------------------------

    public NSArray childListForSelectedParentType()
    {
	    NSArray problemTypeList;

	    // With no parent, the top-level types fill the child popup.
	    if (selectedParentType() == null)
		    problemTypeList = _filteredParentProblemTypes();
	    else
		    problemTypeList = _filteredChildProblemTypesForParent(selectedParentType());
	
		// A null list becomes an empty array, so callers can index and count without a null check.
		if (problemTypeList == null)
		    problemTypeList = new NSArray();
		
		return problemTypeList;
    }

    //----------------------------------------------------------------------------------------------------

    public NSArray problemTypeListForSelectedParentType()
    {
		return _problemTypeListForProblemType(selectedParentType());
    }

    //----------------------------------------------------------------------------------------------------

    private NSArray _problemTypeListForProblemType(ProblemType aProblemType)
    {
	    NSArray problemTypeList;
	
	    // A null or root type maps to the top-level list, because a root's siblings are the other
	    // top-level types.
	    if ( aProblemType == null  ||  aProblemType.parent() == null) 
	    {
			problemTypeList = _filteredParentProblemTypes();
	    }
	    else
	    {
			problemTypeList = _filteredChildProblemTypesForParent(aProblemType.parent());
	    }
	    
	    return problemTypeList;
    }

    //----------------------------------------------------------------------------------------------------

    private NSArray _filteredChildProblemTypesForParent(ProblemType parent)
    {
	    // Filters the children of 'parent' according to the client reporter,
	    // the FAQ search setting and whether this is the client interface.
		
		NSArray childProblemTypes = parent.sortedChildren();

		// The four conditions exclude one another, so at most one assignment runs. The two FAQ
		// branches differ: with a client, filtering starts from the children visible to clients;
		// without one, it starts from all sorted children.
		if (isClientInterface)
		{
			if ( ! isFaqSearch() && clientReporter != null)
			    childProblemTypes = ProblemType.filteredProblemTypesForClient(parent.sortedChildrenVisibleToClients(), clientReporter, location(), department()); 
			if ( ! isFaqSearch() && clientReporter == null)
			    childProblemTypes = parent.sortedChildrenVisibleToClients();
			if (isFaqSearch() && clientReporter != null) 
			    childProblemTypes = ProblemType.filteredFaqCategoriesForClient(parent.sortedChildrenVisibleToClients(), clientReporter);
			if (isFaqSearch() && clientReporter == null) 
			    childProblemTypes = ProblemType.filteredFaqCategories(parent.sortedChildren());
		}
		else
		{
			// On the staff side, with neither a client nor a FAQ search, the list stays all sorted
			// children unfiltered.
			if ( ! isFaqSearch() && clientReporter != null)
			    childProblemTypes = ProblemType.filteredProblemTypesForClient(parent.sortedChildren(), clientReporter, location(), department()); 
			if (   isFaqSearch()                         ) 
			    childProblemTypes = ProblemType.filteredFaqCategories(parent.sortedChildren());
		}

	    return childProblemTypes;
    }

    //----------------------------------------------------------------------------------------------------

    private NSArray _filteredParentProblemTypes()
    {
	    NSArray filteredParents;

		// The fetch bindings start as a copy of bindings(), then showClient=1 and locked=0 are
		// added as needed, so the shared source is not modified.
		NSMutableDictionary listBindings = new NSMutableDictionary(bindings());
	    filteredParents = new NSMutableArray();
	
		if (isClientInterface)
		{
			listBindings.setObjectForKey(new Integer(1), "showClient");
		}
		if (hideLockedProblemTypes)
		{
			listBindings.setObjectForKey(new Integer(0), "locked");
		}

		// Uses the "Parents" fetch specification on the ProblemType entity in this component's
		// editing context.
		filteredParents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "ProblemType", "Parents", listBindings);

		// Filters are applied after the fetch. With neither a FAQ search nor a client, the fetched
		// array is returned unchanged.
		if ( ! isFaqSearch() && clientReporter != null)
		    filteredParents = ProblemType.filteredProblemTypesForClient(filteredParents, clientReporter, location(), department()); 
		if (   isFaqSearch() && clientReporter != null) 
		    filteredParents = ProblemType.filteredFaqCategoriesForClient(filteredParents, clientReporter);
		if (   isFaqSearch() && clientReporter == null) 
		    filteredParents = ProblemType.filteredFaqCategories(filteredParents);

	    return filteredParents;
    }

    //----------------------------------------------------------------------------------------------------

    public boolean selectedParentTypeHasChildren()
    {
	    // Tests are applied in priority order: client first, then location, then plain leaf
	    // status. A null parent always counts as having children, because the top-level list is
	    // always available.
	    if (clientReporter != null)
	    	return selectedParentType() == null  ||  ! selectedParentType().isLeafForClient(clientReporter, location(), department(), isClientInterface);
	    else if (location() != null)
	    	return selectedParentType() == null  ||  ! selectedParentType().isLeafForLocation(location());
	    else 
	    	return selectedParentType() == null  ||  ! selectedParentType().isLeafChild();
    }

    //----------------------------------------------------------------------------------------------------

    public boolean selectedProblemTypeHasChildren()
    {
	    // Same priority order as selectedParentTypeHasChildren, applied to the selected problem
	    // type.
	    if (clientReporter != null)
	    	return selectedProblemType() == null  || ! selectedProblemType().isLeafForClient(clientReporter, location(), department(), isClientInterface);
	    else if (location() != null)
	    	return selectedProblemType() == null  || ! selectedProblemType().isLeafForLocation(location());
	    else
	    	return selectedProblemType() == null  || ! selectedProblemType().isLeafChild();
    }

    //----------------------------------------------------------------------------------------------------

    public NSMutableArray problemTypeHeirarchy()
    {
	    NSMutableArray problemTypeHeirarchy;

	    // An empty hierarchy when no parent is selected. A submitted ParentPopup0 then fails its
	    // index lookup and is logged by the generic handler.
	    if (selectedParentType() != null)
	    	problemTypeHeirarchy = selectedParentType().problemTypeHierarchy();
	    else 
	    	problemTypeHeirarchy = new NSMutableArray();
	
	    return problemTypeHeirarchy;
    }

    //----------------------------------------------------------------------------------------------------

    public boolean showChildPopup()
    {
	    // Always true, so the child popup is always rendered.
	    return true;
    }

    //----------------------------------------------------------------------------------------------------

    public String parentPopupName()
    {
	    // Post-increment, so the first call gives "ParentPopup0". The counter is reset at each
	    // render, so the names line up with the keys read in takeValuesFromRequest.
	    return PARENT_POPUP_NAME + parentPopupNameNumber++;
    }

    //----------------------------------------------------------------------------------------------------
    
    public String dropDownSize()
    {
    	// Restricting size fixes the width through an inline style; otherwise the style is empty.
    	if (restrictSize)
    		return "width:125px";
    	else
    		return "";
    }
    
    //----------------------------------------------------------------------------------------------------

    private boolean _areEqual(ProblemType problemType1, ProblemType problemType2)
    {
		// Null-safe equality in which two nulls count as equal.
		return (problemType1 == null && problemType2 == null)
			|| (problemType1 != null && problemType1.equals(problemType2));
    }

    //----------------------------------------------------------------------------------------------------

	public Location location()
	{
		// Read from the binding on every call, without caching.
		return (Location)valueForBinding("location");
	}

    //----------------------------------------------------------------------------------------------------

	public Department department()
	{
		return (Department)valueForBinding("department");
	}

    //----------------------------------------------------------------------------------------------------

	public boolean isFaqSearch()
	{
		// An absent binding reads as false. The binding is read twice when it is present.
		return (Boolean)valueForBinding("isFaqSearch") == null ? false : ((Boolean)valueForBinding("isFaqSearch")).booleanValue();
	}

    //----------------------------------------------------------------------------------------------------
}
