package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

/**
 * This interface represents an "attachment" to an object.
 * Implementors must provide the uploaded file data, the
 * upload date, the file name and the content type.
 */
public interface Attachment
{
    /**
     * Raw bytes of the uploaded file, which fileName and contentType describe.
     */
    public NSData fileData();
    public String fileName();
    public NSTimestamp uploadDate();
    public String contentType();
}
