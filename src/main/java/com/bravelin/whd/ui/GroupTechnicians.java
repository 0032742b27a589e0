/*
 * Edits the levels of a tech group. addTechGroupLevel and editLevel put a level into
 * aTechGroupLevelToEdit and show the editor. save commits the editing context, cancelAdd reverts
 * it, and deleteTechGroupLevel deletes the edited level and saves.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class GroupTechnicians extends TechGroupContainer {
    protected static Logger _logger = LoggerUtils.getLogger(GroupTechnicians.class);

    public Tech aTechnician;
    public Tech aTechToAdd;
    public boolean showEditor;
    public NSMutableArray filteredTechs;
    public NSMutableArray selectedTechs;
    public TechGroupLevel aTechGroupLevel;
    public TechGroupLevel aTechGroupLevelToEdit;
    
    public GroupTechnicians(WOContext context) {
        super(context);
    }

    public WOComponent addTechGroupLevel() {
        // A new level goes one above the group's top level, so a top level of 3 gives 4; a group
        // with no top level starts at 1.
        int levelNumber = 1;
        
        if (aTechGroup().topLevel() != null) {
            levelNumber  = aTechGroup().topLevel().level().intValue() + 1;
        }
        aTechGroupLevelToEdit = new TechGroupLevel();
        // The level is inserted and linked to the group on both sides, but nothing is saved until
        // save runs.
        ec().insertObject(aTechGroupLevelToEdit);
        aTechGroupLevelToEdit.setTechGroup(aTechGroup());
        aTechGroup().addToTechGroupLevels(aTechGroupLevelToEdit);
        aTechGroupLevelToEdit.setLevel(new Integer(levelNumber));
        
        showEditor = true;
        return null;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }
    
    public WOContext deleteTechGroupLevel() {
        ec().deleteObject(aTechGroupLevelToEdit);
        ec().saveChanges();
        refreshTechs();
        showEditor = false;
        return null;
    }

    public WOComponent save() {
        try {
            ec().saveChanges();
        } catch(Exception ex) {
            _logger.error("Error saving tech group level assignments: " + ex);
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }
        refreshTechs();
        showEditor = false;
        return null;
    }
    
    public WOComponent cancelAdd() {
        // Discards every unsaved change in the editing context, including a level that was just
        // added.
        ec().revert();
        showEditor = false;
        return null;
    }
    
    public WOComponent editLevel() {
        aTechGroupLevelToEdit = aTechGroupLevel;
        showEditor = true;
        return null;
    }
}
