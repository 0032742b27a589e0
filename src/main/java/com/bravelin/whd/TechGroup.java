/*
 * Tech group record: stored-value accessors with defaults, helpers for its techs (clients),
 * problem types, messages and escalation levels, and display strings for auto-assign, e-mail and
 * lock state. The _isNew flag is set on insertion and cleared in validateForSave, and it decides
 * whether emailAccount() may create and link an account when read. mailProtocolString,
 * mailTicketsProtocolString and statusIcon can each reach emailAccount(), so they share that side
 * effect. The level lookups filter or sort the techGroupLevels relationship again on every call.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class TechGroup extends MDSGenericRecord 
{
	/**
	 * Codes shared by emailPref and autoAssignType; only autoAssignTypeString gives LEAD_TECH a
	 * label.
	 */
	public static final int NONE = 0;
	public static final int ALL_GROUP_TECHS = 1;
	public static final int GROUP_MANAGER = 2;
	public static final int LEAD_TECH = 3;

	/**
	 * Values of the email account's mailTicketsProtocol; unlike the codes above, these are
	 * instance fields.
	 */
	public final int IMAP = 1;
	public final int POP3 = 2;

	/**
	 * Plain field set by callers, not kept among the stored values, so it is never saved and
	 * starts null on each object.
	 */
	protected String openTotal;

	private boolean _isNew = false;

	/**
	 * A new group starts with auto-assign and lock both at 0, and stays flagged new until its
	 * first validateForSave; while it is flagged, emailAccount() creates no account.
	 */
	public void awakeFromInsertion(EOEditingContext ec) 
	{
		super.awakeFromInsertion(ec);
		setAutoAssign(new Integer(0));
		setLocked(new Integer(0));
		_isNew = true;
	}

	public void validateForSave() 
	{
		super.validateForSave();
		_isNew = false;
	}

	public boolean isNew(){
		return _isNew;
	}

	public void setIsNew(boolean newIsNew)
	{
		_isNew=newIsNew;
	}

	public Number id()
	{
		return (Number)storedValueForKey("id");
	}

	public Number locked()
	{
		return (Number)storedValueForKey("locked");
	}


	public void setLocked(Number value)
	{
		takeStoredValueForKey(value, "locked");
	}

	public boolean isLocked()
	{
		return new Integer(1).equals(this.locked());
	}

	public Number emailPref() 
	{
		// A stored null reads as 0 (NONE).
		return (Number)storedValueForKey("emailPref")==null?new Integer(0):(Number)storedValueForKey("emailPref");
	}

	public void setEmailPref(Number value) 
	{
		takeStoredValueForKey(value, "emailPref");
	}

	public String __emailPrefString()
	{
		if(this.emailPref()!=null)
		{

			// Any code other than 0 to 2, including LEAD_TECH, falls through to None.
			switch(emailPref().intValue())
			{
				case NONE: return "None";
				case ALL_GROUP_TECHS: return "All Group Techs";
				case GROUP_MANAGER: return "Group Manager";

			}
		}
		return "None";
	}

	public Number autoAssign()
	{

		// A stored null reads as 1 (on), but awakeFromInsertion stores 0, so a group created here
		// reads as off until it is set.
		return (Number)storedValueForKey("autoAssign")==null?new Integer(1):(Number)storedValueForKey("autoAssign");
	}

	public void setAutoAssign(Number value)
	{
		takeStoredValueForKey(value, "autoAssign");
	}

	public Number autoAssignType()
	{
		// A stored null reads as 1, which autoAssignTypeString shows as Group Tech.
		return (Number)storedValueForKey("autoAssignType")==null?new Integer(1):(Number)storedValueForKey("autoAssignType");
	}

	public void setAutoAssignType(Number value)
	{
		takeStoredValueForKey(value, "autoAssignType");
	}

	public String autoAssignTypeString()
	{
		// Code 1 and unknown codes both give Group Tech; for example, 3 gives Problem Type Lead
		// and 2 gives Group Manager.
		switch(autoAssignType().intValue())
		{
			case ALL_GROUP_TECHS : return "Group Tech";
			case LEAD_TECH: return "Problem Type Lead";
			case GROUP_MANAGER: return "Group Manager";
			default : return "Group Tech";
		}
	}

	public String autoAssignStatusString()
	{
		// equals compares against an Integer, so only an Integer 1 counts as on; for example,
		// autoAssign 1 with type 2 gives Group Manager, and autoAssign 0 gives No.
		if(autoAssign().equals(new Integer(1)))
		{
			return this.autoAssignTypeString();
		}
		else
		{
			return "No";
		}
	}

	public String name() 
	{
		return (String)storedValueForKey("name");
	}

	public void setName(String value) 
	{
		takeStoredValueForKey(value, "name");
	}

	public Number managerId() 
	{
		return (Number)storedValueForKey("managerId");
	}

	public void setManagerId(Number value) 
	{
		takeStoredValueForKey(value, "managerId");
	}

	public Number subscriberId() 
	{
		return (Number)storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) 
	{
		takeStoredValueForKey(value, "subscriberId");
	}

	public Tech manager() 
	{
		return (Tech)storedValueForKey("manager");
	}

	public void setManager(Tech value) 
	{
		takeStoredValueForKey(value, "manager");
	}

	public Subscriber subscriber() 
	{
		return (Subscriber)storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) 
	{
		takeStoredValueForKey(value, "subscriber");
	}

	/**
	 * Returns a new array of the group's techs ordered by last name, ascending; the clients
	 * relationship keeps its own order.
	 */
	public NSArray sortedTechs()
	{
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(nameOrder);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(), orderings);
	}

	public NSArray clients() 
	{
		return (NSArray)storedValueForKey("clients");
	}

	public void setClients(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "clients");
	}

	public void addToClients(Tech object) 
	{
		NSMutableArray array = (NSMutableArray)clients();
		// The relationship must hold an NSMutableArray, or the cast fails. willChange has to run
		// before the array is mutated so the editing context records the earlier state and notices
		// the change; the problemtypes helpers below follow the same order.
		willChange();
		array.addObject(object);
	}

	public void removeFromClients(Tech object) 
	{
		NSMutableArray array = (NSMutableArray)clients();
		willChange();
		array.removeObject(object);
	}

	public NSArray problemtypes() 
	{
		return (NSArray)storedValueForKey("problemtypes");
	}

	public void setProblemtypes(NSMutableArray value) 
	{
		takeStoredValueForKey(value, "problemtypes");
	}

	public void addToProblemtypes(ProblemType object) 
	{
		NSMutableArray array = (NSMutableArray)problemtypes();
		willChange();
		array.addObject(object);
	}

	public void removeFromProblemtypes(ProblemType object) 
	{
		NSMutableArray array = (NSMutableArray)problemtypes();
		willChange();
		array.removeObject(object);
	}

	/**
	 * Keeps, in the order fetched, those subscriber problem types whose techgroup is this group,
	 * and skips types with no group; it needs an editing context and builds a new array on each
	 * call.
	 */
	public NSMutableArray sortedProblemTypes()
	{
		NSMutableArray groupProblems = new NSMutableArray();


		NSDictionary values = new NSDictionary (subscriberId(),"subscriberId");
		EOEditingContext ec = this.editingContext();
		NSArray leafChildrenProblemTypes=null;
		leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(ec,subscriberId(),false,true,null);
		Enumeration enumerator = leafChildrenProblemTypes.objectEnumerator();
		while(enumerator.hasMoreElements())
		{
			ProblemType aProblemType = (ProblemType)enumerator.nextElement();
			if(aProblemType.techgroup()!=null)
			{

				if(aProblemType.techgroup().equals(this))
					groupProblems.addObject(aProblemType);
			}
		}
		return groupProblems;

	}

	public void setOpenTotal(String newOpenTotal)
	{
		openTotal=newOpenTotal;
	}

	public String openTotal(){
		return openTotal;
	}

	public EmailAccount emailAccount()
	{
		EmailAccount value = (EmailAccount)storedValueForKey("emailAccount");
		// Applies only once the group is past its first validateForSave. With no account yet, a
		// new EmailAccount is inserted into this group's editing context, linked on both sides and
		// given the group's subscriber, so a plain read can add an object that will be saved. A
		// new group gets null.
		if(value==null && !isNew())
		{
			EmailAccount aEmailAccount = new EmailAccount();
			editingContext().insertObject(aEmailAccount);
			addObjectToBothSidesOfRelationshipWithKey(aEmailAccount,"emailAccount");
			aEmailAccount.addObjectToBothSidesOfRelationshipWithKey(this,"techgroup");
			aEmailAccount.setSubscriber(subscriber());
			value=aEmailAccount;

		}
		return value;
	}

	public void setEmailAccount(EmailAccount value)
	{
		takeStoredValueForKey(value, "emailAccount");
	}

	/** The group's e-mail account, created on first use for a saved group (see emailAccount()). */
	public EmailAccount emailAccountCreatedIfNecessary()
	{
		return emailAccount();
	}

	public String mailProtocolString()
	{
		String protocol = "None";
		if(this.emailAccount() != null && this.emailAccount().mailTicketsProtocol() != null)
		{
			// Any protocol other than IMAP (1), such as 2, reads as POP. When there is no account
			// or no protocol, the result stays None.
			protocol = (new Integer(IMAP).equals(this.emailAccount().mailTicketsProtocol())) ? "IMAP" : "POP";
		}
		return protocol;
	}

	public String mailTicketsProtocolString()
	{
		// Defaults to imap: only an account whose protocol is POP3 (2) gives pop3, and a missing
		// account also gives imap.
		return (this.emailAccount() != null && new Integer(this.POP3).equals(this.emailAccount().mailTicketsProtocol())) ? "pop3" : "imap";

	}


	public String statusIcon()
	{
		String icon = "";
		if(!this.isLocked()){
			// An unlocked group shows its own account's icon, or the disabled icon when it has
			// none. A locked group shows the icon of the subscriber preference's account, which
			// needs the subscriber, the preference and that account all present.
			icon = this.emailAccount() == null ? "/helpdesk/status_disabled.gif" : this.emailAccount().statusIcon();
		}else{
			icon = this.subscriber().preference().emailAccount().statusIcon();
		}
		return icon;
	}

	public NSArray messages()
	{
		return (NSArray)storedValueForKey("messages");
	}

	public void setMessages(NSArray value)
	{
		takeStoredValueForKey(value, "messages");
	}

	public void addToMessages(Message object)
	{
		includeObjectIntoPropertyWithKey(object, "messages");
	}

	public void removeFromMessages(Message object)
	{
		excludeObjectFromPropertyWithKey(object, "messages");
	}

	/** 1 makes the manager of the ticket location's location group stand in for the group manager. */
	public boolean useLocationGroupMgrBoolean()
	{
		return new Integer(1).equals(storedValueForKey("useLocationGroupMgr"));
	}

	// Escalation levels: the numbered levels, plus the hidden manager and lead tech levels
	public NSArray techGroupLevels()
	{
		return (NSArray)storedValueForKey("techGroupLevels");
	}

	public void addToTechGroupLevels(TechGroupLevel object)
	{
		includeObjectIntoPropertyWithKey(object, "techGroupLevels");
	}

	/** The numbered levels, lowest first. */
	public NSArray visibleSortedTechGroupLevels()
	{
		NSMutableArray levels = new NSMutableArray();
		Enumeration levelEnum = techGroupLevels().objectEnumerator();
		while (levelEnum.hasMoreElements())
		{
			TechGroupLevel aLevel = (TechGroupLevel)levelEnum.nextElement();
			// Hidden levels are dropped before the rest are sorted by their level key, lowest
			// first.
			if (!aLevel.isHidden())
				levels.addObject(aLevel);
		}
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(levels, new NSArray(EOSortOrdering.sortOrderingWithKey("level", EOSortOrdering.CompareAscending)));
	}

	public TechGroupLevel levelOne()
	{
		NSArray levels = visibleSortedTechGroupLevels();
		// Returns the lowest level only when it reports isLevelOne; for example, levels 2 and 3
		// with no level 1 give null, not level 2.
		return (levels.count() > 0 && ((TechGroupLevel)levels.objectAtIndex(0)).isLevelOne()) ? (TechGroupLevel)levels.objectAtIndex(0) : null;
	}

	/** The highest numbered level, or null when there is none. */
	public TechGroupLevel topLevel()
	{
		NSArray levels = visibleSortedTechGroupLevels();
		return (levels.count() > 0) ? (TechGroupLevel)levels.lastObject() : null;
	}

	public TechGroupLevel managerLevel()
	{
		// Scans every level, hidden ones included, in relationship order, and returns the first
		// manager level or null.
		Enumeration levelEnum = techGroupLevels().objectEnumerator();
		while (levelEnum.hasMoreElements())
		{
			TechGroupLevel aLevel = (TechGroupLevel)levelEnum.nextElement();
			if (aLevel.isManagerLevel())
				return aLevel;
		}
		return null;
	}

	public TechGroupLevel leadTechLevel()
	{
		// Same scan as managerLevel, for the lead tech level.
		Enumeration levelEnum = techGroupLevels().objectEnumerator();
		while (levelEnum.hasMoreElements())
		{
			TechGroupLevel aLevel = (TechGroupLevel)levelEnum.nextElement();
			if (aLevel.isLeadTechLevel())
				return aLevel;
		}
		return null;
	}
}
