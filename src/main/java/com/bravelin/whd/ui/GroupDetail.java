/*
 * Backs the tech group detail editor. Rendering decides edit mode and whether the e-mail checkbox
 * shows; delete and save change the group through the shared editing context; saveAndNew chains a
 * save with a new blank group. Locked groups cannot be deleted and skip the e-mail account check
 * on save, and new groups start in edit mode. After a successful delete or save, the session's
 * cached tech group array is cleared, the subscriber's refresh flag is updated and techs are
 * refreshed. Errors are reported through the dialog message object rather than thrown.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/** Edits the information of a TechGroup from its Subscriber perspective. */

public class GroupDetail extends TechGroupContainer {

	public Tech aTechnician;
	public ProblemType aProblemType;
	public boolean emailEnabledCheckboxVisible;
	
	public GroupDetail(WOContext context) {
        super(context);        
    }// GroupDetail

			protected static Logger _logger = LoggerUtils.getLogger(GroupDetail.class);
	
			public void appendToResponse(WOResponse r, WOContext c) 
					{
					if (aTechGroup().isNew()) 
						editMode = true;
					// The checkbox is hidden for locked and unsaved groups, matching save, which
					// only handles an e-mail account for groups that are neither.
					if (aTechGroup().isLocked() || aTechGroup().isNew())
						emailEnabledCheckboxVisible = false;
					else emailEnabledCheckboxVisible = true;
					super.appendToResponse(r, c);
					}// appendToResponse

		public WOComponent delete() {
		 TechGroup aTechGroup = aTechGroup();
			
		// A locked group is the one the message calls the E-Mail Reports group, and it is refused
		// before anything changes.
		if (aTechGroup.isLocked())
			{
			dialogMessageObject().displayErrorMessage("The E-Mail Reports group cannot be deleted.");
			return null;
			}// if (aTechGroup.isLocked())
		
		// Clear all relationships before deleting the object.
			
		EmailAccount aEmailAccount = aTechGroup.emailAccount();
		// Both sides of the link are cleared before the account is deleted, so neither object is
		// left pointing at the other.
		if (aEmailAccount != null)
			aEmailAccount.setTechgroup(null);
		aTechGroup.setEmailAccount(null);

	     // Delete E-Mail account associated with tech group
		if (aEmailAccount != null)
			ec().deleteObject(aEmailAccount);
	
   	    // Group levels are deleted along with the group, while the problem types below are only
   	    // detached and kept.
   	    Enumeration groupLevelEnum = aTechGroup.techGroupLevels().objectEnumerator();
            while (groupLevelEnum.hasMoreElements()) {
            	TechGroupLevel aLevel = (TechGroupLevel)groupLevelEnum.nextElement();
            	if (aLevel != null)
            		ec().deleteObject(aLevel);
     }// while (groupLevelEnum.hasMoreElements())			
		
		Enumeration problemTypeEnum = aTechGroup.problemtypes().objectEnumerator();
		while (problemTypeEnum.hasMoreElements()) {
			ProblemType aProblemType = (ProblemType) problemTypeEnum.nextElement();
			aProblemType.setTechgroup(null);
		  }
	
		// Deleting and saving share one try, so a failure reverts every change made above,
		// including the deleted account and levels and the detached problem types.
		try 
			{
           	ec().deleteObject(aTechGroup);
            ec().saveChanges();
            }
		catch (Exception ex) 
            {
            ec().revert();
    	    dialogMessageObject().displayErrorMessage("Problem deleting the Tech Group: " + ex);
  			return null;
  			}

        detailItemDG().setSelectedObject(null);	
       ((Session)session())._techGroupArray = null;
       RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);
       refreshTechs();		
	   cancel();
	   return null;
	  }// delete

	public WOComponent save() 
		{
		// Name and manager are required, and nothing is saved when either is missing.
		if (aTechGroup().name()==null || aTechGroup().manager()==null)
			{
			dialogMessageObject().displayErrorMessage("You must provide a Group Name and a Group Manager.");
			return null;
			}

// The timeout counter is reset to 0 here and set back to 1 below when the mailbox duplicates
// another account or the account check reports an error.
if (!aTechGroup().isLocked() && !aTechGroup().isNew() && aTechGroup().emailAccountCreatedIfNecessary() != null) {       
	// Creates if necessary an email account for the tech group.						            
	        aTechGroup().emailAccountCreatedIfNecessary().setEmailDaemonTimeoutCounter(new Integer(0));
	        if (aTechGroup().emailAccountCreatedIfNecessary().emailEnabled().equals(new Integer(1))) 
	        	{
				// A duplicate returns before saveChanges, so nothing is stored, but the counter of
				// 1 stays in the editing context.
				if (duplicateMailBox())
					{
					aTechGroup().emailAccountCreatedIfNecessary().setEmailDaemonTimeoutCounter(new Integer(1));							
					return null;
					}// if (duplicateMailBox())

				String acctSettingErrorMsg = EmailUtils.messageForAccountValidationFailure(aTechGroup().emailAccountCreatedIfNecessary());
				// A null message means the account check found no problem. Otherwise a warning is
				// shown and edit mode is kept, but the group is still saved below.
				if (acctSettingErrorMsg == null)
					dialogMessageObject().displayInfoMessage("The Tech Group was saved successfully.");
				else
					{
					dialogMessageObject().displayWarningMessage("Preferences were updated successfully. However, the following error occurred while attempting a connection with the mail server: <br><br><font color=\"red\">" + acctSettingErrorMsg + "</font>");
					aTechGroup().emailAccountCreatedIfNecessary().setEmailDaemonTimeoutCounter(new Integer(1));
					setEditMode(true);// After dialog is dismissed, return to edit mode so user can change settings.		
					}// else IF (acctSettingErrorMsg != null)
			        }// if (emailAccount.emailEnabled().equals(new Integer(1))) 
			else
			    dialogMessageObject().displayInfoMessage("The Tech Group was saved successfully.");
		    }// if (!aTechGroup().isLocked() && !aTechGroup().isNew() && aTechGroup().emailAccountCreatedIfNecessary() != null)
		else 
			{
			dialogMessageObject().displayInfoMessage("The Tech Group was saved successfully.");
			}
	    try 
		    {
		    ec().saveChanges();
		    }
	    catch (Exception ex) 
		    {
		    // Unlike delete, a failed save does not revert, so the unsaved edits stay in place for
		    // the user to correct.
		    dialogMessageObject().displayErrorMessage("Problem saving the Tech Group: " + ex);
  			return null;
  			}
	
       refreshTechs();
       ((Session)session())._techGroupArray = null;
       RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);						
       return null;
       } 
	
	public WOComponent saveAndNew()
		{
		save();
		// save() reports failure only through the dialog, so an error message there is what stops
		// the new group from being created.
		if (!dialogMessageObject().isShowingErrorMessage())
			{
			// The new group is inserted, given the subscriber and selected so the detail view
			// edits it. It is stored only by a later save.
			TechGroup aTechGroup = new TechGroup();
			ec().insertObject(aTechGroup);
			aTechGroup.setSubscriber(subscriber()); 
			detailItemDG().setSelectedObject(aTechGroup);
			// Appended to whatever message save() left, such as the success text.
			dialogMessageObject().appendInfoMessage("<br>Editing new Tech Group.");
			}
		
		return null;
		}// saveAndNew

/** Checks all email accounts of the session's subscriber and shows an error in the dialog box
 if another account uses the same mailbox address as this tech group's account.
@return true if the mailbox address is already in use */

public boolean duplicateMailBox()
	{
	// With no mailbox address there is nothing to clash with, so the result is false.
	if (aTechGroup().emailAccountCreatedIfNecessary().mailTicketsEmail() != null)
		{
		Enumeration enumerator = ((Session)session()).subscriber().emailAccounts().objectEnumerator();
		while (enumerator.hasMoreElements())
			{
			EmailAccount emailAccount = (EmailAccount)enumerator.nextElement();
			// Addresses are compared with exact, case-sensitive equality. The group's own account
			// is skipped, so re-saving without changing the address does not count as a duplicate.
			if (emailAccount.mailTicketsEmail() != null &&
					emailAccount.mailTicketsEmail().equals(aTechGroup().emailAccountCreatedIfNecessary().mailTicketsEmail()) &&
					!MDSUtils.eoEqualsEo(emailAccount,aTechGroup().emailAccountCreatedIfNecessary()))
				{
				dialogMessageObject().displayErrorMessage(aTechGroup().emailAccountCreatedIfNecessary().mailTicketsEmail() + " is already in use. Please choose a unique e-mail address.");
				return true;// The mailbox is already in use.
				}// if (equals)
			}// while (enumerator.hasMoreElements())
		}// if (aTechGroup().emailAccountCreatedIfNecessary().mailTicketsEmail() != null)
	
	return false;
	}// duplicateMailBox

}
