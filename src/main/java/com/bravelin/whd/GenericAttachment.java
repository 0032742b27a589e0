package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

/**
 * Base attachment class to handle common methods.
 */
public class GenericAttachment extends MDSGenericRecord implements Attachment {

    /**
     * Accessor method for attribute fileData
     * @return  value of fileData
     */
    public NSData fileData() {
        // Key strings in these accessors must match the model's attribute and relationship names
        // exactly, or the stored-value lookups fail at runtime.
        return (NSData)storedValueForKey("fileData");
    }

    /**
     * Modifier method for attribute fileData
     * @param value  new value for fileData
     */
    public void setFileData(NSData value) {
        takeStoredValueForKey(value, "fileData");
    }

    /**
     * Accessor method for attribute fileName
     * @return  value of fileName
     */
    public String fileName() {
        return (String)storedValueForKey("fileName");
    }

    /**
     * Modifier method for attribute fileName
     * @param value  new value for fileName
     */
    public void setFileName(String value) {
        takeStoredValueForKey(value, "fileName");
    }

    /**
     * Accessor method for attribute uploadDate
     * @return  value of uploadDate
     */
    public NSTimestamp uploadDate() {
        return (NSTimestamp)storedValueForKey("uploadDate");
    }

    /**
     * Modifier method for attribute uploadDate
     * @param value  new value for uploadDate
     */
    public void setUploadDate(NSTimestamp value) {
        takeStoredValueForKey(value, "uploadDate");
    }

    /**
     * Returns the Assets property of this attachment.
     * @return Assets to-many relationship.
     */
    public NSArray assets() {
        return (NSArray)storedValueForKey("assets");
    }
  
    /**
     * Modifies the Assets property of this attachment.
     * @param value new Assets to-many relationship.
     */
    public void setAssets(NSArray value) {
        takeStoredValueForKey(value, "assets");
    }
  
    /**
     * Adds a single value to the Assets to-many relationship
     * of this attachment.
     * @param object new Asset to set.
     */
    public void addToAssets(Asset object) {
        // includeObjectIntoPropertyWithKey changes only this side of the assets relationship. The
        // inverse on the Asset is not set here.
        includeObjectIntoPropertyWithKey(object, "assets");
    }
  
    /**
     * Removes a single value from the Assets to-many relationship
     * of this attachment.
     * @param object Asset to remove.
     */
    public void removeFromAssets(Asset object) {
        excludeObjectFromPropertyWithKey(object, "assets");
    }
    
    public String contentType() {
        // Always null in this class.
        return null;
    }

}
