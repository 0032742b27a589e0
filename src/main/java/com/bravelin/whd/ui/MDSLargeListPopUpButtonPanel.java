/*
 * A panel that shows a long pick list in batches, with a search filter; choosing an item calls the
 * JavaScript set_selection with the item's index and label. initialize must run first: it parses
 * selectionIdx and fetches the shared context cache for cacheKey from MDSLargeListPopUpButton.
 * appendToResponse takes the originating component from that cache and reads its escapeHTML and
 * noSelectionString bindings. objectWrappers evaluates that component's displayString and title
 * for each item in its list, listDG pages the wrappers, and applyFilter narrows the wrappers by
 * label.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class MDSLargeListPopUpButtonPanel extends WOComponent {

    /**
     * Holds a list item together with the label and title computed for it when the wrapper was
     * built; toString returns the label's text.
     */
    public static class ObjectWrapper {
        public Object object;
        public Object label;
        public Object title;

        public ObjectWrapper(Object object, Object label, Object title) {
            this.object = object;
            this.label = label;
            this.title = title;
        }

        public String toString() {
            return label.toString();
        }
    }

    public String id;

    public String cacheKey;
    public String selectionIdx;
    public Boolean escapeHtml;

    public Boolean escapeHtmlReturnString;

    public String searchFilter;

    public NSArray maxDisplay = new NSArray(new Integer[] { new Integer(25),
            new Integer(50), new Integer(100)});

    /**
     * Starts at the first choice, 25 rows per batch.
     */
    public Integer selectedMaxDisplay = (Integer) maxDisplay.objectAtIndex(0);


    public MDSLargeListPopUpButtonPanel(WOContext context) {
        super(context);
    }

    public ObjectWrapper anObjectWrapper;
    private NSDictionary _contextCache;

    private int _selectionIdx;
    private NSArray _objectWrappers;
    private String _noSelectionString;
    private String _noSelectionReturnString;

    private WOComponent _component;

    private WODisplayGroup _listDG;

    private NSArray _list;

    /**
     * Clears the per-use caches. selectionIdx must parse as an int, with -1 meaning no selection;
     * any other text makes parseInt throw.
     */
    public void initialize() {
        _objectWrappers = null;
        _listDG = null;
        _list = null;
        _selectionIdx = Integer.parseInt(selectionIdx);
        _contextCache = MDSLargeListPopUpButton.cacheForContext(cacheKey);
    }

    /**
     * Sets each item into the originating component's "item" binding and reads displayString and
     * title back, so those bindings are evaluated once for each item. Wrappers keep list order, so
     * wrapper i matches list element i. _component must have been set by appendToResponse first.
     */
    public NSArray objectWrappers() {
        if (_objectWrappers == null) {
            NSMutableArray objectWrappers = new NSMutableArray();
            Enumeration enumeration = this._list().objectEnumerator();
            while (enumeration.hasMoreElements()) {
                Object item = enumeration.nextElement();
                _component.setValueForBinding(item, "item");
                Object displayString = _component.valueForBinding("displayString");
                Object titleTag = _component.valueForBinding("title");
                objectWrappers.addObject(new ObjectWrapper(item, displayString, titleTag));
            }
            _objectWrappers = objectWrappers;
        }
        return _objectWrappers;
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _component = (WOComponent) _contextCache.objectForKey("component");
        this.escapeHtml = (Boolean) _component.valueForBinding("escapeHTML");

        // When escapeHTML is unbound, escaping is on by default.
        if (this.escapeHtml == null) {
            this.escapeHtml = new Boolean(true);
        }

        escapeHtmlReturnString = new Boolean(true);

        _noSelectionString = (String) _component.valueForBinding("noSelectionString");
        // Only a blank noSelectionString is replaced by "[None]", and in that case the return
        // string is empty and is not escaped. A non-blank string is shown as given, and a null
        // value adds no empty choice.
        if ((_noSelectionString != null) && _noSelectionString.trim().equals("")) {
            _noSelectionString = "[None]";
            _noSelectionReturnString = "";
            escapeHtmlReturnString = new Boolean(false);
        }
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Built once for each initialize, with the first batch size of 25 whatever selectedMaxDisplay
     * holds. It selects the current wrapper and shows its batch; for example, index 60 with 25 per
     * batch opens the third batch, items 50 to 74.
     */
    public WODisplayGroup listDG() {
        if (_listDG == null) {
            _listDG = new WODisplayGroup();
            _listDG.setObjectArray(this.objectWrappers());
            _listDG.setNumberOfObjectsPerBatch((Integer) maxDisplay.objectAtIndex(0));
            if (this.selectedObjectWrapper() != null) {
                _listDG.selectObject(this.selectedObjectWrapper());
            }
            _listDG.displayBatchContainingSelectedObject();
        }

        return _listDG;
    }

    private NSArray _list() {
        if (_list == null) {
            _list = (NSArray) _component.valueForBinding("list");
        }
        return _list;
    }


    public String noSelectionString() {
        return _noSelectionString;
    }

    public String noSelectionReturnString() {
        // Turns a blank binding into ""; any other value, null included, is returned unchanged.
        String str = (String) _component.valueForBinding("noSelectionString");
        if ((str != null) && str.trim().equals("")) {
            str = "";
        }
        return str;
    }

    /**
     * The index is the first equal element in the raw list. Single quotes get a backslash for the
     * JavaScript string and double quotes become &quot; for the attribute, so O'Neil becomes
     * O\'Neil.
     */
    public String hrefForItem() {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; a\b becomes a\\b.
        return new StringBuffer()
          .append("javascript:set_selection(")
          .append(_list().indexOfObject(anObjectWrapper.object))
          .append(", '")
          .append((anObjectWrapper.label.toString())
            .replaceAll("\\\\", "\\\\\\\\")
            .replaceAll("'", "\\\\'")
            .replaceAll("\"", "&quot;")
          )
          .append("', true);")
          .toString();
    }

    /**
     * Action method that filters the wrappers' labels by equality or a case-insensitive match,
     * then sets the batch size to the chosen maximum, or to every object when none is chosen.
     * Returning null redisplays the current page. listDG() must have been called already, because
     * _listDG is used directly.
     */
    public WOComponent applyFilter() {
        if (searchFilter == null) {
            _listDG.setQualifier(null);
        } else {
            _listDG.setQualifier(_equalsOrLikeQualifier("label", searchFilter));
        }
        _listDG.updateDisplayedObjects();
        int maxItems = 0;
        if (selectedMaxDisplay != null) {
            maxItems = selectedMaxDisplay.intValue();
        } else {
            maxItems = _listDG.allObjects().count();
        }
        System.out.println(new StringBuffer().append(" Setting maxItems to: ").append(maxItems).toString());
        _listDG.setNumberOfObjectsPerBatch(maxItems);
        return null;
    }

    public ObjectWrapper selectedObjectWrapper() {

        ObjectWrapper object = null;
        // -1 gives null; any other index must be within the wrapper list, or objectAtIndex throws.
        if (_selectionIdx != -1) {
            object = (ObjectWrapper) objectWrappers().objectAtIndex(_selectionIdx);
        }
        return object;
    }

    private Object _selectedItem;

    public Object selectedItem() {
        // Looked up once and then cached in _selectedItem.
        if ((_selectedItem == null) && (_selectionIdx != -1)) {
            _selectedItem = ((ObjectWrapper) objectWrappers().objectAtIndex(_selectionIdx)).object;
        }
        return _selectedItem;
    }

    public boolean isItemSelected() {
        boolean isSelected = false;
        // Compares by identity, so an equal but distinct object does not count as selected.
        if (anObjectWrapper.object == this.selectedItem()) {
            isSelected = true;
        }
        return isSelected;
    }

    public boolean isSelectionNull() {
        return _selectionIdx == -1;
    }


    /**
     * Takes the value after MDSUtils.appendAsterisk and ORs an exact match with a
     * caseInsensitiveLike match on the given key, so either one admits a wrapper.
     */
    private static EOQualifier _equalsOrLikeQualifier(String searchField, String value) {
        value = MDSUtils.appendAsterisk(value);
        NSMutableArray qualArray = new NSMutableArray();
        NSMutableArray args = new NSMutableArray();
        args.addObject(searchField);
        args.addObject(value);
        EOQualifier equalsQualifier = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
        qualArray.addObject(equalsQualifier);
        EOQualifier likeQualifier = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@",
                args);
        qualArray.addObject(likeQualifier);
        return new EOOrQualifier(qualArray);
    }

}
