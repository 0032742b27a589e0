/*
 * Represents one problem-type category in a tree: each record may have a parent and children, and
 * job tickets, FAQs, locations, departments and custom field definitions hang off it. Static
 * helpers fetch a subscriber's top-level types through named fetch specifications, then walk each
 * subtree depth-first with recursive "Children" fetches, building flat pre-order lists filtered by
 * lock state, leaf status, tech group or FAQ hiding. Other helpers narrow arrays by a client's or
 * ticket's locations and departments. Display methods join names along the root-first path from
 * problemTypeHierarchy, and several getters substitute defaults for null or inherit survey
 * settings from the parent.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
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
 * List of Problem Types used for categorizing Job Tickets.  Each Problem Type
 * can have child Problem Types that are used for more detailed information
 * in categorizing a Job Ticket.
 */
public class ProblemType extends MDSGenericRecord {

    // logging system
    protected static Logger _logger = LoggerUtils.getLogger(ProblemType.class);

    /**
     * Separator that detailDisplayName puts between names; it holds an HTML character reference,
     * so the joined string is meant for HTML output.
     */
    public static final String PROBLEM_TYPE_DOT_SEPARATOR = " &#8226; ";

    // Custom field specificity
    public static final int ALL_CUSTOM_FIELDS = 0;
    /**
     * Values kept in specificCustomFields: a new record stores NO_CUSTOM_FIELDS, while a record
     * whose stored value is null reads back as ALL_CUSTOM_FIELDS through the getter.
     */
    public static final int SPECIFIC_CUSTOM_FIELDS = 1;
    public static final int NO_CUSTOM_FIELDS = 2;

    /**
     * In-memory count text set and read only through setOpenTotal and openTotal; it is not stored
     * through key-value coding like the attributes below.
     */
    public String openTotal;
    /**
     * True from awakeFromInsertion until the first validateForSave; an instance that did not go
     * through insertion keeps Java's default of false.
     */
    private boolean _isNew;

    /**
     * Runs when a new record is inserted into an editing context; super runs first, then the
     * defaults: not deleted, not locked, model required, shown to clients, available at all
     * locations and using no specific custom fields.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        // Sets default values for the entity
        super.awakeFromInsertion(ec);
    	setDeleted(new Integer(0));
    	setModelRequired(new Integer(1));
    	setShowClient(new Integer(1));

    	setSpecificLocations(new Integer(0));
    	// Unlike the getter's null fallback of ALL_CUSTOM_FIELDS, a freshly inserted record
    	// explicitly stores NO_CUSTOM_FIELDS.
    	setSpecificCustomFields(new Integer(NO_CUSTOM_FIELDS));

        setDeleted(new Integer(0));
        setLocked(new Integer(0));
        _isNew = true;
    }

    /**
     * Reports whether the record was inserted and has not yet passed validateForSave.
     */
    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }
    
    /**
     * The null check reads storedValueForKey directly because problemTypeName() never returns
     * null; it substitutes "New Problem Type". A nameless record is therefore saved as
     * "Undefined".
     */
    public void validateForSave() {
        super.validateForSave();
        if (storedValueForKey("problemTypeName") == null) {
            setProblemTypeName("Undefined");
        }
        // Cleared at validation time, before the save itself completes.
        _isNew = false;
    }

    /**
     * Builds one equality qualifier per type in the subtree rooted at pt and ORs them, so a fetch
     * on another entity matches rows whose relationshipName points at pt or any descendant.
     * Example: pt with children A and B, where A has child C, gives rel = pt OR rel = A OR rel = C
     * OR rel = B.
     */
    public static EOOrQualifier orQualifierForProblemTypeAndChildren(ProblemType pt, String relationshipName) {
        NSMutableArray qualArray = new NSMutableArray();
        
        // Seeding the array with pt puts the root first; the recursive walk then appends the
        // descendants in pre-order.
        NSMutableArray problemTypes = new NSMutableArray(pt);
        // The false, false, null arguments include locked children, skip the leaf-only filter and
        // apply no tech-group restriction.
        _addChildrenToProblemTypeArrayForParent(pt.editingContext(), problemTypes, pt, false, false, null);
        

        Enumeration enumerator = problemTypes.objectEnumerator();
        while (enumerator.hasMoreElements()) {
            ProblemType aProblemType = (ProblemType)enumerator.nextElement();
            // The %@ placeholder is filled with the problem type object itself, so each clause
            // compares the relationship to that enterprise object.
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(relationshipName + " = %@", new NSArray(aProblemType));
            qualArray.addObject(qual);
        }
        
        return new EOOrQualifier(qualArray);
    }
    
    
    /**
     * Instance form of the static method, with this as the root of the subtree.
     */
    public EOOrQualifier orQualifierForProblemTypeAndChildren(String relationshipName) {
        return orQualifierForProblemTypeAndChildren(this, relationshipName);
    }


    /**
     * True only when locked() equals Integer 1; a null or 0 value yields false.
     */
    public boolean isEmailReportType() { 
        return new Integer(1).equals(locked());
    }


    /**
     * Adds, after the fetched top-level types (locked ones included), any top-level types inserted
     * into ec but not yet saved, which the database fetch cannot return. The mutable clone leaves
     * the fetched array itself unchanged.
     */
    public static NSArray allParentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId) {
        NSMutableArray parentProblemTypes = parentProblemTypesForSubscriberId(ec, subscriberId, false).mutableClone();
        
        // A null parent selects inserted types that have no parent.
        addNewlyInsertedChildProblemTypesFromEcToArrayForParent(ec, parentProblemTypes, null);
        
        return parentProblemTypes;
        
    }
    
    
    /**
     * The locked filter is chosen by picking the named fetch specification, "ParentsNotLocked" or
     * "Parents"; the qualifiers themselves live in the model, and only subscriberId is bound.
     */
    public static NSArray parentProblemTypesForSubscriberId(EOEditingContext ec, Number subscriberId, boolean hideLockedProblemTypes) {
        NSArray parents;
        // NSDictionary takes the object before the key, so this maps "subscriberId" to the given
        // id.
        NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
        
        if (hideLockedProblemTypes) {
            parents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "ParentsNotLocked", bindings);
        } else {
            parents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Parents", bindings);
        }
        
        
        return parents;   
    }
    
    /**
     * Scans every object inserted into ec, skips anything that is not a ProblemType, and appends
     * the rest: with a null parent, those that are top-level; otherwise those whose parent equals
     * the given one. Neither subscriber nor lock flags are checked, so every matching unsaved type
     * in the context is appended.
     */
    public static void addNewlyInsertedChildProblemTypesFromEcToArrayForParent(EOEditingContext ec, NSMutableArray problemTypes, ProblemType parent) {
        _logger.debug("Array size before newly inserted chilren: " + problemTypes.count());
        
        NSArray newlyInsertedProblemTypes = ec.insertedObjects();
         if (newlyInsertedProblemTypes.count() > 0) {
             Enumeration ptEnum = newlyInsertedProblemTypes.objectEnumerator();
             while (ptEnum.hasMoreElements()) {
                 Object nextElement = ptEnum.nextElement();
                 _logger.debug("\tInserted object: " + nextElement);
                 if (nextElement instanceof ProblemType) {
                     ProblemType aProblemType = (ProblemType)nextElement;
                     
                     if (parent == null) {
                         if (aProblemType.isParent()) {
                             problemTypes.addObject(aProblemType);
                         }                          
                     } else {
                         // Calling equals on the non-null parent lets inserted types that have no
                         // parent fall through without an exception.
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
     * Returns a flat pre-order list: each top-level type followed by its descendants. A node is
     * kept only if it passes leafChildrenOnly (no non-deleted children) and, when aTech is a
     * non-admin with limitTicketByTechGroup 1, only if it is in aTech.problemTypes(). Example with
     * leafChildrenOnly: parent P with leaf C1 and C2, where C2 has leaf D, yields C1, D.
     */
    public static NSArray problemTypeArrayForSubscriberId(EOEditingContext ec, Number subscriberId, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
        NSMutableArray problemTypeArray = new NSMutableArray();
        NSArray parents = parentProblemTypesForSubscriberId(ec, subscriberId, hideLockedProblemTypes);
        

        Enumeration enumerator = parents.objectEnumerator();
        while (enumerator.hasMoreElements()) {
            ProblemType aParent = (ProblemType)enumerator.nextElement();

            // The condition reduces to !leafChildrenOnly || isLeafChild(); with leafChildrenOnly
            // false every node passes this test.
            if (!leafChildrenOnly || (leafChildrenOnly && aParent.isLeafChild())) {
        		if (aTech != null && !aTech.isAdmin() && aTech.limitTicketByTechGroup().equals(new Integer(1))) {
        			if (aTech.problemTypes().containsObject(aParent)) {
        				problemTypeArray.addObject(aParent);
        				_logger.debug("added parent type limited by Tech Group: " + aParent.problemTypeName());
        			}
        		} else {
	                problemTypeArray.addObject(aParent);
                    _logger.debug("added parent type: " + aParent.problemTypeName());
        		}
            }
            
            // The recursion runs whether or not aParent was kept, so descendants of an excluded
            // node can still appear in the list.
            _addChildrenToProblemTypeArrayForParent(ec, problemTypeArray, aParent, hideLockedProblemTypes, leafChildrenOnly, aTech);
        }

        return problemTypeArray;        
    }

    
    /**
     * Depth-first helper for problemTypeArrayForSubscriberId. children() serves only as a gate;
     * the actual list comes from the "Children" fetch specification bound to the parent, so its
     * ordering and filtering follow that specification. Each child is appended before its own
     * subtree, keeping pre-order.
     */
    private static void _addChildrenToProblemTypeArrayForParent(EOEditingContext ec, NSMutableArray problemTypeArray, ProblemType aParent, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
        
        NSArray children;
        // children() drops deleted entries, so a type whose children are all deleted skips the
        // fetch entirely.
        if (aParent.children().count() != 0) {
            NSMutableDictionary childDict = new NSMutableDictionary();
            childDict.setObjectForKey(aParent, "parent");
            if (hideLockedProblemTypes) {
                // The locked binding is only added when hiding locked types; otherwise the
                // specification's locked variable is left unbound.
                childDict.setObjectForKey(new Integer(0), "locked");
            }
            
            children = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Children", childDict);
            
            // A null fetch result is treated like no children.
            if (children != null) {
                Enumeration childrenEnum = children.objectEnumerator();
                while (childrenEnum.hasMoreElements()) {
                    ProblemType aChild = (ProblemType)childrenEnum.nextElement();
                    if (!leafChildrenOnly || (leafChildrenOnly && aChild.isLeafChild())) {
                		if (aTech != null && !aTech.isAdmin() && aTech.limitTicketByTechGroup().equals(new Integer(1))) {
                			if (aTech.problemTypes().containsObject(aChild)) {
                				problemTypeArray.addObject(aChild);
                			}
                		} else {
    	                    problemTypeArray.addObject(aChild);
                		}
	                    
                    }
                    
                    // Recursing for every child, kept or not, lets a filtered-out child still
                    // contribute its own descendants.
                    _addChildrenToProblemTypeArrayForParent(ec, problemTypeArray, aChild, hideLockedProblemTypes, leafChildrenOnly, aTech);
                }
            }
        }
    }
    

    /**
     * Same pre-order walk as problemTypeArrayForSubscriberId, but a node is added exactly when
     * hideFromFaqs is not 1. The subtree is still walked under a hidden node, so children of a
     * hidden category can appear. Example: P hidden with child C shown gives just C.
     */
    public static NSArray faqCategoryArrayForSubscriberId(EOEditingContext ec, Number subscriberId, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
        NSMutableArray faqCategoryArray = new NSMutableArray();
        NSArray parents = parentProblemTypesForSubscriberId(ec, subscriberId, hideLockedProblemTypes);
        

        Enumeration enumerator = parents.objectEnumerator();
        while (enumerator.hasMoreElements()) {
            ProblemType aParent = (ProblemType)enumerator.nextElement();

            if (!new Integer(1).equals(aParent.hideFromFaqs())) {
                faqCategoryArray.addObject(aParent);
            }
            _logger.debug("added parent type: " + aParent.problemTypeName());
            
            _addChildrenToFaqCategoryArrayForParent(ec, faqCategoryArray, aParent, hideLockedProblemTypes, leafChildrenOnly, aTech);
        }

        return faqCategoryArray;        
    }

    
    /**
     * Depth-first helper for faqCategoryArrayForSubscriberId, using the same "Children" fetch and
     * locked binding as _addChildrenToProblemTypeArrayForParent, with hideFromFaqs as the only
     * filter.
     */
    private static void _addChildrenToFaqCategoryArrayForParent(EOEditingContext ec, NSMutableArray faqCategoryArray, ProblemType aParent, boolean hideLockedProblemTypes, boolean leafChildrenOnly, Tech aTech) {
        
        NSArray children;
        if (aParent.children().count() != 0) {
            NSMutableDictionary childDict = new NSMutableDictionary();
            childDict.setObjectForKey(aParent, "parent");
            if (hideLockedProblemTypes) {
                childDict.setObjectForKey(new Integer(0), "locked");
            }
            
            children = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ProblemType", "Children", childDict);
            
            if (children != null) {
                Enumeration childrenEnum = children.objectEnumerator();
                while (childrenEnum.hasMoreElements()) {
                    ProblemType aChild = (ProblemType)childrenEnum.nextElement();
                    if (!new Integer(1).equals(aChild.hideFromFaqs())) {
                        faqCategoryArray.addObject(aChild);
                    }
                    
                    _addChildrenToFaqCategoryArrayForParent(ec, faqCategoryArray, aChild, hideLockedProblemTypes, leafChildrenOnly, aTech);
                }
            }
        }
    }
    


    /**
     * Returns the value of the modelRequired attribute.<br>
     * @return Number
     */
    public Number modelRequired() {
    	// A null stored value reads as 0, not required; new records store 1 in awakeFromInsertion.
    	return (Number)storedValueForKey("modelRequired") == null ? new Integer(0) : (Number)storedValueForKey("modelRequired");
    }
    
    
    /**
     * Sets the modelRequired attribute of ProblemType.<br>
     * @param value The new modelRequired value.
     */
    public void setModelRequired(Number value) {
        takeStoredValueForKey(value, "modelRequired");
    }

    public String modelRequiredSymbol() {
        // Returns the HTML marker only when modelRequired is exactly 1, otherwise an empty string.
        return modelRequired().intValue() == 1 ? "&#149;" : "";
    }

    
    /**
     * Returns the value of the locked attribute.<br>
     * @return Number
     */
    public Number locked() {
    	// Raw value, which may be null; isEmailReportType treats null as not locked.
    	return (Number)storedValueForKey("locked");
    }
    
    
    /**
     * Sets the locked attribute of ProblemType.<br>
     * @param value The new locked value.
     */
    public void setLocked(Number value) {
        takeStoredValueForKey(value, "locked");
    }

    
    /**
     * Sets the problemTypeName attribute of ProblemType.<br>
     * @param value The new problemTypeName value.
     */
    public void setProblemTypeName(String value) {
        takeStoredValueForKey(value, "problemTypeName");
    }

    /**
     * Returns the value of the problemTypeName attribute.<br>
     * @return String
     */
    public String problemTypeName() {
        // A null stored name reads as "New Problem Type", so display strings never contain null
        // names.
        return (String)storedValueForKey("problemTypeName") == null ? "New Problem Type" : (String)storedValueForKey("problemTypeName");
    }

    /**
     * Returns the value of the leadTechId attribute.<br>
     * @return Number
     */
    public Number leadTechId() {
    	return (Number)storedValueForKey("leadTechId");
    }

    /**
     * Sets the leadTechId attribute of ProblemType.<br>
     * @param value The new leadTechId value.
     */
    public void setLeadTechId(Number value) {
        takeStoredValueForKey(value, "leadTechId");
    }

    
    /**
     * Returns the value of the deleted attribute.<br>
     * @return Number
     */
    public Number deleted() {
    	return (Number)storedValueForKey("deleted");
    }
    
    /**
     * Sets the deleted attribute of ProblemType.<br>
     * @param value The new deleted value.
     */
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    
    /**
     * Returns the value of the problemTypeDescription attribute.<br>
     * @return String
     */
    public String problemTypeDescription() {
        return (String)storedValueForKey("problemTypeDescription");
    }

    /**
     * Sets the problemTypeDescription attribute of ProblemType.<br>
     * @param value The new problemTypeDescription value.
     */
    public void setProblemTypeDescription(String value) {
        takeStoredValueForKey(value, "problemTypeDescription");
    }

    
    
    /**
     * Returns the value of the groupId attribute.<br>
     * @return Number
     */
    public Number groupId() {
    	return (Number)storedValueForKey("groupId");
    }

    /**
     * Sets the groupId attribute of ProblemType.<br>
     * @param value The new groupId value.
     */
    public void setGroupId(Number value) {
        takeStoredValueForKey(value, "groupId");
    }

    /**
     * Returns the value of the subscriberId attribute.<br>
     * @return Number
     */
    public Number subscriberId() {
    	return (Number)storedValueForKey("subscriberId");
    }
    
    /**
     * Sets the subscriberId attribute of ProblemType.<br>
     * @param value The new subscriberId value.
     */
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    /**
     * Returns the value of the client attribute.<br>
     * @return Tech
     */
    public Tech client() {
        return (Tech)storedValueForKey("client");
    }
    
    /**
     * Sets the value of the client attribute.<br>
     * @param value the value to set
     */
    public void setClient(Tech value) {
        takeStoredValueForKey(value, "client");
    }

    
    /**
     * Returns the value of the techgroup attribute.<br>
     * @return TechGroup
     */
    public TechGroup techgroup() {
        return (TechGroup)storedValueForKey("techgroup");
    }
    
    
    /**
     * Sets the value of the techgroup attribute.<br>
     * @param value the value to set
     */
    public void setTechgroup(TechGroup value) {
    	
    	// When the group changes to a different non-null group, every ticket of this type gets its
    	// tech group level set to the new group's levelOne, which may be null. Setting null or the
    	// same group leaves tickets untouched. techgroup() is read before takeStoredValueForKey,
    	// so the comparison sees the old group.
    	if (value != null && !value.equals(techgroup())) {
    		Enumeration ticketsEnum = jobtickets().objectEnumerator();
    		while (ticketsEnum.hasMoreElements()) {
    			JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
    			if (value.levelOne() != null) {
    				aTicket.setTechGroupLevel(value.levelOne());
    			} else {
    				aTicket.setTechGroupLevel(null);
    			}
    		}
    	}
        takeStoredValueForKey(value, "techgroup");
    }

    
    
    /**
     * Returns the value of the subscriber attribute.<br>
     * @return Subscriber
     */
    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }
    
    /**
     * Sets the value of the subscriber attribute.<br>
     * @param value the value to set
     */
    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    


    /**
     * A null parent marks a top-level type; isParent, levelString, depth and problemTypeHierarchy
     * all rely on this.
     */
    public ProblemType parent() {
        return (ProblemType)storedValueForKey("parent");
    }
    
    public void setParent(ProblemType value) {
        takeStoredValueForKey(value, "parent");
    }
    
    
    
    
    /**
     * Prunes deleted children, those with deleted equal to Integer 1, from the array obtained from
     * storedValueForKey, and repeats this on every call. The loop enumerates a clone because
     * removing from the array being enumerated would disturb the enumeration;
     * removeIdenticalObject matches by reference.
     */
    public NSMutableArray children() {
        NSMutableArray children = (NSMutableArray)storedValueForKey("children");
        Enumeration enumerator = children.mutableClone().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            ProblemType aProblemType = (ProblemType)enumerator.nextElement();
            if (new Integer(1).equals(aProblemType.deleted())) {
                children.removeIdenticalObject(aProblemType);
            }
        }
        return children;
    }

    
    /**
     * Bindings for fetching the non-deleted types of this record's subscriber; returned mutable so
     * callers can add further keys.
     */
    public NSMutableDictionary bindingsForNotDeletedProbTypesAndCurrentSubscriber() {
    	NSMutableDictionary bindings = new NSMutableDictionary();
    	bindings.setObjectForKey(subscriberId(), "subscriberId");
    	bindings.setObjectForKey(new Integer(0), "deleted");
    	
    	return bindings;
    }

        
    public NSArray sortedChildren() {
    	// Children come from the "AllChildren" fetch specification bound to this as parent, so
    	// order and filtering follow that specification rather than the deleted check in
    	// children().
    	return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "ProblemType", "AllChildren", new NSDictionary(this, "parent"));
    }


    /**
     * Filters sortedChildren in memory to those with showClient 1 and locked 0; both qualifiers
     * must hold.
     */
    public NSArray sortedChildrenVisibleToClients() {
        EOQualifier showClient = EOQualifier.qualifierWithQualifierFormat("showClient = 1", null);
        EOQualifier locked = EOQualifier.qualifierWithQualifierFormat("locked = 0", null);
        EOQualifier filterQualifier = new EOAndQualifier(new NSArray(new EOQualifier[] { showClient, locked }));
        
        return EOQualifier.filteredArrayWithQualifier(sortedChildren(), filterQualifier);
    }

    /**
     * Further narrows the client-visible children by the client's locations and departments, with
     * no ticket location or department.
     */
    public NSArray sortedChildrenVisibleToClient(Client aClient) {
    	return filteredProblemTypesForClient(sortedChildrenVisibleToClients(), aClient, null, null);
    }
    
    /**
     * Returns a copy without location-restricted types, meaning those with specificLocations 1 and
     * a non-empty locations list. A type flagged specific but with no locations stays in the
     * result.
     */
    public static NSMutableArray problemTypesForAllLocations(NSArray problemTypes) {
    	NSMutableArray problemTypesForAllLocations = new NSMutableArray(problemTypes);
    	
    	if (problemTypes != null) {
	    	Enumeration enumerator = problemTypes.objectEnumerator();
	    	while (enumerator.hasMoreElements()) {
	    		ProblemType aProblemType = (ProblemType) enumerator.nextElement();
	    		
	    		if (aProblemType != null && (new Integer(1).equals(aProblemType.specificLocations()) && aProblemType.locations() != null && aProblemType.locations().count() != 0)) {
	    			problemTypesForAllLocations.removeObject(aProblemType);
	    		}
	    	}
    	}

    	return problemTypesForAllLocations;
    }
    
    
    /**
     * Unrestricted types always stay. A restricted type (flag 1 and non-empty locations) stays
     * only if aLocation is in its locations, and every restricted type is removed when aLocation
     * is null. Example: T1 unrestricted, T2 restricted to L1, T3 restricted to L2; with location
     * L1 the result is T1, T2.
     */
    public static NSMutableArray filterProblemTypesByLocation(NSArray problemTypes, Location aLocation) {
    	NSMutableArray problemTypesFilteredByLocation = new NSMutableArray(problemTypes);
    	
    	if (problemTypes != null) {
	    	Enumeration enumerator = problemTypes.objectEnumerator();
	    	while (enumerator.hasMoreElements()) {
	    		ProblemType aProblemType = (ProblemType) enumerator.nextElement();
	    		
	    		if (aProblemType != null && (new Integer(1).equals(aProblemType.specificLocations()) && aProblemType.locations() != null && aProblemType.locations().count() != 0)) {
	    			if (aLocation != null) {
		    			// Membership is tested with MDSUtils.eoArrayContainsEo rather than a plain
		    			// array lookup.
		    			if (!MDSUtils.eoArrayContainsEo(aProblemType.locations(), aLocation)) {
		    				problemTypesFilteredByLocation.removeObject(aProblemType);	
		    			}
	    			} else {
	    				problemTypesFilteredByLocation.removeObject(aProblemType);
	    			}
	    				
	    		}
	    	}
    	}

    	return problemTypesFilteredByLocation;
    }
    
    /**
     * Enumerates the original array while removing from a clone, returning the types whose
     * hideFromFaqs is not 1; the input array is left as it was.
     */
    public static NSMutableArray filteredFaqCategories(NSArray problemTypes) {
    	Enumeration enumerator = problemTypes.objectEnumerator();
    	NSMutableArray filteredFaqCategories = problemTypes.mutableClone();
    	
    	while (enumerator.hasMoreElements()) {
    		ProblemType aProblemType = (ProblemType) enumerator.nextElement();
    		if (new Integer(1).equals(aProblemType.hideFromFaqs())) {
    			filteredFaqCategories.removeObject(aProblemType);
    		}
    	}
    	
    	return filteredFaqCategories;
    }
    

    /**
     * Applies the client location and department filter first, then drops types hidden from FAQs.
     */
    public static NSMutableArray filteredFaqCategoriesForClient(NSArray problemTypes, Client aClient) {
    	NSArray filteredProblemTypesForClient = filteredProblemTypesForClient(problemTypes, aClient, null, null);
    	
    	Enumeration enumerator = filteredProblemTypesForClient.objectEnumerator();
    	NSMutableArray filteredFaqCategoriesForClient = filteredProblemTypesForClient.mutableClone();
    	
    	while (enumerator.hasMoreElements()) {
    		ProblemType aProblemType = (ProblemType) enumerator.nextElement();
    		if (new Integer(1).equals(aProblemType.hideFromFaqs())) {
    			filteredFaqCategoriesForClient.removeObject(aProblemType);
    		}
    	}
    	
    	return filteredFaqCategoriesForClient;
    }

    
    /**
     * Candidate locations are the client's plus the ticket location; candidate departments are
     * built the same way. A type stays when each dimension is either unrestricted (flag not 1) or
     * shares at least one entry with the candidates. Example: type restricted to L1, departments
     * unrestricted; client at L2 with ticket location L1 gives candidates L2, L1, so the type
     * stays. With no client and no ticket location, a restricted type is removed.
     */
    public static NSMutableArray filteredProblemTypesForClient(NSArray problemTypes, Client aClient, Location ticketLocation, Department ticketDepartment) {
    	NSMutableArray problemTypesFilteredForClient = new NSMutableArray(problemTypes);
    	
    	if (problemTypes != null) {
        	NSMutableArray locationArray = new NSMutableArray();
        	NSMutableArray departmentArray = new NSMutableArray();
        	
    		if (aClient != null && aClient.hasLocations()) {
    			locationArray.addObjectsFromArray(aClient.locations());
    		}
    		// The ticket location is added only if it is not already among the client's locations.
    		if (ticketLocation != null && !MDSUtils.eoArrayContainsEo(locationArray, ticketLocation)) {
    			locationArray.addObject(ticketLocation);
    		}
    		
    		if (aClient != null && aClient.hasDepartments()) {
    			departmentArray.addObjectsFromArray(aClient.departments());
    		}
    		if (ticketDepartment != null && !MDSUtils.eoArrayContainsEo(departmentArray, ticketDepartment)) {
    			departmentArray.addObject(ticketDepartment);
    		}
    		
	    	Enumeration enumerator = problemTypes.objectEnumerator();
	    	while (enumerator.hasMoreElements()) {
	    		ProblemType aProblemType = (ProblemType) enumerator.nextElement();
	    		boolean locationMatch = false;
	    		boolean departmentMatch = false;
	    		
	    		if (aProblemType == null) {
	    			continue;
	    		}
	    			
	    			
    			// Restricted types only match through the candidate list; with an empty list,
    			// locationMatch stays false.
    			if (new Integer(1).equals(aProblemType.specificLocations())) {
	        		Enumeration locationEnum = locationArray.objectEnumerator();
	        		while (locationEnum.hasMoreElements()) {
	        			Location aLocation = (Location)locationEnum.nextElement();
	        			
	        			if (MDSUtils.eoArrayContainsEo(aProblemType.locations(), aLocation)) {
	        				locationMatch = true;
	        				break;
	        			}
	        		}
    			} else {
    				locationMatch = true;
    			}


    			if (new Integer(1).equals(aProblemType.specificDepartments())) {
	        		Enumeration departmentEnum = departmentArray.objectEnumerator();
	        		while (departmentEnum.hasMoreElements()) {
	        			Department aDepartment = (Department)departmentEnum.nextElement();
	        			
	        			if (MDSUtils.eoArrayContainsEo(aProblemType.departments(), aDepartment)) {
	        				departmentMatch = true;
	        				break;
	        			}
	        		}
    			}else {
    				departmentMatch = true;
    			}

    			
	    		// Both dimensions must match; a single miss removes the type from the copy.
	    		if (locationMatch && departmentMatch) {
	    			continue;
	    		} else {
	    			problemTypesFilteredForClient.removeObject(aProblemType);
	    		}
	    	}
    	}

    	return problemTypesFilteredForClient;
    }

    
    /**
     * If either restriction flag is 1, the type is visible when the client shares at least one
     * location or at least one department with it; both lists are checked regardless of which flag
     * is set. Example: specificLocations 1, no shared location, but a shared department, so the
     * type is visible. With neither flag set the type is visible to any client, including null.
     */
    public boolean visibleToClient(Client aClient) {
    	NSMutableArray locationArray = new NSMutableArray();
    	NSMutableArray departmentArray = new NSMutableArray();

    	int problemTypeMatch = 0;
    	
    	if (aClient != null && aClient.hasLocations()) {
			locationArray.addObjectsFromArray(aClient.locations());
		}
		
		if (aClient != null && aClient.hasDepartments()) {
			departmentArray.addObjectsFromArray(aClient.departments());
		}
		
		
		
    	if (new Integer(1).equals(specificLocations()) || new Integer(1).equals(specificDepartments())) { 
    		
    		// Do Locations first
    		Enumeration locationEnum = locationArray.objectEnumerator();
    		while (locationEnum.hasMoreElements()) {
    			Location aLocation = (Location)locationEnum.nextElement();
    			if (MDSUtils.eoArrayContainsEo(locations(), aLocation)) {
    				problemTypeMatch++;
    				break;
    			}
    		}


    		// Now do Departments
    		Enumeration departmentEnum = departmentArray.objectEnumerator();
    		while (departmentEnum.hasMoreElements()) {
    			Department aDepartment = (Department)departmentEnum.nextElement();
    			if (MDSUtils.eoArrayContainsEo(departments(), aDepartment)) {
    				problemTypeMatch++;
    				break;
    			}
    		}
    		
    	} else {
    		problemTypeMatch++;
    	}
    	
		
    	// The count can reach 2, but only whether it is above zero matters.
    	return problemTypeMatch > 0 ? true : false;
    }

	
	public void setChildren(NSMutableArray value) {
	    takeStoredValueForKey(value, "children");
	}

   
    /**
     * Returns the value of the jobtickets attribute.<br>
     * @return NSArray of Job Tickets
     */
    public NSArray jobtickets() {
        return (NSArray)storedValueForKey("jobtickets");
    }
    
    /**
     * Sets the jobtickets attribute of ProblemType.<br>
     * @param value The new jobtickets value.
     */
    public void setJobtickets(NSMutableArray value) {
        takeStoredValueForKey(value, "jobtickets");
    }

    /**
     * willChange() notifies the editing context before the array returned by jobtickets() is
     * modified in place.
     */
    public void addToJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.addObject(object);
    }
    
    public void removeFromJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.removeObject(object);
    }


    /**
     * Returns the value of the FAQs in this Problem Type.<br>
     * @return NSArray of FAQs
     */
    public NSArray faqs() {
        return (NSArray)storedValueForKey("faqs");
    }
    
    /**
     * Sets the FAQs attribute of ProblemType.<br>
     * @param value The new FAQs value.
     */
    public void setFaqs(NSMutableArray value) {
        takeStoredValueForKey(value, "faqs");
    }

    /**
     * Same in-place pattern as addToJobtickets: willChange() first, then the array from faqs() is
     * changed.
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

    public void setOpenTotal(String newOpenTotal) {
        openTotal = newOpenTotal;
    }

    public String openTotal() {
        return openTotal;
    }

    /**
     * "Parent" for a top-level type and "Child" at any depth below it.
     */
    public String levelString() {
        return parent() == null ? "Parent" : "Child";
    }
    

    public boolean isParent() {
        return parent() == null;
    }
    

    /**
     * A type counts as a leaf for a client when none of its children survive the client and ticket
     * filter. Children hidden from clients or limited to other locations or departments therefore
     * do not count. With hideInvisibleProblemTypes set, the children are first limited to those
     * with showClient 1 and locked 0.
     */
    public boolean isLeafForClient(Client aClient, Location ticketLocation, Department ticketDepartment, boolean hideInvisibleProblemTypes) {
        if (hideInvisibleProblemTypes) {
            return filteredProblemTypesForClient(sortedChildrenVisibleToClients(), aClient, ticketLocation, ticketDepartment).count() == 0;
        }
        return filteredProblemTypesForClient(sortedChildren(), aClient, ticketLocation, ticketDepartment).count() == 0;
    }

    /**
     * A leaf for a location when no child passes filterProblemTypesByLocation; with a null
     * location, every restricted child is already excluded.
     */
    public boolean isLeafForLocation(Location aLocation) {
        return filterProblemTypesByLocation(sortedChildren(), aLocation).count() == 0;
    }

    /**
     * Based on children(), which skips deleted entries, so a type whose only children are deleted
     * counts as a leaf.
     */
    public boolean isLeafChild() {    
        return !hasChildren();
    }

    public boolean hasChildren() {
        return (children() != null && children().count() != 0);
    }

    
    
    /**
     * Prepends each ancestor at index 0 so the list runs root-first and ends with this. Example: a
     * grandchild C under B under A gives A, B, C.
     */
    public NSMutableArray problemTypeHierarchy() {
        NSMutableArray problemTypeHierarchy = new NSMutableArray();
        
        problemTypeHierarchy.addObject(this);
        ProblemType parentType = parent();
        while (parentType != null) {
            problemTypeHierarchy.insertObjectAtIndex(parentType, 0);
            parentType = parentType.parent();
        }
        
        return problemTypeHierarchy;
    }
    
    
    /**
     * Key-value coding on the array collects each element's problemTypeName(), including the "New
     * Problem Type" fallback, and the names are joined with the separator. A null array gives an
     * empty string and a one-element array gives just that name.
     */
    public String problemTypeArrayToStringWithProblemTypeSeparator(NSArray problemTypeArray, String separator) {
        String problemTypeString = "";
        
        if (problemTypeArray != null) {
            NSArray names = (NSArray)problemTypeArray.valueForKey("problemTypeName");
            problemTypeString = names.componentsJoinedByString(separator);
        }
        return problemTypeString;
    }

    
    /**
     * The " > " separator matches the one abbreviatedEmailDisplayString adds before the last name.
     */
    public String emailDisplayString() {
        return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " > ");
    }

    /**
     * Limits the email path to 50 characters and tries to keep the final name readable. Strings of
     * up to 50 characters are returned unchanged. Longer ones keep the last component and shorten
     * the front: a 60-character path ending in " > Paper Jam" (12 characters) keeps its first 38
     * characters, the last 4 of which become " ...", followed by the 12, for 50 in all.
     */
    public String abbreviatedEmailDisplayString() {
        String result = "";
        int maxChars = 50;
        String displayString = emailDisplayString();
        
        if (displayString.length() <= maxChars) {
            result = displayString;
        } else {
            NSArray problemTypeArray = problemTypeHierarchy();
            String lastComponent = ((ProblemType)problemTypeArray.lastObject()).problemTypeName();
            lastComponent = lastComponent == null ? "" : lastComponent;
            
            // The leading " > " makes the kept tail match the end of the full string when there is
            // an ancestor.
            if (problemTypeArray.count() > 1) {
                lastComponent = " > " + lastComponent;
            }
            
            // A last component of 50 characters or more is cut to its final 50, and the first
            // three of those become "...". Example: 60 characters gives "..." plus characters 14
            // to 60, exactly 50.
            if (lastComponent.length() >= maxChars) {
                lastComponent = lastComponent.substring(lastComponent.length() - maxChars);
                result = "..." + lastComponent.substring("...".length());
            } else {
                // charsRemaining is at least 1 here because lastComponent is shorter than 50.
                int charsRemaining = maxChars - lastComponent.length();
                String prefix = displayString.substring(0, charsRemaining);
                String ellipse = " ...";
                // When the prefix is shorter than the 4-character " ..." marker, the marker
                // replaces the first 4 characters of the tail instead. The total still comes to
                // 50, for example 2 + 48.
                if (prefix.length() < ellipse.length()) {
                    lastComponent = ellipse + lastComponent.substring(ellipse.length());
                } else {
                    prefix = prefix.substring(0, prefix.length() - ellipse.length()) + ellipse;
                }
                result = prefix + lastComponent;
            }
        }
        
        return result;
    }

    
    /**
     * Same root-first join as emailDisplayString, with " - " between names.
     */
    public String iCalDisplayName() {
        return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " - ");
    }

    /**
     * Builds an HTML table. A top-level type shows its name in one row. A child shows its
     * immediate parent's name and a bullet in the first row, then its own name after a 10-wide
     * spacer cell; deeper ancestors are not shown. Both names go through _htmlEscaped so markup in
     * a name renders as text.
     */
    public String displayName() {
        String result = "";
        
        if (isParent()) {
            result = "<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\">" + _htmlEscaped(problemTypeName()) + "</td></tr></table>";
        } else {
            result = "<table cellspacing=\"0\" border=\"0\" cellpadding=\"0\" class=\"problemTypeList\"><tr><td colspan=\"2\" height=\"10\" nowrap=\"nowrap\">" + _htmlEscaped(parent().problemTypeName()) + "&nbsp;&#8226;</td></tr><tr><td width=\"10\"></td><td>" + _htmlEscaped(problemTypeName()) + "</td></tr></table>";
        }

        return result;
    }

    /**
     * Null becomes "". The five HTML-special characters are escaped, so "R&D <x>" becomes "R&amp;D
     * &lt;x&gt;".
     */
    private static String _htmlEscaped(String value) {
        if (value == null) {
            return "";
        }
        // Starting capacity equals the input length; the buffer grows as longer entities are
        // appended.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    
    
    /**
     * Joins the path with PROBLEM_TYPE_DOT_SEPARATOR, giving an HTML string.
     */
    public String detailDisplayName() {
        return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), PROBLEM_TYPE_DOT_SEPARATOR);
    }


    /**
     * Joins the path with " : ", for example "A : B : C".
     */
    public String reportDisplayName() {
        return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), " : ");
    }

    /**
     * Joins the path with "; ", for example "A; B; C".
     */
    public String tsvDisplayName() {
        return problemTypeArrayToStringWithProblemTypeSeparator(problemTypeHierarchy(), "; ");
    }
    
    /**
     * Recurses up to the top-level ancestor and appends each name on the way back, giving the same
     * root-first string as joining problemTypeHierarchy with the separator.
     */
    private String _ancestorStringForParent(ProblemType aProblemType, String separator) {
        if (aProblemType.parent() == null) {
            return aProblemType.problemTypeName();
        }
        
        String ancestorString = _ancestorStringForParent(aProblemType.parent(), separator);
        return ancestorString + separator + aProblemType.problemTypeName();
    }
    
    /**
     * Counts ancestors: a top-level type is 0, its child 1, a grandchild 2.
     */
    public int depth() {
        int depth = 0;
        ProblemType parent = parent();
        while (parent != null) {
            depth++;
            parent = parent.parent();
        }
        return depth;
    }
    
    public Number showClient() {
        return (Number)storedValueForKey("showClient");
    }

    /**
     * Sets the showClient attribute of ProblemType.<br>
     * @param value The new showClient value.
     */
    public void setShowClient(Number value) {
        takeStoredValueForKey(value, "showClient");
    }
    
    /**
     * Returns the HTML marker only when showClient is exactly Integer 1.
     */
    public String showClientSymbol() {
        return new Integer(1).equals(showClient()) ? "&#149;" : "";
    }

    public NSArray locations() {
        return (NSArray)storedValueForKey("locations");
    }
    
    public void setLocations(NSMutableArray value) {
        takeStoredValueForKey(value, "locations");
    }

    /**
     * Same in-place pattern: willChange() is called before the locations array is modified.
     */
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
    


    /**
     * A null stored value reads as 0, meaning the type applies to all locations.
     */
    public Number specificLocations() {
        return (Number)storedValueForKey("specificLocations") == null ? new Integer(0) : (Number)storedValueForKey("specificLocations");
    }

    /**
     * Sets the specificLocations attribute of ProblemType.<br>
     * @param value The new specificLocations value.
     */
    public void setSpecificLocations(Number value) {
        takeStoredValueForKey(value, "specificLocations");
    }


    public NSArray customFieldDefinitions() {
        return (NSArray)storedValueForKey("customFieldDefinitions");
    }

    /**
     * Sets the customFieldDefinitions attribute of ProblemType.<br>
     * @param value The new customFieldDefinitions value.
     */
    public void setCustomFieldDefinitions(NSArray value) {
        takeStoredValueForKey(value, "customFieldDefinitions");
    }

    /**
     * Goes through includeObjectIntoPropertyWithKey instead of editing the array in place as the
     * other addTo methods do; removal mirrors this with excludeObjectFromPropertyWithKey.
     */
    public void addToCustomFieldDefinitions(CustomFieldDefinition object) {
        includeObjectIntoPropertyWithKey(object, "customFieldDefinitions");
    }
    
    public void removeFromCustomFieldDefinitions(CustomFieldDefinition object) {
        excludeObjectFromPropertyWithKey(object, "customFieldDefinitions");
    }


    /**
     * Returns the value of the specificCustomFields attribute.<br>
     * @return Number
     */
    public Number specificCustomFields() {
        // A null stored value reads as ALL_CUSTOM_FIELDS.
        Number specificCustomFields = (Number)storedValueForKey("specificCustomFields");
        return specificCustomFields == null ? new Integer(ALL_CUSTOM_FIELDS) : specificCustomFields;
    }


    /**
     * Sets the specificCustomFields attribute of ProblemType.<br>
     * @param value The new specificCustomFields value.
     */
    public void setSpecificCustomFields(Number value) {
        takeStoredValueForKey(value, "specificCustomFields");
    }


    /**
     * "S" when specificLocations is 1; "A" otherwise, which includes an unset value since the
     * getter turns null into 0.
     */
    public String locationSymbol() {
        return specificLocations().intValue() == 1 ? "S" : "A";
    }
    
    /**
     * Returns the preference of the subscriber.<br>
     * @return Preference
     */
    public Preference preference() {
        // Requires a subscriber to be set; the preference comes from it.
        return subscriber().preference();
    }
    
    
    /**
     * Returns the value of the priorityType attribute.<br>
     * @return PriorityType
     */
    public PriorityType priorityType() {
        // When no priority is stored, the subscriber preference's default priority is returned, so
        // that fallback requires both subscriber and preference to be present.
        return (PriorityType)storedValueForKey("priorityType") == null ? preference().defaultPriority(): (PriorityType)storedValueForKey("priorityType");
    }

    /**
     * Sets the value of the priorityType attribute.<br>
     * @param value the value to set
     */
    public void setPriorityType(PriorityType value) {
        takeStoredValueForKey(value, "priorityType");
    }



    /**
     * True when aProblemType is this type itself or any ancestor, and false for null. Example:
     * with C under B under A, C.isDescendantOf(A) and C.isDescendantOf(C) are true, while
     * A.isDescendantOf(C) is false. The loop climbs all the way to the root even after a match.
     */
    public boolean isDescendantOf(ProblemType aProblemType) {
    	boolean isDescendantOf = false;
    	
    	if (aProblemType != null) {
	    	if (MDSUtils.eoEqualsEo(this, aProblemType)) {
	    		isDescendantOf = true;
	    	} else {
	    		ProblemType aParent = parent();
	    		while (aParent != null) { 
	    			if (MDSUtils.eoEqualsEo(aParent, aProblemType)) {
	    				isDescendantOf = true;
	    			}
	    			aParent = aParent.parent();
	    		}
	    	}
    	}
    	
    	
    	return isDescendantOf;
    }
    
    
    /**
     * Key-value qualifier whose in-memory evaluation matches objects whose key path leads to the
     * selected problem type or any of its descendants, rather than only to that exact type; the
     * equality operator is what the superclass receives.
     */
    public static class DescendantQualifier extends EOKeyValueQualifier {
    	
    	public DescendantQualifier(String key, ProblemType value) {
    		super(key, EOQualifier.QualifierOperatorEqual, value);
    		_logger.debug("Using DescendantQualifier");
    	}
    	
    	
    	/**
    	 * A null or NullValue selection matches every object. Otherwise an object with no problem
    	 * type at the key path matches nothing, and one with a type matches when isDescendantOf
    	 * holds.
    	 */
    	public boolean evaluateWithObject(Object object) {

    		NSKeyValueCodingAdditions container = (NSKeyValueCodingAdditions) object;
    		ProblemType problemTypeForKey = (ProblemType) container.valueForKeyPath(key());

    		ProblemType selectedProblemType = value() == NSKeyValueCoding.NullValue ? null : (ProblemType) value();
    		
    		
    		boolean isDescendantOf = false;
    		if (selectedProblemType == null) {
    			isDescendantOf = true;
    		} else if (selectedProblemType != null && problemTypeForKey != null) {
    			isDescendantOf = problemTypeForKey.isDescendantOf(selectedProblemType);
    		}
    		
    		return isDescendantOf;
    	}
    	
    }

    
    /**
     * Resolution order: if surveys are disabled here or through an ancestor, NO_SURVEY is
     * returned. Otherwise the type's own survey is used, then the parent's resolved survey,
     * recursively. A top-level type with neither returns null.
     */
    public Survey survey() {
    	if (surveyDisabledBoolean()) {
    		return Survey.NO_SURVEY();
    	}
    	
    	Survey survey = (Survey)storedValueForKey("survey");
    	
    	if (survey == null && !isParent()) {
    		survey = parent().survey();
    	}
    	
		return survey;
    }
    
    /**
     * Sets the value of the survey attribute.<br>
     * @param value the value to set
     */
    public void setSurvey(Survey value) {
    	
    	// The NO_SURVEY marker is compared by reference and stored as surveyDisabled 1 with a null
    	// survey, so survey() rebuilds the marker. Any other value, null included, stores
    	// surveyDisabled 0, which stops this type from inheriting a parent's disabled flag.
    	if (value == Survey.NO_SURVEY()) {
    		setSurveyDisabled(new Integer(1));
    		value = null;
    	} else {
    		setSurveyDisabled(new Integer(0));
    	}
    	
    	takeStoredValueForKey(value, "survey");
    }

    /**
     * A null stored flag is inherited from the parent chain; a top-level type with no flag returns
     * null, which surveyDisabledBoolean treats as not disabled.
     */
    public Number surveyDisabled() {
    	Number surveyDisabled = (Number)storedValueForKey("surveyDisabled");
    	
    	if (surveyDisabled == null && !isParent()) {
    		surveyDisabled = parent().surveyDisabled();
    	}
    	
    	return surveyDisabled;
    }
    

    public boolean surveyDisabledBoolean() {
    	return new Integer(1).equals(surveyDisabled());
    }
    
    /**
     * Sets the surveyDisabled attribute of ProblemType.<br>
     * @param value The new surveyDisabled value.
     */
    public void setSurveyDisabled(Number value) {
        takeStoredValueForKey(value, "surveyDisabled");
    }

    
    /**
     * Maps true to 1 and false to 0 before storing.
     */
    public void setSurveyDisabled(boolean value) {
        setSurveyDisabled(value ? new Integer(1) : new Integer(0));
    }

    
    public String defaultText() {
        return (String) storedValueForKey("defaultText");
    }

    public void setDefaultText(String value) {
        takeStoredValueForKey(value, "defaultText");
    }

    
    public Number descriptionRequired() {
        // A null stored value reads as 1, so a description is required unless explicitly turned
        // off.
        return (Number)storedValueForKey("descriptionRequired") == null ? new Integer(1) : (Number)storedValueForKey("descriptionRequired");
    }

    /**
     * Sets the descriptionRequired attribute of ProblemType.<br>
     * @param value The new descriptionRequired value.
     */
    public void setDescriptionRequired(Number value) {
        takeStoredValueForKey(value, "descriptionRequired");
    }

    /**
     * Returns the Departments for the ProblemType.<br>
     * @return NSArray of departments
     */
    public NSArray departments() {
        return (NSArray)storedValueForKey("departments");
    }


    /**
     * Sets the departments attribute of ProblemType.<br>
     * @param value The new departments value.
     */
    public void setDepartments(NSMutableArray value) {
        takeStoredValueForKey(value, "departments");
    }


    public void addToDepartments(Department object) {
        NSMutableArray array = (NSMutableArray)departments();
        willChange();
        array.addObject(object);
    }
    
    
    public void removeFromDepartments(Department object) {
        NSMutableArray array = (NSMutableArray)departments();
        willChange();
        array.removeObject(object);
    }
    


    /**
     * A null stored value reads as 0, meaning the type is not restricted to departments.
     */
    public Number specificDepartments() {
        return (Number)storedValueForKey("specificDepartments") == null ? new Integer(0) : (Number)storedValueForKey("specificDepartments");
    }

    /**
     * Sets the specificDepartments attribute of ProblemType.<br>
     * @param value The new specificDepartments value.
     */
    public void setSpecificDepartments(Number value) {
        takeStoredValueForKey(value, "specificDepartments");
    }



    /**
     * True only for a non-null, non-empty departments list; hasLocations applies the same test to
     * locations.
     */
    public boolean hasDepartments() {
    	return departments() != null && departments().count() > 0;
    }
    

    public boolean hasLocations() {
    	return locations() != null && locations().count() > 0;
    }
    

    public Number hideFromFaqs() {
        // A null stored value reads as 0, so the type appears in FAQs unless set to 1.
        return (Number)storedValueForKey("hideFromFaqs") == null ? new Integer(0) : (Number)storedValueForKey("hideFromFaqs");
    }

    /**
     * Sets the hideFromFaqs attribute of ProblemType.<br>
     * @param value The new hideFromFaqs value.
     */
    public void setHideFromFaqs(Number value) {
        takeStoredValueForKey(value, "hideFromFaqs");
    }


    public Number attachmentsEnabled() {
        // A null stored value reads as 1, so attachments are enabled unless explicitly turned off.
        return (Number)storedValueForKey("attachmentsEnabled") == null ? new Integer(1) : (Number)storedValueForKey("attachmentsEnabled");
    }

    /**
     * Sets the attachmentsEnabled attribute of ProblemType.<br>
     * @param value The new attachmentsEnabled value.
     */
    public void setAttachmentsEnabled(Number value) {
        takeStoredValueForKey(value, "attachmentsEnabled");
    }


}
