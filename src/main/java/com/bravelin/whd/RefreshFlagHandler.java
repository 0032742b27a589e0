package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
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
 * RefreshFlagHandler contains static utility methods for handling the refresh flag.
 */

public class RefreshFlagHandler
{

    /**
     * INCLUDE_THIS_INSTANCE is a convenience constant for passing to the updateRefreshFlagForSubscriberId() method.
     */
    public static final boolean INCLUDE_THIS_INSTANCE = true;

    /**
     * OTHER_INSTANCES_ONLY is a convenience constant for passing to the updateRefreshFlagForSubscriberId() method.
     */
    public static final boolean OTHER_INSTANCES_ONLY = false;
       
    /**
     * addToRefreshFlagListeners() adds the specified RefreshFlagListener to the list of subscribers. The desc is used
     * for descriptive/debugging purposes; a non-null subscriberId restricts notifications to that subscriber.
     */

    public static void addToRefreshFlagListeners(String desc, RefreshFlagListener listener, Number subscriberId)
    {
        String listenerStr = listener.toString();
        // This keeps log lines short by truncating the description to 50 characters plus "...".
        if (listenerStr.length() > 50) listenerStr = listenerStr.substring(0,50) + "...";

        _logger.debug("Adding RefreshFlagListener: " + listenerStr);

        // Duplicates are detected by listener identity. Re-adding the same listener with a
        // different subscriberId or desc is ignored, and the first registration stays.
        if (!_refreshListenersContainsObject(listener))
        {
            _RefreshFlagListenerDescriptor descriptor = new _RefreshFlagListenerDescriptor();
            // A cleared reference is pruned lazily by _notifyListeners(), not when the listener is
            // collected.
            descriptor.listenerRef = new WeakReference(listener); // make weak so if listener does not unsubscribe, when object
                                                                  // is garbage collected, its listener will also be removed
            descriptor.subscriberId = subscriberId;

            _logger.debug("New listenener's subscriberId = " + descriptor.subscriberId);

            descriptor.desc = desc;

            _refreshListeners.addObject(descriptor);
        }
        else
        {
            _logger.debug("  Listener was already added; ignoring.");
        }
    }
    
    /**
     * updateRefreshFlagForSubscriberRelationship() sets the refresh counter for the specified object's subscriber.
     * It attempts to obtain the subscriberId from the object; if no subscriberId property is available, it attempts to
     * obtain the subscriber itself via the subscriber property of the object (the subscriberId is then obtained
     * from the subscriber).
     * 
     * Set includeThisInstance to INCLUDE_THIS_INSTANCE or OTHER_INSTANCES_ONLY to specify whether or not the refresh
     * flag on this instance of the application should be updated as well.
     * 
     * Raises an IllegalArgumentException if both the subscriberId and subscriber properties are missing, or if the
     * subscriber or subscriberId obtained is null.
     */
    public static void updateRefreshFlagForSubscriberRelationship(EOEnterpriseObject eo, boolean includeThisInstance)
    {
        Number subscriberId = null;

        try
        {
            subscriberId = (Number)eo.valueForKey("subscriberId");
        }
        catch(NSKeyValueCoding.UnknownKeyException e)
        {
            // object does not possess a subscriberId property; fall back to its subscriber
            Subscriber subscriber = null;
            
            try
            {
                subscriber = (Subscriber)eo.valueForKey("subscriber");
            }
            catch(NSKeyValueCoding.UnknownKeyException e2)
            {
                throw new IllegalArgumentException("INTERNAL ERROR: Object has no subscriber or subscriberId property: " + eo);
            }

            if (subscriber == null) throw new IllegalArgumentException("INTERNAL ERROR: Object has null subscriber: " + eo);

            subscriberId = subscriber.id();
        }

        if (subscriberId == null) throw new IllegalArgumentException("INTERNAL ERROR: Object has null subscriberId: " + eo);

        updateRefreshFlagForSubscriberId(subscriberId, includeThisInstance);
    }
    
    /**
     * updateRefreshFlagForSubscriberId() sets the refresh counter for the specified subscriber id, without triggering
     * a refresh on the current application instance.
     */
    public static void updateRefreshFlagForSubscriberId(Number subscriberId)
    {
        updateRefreshFlagForSubscriberId(subscriberId, OTHER_INSTANCES_ONLY);
    }

    /**
     * updateRefreshFlagForSubscriberId() sets the refresh counter for the specified subscriber id.
     * Set includeThisInstance to INCLUDE_THIS_INSTANCE or OTHER_INSTANCES_ONLY to specify whether or not the refresh
     * flag on this instance of the application should be updated as well. 
     */
    public static void updateRefreshFlagForSubscriberId(final Number subscriberId, final boolean includeThisInstance)
    {
        // A null id is the only input this method rejects by throwing; every later failure is
        // logged and swallowed.
        if (subscriberId == null)
        {
            _logger.error("INTERNAL ERROR: Attempt to update refresh flag with null subscriberId.");
            throw new RuntimeException("INTERNAL ERROR: Attempt to update refresh flag with null subscriberId.");
        }

        try
        {
            TemporaryEditingContext.execute(new TemporaryEditingContext.Client()
            {

                @Override
                public void executeWithEditingContext(EOEditingContext ec) throws Throwable
                {
                    RefreshFlag dbRefreshFlag = _getDatabaseRefreshFlag(ec, subscriberId);

                    // The counter wraps after _MAX_REFRESH_COUNTER, so it stays within 0..100000.
                    // For example, 100000 + 1 = 100001 becomes 0. Pollers only test for
                    // inequality, so the wrap still counts as a change.
                    int newRefreshCounter = dbRefreshFlag.refreshCounter().intValue() + 1;

                    if (newRefreshCounter > _MAX_REFRESH_COUNTER) newRefreshCounter = 0;

                    dbRefreshFlag.setRefreshCounter(new Integer(newRefreshCounter));

                    // When this instance is excluded, the local cache is set to the new value. The
                    // next refreshForSubscriberId() then sees equal counters and notifies nobody
                    // here. When this instance is included, the cache keeps the old value, and the
                    // mismatch triggers a local refresh.
                    if (!includeThisInstance) _setAppRefreshCounterForSubscriberId(new Integer(newRefreshCounter), subscriberId);

                    _logger.debug("UPDATING REFRESH FLAG for subscriber " + subscriberId + " (new counter = " + newRefreshCounter + ")...");

                    try
                    {
                        // A save failure is logged and dropped, so callers never see an exception
                        // from the update itself.
                        ec.saveChanges();
                    }
                    catch(Exception e)
                    {

                        // if an error occurs while attempting to update the database, ignore so that we
                        // don't cause a chain reaction of additional errors
                        _logger.error("Error while attempting to update refresh flag for subscriber " + subscriberId + " to " + newRefreshCounter + " (ignored): " + e);
                    }
                }});
        }
        catch(Throwable t)
        {
            // This catches failures from the temporary editing context or the fetch. The method
            // returns normally either way.
            _logger.error("Error while attempting to update refresh flag for subscriber " + subscriberId + ": " + t, t);
        }

    }  

    /**
     * updateRefreshFlagForAllSubscribers()... this method updates the refresh flag for all subscribers in the database.
     * The app refresh counters are not updated, so this application instance is refreshed as well.
     */
    public static void updateRefreshFlagForAllSubscribers()
    {
        try
        {
            TemporaryEditingContext.execute(new TemporaryEditingContext.Client()
            {
                @Override
                public void executeWithEditingContext(EOEditingContext ec) throws Throwable
                {
                    // Every subscriber row is fetched, so the cost grows with the subscriber
                    // count. Each update below opens its own temporary editing context.
                    NSArray subscribers = EOUtilities.objectsForEntityNamed(ec, "Subscriber");

                     for(Enumeration subEnum = subscribers.objectEnumerator(); subEnum.hasMoreElements();)
                    {
                        Subscriber aSubscriber = (Subscriber)subEnum.nextElement();
                        // INCLUDE_THIS_INSTANCE leaves the local cache untouched, so this instance
                        // refreshes on its next poll. A failure for one subscriber is logged
                        // inside the call and does not stop the loop.
                        updateRefreshFlagForSubscriberId(aSubscriber.id(), INCLUDE_THIS_INSTANCE);
                    }
                    
                }});
        }
        catch(Throwable t)
        {
            _logger.error("Error while attempting to update refresh flag for all subscribers: " + t, t);
        }
    }

    /**
     * refreshForSubscriberId()... this method should be called periodically, and will check the database to determine
     * if the  database refresh flag has incremented. If it has, all the listeners that have subscribed (for that
     * subscriber, if subscriber-specific subscriber ids were provided when the listener was registered) are notified
     * and their performRefresh() methods are invoked.
     */
    public static void refreshForSubscriberId(final Number subscriberId)
    {
        // The holders carry results out of the anonymous client, because locals captured by it
        // must be final.
        final ObjectWrapper dbRefreshCounterHolder = new ObjectWrapper(null);
        final ObjectWrapper skipRefreshHolder = new ObjectWrapper(null);

        try
        {
            TemporaryEditingContext.execute(new TemporaryEditingContext.Client()
            {

                @Override
                public void executeWithEditingContext(EOEditingContext ec) throws Throwable
                {
                    _logger.debug("Getting refresh flag for subscriber " + subscriberId + "...");
                    RefreshFlag dbRefreshFlag = _getDatabaseRefreshFlag(ec, subscriberId);
                    dbRefreshCounterHolder.setObject(dbRefreshFlag.refreshCounter());
                }
            });
        }
        catch(Throwable t)
        {
            _logger.error("Error while attempting to get refresh flag for subscriber " + subscriberId + ": " + t, t);
            // Without this flag, a failed read would leave a null db counter. That null never
            // equals the cached counter, so it would look like a change and notify every listener.
            skipRefreshHolder.setObject(Boolean.TRUE); // if we couldn't get the current refresh flag from the database, skip refresh
        }

        if (!Boolean.TRUE.equals(skipRefreshHolder.object()))
        {

            // An uncached subscriber reads as 0. On the first poll, a database counter other than
            // 0 triggers a refresh, while a counter of 0 does not.
            Number appRefreshCounter = _getAppRefreshCounterForSubscriberId(subscriberId);

            _logger.debug("  app counter = " + appRefreshCounter + " db counter = " + dbRefreshCounterHolder);

            if (!appRefreshCounter.equals(dbRefreshCounterHolder.object()))
            {
                _logger.debug("Refresh flag has been updated. Counter changed from " + appRefreshCounter + " to " +
                        dbRefreshCounterHolder + ".");

                // The cache is updated before the listeners run, so a listener that polls again
                // inside performRefresh() sees no change.
                _setAppRefreshCounterForSubscriberId((Number)dbRefreshCounterHolder.object(), subscriberId);

                _notifyListeners(subscriberId);
            }
        }      
    }

    // **********************************************************************
    // PRIVATE METHODS
    // **********************************************************************

    private static final int _MAX_REFRESH_COUNTER = 100000;

    private static Logger _logger = LoggerUtils.getLogger(RefreshFlagHandler.class);

    private static NSMutableArray _refreshListeners = new NSMutableArray();

    private static NSMutableDictionary _refreshCounterCache = new NSMutableDictionary();

    /**
     * This holds one registration. A null subscriberId means the listener is notified for every
     * subscriber.
     */
    private static class _RefreshFlagListenerDescriptor
    {
        public WeakReference listenerRef;
        public Number subscriberId;
        public String desc;

        public _RefreshFlagListenerDescriptor()
        {
            return;
        }

        public String toString()
        {
            // The string concatenation turns a collected referent into "null" instead of throwing.
            String listenerStr = ""+listenerRef.get();
            if (listenerStr.length() > 50) listenerStr = listenerStr.substring(0,50) + "...";

            return "Listener: " + desc + " Subscriber: " + subscriberId + " (" + listenerStr + ")";
        }		
    }
    /**
     * _refreshListenersContainsObject() returns true if there is already a RefreshListenerDescriptor for the given
     * object.
     */
    private static boolean _refreshListenersContainsObject(RefreshFlagListener listener)
    {
        boolean found = false;

        for(Enumeration objEnum = _refreshListeners.objectEnumerator(); objEnum.hasMoreElements();)
        {
            _RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor)objEnum.nextElement();

            // A cleared reference returns null, which never matches a non-null listener, so dead
            // entries never block a re-add.
            if ((RefreshFlagListener)descriptor.listenerRef.get() == listener)
            {
                found = true;
                break;
            }

        }

        return found;
    }

    /**
     * _notifyListeners() iterates through all the interested listeners (filtering on subscriber ids if subscriber-specific
     * subscriber ids were provided when the listener was subscribed) and invokes their performRefresh() methods.
     */
    private static void _notifyListeners(Number subscriberId)
    {
        _logger.debug("RefreshFlagHandler._notifyListeners()...");

        // localCopy is necessary because a listener may perform its refresh method inside of this loop, and that method
        // may register a new listener, so we need to iterate over a copy of the listener list. 
        NSArray localCopy = _refreshListeners.immutableClone();

        for(Enumeration objEnum = localCopy.objectEnumerator(); objEnum.hasMoreElements();)
        {
            _RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor)objEnum.nextElement();

            RefreshFlagListener listener = null;

            // Removal targets the live list while iteration runs over the copy, so pruning does
            // not disturb the loop.
            if ((descriptor != null) && (descriptor.listenerRef != null)) listener = (RefreshFlagListener)descriptor.listenerRef.get();

            if (listener == null)
            {
                _logger.debug("  Found listener that has been garbage collected. Removing from listener list.");
                if (descriptor != null) _refreshListeners.removeObject(descriptor);
                continue;
            }

            _logger.debug("  Checking listener descriptor: " + descriptor);

            // A descriptor without a subscriberId matches every subscriber. Otherwise the ids must
            // be equal by Number.equals, which includes the type.
            boolean subscriberMatches = ((descriptor.subscriberId == null) || (descriptor.subscriberId.equals(subscriberId))); 

            if (subscriberMatches) listener.performRefresh();
        }

    }

    /**
     * _getDatabaseRefreshFlag() returns the refresh flag object from the database. If necessary (theoretically, this should
     * never be necessary) it will create and insert a new instance of it, and save changes to the database.
     */
    private static RefreshFlag _getDatabaseRefreshFlag(EOEditingContext ec, Number subscriberId)
    {
        RefreshFlag refreshFlag = null;

        // The id's string form is placed directly into the qualifier format.
        EOFetchSpecification fetchSpec = new EOFetchSpecification("RefreshFlag",
                EOQualifier.qualifierWithQualifierFormat("subscriberId = " + subscriberId, null),
                null);

        // This forces the counter to come from the fetched row rather than an older snapshot held
        // by EOF. Without it, changes made by other instances could go unseen.
        fetchSpec.setRefreshesRefetchedObjects(true); 

        NSArray refreshFlagArray = ec.objectsWithFetchSpecification(fetchSpec);

        if ((refreshFlagArray == null) || (refreshFlagArray.count() == 0))
        {
            // this should never happen, but if so, set up the flag and continue
            refreshFlag = (RefreshFlag)EOUtilities.createAndInsertInstance(ec, "RefreshFlag");
            refreshFlag.setSubscriberId(subscriberId);
            // The new row is saved immediately, so the flag exists even if the caller later
            // discards its changes.
            ec.saveChanges();
        }
        else
        {
            // If several rows match, only the first is used.
            refreshFlag = (RefreshFlag)refreshFlagArray.objectAtIndex(0);
        }

        return refreshFlag;

    }

    /**
     * _setAppRefreshCounterForSubscriberId()... sets the app refresh counter for the specified subscriber to the specified value.
     */
    private static void _setAppRefreshCounterForSubscriberId(Number count, Number subscriberId)
    {
        // Entries are never removed, so the cache keeps one entry per subscriber id ever seen.
        _refreshCounterCache.setObjectForKey(count, subscriberId);
    }

    /**
     * _getAppRefreshCounterForSubscriberId()... returns the client copy of the refresh counter in use by the application.
     */

    private static Number _getAppRefreshCounterForSubscriberId(Number subscriberId)
    {
        Number counter = (Number)_refreshCounterCache.objectForKey(subscriberId);
        // 0 is only a default here and is not stored.
        if (counter == null) counter = new Integer(0);
        return counter;    
    }

    // **********************************************************************
    // PUBLIC DEBUG METHODS - use for debugging only.
    // **********************************************************************

    /**
     * _showDebug() displays a list of the refresh listeners that are currently registered.
     */
    public static void _showDebug(Number subscriberId)
    {

        // The list may still include descriptors whose listeners were collected but not yet
        // pruned.
        _logger.debug("  " + _refreshListeners.count() + " listeners have been registered:");

        int i = 0;

        for(Enumeration objEnum = _refreshListeners.objectEnumerator(); objEnum.hasMoreElements();)
        {
            _RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor)objEnum.nextElement();
            _logger.debug("  " + i++ + ": " + descriptor);
        }
    }    
}
