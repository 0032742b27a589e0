package com.bravelin.whd.ui;

import com.bravelin.util.CalendarActionKey;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Renders an iCalendar subscription link for one calendar type and enterprise object. Bindings are
 * read on demand because they are not synchronized.
 */
public class ICalendarComponent extends WOComponent {

    /**
     * Logger:
     */
    protected static Logger _logger = LoggerUtils.getLogger(ICalendarComponent.class);

    /**
     * CONSTRUCTOR:
     */
    public ICalendarComponent(WOContext context) {
        super(context);
    }

    /**
     * Standard overrides:
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Overrides this method to clear caches.
     */
    public void awake() {
        // Clears the cached binding values so that a reused component instance never renders
        // values left over from an earlier request.
        _calendarTypeId = null;
        _enterpriseObject = null;
    }

    /**
     * Overrides this method to clear caches.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // The caches are cleared before calling super, so any binding read during the take-values
        // phase reflects the current bindings.
        _calendarTypeId = null;
        _enterpriseObject = null;
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Optional binding which indicates whether the iCalendar subscription
     * link is included; defaults to false.
     */
    public Boolean includeICalendarSubscription() {
        Boolean show = (Boolean)valueForBinding("includeICalendarSubscription");
        if(show == null) {
            show = new Boolean(false);
        }
        return show;
    }

    /**
     * Optional property which indicates whether or not the fallback link to
     * the HTML calendar is shown.
     */
    public Boolean includeHtmlCalendarLink() {
        Boolean includeHtmlLink = (Boolean)valueForBinding("includeHtmlCalendarLink");
        if(includeHtmlLink == null) {
            includeHtmlLink = new Boolean(true);
        }
        return includeHtmlLink;
    }

    /**
     * Optional binding which disables the link; defaults to false.
     */
    public boolean disabled() {
        Boolean disabled = (Boolean)valueForBinding("disabled");
        if(disabled == null) {
            disabled = new Boolean(false);
        }
        // Auto-unboxes the Boolean. A non-Boolean binding value fails at the cast above with a
        // ClassCastException.
        return disabled;
    }

    /**
     * Optional boolean to render this component in button mode.
     */
    public boolean buttonMode() {
        Boolean buttonMode = (Boolean)valueForBinding("buttonMode");
        if(buttonMode == null) {
            buttonMode = Boolean.FALSE;
        }
        return buttonMode;
    }

    /**
     * Calendar type; required.
     */
    private Integer _calendarTypeId = null;
    public Integer calendarTypeId() {
        if(_calendarTypeId == null) {
            // This binding is required. A missing value throws on first access rather than when
            // the component is constructed.
            _calendarTypeId = (Integer)valueForBinding("calendarTypeId");
            if(_calendarTypeId == null) {
                throw new RuntimeException("ERROR: No calendar type specified for iCalendar.");
            }
        }
        return _calendarTypeId;
    }

    /**
     * Enterprise object to use to get the db id and a name.
     */
    private EOCustomObject _enterpriseObject = null;
    public EOCustomObject enterpriseObject() {
        if(_enterpriseObject == null) {
            _enterpriseObject = (EOCustomObject)valueForBinding("enterpriseObject");
        }
        if(_enterpriseObject instanceof Tech) {
        }
        return _enterpriseObject;
    }

    /**
     * Returns the iCalendar webcal (or https, if the subscriber uses https)
     * protocol link.
     */
    public String calendarHref() {

        // Check the values:
        Integer typeId = calendarTypeId();
        EOCustomObject obj = enterpriseObject();

        // Never return the URL if the enterprise object hasn't been saved:
        if(((Session)session()).defaultEditingContext().globalIDForObject(obj) == null) {
            return new String("");

        }

        // Check the enterprise object primary key for the query:
        Integer entityId = MDSDatabaseUtils.primaryKeyForObject(obj);
        if(entityId == null) {

            throw new RuntimeException("INTERNAL ERROR: Null primary key value for enterprise object.");

        }

        // This is null when the session has no current tech; in that case action2 is sent empty.
        Integer currentTechId = MDSDatabaseUtils.primaryKeyForObject(((Session)session()).currentTech());

        Integer subscriberId;
        try {
            // Accepts both kinds of entity: one with a subscriber relationship and one with a
            // plain subscriberId attribute. If neither key exists, an exception is thrown.
            subscriberId = (Integer)obj.valueForKeyPath("subscriber.id");
        }
        catch(NSKeyValueCoding.UnknownKeyException ex) {
            try {
                subscriberId = (Integer)obj.valueForKey("subscriberId");
            }
            catch(NSKeyValueCoding.UnknownKeyException ex2) {
                throw new RuntimeException("INTERNAL ERROR: Enterprise object does not " +
                "contain 'subscriber' or 'subscriberId': " + obj);
            }
        }
        if(subscriberId == null) {
            throw new RuntimeException("INTERNAL ERROR: Null subscriber id.");
        }

        // EOUtilities throws if no Subscriber, or more than one, matches the id.
        Subscriber subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(enterpriseObject().editingContext(),"Subscriber", "id", subscriberId);

        String licenseName = subscriber.preference().licenseName();

        // Start generating the URL:
        String hostName = subscriber.preference().hostAddressAndPortForLinks();

        // https or webcal protocol:
        String protocol = (Preference.USE_HTTPS_ALWAYS.equals(subscriber.preference().useHttps())) ? "https" : "webcal";

        String calendarHref = MDSUtils.directActionURLForActionNamed(protocol,
                            hostName,
                            subscriber.preference().appUrl(),
                          "CalendarActions/iCalendar", null);


        // Generate the action keys:
        CalendarActionKey currentTechActionKey = null;
        CalendarActionKey actionKey;
        try {
            // The main key includes the license name, but the current-tech key is built without
            // it.
            actionKey = new CalendarActionKey(
                                                typeId.intValue(),
                                                entityId.intValue(),
                                                subscriberId.intValue(),
                                                licenseName);
            // If there is a current tech, also include a key for the
            // current tech id:
            if(currentTechId != null) {
                currentTechActionKey = new CalendarActionKey(
                                                                typeId.intValue(),
                                                                currentTechId.intValue(),
                                                                subscriberId.intValue());
            }
        }
        catch(InvalidKeyException ex) {
            throw new RuntimeException("INTERNAL ERROR: " + ex, ex);
        }

        // All four parameters are always present, for example "?id=7&action=K1&action2=&ext=".
        // When there is no current tech, action2 is empty, and ext is always empty.
        calendarHref +=
            "?id=" + subscriberId +
            "&action=" + actionKey +
            "&action2=" + ((currentTechActionKey == null) ? "" : currentTechActionKey.toString()) +
            "&ext=";

        return calendarHref;
    }

    /**
     * Returns alt text string.
     */
    public String alt() {
        // Uses the non-JavaScript form, so names are not escaped.
        return "Subscribe to " + iCalendarDescription(false);
    }

    /**
     * Returns a textual description for an iCalendar link.
     */
    private String iCalendarDescription(boolean isJavaScript) {
        // Each case casts the enterprise object to the class matching the type, and a mismatch
        // throws ClassCastException. Type 2 uses no name, and unknown types leave just
        // "iCalendar".
        String str = "iCalendar";
        String quotes = "'";
        if(isJavaScript) {
            // Inside a single-quoted JavaScript literal, the surrounding quotes must themselves be
            // escaped as \'.
            quotes = "\\'";
        }
        // calendarTypeId() throws when unbound instead of returning null, so this guards only
        // against a null enterprise object.
        if(enterpriseObject() != null && calendarTypeId() != null) {
            switch(calendarTypeId().intValue()) {
                case CalendarPageGenerator.TECH_CAL:
                    str += " for technician " + quotes +
                        _escapedName(((Tech)enterpriseObject()).fullName(), isJavaScript) + quotes;
                    break;
                case CalendarPageGenerator.TECH_GROUP_CAL:
                    str += " for tech group " + quotes +
                        _escapedName(((TechGroup)enterpriseObject()).name(), isJavaScript) + quotes;
                    break;
                case CalendarPageGenerator.ALL_TICKETS_CAL:
                    str += " for all tickets";
                    break;
                case CalendarPageGenerator.LOCATION_GROUP_CAL:
                    str += " for location group " + quotes +
                        _escapedName(((LocationGroup)enterpriseObject()).name(), isJavaScript) + quotes;
                    break;
                case CalendarPageGenerator.TICKET_QUERY_CAL:
                    str += " for query " + quotes +
                        _escapedName(((Query)enterpriseObject()).name(), isJavaScript) + quotes;
                    break;
                default:
                    break;
            }
        }
        return str;
    }

    /**
     * Escapes backslashes and single quotes for use inside a JavaScript
     * string literal.
     */
    private static String _escapedName(String name, boolean isJavaScript) {
        // A null name is returned as is, and the concatenation in the caller then yields "null".
        if(!isJavaScript || name == null) {
            return name;
        }
        // Backslashes are escaped before quotes; otherwise the backslash added before each quote
        // would be doubled again. For example, O'Brien becomes O\'Brien.
        return name.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns a JavaScript confirmation prompt for the user if the
     * requireConfirmation binding is true; otherwise an empty string.
     */
    public String confirmJS() {
        String confirmJS = "";
        Boolean requireConfirmation = (Boolean)valueForBinding("requireConfirmation");
        // Only an explicit true adds the prompt; null or false gives an empty string.
        if(requireConfirmation != null && requireConfirmation.booleanValue() == true) {
            // The description goes inside the single-quoted confirm() argument, so it is built in
            // JavaScript-escaped form.
            confirmJS =
                "return confirm('Really subscribe to " + iCalendarDescription(true) + "?');";
        }
        return confirmJS;
    }

    /**
     * Returns the direct action for loading an HTML calendar popup.
     */
    public String urlForHtmlCalendarPopup() {
        Integer typeId = calendarTypeId();
        EOCustomObject obj = enterpriseObject();
        // Never return the URL if the enterprise object hasn't been saved:
        if(obj.editingContext().globalIDForObject(obj) == null) {
            return new String("");
        }
        // Check the enterprise object primary key for the query:
        Integer entityId = MDSDatabaseUtils.primaryKeyForObject(obj);
        if(entityId == null) {
            throw new RuntimeException("INTERNAL ERROR: Null primary key value for enterprise object.");
        }
        Integer subscriberId;
        try {
            subscriberId = (Integer)obj.valueForKeyPath("subscriber.id");
        }
        catch(NSKeyValueCoding.UnknownKeyException ex) {
            try {
                subscriberId = (Integer)obj.valueForKey("subscriberId");
            }
            catch(NSKeyValueCoding.UnknownKeyException ex2) {
                throw new RuntimeException("INTERNAL ERROR: Enterprise object does not " +
                "contain 'subscriber' or 'subscriberId': " + obj);
            }
        }
        if(subscriberId == null) {
            throw new RuntimeException("INTERNAL ERROR: Null subscriber id.");
        }
        Subscriber subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(enterpriseObject().editingContext(),"Subscriber", "id", subscriberId);
        // Build the query dictionary:
        NSMutableDictionary queryData = new NSMutableDictionary();
        // These entries become the query parameters of a direct action URL relative to the current
        // application. calendarHref, by contrast, builds an absolute URL from the subscriber's
        // host.
        queryData.setObjectForKey(entityId, "id");
        queryData.setObjectForKey(typeId, "calendarType");
        queryData.setObjectForKey(subscriberId, "subscriberId");
        // Generate the URL string:
        return context().directActionURLForActionNamed("CalendarActions/htmlCalendar", queryData);
    }

}
