/*
 * Base for stateless components that list the custom fields of one handler for a tech, with
 * optional bindings that control hiding unselected columns, skipping blank fields and escaping
 * HTML. Each accessor reads its binding on first use and caches it, and selectedCustomFields
 * combines four of them into a single call to CustomFieldUtils. Because the component is stateless
 * and may be shared, every cache is cleared both before rendering and in reset(), so no binding
 * value outlives one use.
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

/**
 * "tech" and "customFieldHandler" are required bindings; the others are optional.
 *
 * Displays either all or only the selected custom fields, based on the "hideUnselectedColumns" attribute.
 * Blank fields are skipped when "skipBlankFields" == true (not skipped by default).
 * HTML is escaped based on the "escapeHTML" binding.
 */
public abstract class AbstractCustomFieldListComponent extends WOComponent {

    // STATIC ATTRIBUTES
    protected static Logger _logger = LoggerUtils.getLogger(AbstractCustomFieldListComponent.class);
    /**
     * Subclasses override this to supply the type values that type() passes to
     * CustomFieldComponentUtils.validatedTypeBinding; this default holds a single null entry.
     */
    protected String[] recognizedTypes() {
        String[] types = { null };
        return types;
    }

    private static final String _CUSTOM_FIELD_HANDLER_KEY = "customFieldHandler";
    private static final String _TECH_KEY = "tech";
    private static final String _HIDE_UNSELECTED_COLUMNS_KEY = "hideUnselectedColumns";
    private static final String _SKIP_BLANK_FIELDS_KEY = "skipBlankFields";
    private static final String _ESCAPE_HTML_KEY = "escapeHTML";

    // CONSTRUCTORS
    public AbstractCustomFieldListComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }
    /**
     * A stateless component can be reused across pages, which is why reset() and appendToResponse
     * both wipe the cached binding values.
     */
    public boolean isStateless() { return true; }

    // REQUEST PROCESSING

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing first makes the accessors re-read bindings for this render, even when the
        // instance was last used with other bindings.
        _clearCaches();

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void reset() {
        // A shared stateless instance is reset after each use, so no other page's values are kept.
        _clearCaches();
        aCustomField = null;
        // The fields are cleared before super.reset() so the instance is returned to the pool with
        // nothing cached.
        super.reset();
    }

    /**
     * Nulls every lazily cached field, including _type, so the next call to each accessor goes
     * back to valueForBinding.
     */
    private void _clearCaches() {
        _tech = null;

        _customFieldHandler = null;
        _selectedCustomFields = null;

        _hideUnselectedColumns = null;
        _type = null;
        _skipBlankFields = null;
        _escapeHTML = null;
    }

    // ACCESSORS
    private Tech _tech = null;
    private CustomFieldHandler _customFieldHandler;
    /**
     * A missing binding throws immediately and nothing is cached, so each later call retries the
     * binding and throws again.
     */
    public Tech tech() {
        if (_tech == null) {
            _tech = (Tech)valueForBinding(_TECH_KEY);
            if (_tech == null) {
                throw new RuntimeException("INTERNAL ERROR: 'tech' is a require binding.");
            }
        }
        return _tech;
    }
    /**
     * Same required-binding pattern as tech(); the bound value must be a CustomFieldHandler, or
     * the cast throws ClassCastException.
     */
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            _customFieldHandler = (CustomFieldHandler)valueForBinding(_CUSTOM_FIELD_HANDLER_KEY);
            if (_customFieldHandler == null) {
                throw new RuntimeException("INTERNAL ERROR: 'customFieldHandler' is a required binding.");
            }
        }
        return _customFieldHandler;
    }

    private Boolean _hideUnselectedColumns;

    /**
     * Resolve hideUnselectedColumns.  Default: true.
     */
    public Boolean hideUnselectedColumns() {
        // A missing or null binding resolves to Boolean.TRUE, and the default stays cached until
        // _clearCaches runs.
        if (_hideUnselectedColumns == null) {
            _hideUnselectedColumns = (Boolean)valueForBinding(_HIDE_UNSELECTED_COLUMNS_KEY);
            if (_hideUnselectedColumns == null) {
                _hideUnselectedColumns = Boolean.TRUE;
            }
        }
        return _hideUnselectedColumns;
    }

    private String _type = null;
    private Boolean _skipBlankFields;
    private Boolean _escapeHTML;
    /**
     * The validated value is cached, and because _clearCaches resets it, it is re-validated after
     * each reset or render.
     */
    public String type() {
        if (_type == null) {
            _type = CustomFieldComponentUtils.validatedTypeBinding(this, recognizedTypes());
        }
        return _type;
    }

    /**
     * Defaults to Boolean.FALSE, so blank fields are kept unless the binding is explicitly true.
     */
    public Boolean skipBlankFields() {
        if (_skipBlankFields == null) {
            _skipBlankFields = (Boolean)valueForBinding(_SKIP_BLANK_FIELDS_KEY);
            if (_skipBlankFields == null) {
                _skipBlankFields = Boolean.FALSE;
            }
        }
        return _skipBlankFields;
    }

    /**
     * Defaults to Boolean.FALSE when unbound; the template reads this value, since no Java code
     * here escapes anything.
     */
    public Boolean escapeHTML() {
        if (_escapeHTML == null) {
            _escapeHTML = (Boolean)valueForBinding(_ESCAPE_HTML_KEY);
            if (_escapeHTML == null) {
                _escapeHTML = Boolean.FALSE;
            }
        }
        return _escapeHTML;
    }

    /**
     * Public so the template can assign it; reset() nulls it along with the caches.
     */
    public CustomField aCustomField;
    private NSArray _selectedCustomFields;
    /**
     * Resolves tech, handler, hide flag and skip flag here, so a missing required binding surfaces
     * as an exception at this point; the resulting array is cached until _clearCaches.
     */
    public NSArray selectedCustomFields() {
        if (_selectedCustomFields == null) {
            _selectedCustomFields = CustomFieldUtils.customFieldsForUserAndHandler(tech(),
                                                                                   customFieldHandler(),
                                                                                   hideUnselectedColumns(),
                                                                                   skipBlankFields());
        }
        return _selectedCustomFields;
    }

}
