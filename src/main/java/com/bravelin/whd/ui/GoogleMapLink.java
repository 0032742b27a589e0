package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

/** Displays a link to search Google Maps
 to display a map from the address book information for a given location
 or client. */

public class GoogleMapLink extends WOComponent {		

	protected static Logger _logger = LoggerUtils.getLogger(GoogleMapLink.class);
    public GoogleMapLink(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
    	return false;
    	}// synchronizesVariablesWithBindings
    
	private static String _LOCATION = "location";
	private static String _CLIENT = "client";
	
	/** Location containing the address information needed
			to query Google Maps. If client is null then location
			must not be null. Otherwise, only the client needs to be
			supplied as he will have his own address. */
	
	private Location location()
		{
		return (Location)valueForBinding(_LOCATION);
		}// location
	
	/** Client provided in case the tech just wishes to show
			a map to a client's location. */
	
	private Client client()
		{
		return (Client)valueForBinding(_CLIENT);
		}// client
	
	private String googleMapLinkForLocation()
		{
		String link = "";
		if (location().address() != null)
			link += location().address().replace(' ', '+');
		if (location().city() != null)
			link += ",+" + (location().city().replace(' ', '+'));
		if (location().state() != null)
			link += ",+" + (location().state().replace(' ', '+'));
		if (location().postalCode() != null)
			link += ",+" + (location().postalCode().replace(' ', '+'));
		if (location().country() != null)
			link += ",+" + (location().country().replace(' ', '+'));
		link += "," + "+(" + location().locationName().replace(' ', '+') + ")";
		return link;
		}// googleMapLinkForLocation
	
	private String googleMapLinkForClient()
		{
		String link = "";
		if (client().address() != null)
			link += client().address().replace(' ', '+');
		if (client().city() != null)
			link += ",+" + (client().city().replace(' ', '+'));
		if (client().state() != null)
			link += ",+" + (client().state().replace(' ', '+'));
		if (client().zip() != null)
			link += ",+" + (client().zip().replace(' ', '+'));
		link += ",+(" + client().firstName() + "+" + client().lastName() + ")";
		return link;
		}// googleMapLinkForClient
	
	public String googleMapLink()
		{
		if (client() != null)
			return googleMapLinkForClient();
		return googleMapLinkForLocation();
		}// googleMapLink
	
	public boolean buttonVisible()
		{
		if (location() == null && client() == null)
			return false;// No location or client provided; button cannot query Google Maps.
		if (client() != null && client().showMapButton())
			return true;// Client provided and showMapButton is true.
		if (location() != null && location().showMapButton())
			return true;// Location provided and showMapButton is true.
		return false;// Client provided and showMapButton is false OR location provided and showMapButton is false.
		}// buttonVisible
	
}// GoogleMapLink
