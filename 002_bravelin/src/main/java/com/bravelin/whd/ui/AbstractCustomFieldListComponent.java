/*
 * Base WebObjects component that lists the custom field values of one object. It resolves tech,
 * handler, hide and skip flags, and type from bindings on first use, then asks CustomFieldUtils
 * for the fields the repetition walks through aCustomField. The component is stateless, so
 * WebObjects may share one instance between uses and calls reset() after each. reset and
 * appendToResponse both clear the cached values so nothing carries over from one parent or render
 * to the next. tech() and customFieldHandler() throw when unbound.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldComponentUtils;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

//
// FILE:    AbstractCustomFieldListComponent.java
// PACKAGE: com.bravelin.whd.ui
// 
public abstract class AbstractCustomFieldListComponent extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(com.bravelin.whd.ui.AbstractCustomFieldListComponent.class);

    
    private static final String _CUSTOM_FIELD_HANDLER_KEY         = "customFieldHandler";
    private static final String _TECH_KEY                         = "tech";
    private static final String _HIDE_UNSELECTED_COLUMNS_KEY      = "hideUnselectedColumns";
    private static final String _SKIP_BLANK_FIELDS_KEY            = "skipBlankFields";

    /**
     * Subclasses override this with the type values they accept; the default single null entry is
     * passed to the validator by type().
     */
    protected String[] recognizedTypes() { return new String[] { null }; }

    // Instance Variables
    // Bindings
    private Tech _tech = null;
    /**
     * Source of the custom fields to list; a required binding, checked in customFieldHandler().
     */
    private CustomFieldHandler _customFieldHandler;
    private Boolean _hideUnselectedColumns;
    private String _type = null;
    private Boolean _skipBlankFields;

    public CustomField aCustomField; // repetition
    private NSArray _selectedCustomFields;
    
    //
    // Constructors
    //
    public AbstractCustomFieldListComponent(WOContext context) { super(context); }
    
    // 
    // Synchronize Variables With Bindings
    //    
    public boolean synchronizesVariablesWithBindings() { return false; }

    //
    // Stateless
    //        
    public boolean isStateless() { return true; }

    //
    // Reset Cached Session Values
    //                
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Cleared before each render so every value is read fresh from this response's bindings.
        _tech = null;
        _customFieldHandler = null; // bind
        _selectedCustomFields = null;
        _hideUnselectedColumns = null;
        _type = null;
        _skipBlankFields = null;
        
        super.appendToResponse(aResponse, aContext);
    }

    //
    // Take Values From Request
    //                    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    //
    // Reset Cached Values After Each Use
    //
    public void reset()
    {
        // A stateless instance can serve another parent next, so every cached binding and the
        // repetition variable are cleared here. Leaving one set would show a previous parent's
        // data.
        _tech = null;
        _customFieldHandler = null;
        _selectedCustomFields = null;
        _hideUnselectedColumns = null;
        _type = null;
        _skipBlankFields = null;
        aCustomField = null;
        super.reset();
    }

    // Bindings
    public Tech tech() {
        // Read lazily and cached until appendToResponse or reset clears it.
        if (_tech == null) {
            _tech = (Tech)valueForBinding(_TECH_KEY);
            if (_tech == null) { throw new RuntimeException("INTERNAL ERROR: 'tech' is a require binding."); }
        }
        return _tech;
    }
    
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            _customFieldHandler = (CustomFieldHandler)valueForBinding(_CUSTOM_FIELD_HANDLER_KEY);
            if (_customFieldHandler == null) {
                throw new RuntimeException("INTERNAL ERROR: 'customFieldHandler' is a required binding.");
            }            
        }
        return _customFieldHandler;
    }

    public Boolean hideUnselectedColumns() {
        if (_hideUnselectedColumns == null) {
            _hideUnselectedColumns = (Boolean)valueForBinding(_HIDE_UNSELECTED_COLUMNS_KEY);
            // An unbound or null binding means TRUE.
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
    
    public Boolean skipBlankFields() {
        if (_skipBlankFields == null) {
            _skipBlankFields = (Boolean)valueForBinding(_SKIP_BLANK_FIELDS_KEY);
            // An unbound or null binding means FALSE, so blank fields are listed unless the parent
            // asks otherwise.
            if (_skipBlankFields == null) {
                _skipBlankFields = Boolean.FALSE;
            }                
        }
        return _skipBlankFields;
    }

    public NSArray selectedCustomFields() {
        if (_selectedCustomFields == null) {
            // Computed once per render from the four resolved values. Calling it runs the
            // required-binding checks of tech() and customFieldHandler().
            _selectedCustomFields = CustomFieldUtils.customFieldsForUserAndHandler(tech(), customFieldHandler(), hideUnselectedColumns(), skipBlankFields());
        }
        return _selectedCustomFields;
    }    
}
