/*
 * Page component that holds a purchase-order importer, built from the session's preference and
 * current technician, in its public helpDeskImporter field.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.POImporter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class PurchaseOrderImport extends DetailComponent 
{
 // ************************************************************
 // Instance Variables
 // ************************************************************
 
 public HelpDeskImporter helpDeskImporter = null;

 // ************************************************************
 // Constructor
 // ************************************************************
 
 public PurchaseOrderImport(WOContext context)
 {
  super(context);
 }
 
 // ************************************************************
 // Creates the purchase order importer the first time the page
 // is rendered.
 // ************************************************************
 
 public void appendToResponse(WOResponse aResponse,WOContext aContext)
 {
  // Creating it only when null means one importer per page instance; later renders reuse it and
  // whatever state it holds, and it exists before super renders the page content.
  if (helpDeskImporter == null) {
   helpDeskImporter = new POImporter(((Session)session()).aPreference(), 
             ((Session)session()).currentTech());
  }
  super.appendToResponse(aResponse, aContext);
 }
}
