/*
 * A pop-up selection component for lists. Each render works out the selected index and the initial
 * display string, and registers the component in a static cache under a key built from the session
 * ID, context ID and element ID. popupActionURL passes that key as cacheId to a direct action, so
 * a separate popup request can reach this component. The form carries the selected list index as
 * text; on submission the index is mapped back to an object in the list binding and the cache
 * entry is removed. The shared script is written only while its marker is absent from the
 * response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class MDSLargeListPopUpButton extends WOComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(
            MDSLargeListPopUpButton.class);

    public static final String ListKey = "list";
    public static final String SelectionKey = "selection";
    public static final String ItemKey = "item";
    public static final String NameKey = "name";
    public static final String DisplayStringKey = "displayString";
    public static final String NoSelectionStringKey = "noSelectionString";
    public static final String EscapeHtmlKey= "escapeHTML";
    public static final String ComponentKey = "component";
    public static final String OnChangeKey = "onChange";
    public static final String TitleTagKey = "title";
    
    public static final String DefaultNoSelectionString = "";
    public static final String DefaultNoSelectionListItemString = "[None]";

    public Object initialSelectionString;
    public Boolean escapeHtml;

    private String _inputFieldName;
    private String _popupVarname;
    private String _elementId;
    private String _cacheKey;
    private int _formCount = -1;
    public String sharedJavaScriptHasBeenWrittenFlag = "__MDSLargeListPopUpButton_sharedJavaScript__";
    /**
     * Shared by all sessions and requests; maps each cache key to a dictionary that holds the
     * rendering component under ComponentKey.
     */
    private static NSMutableDictionary _contextCache = new NSMutableDictionary();
    String _name;
    /**
     * -1 means no selection; values from 0 up index into the list binding as it reads at the time.
     */
    private int _selectedObjectIndex;

    public MDSLargeListPopUpButton(WOContext aContext) {
        super(aContext);
    }

    //=============================================================================
    //Working with Bindings
    //=============================================================================
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    //=============================================================================
    //Working with the per-context cache
    //=============================================================================
    public static synchronized NSMutableDictionary cacheForContext(String contextKey) {
        // Synchronized because the static dictionary is shared by concurrent requests; a missing
        // entry is created and stored, so callers get a dictionary every time.
        NSMutableDictionary cache = (NSMutableDictionary)_contextCache.objectForKey(contextKey);
        if(cache==null) {
            cache = new NSMutableDictionary();
            _contextCache.setObjectForKey(cache,contextKey);
        }
        return cache;
    }
    
    public static String cacheKeyForContextAndElementId(WOContext aContext, String elementId) {
        // Session ID abc, context ID 5 and element ID 0.1.3 give abc_5_0.1.3.
        return aContext.session().sessionID() + "_" + aContext.contextID() + "_" + elementId;
    }

    
    //=============================================================================
    //Override of SuperClass methods
    //=============================================================================
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        _elementId = aContext.elementID();
        super.takeValuesFromRequest(aRequest, aContext);
        
        // By now super has passed the submitted index through setSelectedObjectIndex; -1 clears
        // the selection binding.
        if(_selectedObjectIndex == -1) {
            setValueForBinding(null, SelectionKey);
        }
        else {
            NSArray list = (NSArray)valueForBinding(ListKey);
            // The index is applied to the list as it reads now, so the list must be in the same
            // order as when it was rendered; an out-of-range index only logs a warning and leaves
            // the selection unchanged.
            if(list != null && _selectedObjectIndex >= 0 && _selectedObjectIndex < list.count()) {
                setValueForBinding(list.objectAtIndex(_selectedObjectIndex),SelectionKey);
            }
            else {
                _logger.warn("Selected object index: " + _selectedObjectIndex + " is outside the array bounds.");
            }
        }
        // Removes the entry registered by the previous render once its form comes back.
        if(_cacheKey != null) {
            _contextCache.removeObjectForKey(_cacheKey);
        }
    }
    
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        return super.invokeAction(aRequest, aContext);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _formCount = formCount(aContext);
        _elementId = aContext.elementID();
        // Reset so that inputFieldName reads the name binding again during this render.
        _name=null;
        
        _cacheKey = cacheKeyForContextAndElementId(aContext, _elementId);
        NSMutableDictionary contextCache = cacheForContext(_cacheKey);
        // Registers this instance so the popup direct action, given the same key as cacheId, can
        // find it.
        contextCache.setObjectForKey(this, ComponentKey);
        
        Object selection = valueForBinding(SelectionKey);
        NSArray list = (NSArray)valueForBinding(ListKey);
        escapeHtml = (Boolean)valueForBinding(EscapeHtmlKey);
        if(escapeHtml==null) {
            escapeHtml = new Boolean(true);
        }
        
        //See if the selection is null.
        if(selection == null) {
            String noSelectionString = (String)valueForBinding(NoSelectionStringKey);
            if(noSelectionString != null) {
                // A blank string such as "  " is replaced by the empty default, and escaping is
                // turned off for it.
                if(noSelectionString.trim().equals("")) {
                    noSelectionString=DefaultNoSelectionString;
                    escapeHtml= new Boolean(false);
                }
                initialSelectionString = noSelectionString;
                _selectedObjectIndex = -1;
            }
            else {
                // With no selection and no noSelectionString, the first item is shown and index 0
                // is rendered, so an unchanged submission sets the selection to the first item.
                if(list.count() > 0) {
                    setValueForBinding(list.objectAtIndex(0), ItemKey);
                    // The item binding is set first so that displayString is evaluated for that
                    // item.
                    initialSelectionString = valueForBinding(DisplayStringKey);
                    _selectedObjectIndex = 0;
                }
                else {
                   initialSelectionString = "";
                   _selectedObjectIndex = -1;
                }
            }
        }
        else {
            // A selection that is not in the list gives a negative index, which is only logged;
            // rendering it means a later submission clears the selection.
            _selectedObjectIndex = list.indexOfObject(selection);
            if(_selectedObjectIndex>=0) {
                setValueForBinding(list.objectAtIndex(_selectedObjectIndex),ItemKey);
            }
            else {
                _logger.warn("Selected object index: " + _selectedObjectIndex + " is outside the array bounds.");
            }
            
            initialSelectionString = valueForBinding(DisplayStringKey);
        }
        super.appendToResponse(aResponse, aContext);
    }

    public String onChange() {
        String onChangeStr = (String)valueForBinding(OnChangeKey);
        
        // Example: this.value becomes this.selectObj.value, and submit() at the start of a line
        // becomes this.selectObj.form.submit(), while form.submit() is left alone. The this.
        // rewrite runs first so that the prefix inserted by the second rewrite is not rewritten
        // again.
        if(onChangeStr != null) {
            onChangeStr = onChangeStr.replaceAll("(?s)\\bthis\\.","this.selectObj.");
            
            //Replace direct calls to method "submit" with calls on the form of the select object.
            onChangeStr = onChangeStr.replaceAll("(?s)(?i)(?m)(^[^\\.]??\\s*)submit\\s*\\(", "$1this.selectObj.form.submit(");
        }
        
        return onChangeStr;
    }

    public String inputFieldName() {
        if(_name == null) {
            // The name binding takes precedence; otherwise a name is built from the element ID, so
            // 0.4 gives MDSLargeListPopUpButton_selection_0_4. The result is cached until the next
            // render resets _name.
            _name = (String)valueForBinding(NameKey);
            if(_name == null) {
                _name = "MDSLargeListPopUpButton_selection_" + _elementId.replace('.','_');
            }
        }
        return _name;
    }

    public String popupVarName() {
        return "MDSLargeListPopUpButton_" + _elementId.replace('.','_');
    }

    public String currentFormIndex() {
        return String.valueOf(_formCount);
    }

    public boolean showJavaScriptImport() {
        return context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1;
    }
    
    public static String shrinkStringToLength(String str,int length) {
        // A length of 3 or less leaves the string whole; shrinking "abcdefghij" to 8 gives
        // "abcde...", exactly 8 characters.
        if(length > 3 && str.length()>length) {
            str = str.substring(0,length-3);
            str = str + "...";
        }
        return str;
    }
    
    public String popupActionURL(){
        WOContext aContext = context();
        NSMutableDictionary query = new NSMutableDictionary();
        // Uses the same key that appendToResponse registered, so the popup action can find this
        // component's cache entry.
        query.setObjectForKey(cacheKeyForContextAndElementId(aContext, _elementId), "cacheId");
        return aContext.directActionURLForActionNamed("MDSLargeListPopUpButtonActions/popup",query);
    }

    //Returns the zero-based index of the form this component is rendered in.
    private int formCount(WOContext aContext) {
        if(!aContext.isInForm()) {
            throw new RuntimeException("MDSLargeListPopUpButton component must be inside a form.");
        }
        
        // Two "<form" openings before this point give index 1.
        String contentString = aContext.response().contentString().toLowerCase();
        int nextFormIdx;
        int formCount = -1;
        do {
            nextFormIdx = contentString.indexOf("<form");
            if(nextFormIdx!=-1) {
                formCount++;
                contentString =  contentString.substring(nextFormIdx+5);
            }
        } while(nextFormIdx!=-1);
        return formCount;
    }

    //========================================================================================================
    //This pair of methods associates an index value with the selection.  The index value is what passed when
    //the user changes the selection.  The index value is indirectly what is passed in as the value of the
    //selected option or popup item in the HTML
    //=======================================================================================================
    public String selectedObjectIndex() {
        return String.valueOf(_selectedObjectIndex);
    }

    public void setSelectedObjectIndex(String value) {
        if(value == null) {
            _selectedObjectIndex = -1;
        }
        else {
            try {
                // A non-numeric value is logged and the previous index is kept, and
                // takeValuesFromRequest then applies that index.
                _selectedObjectIndex = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                _logger.warn("Selected object index: " + value + " is not a number.");
            }
        }
    }
    
}
