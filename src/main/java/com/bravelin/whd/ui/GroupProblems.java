/*
 * Lets problem types be assigned to a tech group. Each render rebuilds filteredProblems from the
 * subscriber's problem types that have no group. addProblem opens the editor with an empty
 * selection, and save links the chosen types to the group. deleteProblem unlinks one type. After a
 * successful save or delete, refreshTechs and a new qualifyProblems bring the page up to date.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class GroupProblems extends TechGroupContainer {
    protected static Logger _logger = LoggerUtils.getLogger(GroupProblems.class);

    public ProblemType aProblemType;
    public ProblemType aProblemTypeToAdd;
    public boolean showEditor;
    public NSMutableArray filteredProblems;
    public NSMutableArray selectedProblemTypes;

    public GroupProblems(WOContext context) {
        super(context);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        qualifyProblems();
        super.appendToResponse(aResponse, aContext);
    }
    
    public void qualifyProblems() {
        filteredProblems = new NSMutableArray();
        NSArray leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(ec(), ((Session)session()).subscriber().id(), false, false, null);

        for (Enumeration e = leafChildrenProblemTypes.objectEnumerator(); e.hasMoreElements();){
            ProblemType aProblemType = (ProblemType) e.nextElement();
            // Types that already have a group are left out of the list offered for adding.
            if (aProblemType.groupId() == null) {
                filteredProblems.addObject(aProblemType);
            }
        }
    }
    
    public WOComponent addProblem() {
        showEditor = true;
        selectedProblemTypes = new NSMutableArray();
        return null;
    }
    
    public WOComponent save() {
        // A group whose locked value is 1 is refused before anything is changed.
        if (aTechGroup().locked().intValue() == 1) {
            dialogMessageObject().displayErrorMessage("The E-Mail Reports group cannot be edited.");
            return null;
        }
        
        try {
            // Each type is linked and saved on its own, so if the third save fails, the first two
            // stay committed while the error is shown and the editor stays open.
            for (Enumeration e = selectedProblemTypes.objectEnumerator(); e.hasMoreElements();){
                ProblemType aProblemTypeToAdd = (ProblemType) e.nextElement();
                aProblemTypeToAdd.addObjectToBothSidesOfRelationshipWithKey(aTechGroup(),"techgroup");
                ec().saveChanges();
            }
        } catch(Exception ex) {
            _logger.error("Error inserting problemtype: " + ex);
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }
        refreshTechs();
        showEditor = false;
        qualifyProblems();
        return null;
    }
    

    public WOComponent deleteProblem() {
        // Email report types are refused before any change is made.
        if (aProblemType.isEmailReportType()) {
            dialogMessageObject().displayErrorMessage("You cannot remove this problem type.");
            return null;
        }
        // The removal is made in the editing context before saving. If the save fails, the
        // editing context is reverted.
        aProblemType.removeObjectFromBothSidesOfRelationshipWithKey(aTechGroup(),"techgroup");
        try {
            ec().saveChanges();
        } catch(Exception ex) {
            _logger.error("Error while deleting problem type: " + ex);
            ec().revert();
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }
        refreshTechs();
        qualifyProblems();
        return null;        
    }
 
    public WOComponent cancelAdd() {
        // Only hides the editor; the next addProblem starts with a fresh selection.
        showEditor = false;
        return null;
    }
}
