/*
 * Models a help-desk problem type as a persistent record arranged in a parent/child tree, with
 * stored-value accessors and inheritance of survey settings up that tree. The static methods build
 * lists for a subscriber. Parents come from a named fetch, and each parent's children are fetched
 * recursively into one flat, depth-first list. That list can be trimmed by lock state, leaf status
 * and a tech's allowed types. Client-facing lists are filtered in memory by visibility and by
 * location. The display strings join the names along the root-to-self path returned by
 * problemTypeHierarchy with different separators.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Each instance keeps two values outside its stored values: openTotal, which callers set, and
 * _isNew, which tracks whether the record has been validated for save since it was inserted.
 */
public class ProblemType extends MDSGenericRecord   {

	protected static Logger _logger = LoggerUtils.getLogger(ProblemType.class);
	/**
	 * HTML bullet separator that detailDisplayName places between ancestor names.
	 */
	public static final String PROBLEM_TYPE_DOT_SEPARATOR = " &#8226; ";
	
    /**
     * Held only in this field and not through storedValueForKey, so it is set and read by callers
     * rather than loaded with the record.
     */
    public String openTotal;
    /**
     * True from awakeFromInsertion until the first validateForSave; an object fetched from the
     * database starts false.
     */
    private boolean _isNew;
    
    /**
     * Sets defaults for a freshly inserted record: it requires a model, is shown to clients,
     * applies to all locations, is not deleted and is not locked. Note that modelRequired() would
     * report 0 if the column were null, so this explicit 1 matters.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
    	super.awakeFromInsertion(ec);
        setDeleted(new Integer(0)); 
        setModelRequired(new Integer(1));  // default to requiring a model number
        setShowClient(new Integer(1)); // default to showing it client
        setSpecificLocations(new Integer(0));
        setDeleted(new Integer(0)); // default to no delete
        setLocked(new Integer(0)); // default to no locked
        _isNew = true;
    }
    
    public boolean isNew() {return _isNew;}
    public void setIsNew(boolean newIsNew) {_isNew=newIsNew;}

    /**
     * The superclass validation runs first, so if it throws, _isNew stays true and the object is
     * still treated as new.
     */
    public void validateForSave() {
    	super.validateForSave();
    	_isNew=false;
    }

    /**
     * True only when locked() holds an Integer equal to 1; a null or 0 value gives false.
     */
    public boolean isEmailReportType () {
    	return new Integer(1).equals(locked());
    }
    
    /**
     * Combines saved and unsaved top-level types: it fetches every parent without hiding locked
     * ones, then appends parents that sit only as inserted objects in ec. It passes a null parent,
     * which selects types that have no parent.
     */
    public static NSArray allParentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId) {
    	NSMutableArray parentProblemTypes = ProblemType.parentProblemTypesForSubscriberId(ec,subscriberId,false).mutableClone();
    	ProblemType.addNewlyInsertedChildProblemTypesFromEcToArrayForParent(ec, parentProblemTypes, null);
    	return parentProblemTypes;
    }
    
    /**
     * Binds subscriberId into the model's "Parents" or "ParentsNotLocked" fetch specification, and
     * returns whatever MDSDatabaseUtils returns for that fetch.
     */
    public static NSArray parentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId, boolean hideLockedProblemTypes) {
    	NSArray parents;
    	NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
		if (hideLockedProblemTypes)
			parents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "ParentsNotLocked", bindings);
		else
			parents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Parents", bindings);
		return parents;
    }
    
    /**
     * Appends to problemTypes, in place, each ProblemType in ec's inserted objects that matches
     * parent. With a null parent it matches types that have no parent. Otherwise it matches types
     * whose parent() equals the given parent. Objects of other classes in the context are skipped,
     * and nothing is checked for duplicates already in the array.
     */
    public static void addNewlyInsertedChildProblemTypesFromEcToArrayForParent(EOEditingContext ec, NSMutableArray problemTypes, ProblemType parent) {
    	_logger.debug("Array size before newly inserted chilren: " + problemTypes.count());
    	NSArray newlyInsertedProblemTypes = ec.insertedObjects();
    	if (newlyInsertedProblemTypes.count()>0) {
    	   	Enumeration ptEnum = newlyInsertedProblemTypes.objectEnumerator();
    		while (ptEnum.hasMoreElements()) {
    			Object nextElement = ptEnum.nextElement();
    	    	_logger.debug("\tInserted object: " + nextElement);
    	    	if (nextElement instanceof ProblemType) {
    	    		ProblemType aProblemType = (ProblemType) nextElement;
    	    		if (parent == null) {
    	    			if (aProblemType.isParent()) {
    	    				problemTypes.addObject(aProblemType);
    	    			}
    	    		} else {
    	    			if (parent.equals(aProblemType.parent())) {
    	    				problemTypes.addObject(aProblemType);
    	    			}
    	    		}
    	    	}
        	}
    	}
    	_logger.debug("Array size after newly inserted chilren: " + problemTypes.count());
    }
    
    /**
     * Builds a flat, pre-order list: each parent is followed by all of its descendants before the
     * next parent. For example, parent Hardware with child Printer, which has child Toner, yields
     * Hardware, Printer, Toner. With leafChildrenOnly, only types without children are added. A
     * tech that is not an admin and has limitTicketByTechGroup equal to 1 only receives types
     * contained in aTech.problemTypes(). A null tech applies no such limit.
     */
    public static NSArray problemTypeArrayForSubscriberId(EOEditingContext ec, Number subscriberId, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
    	NSMutableArray problemTypeArray = new NSMutableArray();
		NSArray parents = parentProblemTypesForSubscriberId(ec,subscriberId,hideLockedProblemTypes);
		Enumeration enumerator = parents.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			ProblemType aParent = (ProblemType) enumerator.nextElement();
			// leafChildrenOnly is checked against the in-memory children relationship, so a parent
			// that has children is left out of the list but is still descended below.
			if ((!leafChildrenOnly) || (leafChildrenOnly && aParent.isLeafChild())) {
				if (aTech != null && !aTech.isAdmin() && 
						aTech.limitTicketByTechGroup().equals(new Integer(1))) {
					if (aTech.problemTypes().containsObject(aParent)) {
						problemTypeArray.addObject(aParent);
						_logger.debug("added parent type limited by Tech Group: " + aParent.problemTypeName());
					}
				} else {
					problemTypeArray.addObject(aParent);
					_logger.debug("added parent type: " + aParent.problemTypeName());
				}
			}
			// The recursion runs whether or not aParent was added, so children of a skipped or
			// tech-restricted parent can still appear.
			_addChildrenToProblemTypeArrayForParent(ec,problemTypeArray,aParent,hideLockedProblemTypes,leafChildrenOnly, aTech);
		}
		return problemTypeArray;
    }
    
    /**
     * Recursive worker for problemTypeArrayForSubscriberId. It applies the same leaf and tech
     * filters to each child, then descends into that child. When hiding locked types, it adds a
     * locked = 0 binding to the "Children" fetch.
     */
    private static void _addChildrenToProblemTypeArrayForParent(EOEditingContext ec, NSMutableArray problemTypeArray, ProblemType aParent, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
    		// Uses the in-memory relationship to skip the database fetch for types that have no
    		// children.
    		if (aParent.children().count()==0) return;
    		NSMutableDictionary childDict = new NSMutableDictionary();
    		childDict.setObjectForKey(aParent, "parent");
    		if (hideLockedProblemTypes) {
    			childDict.setObjectForKey(new Integer(0), "locked");
    		}
    		NSArray children = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Children", childDict);
    		if (children != null) {
    			Enumeration childrenEnum = children.objectEnumerator();
	    		while (childrenEnum.hasMoreElements()) {
	    			ProblemType aChild = (ProblemType) childrenEnum.nextElement();
	    			if ((!leafChildrenOnly) || (leafChildrenOnly && aChild.isLeafChild())) {
	    				
	    				if (aTech != null && !aTech.isAdmin() && 
	    						aTech.limitTicketByTechGroup().equals(new Integer(1))) {
	    					if (aTech.problemTypes().containsObject(aChild)) {
	    						problemTypeArray.addObject(aChild);
	    					}
	    				} else {
	    					problemTypeArray.addObject(aChild);
	    				}
	    				
	    			}
	    			// Descends even when aChild was filtered out, so eligible grandchildren of a
	    			// filtered child are still collected.
	    			_addChildrenToProblemTypeArrayForParent(ec,problemTypeArray,aChild,hideLockedProblemTypes,leafChildrenOnly, aTech);
	    		}
    		}
    }
    
    public ProblemType () {
    }
    
    /**
     * @return the value of the modelRequired column.
     */
    public Number modelRequired() {
        // A null column reads as 0 here, so a type loaded without this value is treated as not
        // requiring a model.
        return (Number)storedValueForKey("modelRequired")==null ? new Integer(0) : (Number)storedValueForKey("modelRequired");
    }

    /**
     * This method changes the modelRequired field
     */
    public void setModelRequired(Number value) {
        takeStoredValueForKey(value, "modelRequired");
    }
    
    public String modelRequiredSymbol() {
    	// Returns an HTML entity mark when modelRequired is exactly 1, and the empty string
    	// otherwise.
    	return (modelRequired().intValue()==1)?"&#149;":"";
    }
    
    /**
     * @return the value of the locked column.
     */
    public Number locked() {
        return (Number)storedValueForKey("locked");
    }

    /**
     * This method changes the locked field
     */
    public void setLocked(Number value) {
        takeStoredValueForKey(value, "locked");
    }    
    
    /**
     * @return the value of the problemTypeId column.
     */
    public Number problemTypeId() {
        return (Number)storedValueForKey("problemTypeId");
    }

    /**
     * This method changes the problemTypeId field
     */
    public void setProblemTypeId(Number value) {
        takeStoredValueForKey(value, "problemTypeId");
    }    
    
    /**
     * @return the value of the problemTypeName column.
     */
    public String problemTypeName() {
        return (String)storedValueForKey("problemTypeName");
    }

    /**
     * This method changes the problemTypeName field
     */
    public void setProblemTypeName(String value) {
        takeStoredValueForKey(value, "problemTypeName");
    }    
    
    /**
     * @return the value of the leadTechId column.
     */
    public Number leadTechId() {
        return (Number)storedValueForKey("leadTechId");
    }

    /**
     * This method changes the leadTechId field
     */
    public void setLeadTechId(Number value) {
        takeStoredValueForKey(value, "leadTechId");
    }    
    
    /**
     * @return the value of the deleted column.
     */
    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    /**
     * This method changes the deleted field
     */
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }    
    
    /**
     * @return the value of the problemTypeDescription column.
     */
    public String problemTypeDescription() {
        return (String)storedValueForKey("problemTypeDescription");
    }

    /**
     * This method changes the problemTypeDescription field
     */
    public void setProblemTypeDescription(String value) {
        takeStoredValueForKey(value, "problemTypeDescription");
    }    
    
    /**
     * @return the value of the groupId column.
     */
    public Number groupId() {
        return (Number)storedValueForKey("groupId");
    }

    /**
     * This method changes the groupId field
     */
    public void setGroupId(Number value) {
        takeStoredValueForKey(value, "groupId");
    }    
    
    /**
     * @return the value of the subscriberId column.
     */
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    /**
     * This method changes the subscriberId field
     */
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    
    /**
     * @return the client relationship.
     */
    public Tech client() {
        return (Tech)storedValueForKey("client");
    }

    /**
     * This method changes the client field
     */
    public void setClient(Tech value) {
        takeStoredValueForKey(value, "client");
    }
    
    
    /**
     * @return the techgroup relationship.
     */
    public TechGroup techgroup() {
        return (TechGroup)storedValueForKey("techgroup");
    } 

    /**
     * This method changes the techgroup relationship.
     */
    public void setTechgroup(TechGroup value) {
        takeStoredValueForKey(value, "techgroup");
    }
    
    
    /**
     * @return the subscriber relationship.
     */
    public Subscriber subscriber () {
        return (Subscriber)storedValueForKey("subscriber");
    }

    /**
     * This method changes the subscriber relationship.
     */
    public void setSubscriber (Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
    
    
    /**
     * @return the parent relationship.
     */
    public ProblemType parent () {
        return (ProblemType)storedValueForKey("parent");
    }

    /**
     * This method changes the parent relationship.
     */
    public void setParent (ProblemType value) {
        takeStoredValueForKey(value, "parent");
    }
    
    
    /**
     * @return the children relationship.
     */
    public NSArray children() {
        return (NSArray)storedValueForKey("children");
    } 
    
    /**
     * Bindings for a fetch restricted to this record's subscriber and to rows with deleted = 0.
     * Callers pass these to a fetch specification themselves.
     */
    public NSMutableDictionary bindingsForNotDeletedProbTypesAndCurrentSubscriber() {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(subscriberId(), "subscriberId");
        bindings.setObjectForKey(new Integer(0), "deleted");
        return bindings;
    }
    
    /**
     * Fetches through the "AllChildren" specification bound to this object as parent. Unlike the
     * recursive list builder, it applies no lock filter.
     */
    public NSArray sortedChildren() {
    	return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "ProblemType", "AllChildren", new NSDictionary(this, "parent"));
    }

    /**
     * Filters the fetched children in memory, keeping only those with showClient = 1 and locked =
     * 0.
     */
    public NSArray sortedChildrenVisibleToClients() {
    	EOQualifier showClient = EOQualifier.qualifierWithQualifierFormat("showClient = 1",null);
    	EOQualifier locked = EOQualifier.qualifierWithQualifierFormat("locked = 0",null);
    	EOQualifier filterQualifier = new EOAndQualifier(
        		new NSArray(new EOQualifier [] {showClient,locked}));
    	return EOQualifier.filteredArrayWithQualifier(sortedChildren(), filterQualifier);
    }
    
    /**
     * Keeps client-visible children and then removes those restricted to locations other than
     * aClient's.
     */
    public NSArray sortedChildrenVisibleToClient(Client aClient) {
    	return filterProblemTypesByLocationForClient(sortedChildrenVisibleToClients(), aClient);
    }
    
    // Removes problem types restricted to specific locations that do not include the client's location
    public static NSMutableArray filterProblemTypesByLocationForClient(NSArray problemTypes, Client aClient) {
    	// Works on a copy, so the caller's array is never changed. When aClient, its location or
    	// problemTypes is null, the copy is returned unfiltered.
    	NSMutableArray problemTypesFilteredByClientLocation = new NSMutableArray(problemTypes);
    	if (aClient!=null && problemTypes != null) {
    		Location clientLocation = aClient.location();
    		if (clientLocation != null) {
    			Enumeration  enumerator = problemTypes.objectEnumerator();
    			while (enumerator.hasMoreElements()) {
    				ProblemType aProblemType = (ProblemType)enumerator.nextElement();
    				if (aProblemType != null) {
    					// A type is removed only when specificLocations is 1, it has at least one
    					// location, and none of them is the client's. A type flagged specific but
    					// with no locations listed stays visible.
    					if (new Integer(1).equals(aProblemType.specificLocations()) && aProblemType.locations() != null
    							&& aProblemType.locations().count()!=0 && !aProblemType.locations().containsObject(clientLocation)) {
    						problemTypesFilteredByClientLocation.removeObject(aProblemType);
    					}
    				}
    			}
    		}
    	}
    	return problemTypesFilteredByClientLocation;
    }
    
    //	Methods to manage To-many relationship..
    /**
     * This method changes the children relationship.
     */
    public void setChildren (NSMutableArray value) {
        takeStoredValueForKey(value, "children");
    }
    
    
    /**
     * @return the jobtickets relationship.
     */
    public NSArray jobtickets () {
        return (NSArray)storedValueForKey("jobtickets");
    }

    /**
     * This method changes the jobtickets relationship.
     */
    public void setJobtickets (NSMutableArray value) {
        takeStoredValueForKey(value, "jobtickets");
    }

    /**
     * willChange() is called before the relationship array is mutated in place, so the editing
     * context records the change. The cast assumes the stored relationship array is mutable.
     */
    public void addToJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.addObject(object);
    }

    /**
     * Same pattern as addToJobtickets: willChange() is called first, then the stored array is
     * changed directly.
     */
    public void removeFromJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.removeObject(object);
    }
    
    
    /**
     * @return the faqs relationship.
     */
    public NSArray faqs () {
        return (NSArray)storedValueForKey("faqs");
    }

    /**
     * This method changes the faqs relationship.
     */
    public void setFaqs (NSMutableArray value) {
        takeStoredValueForKey(value, "faqs");
    }

    /**
     * Mutates the stored faqs array in place after calling willChange(); the stored array must be
     * an NSMutableArray.
     */
    public void addToFaqs(FAQ object) {
        NSMutableArray array = (NSMutableArray)faqs();
        willChange();
        array.addObject(object);
    }

    public void removeFromFaqs(FAQ object) {
        NSMutableArray array = (NSMutableArray)faqs();
        willChange();
        array.removeObject(object);
    }
    
    public void setOpenTotal (String newOpenTotal) {
    	openTotal = newOpenTotal;
    }
    
    public String openTotal () {
    	return openTotal;
    }
	
	/**
	 * A type with no parent is a top-level "Parent" type, and any other is a "Child", whatever its
	 * depth.
	 */
	public String levelString() {
		return (parent()==null)?"Parent":"Child";
	}
	
	public boolean isParent () {
		return (parent()==null);
	}
	
	/**
	 * Decides leafness from what aClient could pick. With hideInvisibleProblemTypes, only children
	 * shown to clients and not locked are counted. In both cases, children restricted to other
	 * locations are removed first, so a type whose children are all hidden counts as a leaf.
	 */
	public boolean isLeafForClient(Client aClient, boolean hideInvisibleProblemTypes) {
		if (hideInvisibleProblemTypes) {
			return filterProblemTypesByLocationForClient(sortedChildrenVisibleToClients(), aClient).count()==0;
    	} else {
    		return filterProblemTypesByLocationForClient(sortedChildren(), aClient).count()==0;
    	}
	}
	
	/**
	 * Based on the in-memory children relationship, which means null or empty children both count
	 * as a leaf.
	 */
	public boolean isLeafChild() {
		return !hasChildren();
	}
	
	public boolean hasChildren() {
		return ((children()!=null) && (children().count()!=0));
	}
    
	/**
	 * Walks parent links and inserts each ancestor at index 0, so the result runs from the root
	 * down to this object. For example, Toner under Printer under Hardware gives Hardware,
	 * Printer, Toner.
	 */
	public NSMutableArray problemTypeHierarchy () {
		NSMutableArray problemTypeHierarchy = new NSMutableArray();
		problemTypeHierarchy.addObject(this);
		ProblemType parentType = this.parent();
		while (parentType != null) {
			problemTypeHierarchy.insertObjectAtIndex(parentType,0);
			parentType = parentType.parent();
		}
		return problemTypeHierarchy;
	}
	
	/**
	 * Joins the problemTypeName of each element with separator. For instance, Hardware, Printer
	 * and " > " give "Hardware > Printer". A null or empty array gives "", and a single element
	 * gives its bare name.
	 */
	public String problemTypeArrayToStringWithProblemTypeSeparator (NSArray problemTypeArray, String separator) {
		String problemTypeString;
		if (problemTypeArray == null || problemTypeArray.count()==0) {
			problemTypeString = "";
		} else {
			Enumeration ptEnum = problemTypeArray.objectEnumerator();
			problemTypeString = ((ProblemType) ptEnum.nextElement()).problemTypeName();
			while (ptEnum.hasMoreElements()) {
				problemTypeString += separator + ((ProblemType) ptEnum.nextElement()).problemTypeName();
			}
		}
		return problemTypeString;
	}

	public String emailDisplayString () {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy()," > ");
	}

	public String iCalDisplayName () {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy()," - ");
	}

	/**
	 * Builds an HTML table. A top-level type shows its own name. Any other type shows its
	 * immediate parent's name with a bullet on one row and its own name indented below, so types
	 * deeper than one level do not show the full ancestor chain here.
	 */
	public String displayName () {
		return (isParent()) ?
			"<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\">" + problemTypeName() + "</td></tr></table>" :
			"<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\">" + 
				parent().problemTypeName() + "&nbsp;&#8226;</td></tr><tr><td width=\"10\"></td><td>" + problemTypeName() + "</td></tr></table>";
	}

	public String detailDisplayName () {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(),PROBLEM_TYPE_DOT_SEPARATOR);
	}

	public String reportDisplayName () {
		return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy()," : ");
	}

	/**
	 * Recursive form of the root-to-self join: it returns the root's name and appends separator
	 * and each descendant name on the way back down.
	 */
	private String _ancestorStringForParent (ProblemType aProblemType, String separator) {
		if (aProblemType.parent() == null) {
			return aProblemType.problemTypeName();
		}
		String ancestorString = _ancestorStringForParent(aProblemType.parent(), separator);
		return ancestorString + separator + aProblemType.problemTypeName(); 
	}
	
	/**
	 * Counts parent links up to the root, so a top-level type is depth 0 and Toner under Printer
	 * under Hardware is depth 2.
	 */
	public int depth() {
		int depth = 0;
		ProblemType parent = this.parent();
		while (parent != null) {
			depth = depth + 1;
			parent = parent.parent();
		}
		return depth;
	}
	
	public Number showClient() {
	     return (Number)storedValueForKey("showClient");
	}
	
	public void setShowClient(Number value) {
	      takeStoredValueForKey(value, "showClient");
	}
	
	public String showClientSymbol() {
		// Returns an HTML entity mark when showClient is exactly 1, and the empty string
		// otherwise, including when it is null.
		return (new Integer(1).equals(showClient()))?"&#149;":"";
	}
	
	public NSArray locations () {
        return (NSArray)storedValueForKey("locations");
    }
	
	public void setLocations (NSMutableArray value) {
        takeStoredValueForKey(value, "locations");
    }
    
    public void addToLocations(Location object) {
        NSMutableArray array = (NSMutableArray)locations();
        willChange();
        array.addObject(object);
    }

    public void removeFromLocations(Location object) {
        NSMutableArray array = (NSMutableArray)locations();
        willChange();
        array.removeObject(object);
    }
    
    public Number specificLocations() {
    	// A null column reads as 0, which means the type applies at all locations.
    	return (Number)storedValueForKey("specificLocations")==null ? new Integer(0) : (Number)storedValueForKey("specificLocations");
	}

	public void setSpecificLocations(Number value) {
		takeStoredValueForKey(value, "specificLocations");
	}
	
	public String locationSymbol() {
		// "S" marks a type restricted to specific locations, and "A" marks one that applies at all
		// locations.
		return (specificLocations().intValue()==1)?"S":"A";
	}
	
	/**
	 * Reaches the preference through the subscriber relationship, so a subscriber must be set
	 * before this is called.
	 */
	public Preference preference () {
		return subscriber().preference();
	}

	public PriorityType priorityType() {
        // When no priority type is stored, this falls back to the subscriber preference's default
        // priority.
        return (PriorityType)storedValueForKey("priorityType")==null ? preference().defaultPriority() : (PriorityType)storedValueForKey("priorityType");
    }

    public void setPriorityType(PriorityType value) {
        takeStoredValueForKey(value, "priorityType");
    }

    /**
     * An equality qualifier on a ProblemType key that is evaluated in memory as "is the same type
     * or a descendant of it". For example, selecting Hardware matches objects whose key path leads
     * to Hardware, Printer or Toner.
     */
    public static class DescendantQualifier extends EOKeyValueQualifier {
    	public DescendantQualifier(String key, ProblemType value) {
    		super(key, EOQualifier.QualifierOperatorEqual, value);
    		ProblemType._logger.debug("Using DescendantQualifier");
    	}
    	
    	@Override
    	public boolean evaluateWithObject(Object object) {
    		// The evaluated object must support key paths. The key path is expected to resolve to
    		// a ProblemType or null.
    		NSKeyValueCodingAdditions container = (NSKeyValueCodingAdditions) object;
	        ProblemType problemTypeForKey = (ProblemType) container.valueForKeyPath(key());
	        ProblemType selectedProblemType;
            // A NullValue selection means no type was chosen, and it is then treated as matching
            // every object.
            if( value() == NSKeyValueCoding.NullValue)
                selectedProblemType = null;
            else
                selectedProblemType = (ProblemType)value();
            
	        boolean isDescendantOf = false;
	        if (selectedProblemType == null) {
	        	isDescendantOf = true;
	        } else {
	        	// An object whose key path resolves to null matches only when no type was
	        	// selected.
	        	if (selectedProblemType != null && problemTypeForKey != null) {
	        		isDescendantOf = problemTypeForKey.isDescendantOf(selectedProblemType);
	        	}
	        }
		    return isDescendantOf;
    	}
	
    }
    
    /**
     * Returns true when aProblemType is this object or any ancestor of it, and false for null. The
     * loop keeps walking to the root even after a match, so the cost grows with depth.
     */
    public boolean isDescendantOf(ProblemType aProblemType) {
    	boolean isDescendantOf = false;
    	if (aProblemType != null) {
    		
			if (this.equals(aProblemType)) {
				isDescendantOf = true;
			} else {
    			ProblemType aParent = this.parent();
    			while (aParent != null) {
    				if (aParent.equals(aProblemType)) isDescendantOf = true;
	    			aParent = aParent.parent();
	    		}
			}
    	}
    	return isDescendantOf;
    }

    public Number descriptionRequired() {
    	// Unlike the other flags, a null value here reads as 1, so a description is required
    	// unless it is explicitly turned off.
    	return (Number)storedValueForKey("descriptionRequired")==null ? new Integer(1) : (Number)storedValueForKey("descriptionRequired");
	}
    
    public void setDescriptionRequired(Number value) {
		takeStoredValueForKey(value, "descriptionRequired");
	}
    
    /**
     * A survey disabled on this type, or inherited as disabled from an ancestor, yields NO_SURVEY.
     * Otherwise the stored survey is used, and when none is stored, a child asks its parent's
     * survey(). A top-level type with neither returns null.
     */
    public Survey survey () {
    	if (surveyDisabledBoolean()) return Survey.NO_SURVEY();
    	Survey survey = (Survey)storedValueForKey("survey");
    	if (survey == null) {
    		if (!isParent()) survey = this.parent().survey();
    	}
    	return survey;
	}
    
    /**
     * NO_SURVEY is never stored as a survey. It is turned into surveyDisabled = 1 with a null
     * survey, and any other value clears the disabled flag to 0.
     */
    public void setSurvey(Survey value) {
    	if (value == Survey.NO_SURVEY()) {
    		setSurveyDisabled(new Integer(1));
    		value = null;
    	} else {
    		setSurveyDisabled(new Integer(0));
    	}
    	takeStoredValueForKey(value, "survey");
	}
    
    /**
     * A null flag on a child is taken from its parent chain. A top-level type with a null flag
     * returns null, which surveyDisabledBoolean reads as false.
     */
    public Number surveyDisabled () {
		Number surveyDisabled = (Number)storedValueForKey("surveyDisabled");
		if (surveyDisabled == null) {
    		if (!isParent()) surveyDisabled = this.parent().surveyDisabled();
    	}
		return surveyDisabled;
	}
    
    public boolean surveyDisabledBoolean () {
		// Only an Integer equal to 1 counts as disabled; 0 and null both mean enabled.
		boolean surveyDisabled = new Integer(1).equals(surveyDisabled());
		return surveyDisabled;
	}
    
    public void setSurveyDisabled(Number value) {
		takeStoredValueForKey(value, "surveyDisabled");
	}
	
	/**
	 * Boolean convenience form that stores 1 for true and 0 for false through the Number setter.
	 */
	public void setSurveyDisabled(boolean value) {
		setSurveyDisabled(value?new Integer(1):new Integer(0));
	}
	
    public String defaultText() {
		return (String)storedValueForKey("defaultText");                              
	}
	
	public void setDefaultText(String value) {
		takeStoredValueForKey(value, "defaultText");
	}
}
