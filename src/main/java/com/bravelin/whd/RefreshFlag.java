package com.bravelin.whd;

/**
 * Subclass for RefreshFlag EO.
 * A class representing a "refresh flag". A refresh flag is a single database
 * row that represents the refresh state of a single subscriberId. Whenever the
 * database is updated for a given subscriberId, we increment an integer "refresh
 * counter" value. Each app server instance checks for database updates, stores
 * a cached local copy of the refresh counter, and notifies any application
 * listeners when the cached value does not match the value in the database.
 */
public class RefreshFlag extends MDSGenericRecord implements Cloneable {

    //================================================================================
    // Instance Methods
    //================================================================================

    public Object clone() throws CloneNotSupportedException { 
        // Object.clone() gives a field-by-field copy. Implementing Cloneable is what keeps it from
        // throwing CloneNotSupportedException.
        return super.clone();
    }

    //================================================================================
    // Accessor Methods
    //================================================================================
    
    public Number refreshCounter() {
        Number value = (Number)storedValueForKey("refreshCounter");
        // A null counter reads as 0, the same default the handler's local cache uses. A freshly
        // created row therefore matches an unseen subscriber and notifies no one.
        if (value == null) value = new Integer(0);
        return value;
    }
    
    public void setRefreshCounter(Number value) {
        takeStoredValueForKey(value, "refreshCounter");
    }
    
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }
    
}
