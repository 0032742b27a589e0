/*
 * Renders a TicketReport built from the given Report and the session's current tech. Each
 * appendToResponse clears the per-response caches, then asks TicketCategoryResultsBuilder for a
 * fresh results container before the template renders. Chart images and the results table are then
 * built lazily from that container. If the builder finds a category with no items, the container
 * stays null and the builder's message is exposed through errorMessage instead. The editing
 * context and dialog message come from bindings, with a session default or a new object as
 * fallback.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import org.apache.log4j.Logger;

/**
 * Component displaying a {@class TicketReport}.
 */
public class TicketReportComponent extends MDSPlugInComponent {	
	 protected static Logger _logger = LoggerUtils.getLogger(TicketReportComponent.class);
	
	/* BINDING KEYS */
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	
	/* Caches and things */
	
	private EOEditingContext _ecCache = null;
	DialogMessage _dialogMessageObjectCache = null;
	private boolean _refreshReport;
  private Report  _report;
  private TicketReport _ticketReport;
  private boolean _useSvgForCharts = false;
  public NSData anImage;
  public CategoryFilterSetting aFilterSetting;
  public CategoryItem aCategoryItem;
   private NSArray _activeTicketFilters;
  NSArray _chartImages;  // cache chart images
  private TicketReportTable _ticketReportTable;
  private String _errorMessage = null;
 private CategoryResultsContainer _resultsContainer;
 
 	/* CONSTRUCTOR */
 public TicketReportComponent(Report report, WOContext context) {
    super(context);
    _logger.debug("Constructing TicketReportComponent...");

    _report = report;

    // Initialize to refresh the report
    _refreshReport = true;

    _activeTicketFilters = null;
  }

  /* APPLICATION CYCLER METHODS */
  public boolean synchronizesVariablesWithBindings() {
    // bindings are read explicitly through valueForBinding
    return false;
  }

  @Override
public void appendToResponse(WOResponse woresponse, WOContext wocontext) {
     // Resetting these caches makes every response read the report's current arguments;
     // _refreshReport is set again so chartImages regenerates instead of reusing the previous
     // response's images.
     _ecCache = null;
     _ticketReport = null;
     _resultsContainer = null;
     _ticketReportTable = null;
     _refreshReport = true;
     setErrorMessage(null);
      // Must run before super.appendToResponse, because template calls to chartImages and
      // ticketReportTable read _resultsContainer during rendering.
      _initResultsContainer();
      super.appendToResponse(woresponse, wocontext);
  }

  @Override
public void takeValuesFromRequest(WORequest worequest, WOContext wocontext) {
   super.takeValuesFromRequest(worequest, wocontext);
  }

 /* ACCESSOR METHODS */
  public EOEditingContext ec() {
    if (_ecCache == null) {
      _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
      // With no ec binding, the session's default editing context is used; the choice is cleared
      // again on the next response.
      if (_ecCache == null) {
        _logger.debug("TicketReportComponent: No 'ec' binding provided; using session-default editing context.");
        _ecCache = session().defaultEditingContext();
      }
    }

    return _ecCache;
  }

  public DialogMessage dialogMessageObject() {
    if (_dialogMessageObjectCache == null) {
      _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
      // Unlike the other caches, this one is not cleared in appendToResponse, so the first object
      // found or created is kept for the component's lifetime.
      if (_dialogMessageObjectCache == null) {
        _dialogMessageObjectCache = new DialogMessage();
      }
    }

    return _dialogMessageObjectCache;
  }

   /**
   * Report from which certain report settings can be retrieved.
   */
  public Report report() {
    return _report;
  }


  /**
   * More specific type of {@method report}.
   */
  public TicketReport ticketReport() {
    if (_ticketReport == null) {
      // Rebuilt after each appendToResponse, so report arguments changed between requests are
      // picked up.
      _ticketReport = new TicketReport(report(), ((Session) session()).currentTech());
    }
    return _ticketReport;
  }

  public void setUseSvgForCharts(boolean useSvgForCharts) {
    _useSvgForCharts = useSvgForCharts;
  }

  public boolean useSvgForCharts() {
    return _useSvgForCharts;
  }

  /**
   * Gets the initialized category filter settings of the {@class TicketReport}
   * for the session's current tech.
   * @return active category filter settings
   */
  public NSArray activeTicketFilterSettings() {
    // Not cleared per response, so the first initialized list is reused; initializedFilterSettings
    // also removes settings without a provider or selected items from the report's stored array.
    if (_activeTicketFilters == null) {
      _activeTicketFilters = ticketReport().initializedFilterSettings(((Session) session()).currentTech());
    }
    return _activeTicketFilters;
  }

  /**
   * Render chart images, caching the result.
   */
  public NSArray chartImages() {
    // _refreshReport is set in the constructor and on every response, so the images are
    // regenerated whenever the results are rebuilt, and reused within a single response.
    if (_refreshReport) {  // if _refreshReport is set...
      if (_resultsContainer == null) {
        // A null container means the builder failed, so no chart is drawn.
        _chartImages = NSArray.EmptyArray;
      }
      else {
        _logger.debug("TicketReportComponent.chartImages(): _refreshReport = true");
        // May move the grouping category into the empty major slot, so it must run before
        // categories() is read for the chart.
        ticketReport().validateCategories();
        _chartImages = new CategoryResultsChart(report(), _resultsContainer,
            ticketReport().categories(), ticketReport().isPieChart()).generateImages(useSvgForCharts());
      }
      // Cleared so that repeated calls during the same response return the cached images.
      _refreshReport = false;
    }
    return _chartImages;
  }

  public TicketReportTable ticketReportTable() {
    if ((_ticketReportTable == null) && (_resultsContainer != null)) {
      // Reads the _ticketReport field directly; it is non-null here because _initResultsContainer
      // called ticketReport() before setting _resultsContainer.
      _ticketReportTable = new TicketReportTable(_ticketReport, _resultsContainer);
    }
    return _ticketReportTable;
  }


  public String errorMessage() {
    return _errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    _errorMessage = errorMessage;
  }

  /* PRIVATE METHODS */

  private void _initResultsContainer() {
    _resultsContainer = null;
    TicketCategoryResultsBuilder resultsBuilder = new TicketCategoryResultsBuilder(ticketReport(), ((Session)
        session()).currentTech());
    try {
      _resultsContainer = resultsBuilder.buildCategoryResults();
      _logger.debug("Results container: " + _resultsContainer);
    }
    catch (TicketCategoryResultsBuilder.NoItemsInCategoryException nicex) {
      // _resultsContainer stays null, so chartImages returns an empty array and ticketReportTable
      // returns null.
      setErrorMessage(nicex.getMessage());
    }
  }
}
