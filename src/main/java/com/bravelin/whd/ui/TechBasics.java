/*
 * Edits a technician's account details and applies the account rules on save and delete. save()
 * checks, in order, the licensed-seat limit, the demo lock, the locked-administrator rule and the
 * validator, then saves. deleteTech() marks the tech deleted, detaches it from its groups and LDAP
 * link, and saves. ec() comes from the "ec" binding or the session default and is cleared on every
 * render, so the next request reads the binding again. Because TechEditor.aTechnician() calls
 * ec(), the inherited technician lookup also runs in this context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.ClientType;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechBasics extends TechEditor {

	protected static Logger _logger =
	  LoggerUtils.getLogger(TechBasics.class);
	
	public ClientType aClientType;
	public Tech aTech;
	public NSArray priorityTypeArray;
	public PriorityType aPriorityType;
	public boolean ldapConnectionsAvailable;
	public BusinessZone aBusinessZone;

	/**
	 * Constructor
	 */
	public TechBasics(WOContext context) {
		super(context);
	}
	private Boolean _isMyAccountPage = null;
	/**
	 * Read from the "isMyAccountPage" binding once and cached for the life of the component; null
	 * or any value other than Boolean.TRUE gives false.
	 */
	public Boolean isMyAccountPage() {
		if (_isMyAccountPage == null) {
			_isMyAccountPage = new Boolean(Boolean.TRUE.equals(valueForBinding("isMyAccountPage")));
		}
		return _isMyAccountPage;
	}
	public Boolean isNotMyAcountPage() {
		return !Boolean.TRUE.equals(isMyAccountPage());
	}
	private EOEditingContext _ec = null;
	/**
	 * Overrides TechEditor.ec(), so aTechnician() and the refresh methods also use this context
	 * rather than a private one.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding("ec");
			if (_ec == null) {
	      _logger.debug("TechBasics (" + getClass().getName() +
	        "): No 'ec' binding provided; using" +
	        " session-default editing context.");
				_ec = session().defaultEditingContext();
			}
		}
		return _ec;
	}
	private NSArray _clientTypes = null;
	/**
	 * Fetched once with the ClientType "Techs" fetch specification; unlike _ec, appendToResponse
	 * does not clear this cache, so it lasts as long as the component.
	 */
	public NSArray clientTypes() {
		if (_clientTypes == null) {
			_clientTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
				ec(), "ClientType", "Techs", null);
		}
		return _clientTypes;
	}
	private NSArray _adminArray = null;
	public NSArray adminArray() {
		if (_adminArray == null) {
			// The subscriber id has to be in the bindings before the "Administrators" fetch, which
			// filters on the "subscriberId" key; the result is then cached.
			bindings.setObjectForKey(((Session)session()).subscriber().id(),
				"subscriberId");
			_adminArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
				ec(), "Tech", "Administrators", bindings);
		}
		return _adminArray;
	}
	/**
	 * Fixed choices 1, 2 and 3, created once for each component instance.
	 */
	public NSArray smsAlertLevels = new NSArray(new
	    Integer[] {new Integer(1),  new Integer(2), new Integer(3)});
	public LdapConnection aLdapConnection;
	/**
	 * Overridden to default the password confirmation, refresh LDAP
	 * availability and reset the cached ec.
	 */
	public void appendToResponse(
	  WOResponse aResponse,
	  WOContext aContext) {
		// An unset confirmation takes the stored password, so the confirmation field starts out
		// filled in.
		if (aTechnician().passwordConfirm() == null) {
			aTechnician().setPasswordConfirm(aTechnician().password());
		}
		// Recomputed on every render from ldapConnectionArray(): true only when at least one
		// connection exists.
		ldapConnectionsAvailable = ldapConnectionArray().count() > 0;
		// Cleared after aTechnician() has run for this render, so the next request looks up the
		// "ec" binding again.
		_ec = null;
		super.appendToResponse(aResponse, aContext);
	}
	/**
   * Saves changes to ec, unless license violations are occurring.
   * (No page change.)
   */
	public WOComponent save() {
		NSArray techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
			ec(), "Tech", "LoginTechnicians", new NSDictionary(
				subscriber().id(), "subscriberId"));
		// Seat limit: the rule applies only to a tech that is not among the subscriber's login
		// technicians, whose inactive() equals 0, and only on a limited session. With 10 login
		// techs and things() at 10, 10 + 1 > 10 fails, and the edits are reverted.
		if (
			!techArray.contains(aTechnician()) &&
			new Integer(0).equals(aTechnician().inactive()) &&
	    techArray.count() +1 > ((Session)session()).things() &&
	    ((Session)session()).limited()) {
			dialogMessageObject().displayErrorMessage(
			  "You have reached the maximum number of licensed seats." +
			  " This account cannot be reactivated.");
			ec().revert();
			return null;
		}
		// A locked record in demo mode cannot be edited; the edits are reverted.
		if (AppProperties.isDemo() && aTechnician().locked().intValue() == 1) {
			dialogMessageObject().displayErrorMessage(
			  "Sorry, you cannot edit a Demo account.  Feel free to create" +
			  " a new Technician if you like.");
			ec().revert();
			return null;
		}
		// A locked tech must stay an administrator. Unlike the two checks above, this one returns
		// without reverting, so the edits stay in ec() for correction.
		if (aTechnician().locked().intValue() == 1 && !aTechnician().isAdmin()) {
			dialogMessageObject().displayErrorMessage(
			  "The default Administrator account may not be changed to a" +
			  " technician account.");
			return null;
		}
		try {
			ClientValidator.validateUser(aTechnician(),
			  ((Session)session()).translationDict());
		} catch (ClientValidator.ErrorException error) {
			dialogMessageObject().displayErrorMessage(error.getMessage());
			return null;
		} catch (ClientValidator.WarningException warning) {
			ec().saveChanges();
			String msg = "The Tech was saved.  Warning: " + warning.getMessage();
			dialogMessageObject().displayWarningMessage(msg);
			return null;
		}
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem saving the Tech: " + ex);
			dialogMessageObject().displayErrorMessage("Problem saving the Tech: " + ex);
			return null;
		}
		dialogMessageObject().displayInfoMessage("The Tech was saved successfully.");
		// Edit mode is cleared only after a successful save, both here and in the parent through
		// its binding and its key.
		setEditMode(false);
		try { // leave edit mode in the parent as well; failures are ignored
			parent().setValueForBinding(Boolean.FALSE, "editMode"); 
			parent().takeValueForKey(Boolean.FALSE, "editMode");
		} catch(Exception ex) {}
		return null;
	}
	public WOComponent saveAndNew() {
		save();
		// If save() showed no error, clearing the selection makes the next aTechnician() call
		// create and select a fresh Tech.
		if (!dialogMessageObject().isShowingErrorMessage()) {
			detailItemDG().setSelectedObject(null); // queue the new tech
			dialogMessageObject().appendInfoMessage("<br>Editing new Tech.");
		}
		return null;
	}
	/**
	 * Action that only redisplays the page. Returns null.
   */
	public WOComponent updatePanelLayout() {
		return null;
	}
	public WOComponent deleteTech() {
		// Any locked tech is refused, with one message in demo mode and another otherwise, so
		// locked accounts are never deleted.
		if (AppProperties.isDemo() && aTechnician().locked().intValue() == 1) {
			dialogMessageObject().displayErrorMessage("You cannot delete a Demo account.");
			return null;
		}
		if (!AppProperties.isDemo() && aTechnician().locked().intValue() == 1) {
			dialogMessageObject().displayErrorMessage(
			  "The default Administrator account cannot be deleted.");
			return null;
		}
		// Techs are not removed, only marked as 'deleted=1'.
		aTechnician().setDeleted(new Integer(1));
		{ // Remove the tech from its location groups, group levels and department groups
			Enumeration enumerator;
			if (aTechnician().locationGroups() != null) {
				enumerator = aTechnician().locationGroups().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					LocationGroup locationGroup =
					  (LocationGroup) enumerator.nextElement();
					// The tech is removed only from the group's side of each relationship, under
					// the key that relationship uses: "clients" for location groups, "techs" for
					// levels and department groups.
					locationGroup.removeObjectFromPropertyWithKey(aTechnician(), "clients");
				}
			}
			if (aTechnician().techGroupLevels() != null) {
				enumerator = aTechnician().techGroupLevels().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					TechGroupLevel aLevel = 
					  (TechGroupLevel) enumerator.nextElement();
					aLevel.removeObjectFromPropertyWithKey(aTechnician(), "techs");
				}
			}
			if (aTechnician().departmentGroups() != null) {
				enumerator = aTechnician().departmentGroups().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					DepartmentGroup aGroup = 
					  (DepartmentGroup) enumerator.nextElement();
					aGroup.removeObjectFromPropertyWithKey(aTechnician(), "techs");
				}
			}
		}
		// The LDAP link is cleared and LDAP authentication set to 0 before the save, so a deleted
		// tech keeps no directory binding.
		aTechnician().setRdn(null);
		aTechnician().setLdapConnection(null);
		aTechnician().setUseLdapAuthentication(new Integer(0));
		ec().saveChanges();
		cancel();
		return null;
	}
	public boolean disableVacationCheckbox() {
		// Only an allowTechVacationOption() equal to 1 enables the checkbox; null or any other
		// value disables it.
		return !new Integer(1).equals(aTechnician().allowTechVacationOption());
	}
	public int dataWidth() {
		// Example: an admin on a session that uses departments gets 525 - 100 + 100 = 525; a
		// non-admin with departments gets 625.
		int width = 525;
		if (aTechnician().isAdmin()) {
			width -= 100;
		}
		if (((Session)session()).useDepartments()) {
			width += 100;
		}
		return width;
	}
}
