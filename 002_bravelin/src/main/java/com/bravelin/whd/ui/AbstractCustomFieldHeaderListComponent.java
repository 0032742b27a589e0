/*
 * Base WebObjects component for a header row of custom-field columns. It pulls its tech, entity
 * type, hide flag and type from bindings when first asked and caches each in a field.
 * customFieldDefinitions() builds the list of definitions that the template's repetition walks
 * with aCustomFieldDefinition, and it calls tech(), entityType() and hideUnselectedColumns() to do
 * so. A missing required binding therefore shows up as a RuntimeException during rendering.
 * appendToResponse clears the definitions, tech and hide flag before each render; the entity type
 * and type stay cached.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldComponentUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

//
// FILE:    AbstractCustomFieldHeaderListComponent.java
// PACKAGE: com.bravelin.whd.ui
// 
public class AbstractCustomFieldHeaderListComponent extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(com.bravelin.whd.ui.AbstractCustomFieldHeaderListComponent.class);

    
    private static final String _TECH_KEY                         = "tech";
    private static final String _ENTITY_TYPE_KEY                  = "entityType";
    private static final String _HIDE_UNSELECTED_COLUMNS_KEY      = "hideUnselectedColumns";

    /**
     * Subclasses override this to list the type binding values they accept. The default is a
     * one-element array holding null, which type() hands to the validator.
     */
    protected String[] recognizedTypes() { return new String[] { null }; }

    // Instance Variables
    private Tech _tech = null; // bind
    private Number _entityType = null; // bind
    private Boolean _hideUnselectedColumns; // bind
    private String _type = null; // bind

    /**
     * Set by the template's repetition to the definition being rendered; this class only declares
     * it.
     */
    public CustomFieldDefinition aCustomFieldDefinition; // repetition
    private NSArray _customFieldDefinitions;
    
    //
    // Constructors
    //
    public AbstractCustomFieldHeaderListComponent(WOContext context) { super(context); }
    
    // 
    // Synchronize Variables With Bindings
    //    
    public boolean synchronizesVariablesWithBindings() { return false; }

    //
    // Reset Cached Session Values
    //                
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Cleared before rendering so the list and these bindings are computed again for this
        // response.
        _customFieldDefinitions = null;
        _tech = null;
        _hideUnselectedColumns = null;
        
        super.appendToResponse(aResponse, aContext);
    }

    //
    // Take Values From Request
    //                    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // Bindings
    public Tech tech() {
        if (_tech == null) {
            _tech = (Tech)valueForBinding(_TECH_KEY);
        }
        
        if (_tech == null) {
            throw new RuntimeException("INTERNAL ERROR: 'tech' is a required binding.");
        }
        
        return _tech;
    }
    
    /**
     * Read once and then kept, because appendToResponse does not clear it; throws when the binding
     * yields null.
     */
    public Number entityType() {
        if (_entityType == null) {
            _entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
        }
        
        if (_entityType == null) {
            throw new RuntimeException("INTERNAL ERROR: 'entityType' is a required binding.");
        }
        
        return _entityType;
    }

    /**
     * Defaults to TRUE when the binding is unbound or null, so only selected columns show unless
     * the parent passes false.
     */
    public Boolean hideUnselectedColumns() {
        if (_hideUnselectedColumns == null) {
            _hideUnselectedColumns = (Boolean)valueForBinding(_HIDE_UNSELECTED_COLUMNS_KEY);
            
            if (_hideUnselectedColumns == null) {
                _hideUnselectedColumns = Boolean.TRUE;
            }
        }
        
        return _hideUnselectedColumns;
    }

    public String type() {
        if (_type == null) {
            _type = CustomFieldComponentUtils.validatedTypeBinding(this, recognizedTypes());
        }

        return _type;
    }
    
    public NSArray customFieldDefinitions() {
        if (_customFieldDefinitions == null) {
            // TRUE takes the tech's selected definitions; otherwise it takes every definition from
            // the tech's preference for this entity type. Either list is then narrowed to what
            // this tech may see.
            if (Boolean.TRUE.equals(hideUnselectedColumns())) {
                _customFieldDefinitions = CustomFieldUtils.getSelectedCustomFieldDefsForTechAndType(tech(), entityType());
            } else {
                _customFieldDefinitions = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(), entityType());
            }
            
            _customFieldDefinitions = CustomFieldUtils.customFieldDefsFilteredForUser(_customFieldDefinitions, tech());
        }
        
        return _customFieldDefinitions;
    }
}
