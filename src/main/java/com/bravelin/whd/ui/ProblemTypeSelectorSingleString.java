/*
 * Exposes a list of problem types from the problemTypes binding. When asked, it drops the
 * descendants of the hideProblemType binding and, under hideLockedProblemTypes, the types whose
 * isEmailReportType is true. selectedProblemType is read from its binding once per render and
 * cached until the next appendToResponse.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

//--------------------------------------------------------------------------------

public class ProblemTypeSelectorSingleString extends WOComponent
{
	public ProblemType			aProblemType;
	public NSMutableArray		problemTypes;
	
	public ProblemType selectedProblemType() {
		if (_selectedProblemType == null) {
			// Cached so that repeated template lookups during one render read the binding once.
			_selectedProblemType = (ProblemType)valueForBinding("selectedProblemType");
		}
		return _selectedProblemType;
	}
    
	ProblemType _selectedProblemType = null;
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cache before rendering makes a changed binding show up on this response.
		_selectedProblemType = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	public ProblemTypeSelectorSingleString(WOContext context)
	{
		super(context);
		
		problemTypes		= new NSMutableArray();

	} 
    
	public boolean synchronizesVariablesWithBindings()
	{
		// False means fields are not filled from bindings automatically, and the accessors read
		// them.
		return false;
	}
    
	//--------------------------------------------------------------------------------
	
	public NSArray problemTypes()
	{
		return  (NSArray) valueForBinding("problemTypes");
	}
	
	public String style()
	{
		return (String) valueForBinding("style");
	}

	//--------------------------------------------------------------------------------

	public boolean hideLockedProblemTypes() {
		// The binding must yield a Boolean, because a null value throws NullPointerException on
		// unboxing. The same holds for leafChildrenOnly.
		return ((Boolean) valueForBinding("hideLockedProblemTypes")).booleanValue();
	}

	//--------------------------------------------------------------------------------
	
	public boolean leafChildrenOnly()
	{
		return ((Boolean) valueForBinding("leafChildrenOnly")).booleanValue();
	}
	
	//--------------------------------------------------------------------------------
	// The 'hideProblemType' binding names a problem type whose descendants are
	// removed from the list returned by 'allProblemTypesArray()'.

	public ProblemType hideProblemType()
	{
		return (ProblemType) valueForBinding("hideProblemType");
	}
	
	//--------------------------------------------------------------------------------

	public NSArray allProblemTypesArray()
	{
		// The shortcut returns the bound array itself, with no filtering and no copy.
		if (hideProblemType() == null  &&  ! hideLockedProblemTypes())
			return problemTypes();

		// Removals are made on a clone while the original is enumerated, so the collection being
		// walked is never changed.
		NSMutableArray mutableClone = problemTypes().mutableClone();
		ProblemType pt;
	
		Enumeration objEnum = problemTypes().objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			pt = (ProblemType)objEnum.nextElement();

			// The binding is read again on each pass, since hideProblemType has no cache.
			if (hideProblemType() != null  &&  pt.isDescendantOf(hideProblemType()))
				mutableClone.removeObject(pt);
			
			// Under this flag the test applied is isEmailReportType, and each matching entry is
			// removed from the clone.
			if (hideLockedProblemTypes() && pt.isEmailReportType())
				mutableClone.removeObject(pt);
		}
				
		return mutableClone;
	}
}
