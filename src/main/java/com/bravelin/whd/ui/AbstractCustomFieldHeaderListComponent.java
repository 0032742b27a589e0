/*
 * Renders the header row for a list of custom field definitions for a tech and an entity type,
 * reading its bindings lazily on demand. During rendering the template pulls
 * customFieldDefinitions, which draws on the tech, entityType and hideUnselectedColumns accessors
 * and caches the resulting array. appendToResponse clears the tech, hideUnselectedColumns and
 * definition caches first, so those values are read fresh on every render. The sort key for each
 * definition comes from the public aCustomFieldDefinition field.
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

/**
 * "tech" and "entityType" are required bindings; "hideUnselectedColumns" is optional.
 *
 * Displays either all or only the selected custom field definitions, based on the "hideUnselectedColumns" attribute.
 */
public class AbstractCustomFieldHeaderListComponent extends WOComponent {

// STATIC ATTRIBUTES
    protected static Logger _logger = LoggerUtils.getLogger(AbstractCustomFieldHeaderListComponent.class);
    /**
     * Subclasses override this to supply the type values that type() passes to
     * CustomFieldComponentUtils.validatedTypeBinding; this default holds a single null entry.
     */
    protected String[] recognizedTypes() {
        String[] types = { null };
        return types;
    }

    private static final String _TECH_KEY = "tech";
    private static final String _ENTITY_TYPE_KEY = "entityType";
    private static final String _HIDE_UNSELECTED_COLUMNS_KEY = "hideUnselectedColumns";

// CONSTRUCTORS
    public AbstractCustomFieldHeaderListComponent(WOContext context) {
        super(context);
    }

    /**
     * Returning false stops WebObjects from pushing and pulling bindings automatically, so each
     * accessor below calls valueForBinding itself and caches the result.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

// REQUEST PROCESSING

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // These caches are cleared before rendering so each render reads the current bindings;
        // _entityType and _type are not cleared here, so they keep the first values read for the
        // life of this instance.
        _customFieldDefinitions = null;

        _tech = null;
        _hideUnselectedColumns = null;

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

// ACCESSORS
    private Tech _tech = null;
    /**
     * The binding is read only while the cache is null, so a missing binding throws on every call
     * rather than being cached as null.
     */
    public Tech tech() {
        if (_tech == null) {
            _tech = (Tech)valueForBinding(_TECH_KEY);
        }
        if (_tech == null) {
            throw new RuntimeException("INTERNAL ERROR: 'tech' is a required binding.");
        }
        return _tech;
    }

    private Number _entityType = null;
    /**
     * Same lazy-read-then-require pattern as tech(); the binding must evaluate to a Number, or the
     * cast throws ClassCastException.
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

    private Boolean _hideUnselectedColumns;

    /**
     * Resolve hideUnselectedColumns.  Default: true.
     */
    public Boolean hideUnselectedColumns() {
        // A missing or null binding resolves to Boolean.TRUE, and the default is cached so the
        // binding is not consulted again until appendToResponse clears the cache.
        if (_hideUnselectedColumns == null) {
            _hideUnselectedColumns = (Boolean)valueForBinding(_HIDE_UNSELECTED_COLUMNS_KEY);
            if (_hideUnselectedColumns == null) {
                _hideUnselectedColumns = Boolean.TRUE;
            }
        }
        return _hideUnselectedColumns;
    }

    private String _type = null;
    public String type() {
        if (_type == null) {
            _type = CustomFieldComponentUtils.validatedTypeBinding(this, recognizedTypes());
        }
        return _type;
    }

    /**
     * Public so the template can assign it; sortKeyForACustomFieldDefinition reads it and throws
     * NullPointerException if it is still unset.
     */
    public CustomFieldDefinition aCustomFieldDefinition;
    private NSArray _customFieldDefinitions;
    /**
     * When hideUnselectedColumns is true, it fetches only the definitions selected for the tech
     * and entity type; otherwise it fetches all definitions of the tech's preference for that
     * type. Both results then pass through the per-user filter, and the array is cached until the
     * next appendToResponse.
     */
    public NSArray customFieldDefinitions() {
        if (_customFieldDefinitions == null) {
            if (Boolean.TRUE.equals(hideUnselectedColumns())) {
                _customFieldDefinitions = CustomFieldUtils.getSelectedCustomFieldDefsForTechAndType(tech(), entityType());
            } else {
                _customFieldDefinitions = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(), entityType());
            }
            _customFieldDefinitions = CustomFieldUtils.customFieldDefsFilteredForUser(_customFieldDefinitions, tech());
        }
        return _customFieldDefinitions;
    }

    /**
     * Builds a key path from the display order, for example displayOrder 3 gives
     * "customFieldHandler.padded3".
     */
    public String sortKeyForACustomFieldDefinition() {
        // Rather than using the display label, sort the definitions based on display order
        return "customFieldHandler.padded" + aCustomFieldDefinition.displayOrder();
    }
}
