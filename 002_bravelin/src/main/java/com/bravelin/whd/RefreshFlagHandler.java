package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Refresh flag handler.
 * Class that manages database "refresh flags", which help in updating running application
 * instances about changes in data within the database. The basic approach involves having
 * a "refresh counter" stored in the database for each subscriberId for which any data
 * modifications takes place on the application server that is supposed to trigger a change
 * across all application server instances. The refresh flag is then checked on all instances.
 * Classes that want to register to receive notifications that the refresh flag has been
 * updated by another application server instance must implement <code>RefreshFlagListener</code>
 * and must register using <code>addToRefreshFlagListeners()</code>.
 */
public class RefreshFlagHandler {

    //================================================================================
    // Constant Members 
    //================================================================================
    public static final boolean INCLUDE_THIS_INSTANCE = true;
    /**
     * Named values for the includeThisInstance argument of the update methods.
     */
    public static final boolean OTHER_INSTANCES_ONLY = false;
    /**
     * The counter wraps after exceeding this value: 100000 + 1 stores 0. Instances compare
     * counters only for equality, so a wrap still counts as a change.
     */
    private static final int _MAX_REFRESH_COUNTER = 100000;

    //================================================================================
    // Class Variables 
    //================================================================================
    private static Logger _logger = LoggerUtils.getLogger(RefreshFlagHandler.class);
    
    /**
     * Holds _RefreshFlagListenerDescriptor entries, not listeners. It is static, so it is shared
     * by every session in this instance.
     */
    private static NSMutableArray _refreshListeners = new NSMutableArray();
    
    // Key = subscriberId (Number), Value = counter copied from RefreshFlag database table (Number).
    private static NSMutableDictionary _refreshCounterCache = new NSMutableDictionary(); 
    
    // Staging Editing Context where database objects used for refresh flag are actually stored.
    // Has to remain strong.
    private static EOEditingContext _stagingEc; 

    //================================================================================
    // Instance Methods
    //================================================================================

    /**
     * When an object (MUST be an instance of <code>RefreshFlagListener</code>) wants
     * to be notified when the database refresh flag for a given subscriberId has been
     * incremented, it should register by calling this method. It will only be able
     * to register for a single <code>subscriberId</code>; object will be stored locally
     * using a weak reference, so the caller should maintain a strong reference if
     * it intends to rely on receiving this notification.
     * @param desc Description of the listener, used in debug output.
     * @param listener Object to notify when an update occurs (weak reference is maintained).
     * @param subscriberId Subscriber we're tracking for this object; null matches every subscriber.
     */
    public static void addToRefreshFlagListeners(String desc, RefreshFlagListener listener, Number subscriberId) {
		// listener must be non-null; its toString() is called here.
		String listenerStr = listener.toString();
		if (listenerStr.length() > 50)
		 listenerStr = listenerStr.substring(0, 50) + "...";
		_logger.debug("Adding RefreshFlagListener: " + listenerStr);
		
        // Matching is by identity. A listener already registered keeps its first subscriberId and
        // desc, and the new ones are ignored.
        if (!_refreshListenersContainsObject(listener)) {
            _RefreshFlagListenerDescriptor descriptor = new _RefreshFlagListenerDescriptor();
            descriptor.listenerRef = new WeakReference(listener);
            descriptor.subscriberId = subscriberId;
            _logger.debug("New listenener's subscriberId = " + descriptor.subscriberId);
            descriptor.desc = desc;
            _refreshListeners.addObject(descriptor);
        } else {
            _logger.debug("  Listener was already added; ignoring.");
        }
    }
    
    /**
     * Update refresh counter for the subscriber associated with <code>eo</code>.
     * All we're really doing here is trying to grab the subscriberId from EO we pass in.
     * @param eo Object that was modified.
     * @param includeThisInstance If false, we ensure that the current app server app counter
     * is immediately updated so that this instance doesn't get the update notification.
     * (USE WITH CARE!)
     * @throws IllegalArgumentException when <code>eo</code> has a null subscriberId or subscriber (unable to
     * determine the subscriberId, in other words), or when <code>eo</code> has no "subscriberId"
     * or "subscriber" properties.
     */
    public static void updateRefreshFlagForSubscriberRelationship(EOEnterpriseObject eo, boolean includeThisInstance) {
        Number subscriberId = null;
        
        try {
            // The subscriberId key is tried first. The subscriber relationship is used only when
            // that key is unknown, so a known but null subscriberId throws below without trying
            // the relationship.
            subscriberId = (Number)eo.valueForKey("subscriberId");
        } catch (NSKeyValueCoding.UnknownKeyException e) {
            Subscriber subscriber = null;
            try {
                subscriber = (Subscriber)eo.valueForKey("subscriber");
            } catch (NSKeyValueCoding.UnknownKeyException e2) {
                throw new IllegalArgumentException("INTERNAL ERROR: Object has no subscriber or subscriberId property: " + eo);
            }
            if (subscriber == null) throw new IllegalArgumentException("INTERNAL ERROR: Object has null subscriber: " + eo);
            subscriberId = subscriber.id();
        }
        
        if (subscriberId == null) throw new IllegalArgumentException("INTERNAL ERROR: Object has null subscriberId: " + eo);
        
        updateRefreshFlagForSubscriberId(subscriberId, includeThisInstance);
    }
    
    /**
     * Update refresh counter for <code>subscriberId</code>. This also updates the app
     * counter for the current instance, so only other instances are notified of the
     * update.
     * @param subscriberId Subscriberid associated with updated data.
     */
    public static void updateRefreshFlagForSubscriberId(Number subscriberId) {
    	// OTHER_INSTANCES_ONLY, so listeners in this instance are not notified of their own
    	// change.
    	updateRefreshFlagForSubscriberId(subscriberId, OTHER_INSTANCES_ONLY);
    }
    
    /**
     * Update refresh counter for <code>subscriberId</code>. If <code>includeThisInstance</code>
     * is false, we ensure that the current app server app counter is immediately updated
     * so that this instance doesn't get the update notification (USE WITH CARE!).
     * @param subscriberId Subscriberid associated with updated data.
     * @param includeThisInstance If false, we ensure that the current app server app counter
     * is immediately updated so that this instance doesn't get the update notification.
     * (USE WITH CARE!)
     */
    public static void updateRefreshFlagForSubscriberId(Number subscriberId, boolean includeThisInstance) {
        if (subscriberId == null) throw new RuntimeException("INTERNAL ERROR: Attempt to update refresh flag with null subscriberId.");
        
        RefreshFlag dbRefreshFlag = _getDatabaseRefreshFlag(subscriberId);
        // For example, a database counter of 7 becomes 8, and 100000 becomes 0.
        int newRefreshCounter = dbRefreshFlag.refreshCounter().intValue() + 1;
        if (newRefreshCounter > _MAX_REFRESH_COUNTER) newRefreshCounter = 0;
        dbRefreshFlag.setRefreshCounter(new Integer(newRefreshCounter));
        
        // The cache is set before saving, so this instance's next refreshForSubscriberId() sees
        // equal values. If saveChanges() throws, the cache still holds the new value.
        if (!includeThisInstance) _setAppRefreshCounterForSubscriberId(new Integer(newRefreshCounter), subscriberId);
        
        _logger.debug("UPDATING REFRESH FLAG for subscriber " + subscriberId + " (new counter = " + newRefreshCounter + ")...");
        // Other instances see the change only after this save.
        _stagingEc().saveChanges();
    }
    
    /**
     * Check the refresh flag for <code>subscriberId</code> and notify listeners if it changed.
     * <ul>
     *   <li>Obtain the <code>RefreshFlag</code> row that corresponds to <code>subscriberId</code>.
     *   <li>If we have no such row, create one.
     *   <li>Compare the value of the <code>refreshCounter</code> field in the database object
     *   with our stored value in <code>_refreshCounterCache</code> for <code>subscriberId</code>.
     *   <li>If the counter in the database is different, update the counter value in
     *   <code>_refreshCounterCache</code> to the current database value and notify the listeners.
     * </ul>
     * @param subscriberId SubscriberId for which we are refreshing.
     */
    public static void refreshForSubscriberId(Number subscriberId) {
        _logger.debug("Refreshing subscriber " + subscriberId + " ...");

        // This may insert and save a new row when the subscriber has none.
        RefreshFlag dbRefreshFlag = _getDatabaseRefreshFlag(subscriberId);
        Number appRefreshCounter = _getAppRefreshCounterForSubscriberId(subscriberId);
        _logger.debug("  app counter = " + appRefreshCounter + " db counter = " + dbRefreshFlag.refreshCounter());
        
        // Detect changes since last update and notify the listeners.
        
        if (!dbRefreshFlag.refreshCounter().equals(appRefreshCounter)) {
            _logger.debug("Refresh flag has been updated. Counter changed from " + appRefreshCounter + " to " + dbRefreshFlag.refreshCounter() + ".");
            // The cache is updated before notifying, so a listener that triggers another refresh
            // for this subscriber sees no change.
            _setAppRefreshCounterForSubscriberId(dbRefreshFlag.refreshCounter(), subscriberId);
            _notifyListeners(dbRefreshFlag);
        }
        
        long time = System.currentTimeMillis();
    }
    
    //================================================================================
    // Private Methods
    //================================================================================
    
    /**
     * Determine if <code>listener</code> has been previously added to the listeners list.
     * Do this based on matching object pointers not isEqual(), because we could have
     * used the same EO in two different windows. Loop through all <code>RefreshFlagListener</code>
     * objects we have and deref the weak reference, then compare the object to see if
     * it's the same object.
     * @param listener Object to check for.
     * @return True if object has already been added, else false.
     */
    private static boolean _refreshListenersContainsObject(RefreshFlagListener listener) {
        boolean found = false;
        for (Enumeration e = _refreshListeners.objectEnumerator(); e.hasMoreElements(); ) {
            _RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor)e.nextElement();
            // A collected reference returns null, which never equals the non-null listener passed
            // in.
            if (((RefreshFlagListener)descriptor.listenerRef.get()) == listener) { found = true; break; }
        }
        return found;
    }
    
    /**
     * Loop through all listeners and call <code>performRefresh()</code> on each one
     * whose subscriberId matches, passing in <code>refreshFlag</code> as the only argument.
     * If the weak reference has been garbage collected (referent value is null), we just
     * remove it from the refresh listeners array.
     * @param refreshFlag Database object containing update data for <code>subscriberId</code>.
     */
    private static void _notifyListeners(RefreshFlag refreshFlag) {
        _logger.debug("RefreshFlagHandler._notifyListeners()...");
        
        for (Enumeration e = new NSArray(_refreshListeners).objectEnumerator(); e.hasMoreElements(); ) {
            _RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor)e.nextElement();
            RefreshFlagListener listener = null;
            if (descriptor != null && descriptor.listenerRef != null)
            	listener = (RefreshFlagListener)descriptor.listenerRef.get();
            
            // First, if this listener has been garbage collected, simply remove it & continue looping.
            if (listener == null) {
                _logger.debug("  Found listener that has been garbage collected. Removing from listener list.");
                // Collected listeners are pruned only here, during a notification, not when they
                // are collected.
                if (descriptor != null) _refreshListeners.removeObject(descriptor);
                continue;
            }
            
            _logger.debug("  Checking listener descriptor: " + descriptor);
            // A descriptor registered with a null subscriberId is notified for every subscriber.
            boolean subscriberMatches = (descriptor.subscriberId == null 
                                         || descriptor.subscriberId.equals(refreshFlag.subscriberId()));
            if (subscriberMatches) listener.performRefresh(refreshFlag);
        }
    }

    public static EOEditingContext _stagingEc() {
        if (_stagingEc == null) {
            _stagingEc = new MDSConflictResolvingEditingContext("RefreshFlag staging ec");
        }
        return _stagingEc;
    }
    
    /**
     * Fetch the refresh flag for <code>subscriberId</code>, refreshing the fetched object.
     * @return RefreshFlag instance. If no database row exists for <code>subscriberId</code>,
     * we create it.
     */
    private static RefreshFlag _getDatabaseRefreshFlag(Number subscriberId) {
        RefreshFlag refreshFlag = null;
        
        EOFetchSpecification fetchSpec = new EOFetchSpecification("RefreshFlag", EOQualifier.qualifierWithQualifierFormat("subscriberId = " + subscriberId, null), null);
        // Without refetching, the staging context would keep its cached counter and never see
        // updates saved by other instances.
        fetchSpec.setRefreshesRefetchedObjects(true);
        NSArray refreshFlagArray = _stagingEc().objectsWithFetchSpecification(fetchSpec);
        
        if (refreshFlagArray == null || refreshFlagArray.count() == 0) {
            // The new row is saved at once with a null counter, which reads as 0.
            refreshFlag = (RefreshFlag)EOUtilities.createAndInsertInstance(_stagingEc(), "RefreshFlag");
            refreshFlag.setSubscriberId(subscriberId);
            _stagingEc().saveChanges();
        } else {
            // If several rows match, only the first is used.
            refreshFlag = (RefreshFlag)refreshFlagArray.objectAtIndex(0);
        }
        
        return refreshFlag;
    }
    
    private static void _setAppRefreshCounterForSubscriberId(Number count, Number subscriberId) {
        _refreshCounterCache.setObjectForKey(count, subscriberId);
    }
    
    private static Number _getAppRefreshCounterForSubscriberId(Number subscriberId) {
        Number counter = (Number)_refreshCounterCache.objectForKey(subscriberId);
        if (counter == null) counter = new Integer(0);
        return counter;
    }
    
    //================================================================================
    // Inner Classes 
    //================================================================================
    
    /**
     * Containing the information for each registered <code>RefreshFlagListener</code>
     * so that we can filter which listeners should actually get notified.
     */
    private static class _RefreshFlagListenerDescriptor {
        public WeakReference/* :RefreshFlagListener */ listenerRef;
        public Number subscriberId;
        public String desc;
        
        public _RefreshFlagListenerDescriptor() {
            super();
        }
        
        public String toString() {
            // The "" prefix turns a collected referent into "null" instead of throwing.
            String listenerStr = "" + listenerRef.get();
            if (listenerStr.length() > 50)
             listenerStr = listenerStr.substring(0, 50) + "...";
            return "Listener: " + desc + " Subscriber: " + subscriberId + " (" + listenerStr + ")";
        }
        
    }
    
    // Debug method that logs a listing of all listeners.
    public static void _showDebug(Number subscriberId) {
    	_logger.debug("  " + _refreshListeners.count() + " listeners have been registered:");
		int i = 0;
		for (Enumeration e = _refreshListeners.objectEnumerator(); e.hasMoreElements(); ) {
			_RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor)e.nextElement();
    		_logger.debug("  " + i++ + ": " + descriptor);
		}
    }
}
