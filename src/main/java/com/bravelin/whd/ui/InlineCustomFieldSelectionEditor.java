package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Main variable responsible for custom fields data:
 *      <pre>
 *      DialogMessage   dialogMessageObject;
 *      Tech            tech;
 *      ColumnSet       columnSet;
 *      </pre>
 */
public class InlineCustomFieldSelectionEditor extends WOComponent
{
    // Fields
    // --------------------------------------------------------------------
    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldSelectionEditor.class);
    
    /**
     * With true, saveAction commits ec() only; parent editing contexts are left unsaved.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /**
     * With one column, isSelectionStartingRow is true for every item and numEmptyCells is always
     * 0.
     */
    private static final int _NUM_COLUMNS = 1;
    
    // WEBOBJECT BINDINGS...
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _TECH_KEY = "tech";
    private static final String _ENTITY_TYPE_KEY = "entityType";
    
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
    
    private static final String _COLUMN_SET_KEY = "columnSet";


    // Constructors
    // --------------------------------------------------------------------
    public InlineCustomFieldSelectionEditor (WOContext context)
    {
        super(context);
    }

    // Methods
    // --------------------------------------------------------------------
    public boolean synchronizesVariablesWithBindings()
    {
        // Bindings are read on demand by the accessors below; nothing is pushed back through them.
        return false;
    }

    /**
     * OVERRIDDEN from WOComponent.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // EOF object centric -- must flush locally cached editing EOF objects 
        // for synchronization.
        _ecCache = null;
        // Dropping the caches makes this render rebuild the selections from the current columnSet.
        // The rebuilt list stays cached until the next appendToResponse, so takeValuesFromRequest
        // writes into the same objects that were rendered.
        _customFieldSelections = null;
        _tech = null;
        _entityType = null;
        _labelWidth = null;
        
        // Restarts row layout for this render.
        _selectionCount = 0;

        _columnSet = null;

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * OVERRIDDEN from WOComponent.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // Must come first: it stores the checkbox states into each CustomFieldSelection.selected
        // before they are applied below.
        super.takeValuesFromRequest(aRequest, aContext);

        // Assign the selections to the columnSet
        Enumeration objEnum = null;
        CustomFieldSelection aCustomFieldSelection = null;
        
        objEnum = columnSet().selectedCustomFieldDefs().objectEnumerator();
        while (objEnum.hasMoreElements())
        {
            // All current selections are removed, then the checked ones are added back, so
            // unchecked definitions drop out.
            CustomFieldDefinition aCustomFieldDef = (CustomFieldDefinition) objEnum.nextElement();
            columnSet().removeObjectFromBothSidesOfRelationshipWithKey(aCustomFieldDef, "selectedCustomFieldDefs");
        }
        
        objEnum = customFieldSelections().objectEnumerator();
        while(objEnum.hasMoreElements())
        {
            aCustomFieldSelection = (CustomFieldSelection) objEnum.nextElement();
            if (aCustomFieldSelection.selected)
            {
                // The definition is moved into ec() so both sides of the relationship belong to
                // the same editing context.
                columnSet().addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec(), aCustomFieldSelection.fieldDef), "selectedCustomFieldDefs");
            }
        }
    }

    
    // ---------------------------------------------
    // ACCESSORS
    // ---------------------------------------------

    private EOEditingContext _ecCache = null;

    public EOEditingContext ec()
    {
        if (_ecCache == null)
        {
            // Find a binding where one has been provided
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            
            if (_ecCache == null)
            {
                _logger.debug("InlineCustomFieldSelectionEditor: No 'ec' binding provided; using session-default editing context.");
                // Without an "ec" binding, edits and saveAction act on the session's default
                // editing context.
                _ecCache = session().defaultEditingContext();
            }
        }
        
        return _ecCache;
    }
    
    DialogMessage _dialogMessageObjectCache = null;
    
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null)
        {
            // Find a binding where one has been provided
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            
            if (_dialogMessageObjectCache == null)
            {
                // No dialog message object was provided.  Create a new one for the purposes of this component (not an ideal solution, but safe nonetheless)...
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }
    
    private Tech _tech;
    
    public Tech tech()
    {
        if (_tech == null)
        {
            // Get the selected objects from the binding
            _tech = (Tech) valueForBinding(_TECH_KEY);
            
            // To avoid an "inserted" error to occur when saving the changes, 
            // set a local instance to the current editing context...
            _tech = (Tech)MDSUtils.localInstanceOfObject(ec(), _tech);
        }
        
        return _tech;
    }
    
    private Number _entityType;
    
    public Number entityType()
    {
        if (_entityType == null)
        {
            _entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
        }
        
        return _entityType;
    }

    private String _labelWidth;
    
    public String labelWidth()
    {
        if (_labelWidth == null)
        {
            Object binding = valueForBinding(_LABEL_WIDTH_KEY);
            
            if (binding != null)
            {
                _labelWidth = binding.toString();
            }
        }
        
        return _labelWidth;
    }

    private ColumnSet _columnSet;
    
    public ColumnSet columnSet()
    {
        if (_columnSet == null)
        {
            _columnSet = (ColumnSet)valueForBinding(_COLUMN_SET_KEY);
        }
        
        return _columnSet;
    }


    /**
     * Encapsulates selectable Custom Field information.
     */
    public static class CustomFieldSelection
    {
        public boolean selected;
        public CustomFieldDefinition fieldDef;
    }
    
    
    private NSArray _customFieldSelections = null;
    
    public NSArray customFieldSelections()
    {
        if (_customFieldSelections == null)
        {
            NSMutableArray selections = new NSMutableArray();
            
            // Get the list of CustomFieldDefinitions that are available
            NSArray customFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(), entityType());
            customFieldDefs = CustomFieldUtils.customFieldDefsFilteredForUser(customFieldDefs, tech());
            
            // Get the list of CustomFieldDefinitions that are already selected
            NSArray selectedCustomFieldDefs = columnSet().selectedCustomFieldDefs();
            
            CustomFieldSelection aCustomFieldSelection;
            
            Enumeration objEnum = customFieldDefs.objectEnumerator();
            while (objEnum.hasMoreElements())
            {
                // Initialize the selection object
                aCustomFieldSelection = new CustomFieldSelection();
                aCustomFieldSelection.fieldDef = (CustomFieldDefinition)objEnum.nextElement();
                // Starts checked when the column set already holds this definition.
                aCustomFieldSelection.selected = MDSUtils.eoArrayContainsEo(selectedCustomFieldDefs, aCustomFieldSelection.fieldDef);
                
                selections.addObject(aCustomFieldSelection);
            }
            
            _customFieldSelections = selections;
        }
        
        return _customFieldSelections;
    }


    /** FOR LOOP ITEM */
    public CustomFieldSelection aCustomFieldSelection;
    
    private int _selectionCount = 0;
    
    public boolean isSelectionStartingRow()
    {
        // Post-increment: each call advances the counter. With 2 columns, items 0, 2, 4 would
        // start rows.
        return (_selectionCount++) % _NUM_COLUMNS == 0;
    }
    
    public boolean isSelectionEndingRow()
    {
        return _selectionCount % _NUM_COLUMNS == 0;
    }

    public int numEmptyCells()
    {
        // With 2 columns and 3 items this would give 1 empty cell.
        return _selectionCount % _NUM_COLUMNS;
    }

    public String labelOtherTagString()
    {
        return labelWidthString() + " class=\"columnLabel\"";
    }

    public String labelWidthString()
    {
        String str = "";
        // No labelWidth binding gives an empty string, so no width attribute is written.
        if (!MDSUtils.isEmptyOrNullString(labelWidth()))
        {
            str = "width=\"" + labelWidth() + "\"";
        }
        
        return str;
    }



    // Procedural methods
    // ---------------------------------------------
    
    // The "action" methods...
    
    /**
     Saves the changes made in this component's editing context.  When
     _SAVE_CHANGES_TO_CURRENT_EC_ONLY is false, the parent editing contexts
     are saved as well.
     */
    public WOComponent saveAction()
    {
        // Message to display upon action...
        String msg = "";
        
        try
        {
            // Saves the child context first, so its changes reach the parent before any parent
            // saves.
            ec().saveChanges();


            /** Recursively save the object store using a parent editing
             *  context instance -- otherwise the parent object store
             *  will never get saved.
             */
            
            // If SAVE_CHANGES_TO_CURRENT_EC_ONLY is set to true, editing will
            // be partially isolated from the parent editing contexts.
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY)
            {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;

                // Walks up while the parent store is an editing context and stops at the first
                // store that is not one.
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)
                {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges();
                }
            }


            // Dialog message
            msg = "Changes have been saved.";
        }
        catch(Exception e)
        {
            msg = "An error occurred while attempting to save changes: "
                + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("InlineCustomFieldSelectionEditor: " + msg, e);

            // Revert any changes that have been made to the editing context, 
            // in case the user does not navigate away from this page...
            try
            {
                // Reverting undoes the failed edits if the user stays on this page. A revert
                // failure is only logged so the message below is still shown.
                ec().revert();
            }
            catch(Exception e2)
            {
                _logger.error("InlineCustomFieldSelectionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        dialogMessageObject().displayInfoMessage(msg);

        // Stay on this page
        return null;
    }

    /**
     Cancels the editing changes by reverting the editing context.
     */
    public WOComponent cancelAction()
    {
        // Revert the editing context
        ec().revert();

        // Stay on this page
        return null;
    }
}
