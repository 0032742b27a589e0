/*
 * Serves calendar direct actions: an iCalendar feed and an HTML calendar page. Incoming action
 * names have any ".ics" extension removed before dispatch. iCalendarAction reads an encoded action
 * key from the request, together with an optional technician key and an optional subscriber id.
 * The subscriber id changes the license name used to read the key and the host put into links.
 * htmlCalendarAction copies plain numeric form values onto an HtmlCalendar page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CalendarActionKey;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSPathUtilities;

import org.apache.log4j.Logger;

public class CalendarActions extends WODirectAction {

    protected static Logger _logger = LoggerUtils.getLogger(CalendarActions.class);

    
    public CalendarActions(WORequest aRequest) {
        super(aRequest);
    }

    public WOActionResults performActionNamed(String anActionName) {
        // A URL ending in ".ics" has its extension stripped before dispatch. For example,
        // "iCalendar.ics" becomes "iCalendar", which WODirectAction routes to iCalendarAction.
        // Names without an extension pass through unchanged.
        if (NSPathUtilities.pathExtension(anActionName).equals("ics")) {
            
            return super.performActionNamed(NSPathUtilities.stringByDeletingPathExtension(anActionName));

        } else {
            
            return super.performActionNamed(anActionName);

        }
    }

    public WOActionResults iCalendarAction() {
        CalendarPageGenerator calendarPageGenerator = new CalendarPageGenerator();
        PublishCalendarPage page = null;
        try {
            String hostName = request().headerForKey("host");
            String licenseName = "";
                    
            _logger.debug("Host from request header = "+hostName);
            
            String subscriberIdStr = (String)request().formValueForKey("id");
            // When an id form value is given, that subscriber's preference supplies the license
            // name for reading the key and replaces the Host header as the link host. A
            // non-numeric id or an unknown subscriber throws and ends up in the generic catch.
            if (subscriberIdStr != null) {
                Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(session().defaultEditingContext(), "Subscriber", "id", new Integer(subscriberIdStr));
                licenseName = subscriber.preference().licenseName();
                hostName = subscriber.preference().hostAddressAndPortForLinks();
                _logger.debug("Host overwritten by id parameter: "+hostName);
            }
            // The action key is read with licenseName, which stays empty unless the id parameter
            // was supplied. Entity id, calendar type and subscriber id all come from this key.
            CalendarActionKey actionKey = new CalendarActionKey((String)request().formValueForKey("action"), licenseName);
            int id = actionKey.entityId();
            int calendarType = actionKey.typeId();
            int subscriberId = actionKey.subscriberId();
            _logger.debug("Subscribing to calendar for id: "+id+" calendarType: "+calendarType+" subscriber: "+subscriberId);
            
            // We support "technician-filtered" calendars -- if the request form contains the key
            // "action2", we assume that it contains the calendar action key for the filtering 
            // technician.
            
            int currentTechId = -1; //No filtering is done if currentTech is negative
            String action2 = (String)request().formValueForKey("action2");
            if (!MDSUtils.isEmptyOrNullString(action2)) {
                // The technician key is read without a license name. Its entity id becomes the
                // filtering technician.
                CalendarActionKey currentTechActionKey = new CalendarActionKey(action2);
                currentTechId = currentTechActionKey.entityId();
            }
            
            if (currentTechId < 0) {
                page = (PublishCalendarPage)calendarPageGenerator.calendarPage(id, calendarType, subscriberId, hostName, context(), 
                                                                               session().defaultEditingContext(), true, ((Session)session()).translationDict());
            } else {
                page = (PublishCalendarPage)calendarPageGenerator.calendarPageFilteredAccordingToCurrentTechPermissions(
                                                                 id, 
                                                                 currentTechId, 
                                                                 calendarType, 
                                                                 subscriberId, 
                                                                 hostName, 
                                                                 context(), 
                                                                 session().defaultEditingContext(), 
                                                                 true, 
                                                                 ((Session)session()).translationDict());
            }
        
        } catch (InvalidKeyException ike) {
            _logger.error("Attempt by "+MDSUtils.senderOfRequest(request())+" to generate iCalendar with invalid action key."); 
            page = null;

        } catch (Exception e) {
            _logger.error("Exception while generating vCalendar: "+e, e);
            // Every other failure is logged and rethrown as a RuntimeException, so the request
            // fails.
            throw new RuntimeException(e.toString(), e);
        }

        return page;
    }
    
    public WOActionResults htmlCalendarAction() {
        HtmlCalendar page = (HtmlCalendar)pageWithName("HtmlCalendar");
        try {
            String hostName = request().headerForKey("host");
            // The three parameters must be present and numeric. A missing or non-numeric value
            // throws while parsing and is rethrown as a RuntimeException.
            Integer id = new Integer((String)request().formValueForKey("id"));
            Integer calendarType = new Integer((String)request().formValueForKey("calendarType"));
            Integer subscriberId = new Integer((String)request().formValueForKey("subscriberId"));

            // ignoreBindings is set before the values are copied onto the page.
            page.ignoreBindings = true;
            page.setHost(hostName);
            page.setSubscriberId(subscriberId);
            page.setId(id);
            page.setCalendarType(calendarType);

        } catch (Exception e) {
            _logger.info("Exception while generating htmlCalendarPopup: "+e, e);
            throw new RuntimeException(e.toString(), e);
        }
        return page;    
    }

}
