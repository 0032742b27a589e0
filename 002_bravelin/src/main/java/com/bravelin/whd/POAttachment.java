/*
 * Holds one file attached to a purchase order: its raw bytes, file name, upload date and owning
 * PurchaseOrder. Each accessor pair reads or writes one stored property by key through
 * storedValueForKey and takeStoredValueForKey, so any logic in other accessors is bypassed. No
 * value is defaulted, so an unset property comes back as null.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

public class POAttachment extends MDSGenericRecord implements Attachment {


  public NSData fileData() {
  	
    return (NSData)storedValueForKey("fileData");
    
  }
  
  public void setFileData(NSData value) {
  	
    takeStoredValueForKey(value, "fileData");
    
  }
  
  public String fileName() {
  	
    return (String)storedValueForKey("fileName");
    
  }
  
  public void setFileName(String value) {
  	
    takeStoredValueForKey(value, "fileName");
    
  }
  
  public PurchaseOrder purchaseOrder() {
  	
    return (PurchaseOrder)storedValueForKey("purchaseOrder");
    
  }
  
  public void setPurchaseOrder(PurchaseOrder value) {
  	
    takeStoredValueForKey(value, "purchaseOrder");
    
  }
  
  public NSTimestamp uploadDate() {
  	
    return (NSTimestamp)storedValueForKey("uploadDate");
    
  }
  
  public void setUploadDate(NSTimestamp value) {
  	
    takeStoredValueForKey(value, "uploadDate");
    
  }

}
