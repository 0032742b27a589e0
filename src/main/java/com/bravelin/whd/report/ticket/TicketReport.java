package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.AbstractReport;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Represents a tickets report based on a given {@class Report}.  Report
 * settings are stored as arguments of the underlying {@class Report}.
 */
public class TicketReport extends AbstractReport {
  private static Logger _logger = LoggerUtils.getLogger(TicketReport.class);

  /** Legal values for {@method chartType}. */
  public static final Number NO_CHART = new Integer(0);
  public static final Number PIE_CHART = new Integer(1);
  public static final Number BAR_CHART = new Integer(2);

  /** Legal values for {@method qualifierForFilterSettings}. */
  public static final int FETCH = 1;
  public static final int POST_FETCH = 2;

  /** Legal values for {@method attributeForDates}. */
  public static final int DATE_OPENED = 1;
  public static final int DATE_CLOSED = 2;
  public static final int DATE_SCHEDULED = 3;
  public static final int DATE_UPDATED = 4;

  /* Metrics. */
  public static final int METRIC_COUNT = 1;
  public static final int METRIC_FIRST_RESPONSE_TIME = 2;
  public static final int METRIC_AVG_FIRST_RESPONSE_TIME = 3;
  public static final int METRIC_OPEN_TIME = 4;
  public static final int METRIC_AVG_OPEN_TIME = 5;
  public static final int METRIC_WORK_TIME = 6;
  public static final int METRIC_AVG_WORK_TIME = 7;

  private static NSArray _allMetrics;

  /**
   * Get the brief but descriptive label for the metric which is charted.
   * @return label of the charted metric
   */
  public String chartMetricLabel() {
    return metricLabel(chartMetric().intValue());
  }

  /**
   * Get the very brief label for the given metric code.
   * @param metricCode
   * @return short label of the metric
   */
  public static String metricShortLabel(int metricCode) {
    String rv = "";
    switch (metricCode) {
      case METRIC_COUNT:
        rv = "Tickets";
        break;

      case METRIC_FIRST_RESPONSE_TIME:
        rv = "1st Resp";
        break;

      case METRIC_AVG_FIRST_RESPONSE_TIME:
        rv = "Avg 1st Resp";
        break;

      case METRIC_OPEN_TIME:
        rv = "Open Time";
        break;

      case METRIC_AVG_OPEN_TIME:
        rv = "Avg Open Time";
        break;

      case METRIC_WORK_TIME:
        rv = "Work Time";
        break;

      case METRIC_AVG_WORK_TIME:
        rv = "Avg Work Time";
        break;

      default:
        // Codes 1 to 7 match the METRIC_* constants; any other code is an internal error.
        throw new RuntimeException("INTERNAL ERROR: Unrecognized metric (" + metricCode + ").");
    }
    return rv;
  }

  /**
   * Get the brief but descriptive label for the given metric code.
   * @param metricCode
   * @return label of the metric
   */
  public static String metricLabel(int metricCode) {
    String rv = "";
    switch (metricCode) {
      case METRIC_COUNT:
        rv = "Tickets";
        break;

      case METRIC_FIRST_RESPONSE_TIME:
        rv = "1st Response Time";
        break;

      case METRIC_AVG_FIRST_RESPONSE_TIME:
        rv = "Avg. 1st Response Time";
        break;

      case METRIC_OPEN_TIME:
        rv = "Open Time";
        break;

      case METRIC_AVG_OPEN_TIME:
        rv = "Avg. Open Time";
        break;

      case METRIC_WORK_TIME:
        rv = "Work Time";
        break;

      case METRIC_AVG_WORK_TIME:
        rv = "Avg. Work Time";
        break;

      default:
        // Same code range as metricShortLabel; the two switches must be kept in step.
        throw new RuntimeException("INTERNAL ERROR: Unrecognized metric (" + metricCode + ").");
    }
    return rv;
  }

  /**
   * Get a bold, brief but descriptive label for the metrics which are
   * shown in the table.
   */
  public String tableTitle() {
    String rv = "";
    // A title appears only for exactly one metric; zero or several give "". Every metric except
    // the count (1) is a duration, so it is labelled in hours and minutes.
    if (tableMetrics().count() == 1) {
      int intMetric = ((Number) tableMetrics().objectAtIndex(0)).intValue();
      rv = metricLabel(intMetric);
      if (intMetric != METRIC_COUNT) {
        rv += " (Hrs:Mins)";
      }
    }
    return rv;
  }

  /**
   * Get a more detailed label for the metrics which are shown in the table.
   */
  public String tableSubtitle() {
    return "";
  }

  /**
   * Default validators.
   */
  public void validateCategories() {
    // If the grouping category is set but the major category isn't,
    // set major category equal to grouping category.
    if ((majorCategory() == null) && (groupingCategory() != null)) {
      // Grouping is promoted to major and then cleared, so the same category is not used twice.
      setMajorCategory(groupingCategory());
      setGroupingCategory(null);
    }
  }

  /* CONSTRUCTOR */

  public TicketReport(Report report, HelpdeskUser currentUser) {
    super(report, currentUser);
  }

  /* ARGUMENT-MANAGEMENT METHODS */

  /**
   * Gets the metric that will be charted.  Valid values are the METRIC_* constants.
   * @return the metric to be charted
   */
  public Number chartMetric() {
    Number chartMetric = (Number) argForKey("chartMetric");
    // An unset chart metric falls back to the ticket count.
    if (chartMetric == null) {  // default to count
      chartMetric = new Integer(METRIC_COUNT);
    }
    return chartMetric;
  }
  public void setChartMetric(Number chartMetric) {
    setArgForKey(chartMetric, "chartMetric");
  }

  /**
   * Gets the metrics for the table.  When a chart is shown, the only table
   * metric is the chart metric (or none if the table is hidden).
   * @return metrics for the table
   */
  public NSArray tableMetrics() {
    NSArray rv = null;

    if (isChart()) {
      if (showTable()) {
        // A charted report's table shows only the chart metric; a stored tableMetrics argument is
        // ignored while a chart is shown.
        rv = new NSArray(chartMetric());  // note that chartMetric() will return COUNT if not set
      }
      else {
        rv = NSArray.EmptyArray;
      }
    }
    else {
      // Table-only reports use the stored metrics, and none stored gives an empty array.
      rv = (NSArray) argForKey("tableMetrics");
      if (rv == null) {
        rv = NSArray.EmptyArray;
      }
    }

    return rv;
  }

  public boolean hasTableMetrics() {
    return (tableMetrics().count() > 0);
  }


  public void setTableMetrics(NSArray tableMetrics) {
    setArgForKey(tableMetrics, "tableMetrics");
  }

/**
   * Returns a list of the various metrics we can report.
   * @return all metrics now supported
   */
  public NSArray allMetrics() {
    // Built once and shared by all instances. The order here is the order returned, with the count
    // last.
    if (_allMetrics == null) {
      _allMetrics = new NSArray(new Number[] {
        new Integer(METRIC_OPEN_TIME),
        new Integer(METRIC_AVG_OPEN_TIME),
        new Integer(METRIC_WORK_TIME),
        new Integer(METRIC_AVG_WORK_TIME),
        new Integer(METRIC_FIRST_RESPONSE_TIME),
        new Integer(METRIC_AVG_FIRST_RESPONSE_TIME),
        new Integer(METRIC_COUNT)
      });
    }
    return _allMetrics;
  }

  /**
   * Indicates whether the category selections on this {@class TicketReport}
   * are valid combinations, based upon which categories are selected
   * and whether or not a pie chart (as opposed to a bar chart or only tabular
   * results) is selected.
   * @return whether or not the category selections are valid
   */
  public boolean isCategorySelectionValid() {
    // The local pie flag holds only when a pie chart is chosen and no table metrics are shown;
    // with the default showTable of true, a pie chart still has one table metric (the chart
    // metric), so it is checked by the general rule below.
    boolean isPieChart = (isPieChart() && !hasTableMetrics());  // pie chart for the majorCategory only
    boolean atLeastOneCategorySet = (majorCategory() != null || groupingCategory() != null ||
        repeatCategory() != null);
    boolean minorCategorySet = (minorCategory() != null);

    // A pie chart needs at least one of major, grouping or repeat category. Any other layout is
    // also valid with only a minor category set. For a pie chart, minorCategory() always returns
    // null, so a stored minor category never counts there.
    return (isPieChart ? atLeastOneCategorySet : ((minorCategorySet) ? true : atLeastOneCategorySet));
  }

  /**
   * Returns whether or not the major category is to be displayed as a filtered
   * subset of its items which have a non-zero summary count.  It is turned off
   * by default.
   * @return whether or not the major category is to be displayed as a filtered
   *   subset of its items which have a non-zero summary count
   */
  public boolean isMajorCategoryFilteredToNonZeroItems() {
    boolean rv = false;
    Boolean isMajorCategoryFiltered = (Boolean) argForKey("isMajorCategoryFilteredToNonZeroItems");
    // An absent or null argument counts as false.
    if (Boolean.TRUE.equals(isMajorCategoryFiltered)) {
      rv = true;
    }
    return rv;
  }

  public void setIsMajorCategoryFilteredToNonZeroItems(boolean isMajorCategoryFilteredToNonZeroItems) {
    setArgForKey(new Boolean(isMajorCategoryFilteredToNonZeroItems), "isMajorCategoryFilteredToNonZeroItems");
  }

  public boolean isMinorCategoryFilteredToNonZeroItems() {
    boolean rv = false;
    Boolean isMinorCategoryFiltered = (Boolean) argForKey("isMinorCategoryFilteredToNonZeroItems");
    if (Boolean.TRUE.equals(isMinorCategoryFiltered)) {
      rv = true;
    }
    return rv;
  }
  public void setIsMinorCategoryFilteredToNonZeroItems(boolean isMinorCategoryFilteredToNonZeroItems) {
    setArgForKey(new Boolean(isMinorCategoryFilteredToNonZeroItems), "isMinorCategoryFilteredToNonZeroItems");
  }
  public boolean isGroupingCategoryFilteredToNonZeroItems() {
    boolean rv = false;
    Boolean isGroupingCategoryFiltered = (Boolean) argForKey("isGroupingCategoryFilteredToNonZeroItems");
    if (Boolean.TRUE.equals(isGroupingCategoryFiltered)) {
      rv = true;
    }
    return rv;
  }
  public void setIsGroupingCategoryFilteredToNonZeroItems(boolean isGroupingCategoryFilteredToNonZeroItems) {
    setArgForKey(new Boolean(isGroupingCategoryFilteredToNonZeroItems), "isGroupingCategoryFilteredToNonZeroItems");
  }
  public boolean isRepeatCategoryFilteredToNonZeroItems() {
    boolean rv = false;
    Boolean isRepeatCategoryFiltered = (Boolean) argForKey("isRepeatCategoryFilteredToNonZeroItems");
    if (Boolean.TRUE.equals(isRepeatCategoryFiltered)) {
      rv = true;
    }
    return rv;
  }
  public void setIsRepeatCategoryFilteredToNonZeroItems(boolean isRepeatCategoryFilteredToNonZeroItems) {
    setArgForKey(new Boolean(isRepeatCategoryFilteredToNonZeroItems), "isRepeatCategoryFilteredToNonZeroItems");
  }


  /**
   * The major category is the category which, when charted, will be displayed
   * as a series of bars or pie slices.
   * @return major category
   */
  public CategoryProvider majorCategory() {
    Object o = argForKey("majorCategory");
    _logger.debug("TicketReport.majorCategory() object = " + o);
    CategoryProvider rv = null;
    try {
      // The stored argument is read again here; only a failed cast is caught, and it yields null.
      rv = (CategoryProvider) argForKey("majorCategory");
    } catch (ClassCastException ccex) {
      // The stored argument is not a {@class CategoryProvider}.  This is not
      // fatal: the exception is logged and null is returned.
      _logger.warn("ERROR: ClassCastException while retrieving TicketReport.majorCategory (will be ignored): "
          + MDSUtils.beautifiedMessageForThrowable(ccex), ccex);
      rv = null;
    }

    _logger.debug("TicketReport.majorCategory() = " + rv);
    return rv;
  }

  public void setMajorCategory(CategoryProvider majorCategory) {
    setArgForKey(majorCategory, "majorCategory");
  }

  /**
   * The minor category is the category which, when charted, will be displayed
   * as a legend breaking down by color the items of the major category's data.
   * @return minor category (the legend)
   */
  public CategoryProvider minorCategory() {
    CategoryProvider minorCategory = (CategoryProvider) argForKey("minorCategory");

    // A pie chart has no minor category.
    if (isPieChart()) {
      minorCategory = null;
    }

    return minorCategory;
  }

  public void setMinorCategory(CategoryProvider category) {
    setArgForKey(category, "minorCategory");
  }

  /**
   * The grouping category is the category by which results are grouped.
   * @return grouping category
   */
  public CategoryProvider groupingCategory() {
    return (CategoryProvider) argForKey("groupingCategory");
  }

  public void setGroupingCategory(CategoryProvider category) {
    setArgForKey(category, "groupingCategory");
  }


  public CategoryProvider repeatCategory() {
    return (CategoryProvider) argForKey("repeatCategory");
  }

  public void setRepeatCategory(CategoryProvider category) {
    setArgForKey(category, "repeatCategory");
  }

  /**
   * Gets a brief and descriptive label for the report's chart type.
   * @return label of the chart type
   */
  public String chartTypeLabel() {
    // Any value that is neither pie nor bar, including NO_CHART, is labelled as table only.
    String label = "Table only";
    if (PIE_CHART.equals(chartType())) {
      label = "Pie chart";
    }
    else if (BAR_CHART.equals(chartType())) {
      label = "Bar chart";
    }
    return label;
  }

  /**
   * Gets the number representing the type of chart which will be displayed.
   * Valid values are the registered constants (e.g., {@method BAR_CHART}) of
   * this class.
   * @return number representing chart type
   */
  public Number chartType() {
    Number chartType = (Number) argForKey("chartType");
    if (chartType == null) {
      // No stored type means a bar chart, so table-only output requires NO_CHART to be stored
      // explicitly.
      chartType = BAR_CHART;
    }
    return chartType;
  }

  public void setChartType(Number chartType) {
    setArgForKey(chartType, "chartType");
  }

  public boolean isPieChart() {
    return PIE_CHART.equals(chartType());
  }

  public boolean isBarChart() {
    return BAR_CHART.equals(chartType());
  }

  public boolean isChart() {
    // Any value other than NO_CHART counts as a chart, including values that are neither pie nor
    // bar. Integer.equals also compares the type, so a stored Number of another class never
    // matches.
    return !NO_CHART.equals(chartType());
  }

  /**
   * Should we show a table underneath the charts in addition to the chart
   * itself?  Defaults to true.
   * @return whether or a table of results should be shown
   */
  public boolean showTable() {
    Boolean showTable = (Boolean) argForKey("showTable");
    if (showTable == null) {
      showTable = Boolean.TRUE;
    }
    return showTable.booleanValue();
  }
  public void setShowTable(boolean showTable) {
    setArgForKey(new Boolean(showTable), "showTable");
  }

  public static String labelForCategoryIndex(int index) {
    String rv = "";
    switch(index) {
      case 0:
        rv = "Minor Category";
        break;

      case 1:
        rv = "Major Category";
        break;

      case 2:
        rv = "Grouping Category";
        break;

      case 3:
        rv = "Repetition Category";
        break;

      default:
        throw new IllegalArgumentException("Unrecognized category index " + index);
    }

    return rv;
  }

  public CategoryProvider[] categories() {
    // The array order must match labelForCategoryIndex: 0 minor, 1 major, 2 grouping, 3 repeat.
    // Entries may be null.
    CategoryProvider[] categories = {
        minorCategory(),
        majorCategory(),
        groupingCategory(),
        repeatCategory()
    };
    CategoryProviderUtils.initCategories(categories, report(), currentUser());
    return categories;
  }

  /**
   * Adds the qualifiers from {@method basicQualifiers} and the passed-in
   * qualifier to one so that records returned from the database have at least
   * the {@method basicQualifiers}.
   * @param qual a preexisting qualifier
   * @return (possibly augmented version of) qualifier to be used with this
   *   {@class TicketReport}'s {@method report}'s {@method startDate} and
   *   {@method endDate}
   */
  public EOQualifier addBasicQualifiers(EOQualifier qual) {
    EOQualifier actualEOQualifier = qual;
    // The clone is needed to append the caller's qualifier. basicQualifiers() always returns at
    // least the subscriber and deleted clauses, so the AND below is always built.
    NSMutableArray qualifiers = basicQualifiers().mutableClone();

    if (qualifiers.count() > 0) {
      // A null qualifier leaves only the basic clauses, so the result is never null here.
      if (qual != null) {
        qualifiers.addObject(qual);
      }
      actualEOQualifier = new EOAndQualifier(qualifiers);
    }
    return actualEOQualifier;
  }

  /**
   * Qualifiers which are used in every fetch for this {@class TicketReport}.
   * These are generated upon every call to this method using the {@method
   * report}'s {@method startDate}, {@method endDate},
   * {@method attributeNameForDates}, and {@method subscriberId}.
   * @return array of qualifiers to be used with this {@class TicketReport}'s
   *   {@method report}'s {@method startDate} and {@method endDate}
   */
  public NSArray basicQualifiers() {
    NSMutableArray rv = new NSMutableArray();

    if (report().startDate() != null) {
      // Both bounds are inclusive and apply to the attribute chosen by attributeForDates. A
      // missing start or end date leaves that side open.
      rv.addObject(EOQualifier.qualifierWithQualifierFormat(attributeNameForDates() + " >= %@", new NSArray(
          report().startDate())));
    }
    if (report().endDate() != null) {
      rv.addObject(EOQualifier.qualifierWithQualifierFormat(attributeNameForDates() + " <= %@", new NSArray(
          report().endDate())));
    }

    // Restrict to the report's subscriber and exclude deleted tickets.
    rv.addObject(EOQualifier.qualifierWithQualifierFormat("subscriberId = " + report().subscriberId(), null));
    // A ticket with no deleted value is treated as not deleted.
    rv.addObject(EOQualifier.qualifierWithQualifierFormat("((deleted = 0) or (deleted = nil))", null));

    return rv;
  }

  /**
   * Generate a qualifier using the fetch {@class CategoryFilterSetting}s using
   * this call to {@method qualifierForFilterSettings} and the {@class
   * TicketReport} argument {@method FETCH}.
   * @return qualifier for the fetch {@class CategoryFilterSetting}s
   */
  public EOQualifier fetchQualifierForFilterSettings() {
    return qualifierForFilterSettings(FETCH);
  }

  /**
   * Generate a qualifier using the post-fetch {@class CategoryFilterSetting}s
   * using this call to {@method qualifierForFilterSettings} and the {@class
   * TicketReport} argument {@method POST_FETCH}.
   * @return qualifier for the post-fetch {@class CategoryFilterSetting}s
   */
  public EOQualifier postFetchQualifierForFilterSettings() {
    return qualifierForFilterSettings(POST_FETCH);
  }

  /**
   * Generate a qualifier using {@class CategoryFilterSetting}s as specified by
   * the passed-in <code>fetchType</code>.
   * @param fetchType what {@class CategoryFilterSetting}s to use; valid values
   *   are {@method FETCH} and {@method POST_FETCH}
   * @return qualifier for the specified category filter sets
   */
  public EOQualifier qualifierForFilterSettings(int fetchType) {
    EOAndQualifier rv = null;
    NSMutableArray qualifiers = new NSMutableArray();

    // Each call re-initializes the filter settings and may remove entries from the array that
    // filterSettings() returns.
    Enumeration categoryEnum = initializedFilterSettings(currentUser()).objectEnumerator();
    while (categoryEnum.hasMoreElements()) {
      CategoryFilterSetting filterSetting = (CategoryFilterSetting) categoryEnum.nextElement();
      // Null settings and settings without a qualifier add nothing to either fetch type.
      EOQualifier filterSettingQual = (filterSetting == null) ? null : filterSetting.qualifier();

      if (filterSettingQual != null) {
        _logger.debug("  filterSettingQual = " + filterSettingQual);
        _logger.debug("TicketReport.qualifierForFilterSettings(): filterSetting = " + filterSetting + " filterSettingQual = " + filterSettingQual);
        _logger.debug("TicketReport.qualifierForFilterSettings(): filterSetting.provider = " + filterSetting.provider());
        _logger.debug("TicketReport.qualifierForFilterSettings(): filterSetting.provider.category = " + filterSetting.provider().category());
        int fetchPriority =
          filterSetting.provider().category().sqlFetchPriority();
        _logger.debug("TicketReport.qualifierForFilterSettings(): fetchPriority = " + fetchPriority);
        // A positive SQL fetch priority puts the filter into the database fetch, zero defers it to
        // post-fetch filtering, and a negative priority puts it in neither.
        if ((fetchPriority > 0) && (fetchType == FETCH)) {
          qualifiers.addObject(filterSetting.qualifier());
        }
        else if ((fetchPriority == 0) && (fetchType == POST_FETCH)) {
          qualifiers.addObject(filterSetting.qualifier());
        }
        _logger.debug("  filterSetting.qualifier() = " + filterSetting.qualifier());
      }
    }
    // When no filter applies, null is returned rather than an empty AND qualifier, so callers must
    // handle null.
    if (qualifiers.count() > 0) {
      rv = new EOAndQualifier(qualifiers);
    }
    _logger.debug("TicketReport.qualifierForFilterSettings( " + ((fetchType == FETCH) ? "FETCH" : "POST_FETCH") + " ) = " + rv);
    return rv;
  }

  /**
   * Calls {@method init} on all of {@method filterSettings}, removing filter
   * settings which have no provider or no selected category items.
   * @param currentTech technician about whom we are inquiring
   * @return properly initialized category filter settings
   */
  public NSMutableArray initializedFilterSettings(HelpdeskUser currentTech) {
    NSMutableArray rv = filterSettings();
    _logger.debug("TicketReport.initializedFilterSettings(): filterSettings before init: " + rv);

    // Removal happens on rv while the loop walks this copy, so the enumerator is never disturbed
    // by the removals.
    NSArray deletingArray = rv.immutableClone();  // iterate over a copy, since rv is modified below

    Enumeration filterSettingsEnum = deletingArray.objectEnumerator();
    while (filterSettingsEnum.hasMoreElements()) {
      CategoryFilterSetting aFilterSetting = (CategoryFilterSetting) filterSettingsEnum.nextElement();
      if (aFilterSetting != null) {
        // init must run before provider() and the selected items are read, because they are
        // checked right after it.
        aFilterSetting.init(report(), currentTech);
        if (aFilterSetting.provider() == null) {
          _logger.debug("Filter setting has no provider: " + aFilterSetting);
          rv.removeObject(aFilterSetting);
        }
        else if (aFilterSetting.selectedCategoryItemsIncludingCurrentUserItems().count() == 0) {
          _logger.debug("Filter setting has no selected category items: " + aFilterSetting);
          rv.removeObject(aFilterSetting);
        }
      }
      else {  // shouldn't happen -- log
        _logger.warn("Null filterSetting encountered in TicketReport.initializedFilterSettings()...");
      }
    }
    _logger.debug("TicketReport.initializedFilterSettings(): " + rv);
    return rv;
  }

  /**
   * Gets an array of {@class CategoryFilterSetting}s representing the category
   * filter settings assigned to this {@class TicketReport}.
   * @return the category filter settings
   */
  public NSMutableArray filterSettings() {
    NSMutableArray filterSettings = (NSMutableArray) argForKey("filterSettings");
    if (filterSettings == null) {
      filterSettings = new NSMutableArray();
      // The new array is stored as the argument, so later additions through this method land in
      // the report settings.
      setArgForKey(filterSettings, "filterSettings");
    }
    _logger.debug("TicketReport.filterSettings(): " + filterSettings);
    return filterSettings;
  }

  /**
   * Adds a {@class CategoryFilterSetting} to this {@class TicketReport}.
   * @param filterSetting the category filter setting to add
   */
  public void addFilterSetting(CategoryFilterSetting filterSetting) {
    _logger.debug("Adding filter setting: " + filterSetting);
    filterSettings().addObject(filterSetting);
  }

  /**
   * Deletes a {@class CategoryFilterSetting} from this {@class TicketReport}.
   * @param filterSetting the category filter setting to delete
   */
  public void deleteFilterSetting(CategoryFilterSetting filterSetting) {
    filterSettings().removeObject(filterSetting);
  }

  /**
   * Gets the ticket date attribute to use for qualification purposes
   * (one of the DATE_* constants); defaults to {@method DATE_UPDATED}.
   * @return the ticket date attribute
   */
  public Number attributeForDates() {
    Number attributeForDates = (Number) argForKey("attributeForDates");
    if (attributeForDates == null) {
      // An unset date attribute falls back to DATE_UPDATED.
      attributeForDates = new Integer(DATE_UPDATED);
    }
    return attributeForDates;
  }

  public void setAttributeForDates(Number attributeForDates) {
    setArgForKey(attributeForDates, "attributeForDates");
  }

  /**
   * Gets the name that should be used when searching the database by
   * attributeForDates.  For instance, if the attribute is DATE_OPENED, we
   * should be looking at the open date to determine the dates where the start
   * and end dates lie.
   * @return the NSTimestamp attribute's name
   */
  public String attributeNameForDates() {
    String rv = "";
    switch(attributeForDates().intValue()) {
      case DATE_OPENED:
        rv = "reportDate";
        break;
      case DATE_CLOSED:
        rv = "closeDate";
        break;
      case DATE_SCHEDULED:
        rv = "workStartDate";
        break;
      // DATE_UPDATED and any unrecognized value both fall back to the key path through technotes,
      // so the date of a tech note is matched.
      default:
        rv = "technotes.date";
    }
    return rv;
  }

  public String friendlyAttributeNameForDates() {
    String rv = "";
    switch(attributeForDates().intValue()) {
      case DATE_OPENED:
        rv = "Opened";
        break;
      case DATE_CLOSED:
        rv = "Closed";
        break;
      case DATE_SCHEDULED:
        rv = "Scheduled";
        break;
      // This matches the fallback in attributeNameForDates, so the label always describes the
      // attribute used in the query.
      default:
        rv = "Worked On";
    }
    return rv;
  }

  public String dateRangeString() {
    String rv = "";
    String startDateString = report().startDateString();
    String endDateString = report().endDateString();
    // "Past" and "Present" mean an open bound. For example, a start of "Past" and an end of
    // "Present" give an empty string, and a start of "Past" with DATE_CLOSED gives "Tickets closed
    // before <end>".
    if ("Past".equals(startDateString)) {
      startDateString = null;
    }
    if ("Present".equals(endDateString)) {
      endDateString = null;
    }
    if ((startDateString != null) || (endDateString != null)) {
      if (startDateString == null) {
        rv = "Tickets " + friendlyAttributeNameForDates().toLowerCase() + " before " + endDateString;
      }
      else if (endDateString == null) {
        rv = "Tickets " + friendlyAttributeNameForDates().toLowerCase() + " after " + startDateString;
      }
      else {
        rv = "Tickets " + friendlyAttributeNameForDates().toLowerCase() + " between " +
          startDateString + " and " + endDateString;
      }
    }
    return rv;
  }
}
