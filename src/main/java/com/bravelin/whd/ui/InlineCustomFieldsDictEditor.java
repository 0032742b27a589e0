/*
 * Shows and edits custom field values held in a dictionary, supplied by the customFieldsDict
 * binding, and keyed by custom field definition id. Bindings are read on demand through
 * valueForBinding and most are cached in fields, which appendToResponse clears so that each render
 * reads them again. customFieldDefinitions builds the rows: definitions for the current user's
 * subscriber preference and entity type, filtered for that user and, when bound, for a problem
 * type or asset type. aCustomFieldDefinition is the loop item, and every per-row helper (value,
 * viewable, editable, required, class strings) reads it, so it must be set before they are called.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class InlineCustomFieldsDictEditor extends WOComponent
{
    // Fields
    // --------------------------------------------------------------------
    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsDictEditor.class);
    
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    // WEBOBJECT BINDINGS...
    private static final String _EDIT_MODE_KEY = "editMode";
    
    /**
     * Bindings for the CSS classes of the cells; each is optional and falls back to a default in
     * its accessor.
     */
    private static final String _LABEL_TD_CLASS_KEY = "labelTdClass";
    private static final String _LABEL_REQUIRED_TD_CLASS_KEY = "labelRequiredTdClass";
    private static final String _DATA_TD_CLASS_KEY = "dataTdClass";
    
    /**
     * currentUser is required; currentUser() throws when it is missing. entityType selects which
     * definitions are listed.
     */
    private static final String _CURRENT_USER_KEY = "currentUser";
    private static final String _ENTITY_TYPE_KEY = "entityType";

    private static final String _CUSTOM_FIELDS_DICT_KEY = "customFieldsDict";
    
    private static final String _LABEL_WIDTH_KEY = "labelWidth";

    /**
     * Optional filters that apply only when entityType matches the ticket type or the asset type
     * respectively.
     */
    private static final String _PROBLEM_TYPE_FOR_FILTERING_KEY = "problemTypeForFiltering";
    private static final String _ASSET_TYPE_FOR_FILTERING_KEY = "assetTypeForFiltering";


    // Constructors
    // --------------------------------------------------------------------
    public InlineCustomFieldsDictEditor (WOContext context)
    {
        super(context);
    }

    // Methods
    // --------------------------------------------------------------------
    public boolean synchronizesVariablesWithBindings()
    {
        // Returning false stops WebObjects from syncing bindings with same-named fields, so all
        // values come through valueForBinding in the accessors below.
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
        _editMode = null;
        // Clearing the cached bindings makes the next accessor call read the current binding
        // values for this render.
        _currentUser = null;
        _entityType = null;
        _labelWidth = null;
        
        // Flush the caches so that the properties are updated appropriately...
        _customFieldsDict = null;

        // Rebuilt on first use, so changes to the user, entity type or filter bindings are picked
        // up on the next render.
        _customFieldDefinitions = null;

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * OVERRIDDEN from WOComponent.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // Form values reach the dictionary during this call through setACustomFieldValue, once per
        // row.
        super.takeValuesFromRequest(aRequest, aContext);
    }

    
    // ---------------------------------------------
    // ACCESSORS
    // ---------------------------------------------

    private Boolean _editMode = null;
    
    public Boolean editMode()
    {
        if (_editMode == null)
        {
            // Find a binding where one has been provided
            _editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
            
            // If the edit mode binding wasn't specified explicitly, treat as false (non-edit)
            if (_editMode == null)
            {
                // An unbound or null editMode means read-only, and the result is cached until the
                // next render.
                _editMode = Boolean.FALSE;
            }
        }
        
        return _editMode;
    }
    
    
    public String labelTdClass()
    {
        String value = (String) valueForBinding(_LABEL_TD_CLASS_KEY);
        
        if (value == null)
        {
            // The class accessors are not cached and read their binding on every call.
            value = "label";
        }
        
        return value;
    }
    
    
    public String labelRequiredTdClass()
    {
        String value = (String) valueForBinding(_LABEL_REQUIRED_TD_CLASS_KEY);
        
        if (value == null)
        {
            // Falls back to labelTdClass, so with neither binding set, required labels also get
            // "label".
            value = labelTdClass();
        }
        
        return value;
    }

    
    public String dataTdClass()
    {
        String value = (String) valueForBinding(_DATA_TD_CLASS_KEY);
        
        if (value == null)
        {
            // Used when the dataTdClass binding is unbound or null.
            value = "data";
        }
        
        return value;
    }

    private String _labelWidth;
    
    public String labelWidth()
    {
        if (_labelWidth == null)
        {
            Object binding = valueForBinding(_LABEL_WIDTH_KEY);
            
            if (binding != null)
            {
                // toString lets the binding be a number or a string; an Integer 150 becomes "150".
                // Unbound, this stays null and no width attribute is written.
                _labelWidth = binding.toString();
            }
        }
        
        return _labelWidth;
    }
    
    private HelpdeskUser _currentUser;
    
    public HelpdeskUser currentUser()
    {
        if (_currentUser == null)
        {
            // Get the currentUser object from the binding
            _currentUser = (HelpdeskUser) valueForBinding(_CURRENT_USER_KEY);
            
            if (_currentUser == null)
            {
                // Thrown on first access, which also happens when the definitions list is built.
                throw new RuntimeException("INTERNAL ERROR: 'currentUser' is a required binding for InlineCustomFieldsEditor.");
            }
        }
        
        return _currentUser;
    }
    
    private Number _entityType;
    
    public Number entityType()
    {
        if (_entityType == null)
        {
            // May be null; in that case neither the ticket filter nor the asset filter below
            // applies.
            _entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
        }
        
        return _entityType;
    }

    private NSMutableDictionary _customFieldsDict;
    
    public NSMutableDictionary customFieldsDict()
    {
        if (_customFieldsDict == null)
        {
            // Values are read from and written into whatever dictionary this binding returns.
            _customFieldsDict = (NSMutableDictionary) valueForBinding(_CUSTOM_FIELDS_DICT_KEY);
        }
        
        return _customFieldsDict;
    }


    /** FOR LOOP ITEM */
    public CustomFieldDefinition aCustomFieldDefinition;
    
    private NSArray _customFieldDefinitions;
    
    public NSArray customFieldDefinitions()
    {
        if (_customFieldDefinitions == null)
        {
            // Get the list of CustomFieldDefinitions that are available
            _customFieldDefinitions = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
                                                            currentUser().subscriber().preference(), 
                                                            entityType());
            
            // Filter out the definitions not available to the current user...
            _customFieldDefinitions = CustomFieldUtils.customFieldDefsFilteredForUser(_customFieldDefinitions, currentUser());
            
            // If dealing with a Ticket, apply the problem-type filter too...
            if (CustomField.TICKET_TYPE.equals(entityType()))
            {
                // Only filter when the binding has been provided
                ProblemType problemType = (ProblemType) valueForBinding(_PROBLEM_TYPE_FOR_FILTERING_KEY);
                // Without a bound problem type, ticket definitions are shown unfiltered.
                if (problemType != null)
                {
                    _customFieldDefinitions = CustomFieldUtils.filteredCustomFieldDefsForProblemType(_customFieldDefinitions, problemType);
                }
            }
            else if (CustomField.ASSET_TYPE.equals(entityType()))
            {
                // Only filter when the binding has been provided
                AssetType assetType = (AssetType) valueForBinding(_ASSET_TYPE_FOR_FILTERING_KEY);
                // Without a bound asset type, asset definitions are shown unfiltered.
                if (assetType != null)
                {
                    _customFieldDefinitions = CustomFieldUtils.filteredCustomFieldDefsForAssetType(_customFieldDefinitions, assetType);
                }
            }
        }

        return _customFieldDefinitions;
    }

    
    /**
     * Returns the width and class attributes for the label cell.
     */
    public String labelOtherTagString()
    {
        // Always joined with a space; with width "150" on a required field this gives width="150"
        // followed by the required class attribute, and with no width the string starts with the
        // space.
        return labelWidthString() + " " + labelClassString();
    }

    public String labelWidthString()
    {
        String str = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth()))
        {
            str = "width=\"" + labelWidth() + "\"";
        }
        
        return str;
    }
    
    public String labelClassString()
    {
        String str = "";
        // Required fields get the required class, which by default is the same as the ordinary
        // label class.
        String tdClass = aCustomFieldIsRequired() ? labelRequiredTdClass() : labelTdClass();
        // A class bound to the empty string leaves out the attribute entirely; null cannot reach
        // here because the accessors replace it with a default.
        if (!"".equals(tdClass))
        {
            str = "class=\"" + tdClass + "\"";
        }
        
        return str;
    }

    public String dataClassString()
    {
        String str = "";
        String tdClass = dataTdClass();
        if (!"".equals(tdClass))
        {
            str = "class=\"" + tdClass + "\"";
        }
        
        return str;
    }

    // VALUE METHODS

    /**
     * Getter method for VALUE binding of aCustomFieldDefinition.
     *
     * @return  The value stored in the custom fields dictionary for the
     *          current Custom Field Definition.
     */
    public Object aCustomFieldValue()
    {
        // Returns null when the dictionary has no entry for the current definition's id.
        return customFieldsDict().objectForKey(aCustomFieldDefinition.id());
    }

    /**
     * Setter method for VALUE binding of aCustomFieldDefinition.
     *
     * @param newValue  The new value for this Custom Field; null removes it
     *                  from the custom fields dictionary.
     */
    public void setACustomFieldValue(Object newValue)
    {
        if (newValue == null)
        {
            // A cleared field removes its key rather than storing null, so an unset field has no
            // entry in the dictionary.
            customFieldsDict().removeObjectForKey(aCustomFieldDefinition.id());
        }
        else
        {
            customFieldsDict().setObjectForKey(newValue, aCustomFieldDefinition.id());
        }
    }


    public boolean aCustomFieldIsViewable()
    {
        return aCustomFieldDefinition.isVisibleForUser(currentUser());
    }

    public boolean aCustomFieldIsEditable()
    {
        // A field is editable only when editMode is true and the definition also allows this user
        // to edit it.
        return Boolean.TRUE.equals(editMode()) 
                    && aCustomFieldDefinition.isEditableForUser(currentUser());
    }

    public boolean aCustomFieldIsRequired()
    {
        return aCustomFieldDefinition.isRequiredForUser(currentUser());
    }

    public String requiredForClientIndicator()
    {
        String indicator = "";
        
        // Only client users see the asterisk, and only on fields that are required for them.
        if (currentUser().isClientUser() && aCustomFieldIsRequired())
        {
            indicator = "*";
        }

        return indicator;
    }

}
