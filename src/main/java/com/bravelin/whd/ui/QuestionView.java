/*
 * Search page that finds the current subscriber's non-deleted job tickets by text and problem type
 * and lets a technician turn a ticket's question into a new FAQ. search() builds an AND of
 * qualifiers, fetches the tickets into ticketDG with a batch size taken from the technician's
 * preference, and ListPanel is built on that same display group. New FAQs are inserted into the
 * page's own editing context, which is created on first use and registered with the session's lock
 * manager.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class QuestionView extends ListComponent
{
 // ************************************************************
 // Public Variables
 // ************************************************************

 public ProblemType aProblemType;
 public JobTicket aJobTicket;
 public FAQ aFAQ;
 /**
  * Batch-size choices offered to the user: 10, 25, 50 and 100 rows.
  */
 public NSMutableArray maxDisplay = new NSMutableArray();
 public String searchText;
 public WODisplayGroup ticketDG = new WODisplayGroup();

 // ************************************************************
 // Constructor
 // ************************************************************

 public QuestionView(WOContext context)
 {
  super(context);
  setListVisible(true);
  maxDisplay.addObjects(new Integer[] {new Integer(10), new Integer(25),
   new Integer(50), new Integer(100) });
 }

 // ************************************************************
 // Lazily creates this page's editing context and registers it
 // with the session's lock manager.
 // ************************************************************

 private EOEditingContext _ecCache = null;
 public EOEditingContext ec()
 {
  if (_ecCache == null) {
   _ecCache = new MDSConflictResolvingEditingContext("questionViewEc");
   ((MultiECLockManager.Session)session())
    .ecLockManager().registerEditingContext(_ecCache);
  }
  return _ecCache;
 }

 public Boolean popupView() 
 {
  return (Boolean)valueForBinding("popupView");
 }

 ListPanel _listPanel = null;
 public ListPanel listPanel()
 {
  if (_listPanel == null) {
   _listPanel = new ListPanel("QuestionView", currentTech(), ticketDG, (Session)session());
  }
  return _listPanel;
 }

 // ************************************************************
 // Creates a new FAQ from the selected ticket's question.
 // ************************************************************

 public WOComponent createFAQ() 
 {
  // Hides the list and selects the new FAQ in listDG; aJobTicket must already be set by the page,
  // and the FAQ is only inserted here, not saved.
  setListVisible(false);
  aFAQ = new FAQ();
  ec().insertObject(aFAQ);
  listDG().setSelectedObject(aFAQ);
  aFAQ.setQuestion(aJobTicket.questionText());
  aFAQ.setProblemtype(aJobTicket.problemtype());
  aFAQ.setTechCreator(currentTech());
  aFAQ.setSubscriber(((Session)session()).subscriber());
  return null;
 }

 // ************************************************************
 // Searches the tickets by subject, question text and problem type.
 // ************************************************************

 public WOComponent search()
 {
  // A fresh array for each search keeps qualifiers from an earlier search out of this one.
  qualifierArray = new NSMutableArray();
  // only show results for current subscriber.
  addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());
  // only show non-deleted tickets
  EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat(
    "(deleted=0) or (deleted=nil)", null);
  qualifierArray.addObject(notDeletedQual);
  if (searchText != null) {
   String asteriskedSearchText = MDSUtils.wrapWithAsterisks(searchText);
   NSMutableArray qualArray = new NSMutableArray();
   NSMutableArray args = new NSMutableArray();
   args.addObject("subject");
   args.addObject(asteriskedSearchText);
   EOQualifier subjectEqualsQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
   qualArray.addObject(subjectEqualsQual);
   EOQualifier subjectLikeQual = EOQualifier.qualifierWithQualifierFormat(
    "%@ caseInsensitiveLike %@", args);
   qualArray.addObject(subjectLikeQual);
   // Each qualifier is built from args when it is created, so clearing and refilling args for
   // questionText leaves the subject qualifiers unchanged.
   args.removeAllObjects();
   args.addObject("questionText");
   args.addObject(asteriskedSearchText);
   EOQualifier questionTextEqualsQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
   qualArray.addObject(questionTextEqualsQual);
   EOQualifier questionTextLikeQual = EOQualifier.qualifierWithQualifierFormat(
    "%@ caseInsensitiveLike %@", args);
   qualArray.addObject(questionTextLikeQual);
   // A ticket matches the text if its subject or question text equals the wrapped text or matches
   // it case-insensitively, where * in a like pattern matches any run of characters.
   EOOrQualifier orQual = new EOOrQualifier(qualArray);
   qualifierArray.addObject(orQual);
  }
  // Restrict to this and any children of this Problem Type
  if (aProblemType != null) {
   qualifierArray.addObject(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
  }
  // Create final fetch spec and search
  EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
  // No sort orderings, distinct rows only, and no subentity fetch.
  EOFetchSpecification ticketFetchSpec = new EOFetchSpecification(
   "JobTicket", fetchQualifier, null, true, false, null);
  NSArray fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
  ticketDG.setObjectArray(fetchResults);
  // Each batch shows as many rows as the technician's ticketRowPref; returning null keeps this
  // page.
  ticketDG.setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
  return null;
 }
}
