/*
 * Lets a user edit one BusinessZone taken from a bound display group, or a new zone when nothing
 * is selected, inside a private conflict-resolving editing context. Bindings are read by hand and
 * cached in fields. Each cache is cleared by _onFirstView, which runs on the first render after
 * the isFirstView binding is raised and again when moving to the next or previous item. The
 * actions save, revert or soft-delete through ec(), keep the display group's selection in step,
 * report through a DialogMessage and then return whatever page the matching action binding gives.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.DateFormat;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimeZone;

import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class BusinessZoneEditor extends WOComponent {

    ////////////////////////////////////////////////  Class variables  ////////////////////////////////////////////////
    
    protected static Logger _logger = LoggerUtils.getLogger(BusinessZoneEditor.class);
    
    /**
     * With true, saveAction commits only the wrapper context from ec(). With false it also walks
     * up the parent chain and saves each editing context it finds.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _LIST_DG_KEY = "listDG";
    private static final String _SAVE_ACTION_KEY = "saveAction";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _DELETE_ACTION_KEY = "deleteAction";
    private static final String _IS_FIRST_VIEW = "isFirstView";
    
    //////////////////////////////////////////  Constructor, setup & reset  //////////////////////////////////////////
    
    public BusinessZoneEditor(WOContext context) {
        super(context);
        
        // The time zone list is built once per component instance, when the component is
        // constructed.
        timeZoneArray = sortedTimeZoneNames();
    }
    
    ////////////////////////////////////////  Component Synchronization  ////////////////////////////////////////
        
    public boolean synchronizesVariablesWithBindings() {
        // Automatic binding sync is off, so every binding is pulled through valueForBinding in the
        // cached accessors below.
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // isFirstView is a two-way binding. It is pushed back to false before the state is reset,
        // so the reset runs once per raise and not on every render. It must happen before
        // super.appendToResponse so the page is drawn from fresh caches.
        if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW))) {
            setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW);
            _onFirstView();
        }
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    ///////////////////////////////////  Getters/Setters for Class Variables  ///////////////////////////////////
    
    ////////////// ec ////////////////
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        // The editing context is built lazily. It is dropped and rebuilt only by _onFirstView.
        if (_ecCache == null) {
                _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("BusinessZoneEditor: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
            
            // The bound editing context, or the session default, is wrapped in an
            // MDSConflictResolvingEditingContext. The wrapper, not the original, is cached and
            // registered with the session's lock manager, which requires the session to be a
            // MultiECLockManager.Session.
            _ecCache = new MDSConflictResolvingEditingContext(_ecCache);
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
        }

        _logger.debug("BusinessZoneEditor.ec() = " + _ecCache + " (parent ec: " +_ecCache.parentObjectStore()+ ")");

        return _ecCache;
    }
    
    ////////////// dialogMessageObject ////////////////
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        // The message object is never reset by _onFirstView, so one instance lasts for the life of
        // the component.
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) { 
                _dialogMessageObjectCache = new DialogMessage(); 
            }   
        }   
        return _dialogMessageObjectCache;
    }
    
    ////////////// listDG ////////////////
    private WODisplayGroup _listDG = null;
    public WODisplayGroup listDG() {
        // This is re-read from the listDG binding after each _onFirstView, since that method nulls
        // the cache.
        if (_listDG == null) {
            _listDG = (WODisplayGroup)valueForBinding(_LIST_DG_KEY);
        }
        return _listDG;
    }
    
    ////////////// businessZoneToEdit ////////////////
    private BusinessZone _businessZoneToEdit = null;
    public BusinessZone businessZoneToEdit() {
        if (_businessZoneToEdit == null) {
            // A null selection means a new zone is created. It is inserted into ec(), given the
            // local copy of the parent's preference subscriber, appended at the end of the display
            // group and then selected, so later calls and saves see it.
            _businessZoneToEdit = (BusinessZone)listDG().selectedObject();
            if (_businessZoneToEdit == null) {
                BusinessZone newZone = (BusinessZone)EOUtilities.createAndInsertInstance(ec(), "BusinessZone");
                Preference preference = (Preference)parent().valueForKey("preference");
                newZone.setSubscriber((Subscriber)MDSUtils.localInstanceOfObject(ec(), preference.subscriber()));
                listDG().insertObjectAtIndex(newZone, listDG().allObjects().count());
                listDG().setSelectedObject(newZone);
            
                _businessZoneToEdit = newZone;
                // The list of local instances now lacks the new zone, so it is dropped and rebuilt
                // on next access.
                _localInstancesOfBusinessZones = null;
            } else {
                // An existing selection is swapped for its copy in ec(), so edits stay in the
                // wrapper context. If no local copy is returned, the display group's own object is
                // kept.
                BusinessZone localZone = (BusinessZone)MDSUtils.localInstanceOfObject(ec(), _businessZoneToEdit);
                _businessZoneToEdit = (localZone == null ? _businessZoneToEdit : localZone);
            }
        }
        return _businessZoneToEdit;
    }
    
    ////////////// localInstancesOfBusinessZones ////////////////
    private NSArray _localInstancesOfBusinessZones = null;
    public NSArray localInstancesOfBusinessZones() {
        if (_localInstancesOfBusinessZones == null) {
            // The display group's objects are mapped into ec() and cached until the next reset or
            // until a new zone is created.
            _localInstancesOfBusinessZones = MDSUtils.localInstancesOfObjects(ec(), listDG().allObjects());
        }
        return _localInstancesOfBusinessZones;
    }
    
    ///////////////////////////////////////////////  Non-bound Variables  ///////////////////////////////////////////////
    
    public NSArray timeZoneArray;
    /**
     * This is loaded with every DateFormat in _onFirstView.
     */
    public NSArray dateFormatList;
    public DateFormat aDateFormat;
    
    //////////////////////////////////////////////////  Convenience  ////////////////////////////////////////////////
    
    private static class TimeZoneComparator extends NSComparator {
        /**
         * Zones are ordered by their offset from UTC at the moment of comparison, with daylight
         * saving included. For example, an offset of -18000000 ms sorts before 3600000 ms, and
         * equal offsets compare as the same.
         */
        public int compare(Object object1, Object object2) throws ComparisonException {
            if (object1 instanceof TimeZone && object2 instanceof TimeZone) {
                int offset1 = ((TimeZone)object1).getOffset(new java.util.Date().getTime());
                int offset2 = ((TimeZone)object2).getOffset(new java.util.Date().getTime());
                
                if (offset1 < offset2) {
                    return NSComparator.OrderedAscending;
                } else if (offset1 > offset2) {
                    return NSComparator.OrderedDescending;
                } else {
                    return NSComparator.OrderedSame;
                }
            }
            // Any non-TimeZone argument throws. sortedTimeZoneNames catches this exception and
            // falls back to another list.
            throw new ComparisonException("Attempt to compare non-java.util.TimeZone objects");
        }
    }
    
    private NSArray _sortedTimeZoneNames = null;
    private NSArray sortedTimeZoneNames() {
        if (_sortedTimeZoneNames == null) {
            NSMutableArray timeZones = new NSMutableArray();
            // Every ID known to the JVM becomes a TimeZone object, so the IDs can be sorted by
            // offset and then turned back into ID strings.
            String[] timeZoneIds = TimeZone.getAvailableIDs();
            for (int i=0; i<timeZoneIds.length; i++) {
                timeZones.addObject(TimeZone.getTimeZone(timeZoneIds[i]));
            }
            Enumeration objEnum = null; 
            try {
                objEnum = timeZones.sortedArrayUsingComparator(new TimeZoneComparator()).objectEnumerator();
                NSMutableArray timeZoneNames = new NSMutableArray();
                while (objEnum.hasMoreElements()) {
                    TimeZone tz = (TimeZone)objEnum.nextElement();
                    timeZoneNames.addObject(tz.getID());
                }
                _sortedTimeZoneNames = timeZoneNames;
            } catch (NSComparator.ComparisonException e) {
                _logger.error("INTERNAL ERROR while sorting time zones: "+e, e);
                // If sorting fails, the list falls back to NSTimeZone's known names, which are not
                // ordered by offset.
                _sortedTimeZoneNames = NSTimeZone.knownTimeZoneNames();
            }
        }
        return _sortedTimeZoneNames;
    }
    
    
    ////////////////////////////////////////////////  Component Actions  ////////////////////////////////////////////////
    
    public WOComponent saveAction() {
        BusinessZone businessZoneToEdit = businessZoneToEdit();
        boolean isNew = businessZoneToEdit.isNew();

        String msg = "";
        
        // A zone saved without a name takes its time zone's ID as its name. This relies on
        // timeZoneObject() being non-null for a nameless zone.
        if (MDSUtils.isEmptyOrNullString(businessZoneToEdit.name())) {
            NSTimeZone tz = businessZoneToEdit.timeZoneObject();
            businessZoneToEdit.setName(tz.getID());
        }
        
        try {
            _logger.debug("  Saving changes in "+ec());
            // Only the wrapper context from ec() is saved while _SAVE_CHANGES_TO_CURRENT_EC_ONLY
            // is true. The loop below saves from child to parent, so each parent holds the child's
            // changes before it commits.
            ec().saveChanges();
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    _logger.debug("  Saving changes in "+ec);
                    ec.saveChanges();
                }
            }
            
            // The saved zone is selected again, so the display group still points at it after the
            // save.
            listDG().setSelectedObject(businessZoneToEdit);
            
            msg = "Changes have been saved.";
            
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: "+MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("BusinessZoneEditor: "+msg, e);
            try {
                // After any save failure the wrapper context is reverted, dropping unsaved edits.
                // A failure in the revert itself is only logged.
                ec().revert();
            } catch (Exception e2) {
                _logger.error("BusinessZoneEditor: An error occurred while attempting to revert editing context after save failure: "+MDSUtils.beautifiedMessageForThrowable(e2), e2);
            } 
        }
        
        listDG().updateDisplayedObjects();
        
        dialogMessageObject().displayInfoMessage(msg);
        
        WOComponent nextPage = null;
        // msg is set on both the success and the failure path, so the saveAction binding's page is
        // returned whenever that binding exists. Otherwise null keeps the current page.
        if (! MDSUtils.isEmptyOrNullString(msg) && hasBinding(_SAVE_ACTION_KEY)) {
            nextPage = (WOComponent)valueForBinding(_SAVE_ACTION_KEY);
        }

        return nextPage;
    }
    
    public WOComponent cancelAction() {
        // Unsaved edits in the wrapper context are discarded. A new zone already placed in the
        // display group stays there.
        ec().revert();
        
        WOComponent nextPage = null;
        
        _logger.debug("BusinessZoneEditor.cancelAction()...");
        if (hasBinding(_CANCEL_ACTION_KEY)) {
            _logger.debug("  cancelAction binding was provided.");
            nextPage = (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
        }
        
        return nextPage;
    }
    
    public WOComponent deleteAction() {
        // Deletion is a soft delete: the zone is flagged with deleted = 1 and saved in ec(), then
        // removed from the display group's selection.
        businessZoneToEdit().setDeleted(new Integer(1));
        ec().saveChanges();
        listDG().deleteSelection();
        
        WOComponent nextPage = null;
        if (hasBinding(_DELETE_ACTION_KEY)) {
            _logger.debug("  deleteAction binding was provided.");
            nextPage = (WOComponent)valueForBinding(_DELETE_ACTION_KEY);
        }
        
        return nextPage;
    }
    
    public WOComponent nextItem() {
        // Edits are reverted before the selection moves, so changes to one zone are not carried
        // over. _onFirstView then clears the cached zone so businessZoneToEdit reads the new
        // selection.
        ec().revert();
        listDG().selectNext();
        _onFirstView();
        return null;
    }
    
    public WOComponent prevItem() {
        ec().revert();
        listDG().selectPrevious();
        _onFirstView();
        return null;
    }
    
    ///////////////////////////////////////////  Convenience  ///////////////////////////////////////////
    
    private void _onFirstView() {
        _logger.debug("BusinessZoneEditor._onFirstView()...");
        
        // The old wrapper is unregistered from the lock manager before its reference is dropped.
        // The ec() call below creates and registers a replacement.
        if (_ecCache != null) {
            ((MultiECLockManager.Session)session()).ecLockManager().unregisterEditingContext(_ecCache);
        }
        _ecCache = null;
        _businessZoneToEdit = null;
        _listDG = null;
        _localInstancesOfBusinessZones = null;
        
        // ec() here rebuilds the editing context, so the DateFormat list is fetched into the new
        // context.
        dateFormatList = EOUtilities.objectsForEntityNamed(ec(), "DateFormat");
    }
}
