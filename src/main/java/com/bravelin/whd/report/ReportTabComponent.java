/*
 * Base class for report plugin tab components that edit a Report chosen through a lazily created
 * DisplayGroupItemHandler, which supplies saving, cancelling, navigation and dialog messages.
 * Binding lookups can be forwarded to another component given to setComponentForBindings, and the
 * template can come from a PlugInTemplateLoader instead of the usual lookup. Running a report sets
 * a private show flag that appendToResponse copies into the public showReport field, and
 * takeValuesFromRequest clears it, so the chart appears only in the response to the request whose
 * action ran it. Deleting is a soft delete that flags the Report and saves its editing context.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.PlugInTemplateLoader;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Report;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver._private.WOComponentDefinition;
import com.webobjects.foundation.NSDictionary;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
  * Base component for the tabs of a report plugin. Bindings can be
  * forwarded to another component, and the report plugin handles
  * deletion of an object.
  */
 public class ReportTabComponent extends WOComponent
	implements DisplayGroupItemHandler.DeletionProvider {

    
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
	protected static Logger _logger = LoggerUtils.getLogger( ReportTabComponent.class );
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	
	private WOComponentDefinition _dummyComponentDefinition;
	/**
	 * Copy of the show flag taken in appendToResponse for the template; change it through
	 * setShowReportFlag, since direct writes are overwritten on the next render.
	 */
	public boolean showReport;
	private WOComponent _componentForBindings;
	private PlugInTemplateLoader _templateLoader;
	public WOComponent reportComponentInstance;
	private boolean _showReport;	// true if "Show Report" was clicked

	public ReportTabComponent(WOContext aContext) {
		super(aContext);
	}
	
	// ----------------------------------------------------------------------
	// Overridden Methods
	// ----------------------------------------------------------------------
	
    public WOComponentDefinition _dummyComponentDefinition() 
    {
    	if (_dummyComponentDefinition == null) {
    		try {
    			_dummyComponentDefinition = 
    				new WOComponentDefinition(this.getClass().getName(), new URL("file://dummy"), 
    						null, null, null);
    		} catch (MalformedURLException e) {
    			/* Should never happen */
    		}
    	}
    	return _dummyComponentDefinition;
    }

	public WOComponentDefinition _componentDefinition()
	{
		WOComponentDefinition def;
		try {
			// Any exception from the superclass lookup falls back to the definition built in
			// _dummyComponentDefinition, named after the runtime subclass.
			def = super._componentDefinition();
		} catch (Exception e1) {
			def = _dummyComponentDefinition();
		}
		return def;
	}

	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("ReportTabComponent.appendToResponse(): Component name = " + this.name() );
		// Clears handler caches and restarts the row colors so each render works from fresh data
		// and starts at the first row color.
		displayGroupItemHandler().clearCaches();
		rowColorGenerator.reset();
        showReport = this.showReportFlag();
		super.appendToResponse(aResponse, aContext);
	}
	
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		return super.invokeAction(aRequest, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		// Clears the flag after form values are taken and before the action runs in the same
		// request cycle; runReportAction can set it again, so a report stays shown only for the
		// response to its own run.
		this.setShowReportFlag(false);
	}
	
	private boolean isReportHidingCanceledForThisRequest() {
		NSDictionary userInfo;
		userInfo = this.context().response().userInfo();
		return ((userInfo != null) &&
				Boolean.TRUE.equals(userInfo.objectForKey("isReportHidingCanceled")));
	}
	
    // ----------------------------------------------------------------------
    // Deletion Provider Support
    // ----------------------------------------------------------------------
    
    public void deleteObject(Object object) {
    	Report report = (Report) object;
    	// Soft delete: the Report stays stored with deleted set to 1, saved in the report's own
    	// editing context rather than through the handler.
    	report.setDeleted(new Integer(1));
    	report.editingContext().saveChanges();
    }

    // ----------------------------------------------------------------------
    // Binding Forwarding
    // ----------------------------------------------------------------------
	public void setComponentForBindings(WOComponent component) {
		_componentForBindings = component;
	}
    /**
     * While a component for bindings is set, this and the other binding methods below ask only
     * that component and ignore this component's own bindings.
     */
    public Object valueForBinding(String key) {
    	return _componentForBindings == null ?
    		super.valueForBinding(key) :
    		_componentForBindings.valueForBinding(key);
    }
    
    public void setValueForBinding(Object value, String key) {
		if (_componentForBindings == null) { 
			super.setValueForBinding(value, key);
		} else {
			_componentForBindings.setValueForBinding(value, key);
		}
    }
    
    public boolean canSetValueForBinding(String key) {
    	boolean value = _componentForBindings == null ?
    		super.canSetValueForBinding(key) :
    		_componentForBindings.canSetValueForBinding(key);
		_logger.debug("ReportTabComponent.canSetValueForBinding( " + key + " )? " + value);
    	return value;
    }
    
    public boolean canGetValueForBinding(String key) {
    	return _componentForBindings == null ?
    		super.canGetValueForBinding(key) :
    		_componentForBindings.canGetValueForBinding(key);
    }
    
    public boolean hasBinding(String key) {
    	return _componentForBindings == null ?
	    	super.hasBinding(key) :
	    	_componentForBindings.hasBinding(key);
    }
    
    public WOComponent parent() {
		return super.parent();
    }

	public void setTemplateLoader(PlugInTemplateLoader templateLoader) {
		_templateLoader = templateLoader;
	}
	/**
	 * With a template loader set, the loader supplies the template for this component in place of
	 * the standard lookup.
	 */
	public WOElement template() {
		return _templateLoader == null ?
			super.template() :
			_templateLoader.getTemplateForComponent(this);
	}
	
	// ----------------------------------------------------------------------
    // tabs, display group, item handler
    // ----------------------------------------------------------------------

    public DialogMessage dialogMessageObject() {
    	return this.displayGroupItemHandler().dialogMessageObject();
    }

	public Report report() {
		// The edited Report is whatever the item handler has selected; cancelAction and
		// runReportAction both rely on it.
		return (Report) this.displayGroupItemHandler().selectedObject();
	}

	/*** ivar:  itemHandler ***/
	private DisplayGroupItemHandler _itemHandler = null;
	public DisplayGroupItemHandler displayGroupItemHandler() {
		// Created on first use and kept for the component's life; this component is passed in
		// twice and implements DeletionProvider for the handler.
		if (_itemHandler == null) 
			_itemHandler = new DisplayGroupItemHandler( this, this, false,
				_SAVE_CHANGES_TO_CURRENT_EC_ONLY );
		return _itemHandler;
	}

	public WOComponent nextItem() {
		return this.displayGroupItemHandler().nextItem();
	}

	public WOComponent prevItem() {
		return this.displayGroupItemHandler().prevItem();
	}

	// Cancel
	public WOComponent cancelAction() {
		return this.displayGroupItemHandler().cancel(report().isNew());
	}

	/**
	 * Subclasses need override only if-and-when they wish to require
	 * a minimum set of values for the current EO in order to save.
	 * If this method is not overridden, then no values are required.
	 * @return Localized error message when values are missing.  null if OK.
	 */
	protected String requiredValuesMissingMessage() {
		return null;
	}

	// Save: regular & alt
	public WOComponent saveAction() {
		_logger.debug( "In ReportTabComponent.saveAction()..." );
    	WOComponent nextPage = null;
    	String requiredValuesMissingMessage;
		requiredValuesMissingMessage = requiredValuesMissingMessage();
    	if (requiredValuesMissingMessage == null) {
    		// The handler saves only when no required value is missing; otherwise the message goes
    		// into the dialog and null keeps the current page.
    		nextPage = this.displayGroupItemHandler().save();
    	} else {
    		this.dialogMessageObject().displayErrorMessage(requiredValuesMissingMessage);
    	}
		return nextPage;
	}
	public WOComponent altSaveAction() { return this.saveAction(); }

	// Save & Exit: regular & alt
	public WOComponent shiftSaveAction() {
		// Save and exit: if the save left no error message, the cancel result replaces the save
		// result and leaves the editor; on an error the save result is returned instead.
		WOComponent nextPage = this.saveAction();
		if (!this.dialogMessageObject().isShowingErrorMessage()) {
			nextPage = this.cancelAction();
		}
		return nextPage;
	}
	public WOComponent altShiftSaveAction() { return this.shiftSaveAction(); }


	public String tabLabel() { return "Tab"; }
	public Boolean editMode() { return this.displayGroupItemHandler().editMode(); }
	
	public WOComponent runReportAction() {
		_logger.debug("ReportTabComponent.runReportAction()...");
		// Builds a new engine for each run instead of reusing the cached one from
		// reportEngineForReportId; an unregistered report type makes createReportEngine throw.
		ReportEngine engine = ReportRegistry.getDefaultInstance().
			createReportEngine(this.report().reportTypeId());
		if (engine != null) {
			this.setShowReportFlag(true);
			// The engine must be initialized with the report and the adaptor channel before its
			// chart component is requested; that component is kept in reportComponentInstance for
			// rendering.
			engine.init(this.report(), MDSDatabaseUtils.adaptorChannelForOnlyModel());
			reportComponentInstance = engine.chartComponent(this.context());
		}
		
		// Returning null redisplays the current page, now with the show flag set.
		return null;
	}

	public void setShowReportFlag(boolean showReport) {
		_showReport  = showReport;
	}

	public boolean showReportFlag() {
		return _showReport;
	}
	
    // Called when the user switches to another tab; stays on the current page.
    public WOComponent switchedTab() {
    	_logger.debug("ReportTabComponent.switchedTab()...");
    	return null;
    }
}
