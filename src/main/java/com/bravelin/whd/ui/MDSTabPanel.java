/*
 * Renders a row of tabs over a content area and keeps the parent's "selectedTab" binding in step
 * with the tab the user clicks. Tabs come from the "tabs" binding, either an NSArray or a
 * semicolon-delimited String. Disabled tabs are picked by 1-based position through
 * "disabledTabIndexes" combined with "disabledTabs" flags, and they are left out of the visible
 * list unless "hideDisabledTabs" is false. appendToResponse clears the cached binding values and
 * rebuilds the disabled flags before rendering, so bindings are read afresh on each render.
 * switchAction handles a click: clicking the selected tab again resets
 * "currentResettableComponent" if one is bound, while a real switch calls "switchTabsAction" and
 * reverts the "ecToRevertOnSwitch" editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResettableComponent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSTabPanel extends MDSDynamicBindingsComponent {
	
	private static String _undefinedMarker = "UNDEFINED";
	
	/**
	 * Used to estimate how wide a tab label is, since the rendered text width is not known on the
	 * server.
	 */
	private static int AVG_PIXEL_WIDTH_PER_CHAR = 7;
	private static int DEFAULT_PANEL_WIDTH = 600;
	
	protected static Logger _logger   =  LoggerUtils.getLogger(MDSTabPanel.class);

	private static final String _EC_TO_REVERT_ON_SWITCH_KEY = "ecToRevertOnSwitch";

	/**
	 * Set by the template's repetition over the tabs; the methods that take no tab argument judge
	 * this tab.
	 */
	public Object currentTab;
	private Object _selectedTab;
	private String _tabNameKey;
	private NSArray _tabs;
	public String bgcolor;
	private String _nonSelectedBgColor;
	private Number _width;
	private WOComponent _drawerComponentInstance;
	public boolean drawerIsOpen = false;
	private Boolean _disabledTabsBoolean;
	private NSArray _disabledTabsBooleans;

	private NSArray _disabledTabIndexes;

	private Boolean _hideDisabledTabs;


	public MDSTabPanel( WOContext aContext ) {
		super( aContext );
		_selectedTab = null;
		currentTab = null;
		_tabs = null;
		_tabNameKey = null;
		_width = null;
	}



/**
 * Bindings are neither pulled nor pushed automatically; each getter reads its binding through
 * valueForBinding on demand and caches the result until the next render.
 */
public boolean synchronizesVariablesWithBindings() { return false; }

public WOComponent drawerComponentInstance() {
	if (_drawerComponentInstance == null) {
		_drawerComponentInstance = (WOComponent)valueForBinding("drawerComponentInstance");
	}
	return _drawerComponentInstance;
}

public WOComponent toggleDrawer() {
	this.drawerIsOpen = ! this.drawerIsOpen;
	return null;
}

private void _initDisabledTabs() {
	// A missing binding or any Boolean other than FALSE gives TRUE, so with no "disabledTabs"
	// binding every tab listed in "disabledTabIndexes" is disabled.
	Object disabledTabs = valueForBinding("disabledTabs");
	if (disabledTabs == null || disabledTabs instanceof Boolean) {
		_disabledTabsBoolean = Boolean.FALSE.equals(disabledTabs) ? Boolean.FALSE : Boolean.TRUE; 
		
	} else if (disabledTabs instanceof String || disabledTabs instanceof Number) {
		_disabledTabsBoolean = null;
		_disabledTabsBooleans = new NSMutableArray();
		String disabledTabsStr = disabledTabs.toString();
		// Each parsed value counts as disabled only if it is "1" or "true" in any case; the flags
		// line up by position with the entries of "disabledTabIndexes".
		NSArray rawDisabledTabsArray = MDSUtils.parseValuesFromDelimitedString( disabledTabsStr, null);
		for (Enumeration tabsEnum = rawDisabledTabsArray.objectEnumerator(); tabsEnum.hasMoreElements(); ) {
			String tabStr = (String)tabsEnum.nextElement();
			((NSMutableArray)_disabledTabsBooleans).addObject(
					tabStr.equals("1") || tabStr.toLowerCase().equals("true") ? Boolean.TRUE : Boolean.FALSE );
		}
		// A single flag applies to every listed index, so it is kept as one Boolean instead of a
		// list.
		if (_disabledTabsBooleans.count() == 1) {
			_disabledTabsBoolean = (Boolean)_disabledTabsBooleans.objectAtIndex(0); 
			_disabledTabsBooleans = null;
		}
	} else {
		throw new RuntimeException( "INTERNAL ERROR: 'disabledTabs' binding (" + disabledTabs + ") is of unrecognized type " + disabledTabs.getClass().getName() );
	}
}

public String drawerTabImageName() {
	return (String)valueForBinding( "drawerTabImageName");
}

public String drawerTabUnselectedImageName() {
	String name = (String)valueForBinding( "drawerTabUnselectedImageName");
	if (name == null) {
		// if no drawerTabUnselectedImageName is specified, default to drawerTabImageName
		name = this.drawerTabImageName();
	}
	return name;
}

/**
 * Entries are compared with String.valueOf of the 1-based position, so an NSArray binding matches
 * only if it holds strings such as "2".
 */
private NSArray disabledTabIndexes() {
	if (_disabledTabIndexes == null) {
		Object indexes = valueForBinding( "disabledTabIndexes");
		if (indexes != null) {
			if (indexes instanceof String) {
				_disabledTabIndexes = MDSUtils.parseValuesFromDelimitedString( (String)indexes, null);
			} else {
				_disabledTabIndexes = (NSArray)indexes;
			}
		} else {
			_disabledTabIndexes = NSArray.EmptyArray;
		}
	}
	return _disabledTabIndexes;
}

public boolean hideDisabledTabs() {
	if (_hideDisabledTabs == null) {
		_hideDisabledTabs = (Boolean)valueForBinding( "hideDisabledTabs");
		if (_hideDisabledTabs == null) {
			_hideDisabledTabs = Boolean.TRUE;
		}
	}
	return _hideDisabledTabs.booleanValue();
}

public boolean isCurrentTabVisible() {
	return _isTabVisible( this.currentTab);
}

public boolean _isTabVisible(Object tab) {
	boolean isVisible = false;
	// A tab is hidden only when hiding is on and the tab is disabled.
	if ( ! this.hideDisabledTabs() || this.hideDisabledTabs() && ! _isTabDisabled( tab)) {
		isVisible = true;
	}
	return isVisible;
}

private boolean _isTabDisabled(Object tab) {
	boolean isDisabled = false;
	boolean isInDisabledList = false;
	int index, disabledListIndex = -1;
	// Position in the full tab list, not the visible one, so the 1-based indexes refer to the tabs
	// exactly as bound.
	index = this.tabs().indexOfObject( tab);
	if (index == -1) {
		_logger.error( "INTERNAL ERROR: MDSTabPanel._isTabDisabled(): currentTab could not be found in tabs array. Returning false.");
	} else {
		// disabled tab indexes are 1-based
		disabledListIndex = disabledTabIndexes().indexOfObject( String.valueOf( index + 1));
		// Example: indexes "2" and "3" with flags TRUE and FALSE disable only the second tab,
		// because the flag is taken from the same position in the list as the matching index.
		if (disabledListIndex != -1) {
			if (_disabledTabsBoolean != null ) {
				isDisabled = _disabledTabsBoolean.booleanValue();
			} else if (_disabledTabsBooleans != null) {
				Boolean isDisabledBoolean = (Boolean)_disabledTabsBooleans.objectAtIndex( disabledListIndex);
				if ( Boolean.TRUE.equals( isDisabledBoolean)) {
					isDisabled = true;
				}
			}
		}
	}
	return isDisabled;
}

public boolean isCurrentTabDisabled() {
	return _isTabDisabled( this.currentTab);
}

private NSDictionary _titlesDict = null;

public NSDictionary titlesDict() {
	if (_titlesDict == null) {
		_titlesDict = (NSDictionary)valueForBinding( "titlesDict");
		if (_titlesDict == null) {
			_titlesDict = NSDictionary.EmptyDictionary;
		}
	}
	return _titlesDict;
}

public String titleForCurrentTab() {
	return (String)this.titlesDict().objectForKey( this.currentTab);
}

private Boolean _hideTabs = null;

public Boolean hideTabs() {
	if (_hideTabs == null) {
		Boolean hideTabs = (Boolean)valueForBinding( "hideTabs");
		if (hideTabs == null) {
			hideTabs = new Boolean(false);
		}
		_hideTabs = hideTabs;
	}
	return _hideTabs;
}


/**
 * With no bound selection the first visible tab is chosen and written back to the parent, which
 * needs at least one visible tab.
 */
public Object selectedTab() {
	if (_selectedTab == null) {
		_selectedTab = valueForBinding( "selectedTab");
		if (_selectedTab == null) {
			_selectedTab = this.visibleTabs().objectAtIndex(0);
			setValueForBinding( _selectedTab, "selectedTab");
		}
	}
	return _selectedTab;
}

public Number selectedTabIndex() {
	int index = this.tabs().indexOfObject( selectedTab());
	if (index == -1) {
		index = 0;
	}
	// Example: with tabs General, Advanced, Notes and Advanced selected, indexOfObject gives 1 and
	// the method returns 2; a selection not in the list gives 1.
	index++; // 1-based
	return new Integer( index);
}

/**
 * Key path applied to each tab to get its label; the "toString" default lets plain String tabs
 * label themselves.
 */
public String tabNameKey() {
	if (_tabNameKey == null) {
		_tabNameKey = (String)valueForBinding( "tabNameKey");
		if (_tabNameKey == null) {
			_tabNameKey = "toString";
		}
	}
	return _tabNameKey;
}


public String selectedTabName() {
	return (String)NSKeyValueCodingAdditions.Utility.valueForKeyPath( selectedTab(), tabNameKey());
}

public String currentTabName() {
	return (String)NSKeyValueCodingAdditions.Utility.valueForKeyPath( currentTab, tabNameKey());
}

public boolean isTabSelected() {
	return this.selectedTab().equals( this.currentTab);
}


private Boolean _showSelectedTabLink;



public NSArray visibleTabs() {
	NSMutableArray visibleTabs = new NSMutableArray();
	for (Enumeration objEnum = this.tabs().objectEnumerator(); objEnum.hasMoreElements();) {
		Object tab = objEnum.nextElement();
		if (this._isTabVisible( tab)) {
			visibleTabs.addObject( tab);
		}
	}
	return visibleTabs;
} 

public NSArray tabs() {
	if (_tabs == null) {
		Object tabsBinding = valueForBinding( "tabs");
		if (tabsBinding == null) {
			_tabs = NSArray.EmptyArray;
		} else {
			if (tabsBinding instanceof String) {
				tabsBinding = MDSUtils.parseValuesFromSemicolonDelimitedString( (String)tabsBinding, false);
			}
			if (! ( tabsBinding instanceof NSArray)) {
				throw new RuntimeException( "'tabs' binding must be semicolon-delimited String or NSArray");
			}
			_tabs = (NSArray)tabsBinding;
		}
	}
	return _tabs;
}

public boolean doSubmit() {
	boolean doSubmit = false;
	if ( Boolean.TRUE.equals( valueForBinding( "doSubmit"))) {
		doSubmit = true;
	}
	return doSubmit;
}


public boolean showSelectedTabLink() {
	if ( _showSelectedTabLink == null) {
		_showSelectedTabLink = (Boolean)valueForBinding( "showSelectedTabLink");
		if (_showSelectedTabLink == null) {
			_showSelectedTabLink = Boolean.FALSE;
		}
	}
	return _showSelectedTabLink;
}


/**
 * The selected tab is drawn without a link unless "showSelectedTabLink" is true or a resettable
 * component is bound, because clicking it then triggers a reset.
 */
public boolean omitTabLink() {
	boolean omit;
	if ( this.showSelectedTabLink() ) {
		omit = false;
	} else {
		omit = this.currentTab.equals( this.selectedTab()) && ! hasBinding( "currentResettableComponent" );
	}
	return omit;
}

public WOComponent switchAction() {
	// Note that the check for a selected/current tab
	// match needs to happen before _selectedTab is
	// reassigned, which is why we set the "resetting" boolean here
	boolean resetting = false;
	// Compares with the field, which still holds the old selection; reading it after the
	// assignment below would always match.
	if ( this.currentTab.equals( this._selectedTab) ) {
		// must check for "resetting"
		resetting = true;
	}

	_selectedTab = this.currentTab;
	setValueForBinding( _selectedTab, "selectedTab");
	
	// Pushed again here because the selection just changed, and the parent may read it before the
	// next render.
	if ( hasBinding( "selectedTabIndex" )) {
		setValueForBinding( this.selectedTabIndex(), "selectedTabIndex" );
	}
	
	WOComponent nextPage = null;
	ResettableComponent resettableComponent = null;
	if ( resetting ) {
		// if the currently selected tab was clicked again, try the "reset" actions (if any)

		resettableComponent = (ResettableComponent)valueForBinding( "currentResettableComponent");
		// The reset component's result becomes the next page and the switch action and
		// editing-context revert are skipped.
		if ( resettableComponent != null ) {
			_logger.debug( "  Resetting resettable component..." );
			nextPage = resettableComponent.resetComponent();
		} else {
			// if there was no reset component, treat this as a full switch
			resetting = false;
		}
	}

	if ( ! resetting ) {
		if ( hasBinding("switchTabsAction") && resettableComponent == null) {
			// invoke the action on our parent component to tell it that we clicked on a new tab
			nextPage = (WOComponent)valueForBinding("switchTabsAction");
		}

		// Discards unsaved changes in the given editing context on every real tab switch; a null
		// result from switchTabsAction keeps the current page.
		EOEditingContext ecToRevert = (EOEditingContext)valueForBinding( _EC_TO_REVERT_ON_SWITCH_KEY );
		if ( ecToRevert != null ) {
			// if a ec to revert was specified, revert
			_logger.debug( "MDSTabPanel.switchAction(): " + _EC_TO_REVERT_ON_SWITCH_KEY + " binding provided.  Reverting ec...");
			ecToRevert.revert();
		}
	}
		
	return nextPage;
}

/**
 * One column per visible tab plus two more; three visible tabs give five.
 */
public int contentColSpan() {
	return 2 + this.visibleTabs().count();
}

/**
 * Compared by identity, so the tab objects must be the very instances held in the tab list.
 */
public boolean isLeftmostTab() { return this.currentTab == this.visibleTabs().objectAtIndex(0); }
public boolean isRightmostTab() { return this.currentTab == this.visibleTabs().lastObject(); }

public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
	super.takeValuesFromRequest( aRequest, aContext );
}

public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
	// before rendering, reset caches
	_showSelectedTabLink = null;
	_hideTabs = null;
	_tabs = null;
	currentTab = null;
	_selectedTab = null;
	_tabNameKey = null;
	_width = null;
	_disabledTabIndexes = null;
	_drawerComponentInstance = null;
	_titlesDict = null;
	_hideDisabledTabs = null;
	// Must run after the caches are cleared and before rendering, since _isTabDisabled reads the
	// flags it builds.
	_initDisabledTabs();
	
	if ( hasBinding( "selectedTabIndex" )) {
		setValueForBinding( this.selectedTabIndex(), "selectedTabIndex" );
	}
	super.appendToResponse( aResponse, aContext );
}

/**
 * Clamped at zero so labels wider than the panel never give a negative spacer.
 */
public int spacerWidth() {
	return Math.max( 0, this.width() - this._tabsWidth());
}

private int _tabsWidth() {
	int width = 0;
	for (Enumeration objEnum = this.visibleTabs().objectEnumerator(); objEnum.hasMoreElements();) {
		Object tab = objEnum.nextElement();
		String tabLabel = (String)NSKeyValueCodingAdditions.Utility.valueForKeyPath( tab, this.tabNameKey());
		// Four extra characters per label allow for padding; "General" and "Notes" give 7*11 + 7*9
		// = 140 pixels, leaving a 460-pixel spacer in the default 600-pixel panel.
		width += AVG_PIXEL_WIDTH_PER_CHAR * (tabLabel.length() + 4);
	}
	return width;
}

/**
 * Falls back to DEFAULT_PANEL_WIDTH when "width" is unbound.
 */
public int width() {
	if (_width == null) {
		_width = (Number)valueForBinding( "width");
		if (_width == null) {
			_width = new Integer( DEFAULT_PANEL_WIDTH);
		}
	}
	return _width.intValue();
}

}
