/*
 * Subcomponent that lists the queries of a display group supplied by its parent, sorted shared
 * first and then by name, and passes the selection and the execute or delete actions back to the
 * parent through bindings. Each render drops the cached sorted list so it is rebuilt from the
 * display group's current objects; within one render the list is computed once and reused by the
 * repetition that sets aQuery.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Query;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class QuerySelectionComponent extends WOComponent 
{
 protected static Logger _logger = LoggerUtils.getLogger(QuerySelectionComponent.class);

 // ************************************************************
 // Instance Variables
 // ************************************************************
 
 /** The query to display in the current repetition. */
 public Query aQuery;

 // ************************************************************
 // Constructor
 // ************************************************************
 
 public QuerySelectionComponent(WOContext context)
 {
  super(context);
 }

 // ************************************************************
 // No variables are synched with bindings.
 // ************************************************************
 
 public boolean synchronizesVariablesWithBindings() 
 {
  // With synchronization off, each accessor below reads or writes its parent binding explicitly
  // through valueForBinding and setValueForBinding.
  return false;
 }

 // ************************************************************
 // Reset sorted query list so we are not stuck with it forevermore.
 // ************************************************************
 
 public void appendToResponse(WOResponse aResponse,WOContext aContext)
 {
  _sortedQueries = null;
  super.appendToResponse(aResponse, aContext);
 }
 
 public void takeValuesFromRequest(WORequest aRequest,WOContext aContext)
 {
  super.takeValuesFromRequest(aRequest, aContext);
 }
 
 private static final String _QUERY_DG_KEY = "queryDG";
 public WODisplayGroup queryDG() 
 {
  return (WODisplayGroup)valueForBinding(_QUERY_DG_KEY);
 }

 private static final String _SELECTED_QUERY_KEY = "selectedQuery";
 public Query selectedQuery() 
 {
  return (Query)valueForBinding(_SELECTED_QUERY_KEY);
 }
 
 public void setSelectedQuery(Query newSelectedQuery) 
 {
  setValueForBinding(newSelectedQuery, _SELECTED_QUERY_KEY);
 }

 // ************************************************************
 // Displayed queries, shared ones first, then by name.
 // ************************************************************
 
 private NSMutableArray _sortedQueries = null;
 public NSMutableArray sortedQueries()
 {
  if (_sortedQueries == null) {
   // The clone is what gets sorted, so the display group's own displayed array keeps its order.
   _sortedQueries = queryDG().displayedObjects().mutableClone();
   // CompareDescending on isShared puts the larger isShared values, the shared queries, ahead of
   // unshared ones; ties are then ordered by name ignoring case, so shared "beta" precedes shared
   // "Gamma", which precedes unshared "alpha".
   NSArray sortOrderings = new NSArray(new EOSortOrdering[] {
             new EOSortOrdering("isShared", EOSortOrdering.CompareDescending), 
             new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending) });
   EOSortOrdering.sortArrayUsingKeyOrderArray(_sortedQueries, sortOrderings);
  }
  return _sortedQueries;
 }
 
 private static final String _EXECUTE_QUERY_ACTION_KEY = "executeQueryAction";
 public WOComponent executeQuery()
 {
  // Evaluating the action binding runs the parent's bound method; the component it returns becomes
  // the response, and null keeps the current page.
  return (WOComponent)valueForBinding(_EXECUTE_QUERY_ACTION_KEY);
 }

 private static final String _DELETE_QUERY_ACTION_KEY = "deleteQueryAction";
 public WOComponent deleteQuery()
 {
  return (WOComponent)valueForBinding(_DELETE_QUERY_ACTION_KEY);
 }
}
