/*
 * Collects the recipients of a help desk email and sorts each one into techs, clients or
 * unrecognized addresses. Tech and Client objects come in through addRecipients(NSArray). Raw
 * address strings come in through addRecipients with a Preference: they are parsed and matched
 * loosely to users, and any address that matches no user is kept as an InternetAddress. A Tech
 * takes precedence over a Client that shares its address, because adding a tech drops matching
 * clients and a client whose address a stored tech already has is not added. Callers read filtered
 * tech lists that _techs builds fresh on each call, the client array, or allAddresses, which joins
 * all three groups.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class HelpdeskEmailRecipients {
	
	protected static Logger _logger = LoggerUtils.getLogger(HelpdeskEmailRecipients.class);
	
	/* Constants used for _techs(int techSelector, int listType)  */
	
	/* Types of lists that we'll return internally from _techs(). */
	public final static int ALL = 0;
	/**
	 * Filters for the techType argument of _techs; HTML_ONLY and PLAIN_TEXT_ONLY split techs by
	 * useHTMLEmailBoolean().
	 */
	public final static int HTML_ONLY = 1;
	public final static int PLAIN_TEXT_ONLY = 2;
	
	/* Representations of the lists we'll return internally from _techs(). */
	public final static int TECH_OBJECT = 0;
	/**
	 * Choices for the listType argument of _techs: the Tech itself, its internetAddress(), or all
	 * of its SMS addresses.
	 */
	public final static int TECH_ADDRESS = 1;
	public final static int TECH_SMS_ADDRESS = 2;
		
	/**
	 * Shared instance created with no editing context.
	 */
	public static final HelpdeskEmailRecipients EMPTY_RECIPIENTS = new HelpdeskEmailRecipients();
	
	/* Storage for the types of recipients we manage (_clients and _techs). */
	private NSMutableArray _techs = new NSMutableArray();
	private NSMutableArray _clients = new NSMutableArray();
	
	/**
	 * Holds InternetAddress objects for parsed addresses that matched no Tech or Client.
	 */
	private NSMutableArray _unrecognizedAddresses = new NSMutableArray();
	/**
	 * Read only by clientAddresses(), where it is passed along with the client list.
	 */
	private String _clientSecondaryAddr = null;
	/**
	 * When non-null, addTech and addClient convert each user with MDSUtils.localInstanceOfObject
	 * before storing it, so duplicate checks compare instances from this context.
	 */
	private EOEditingContext _ec = null;
	  
	public HelpdeskEmailRecipients (EOEditingContext ec)
	{
		super();
		this._ec = ec;
	}

	public HelpdeskEmailRecipients()
	{
		this(null);
	}
   
	/**
	 * Users are sorted first and addresses second, so an address that resolves to an already added
	 * user is dropped by the containsObject checks.
	 */
	public HelpdeskEmailRecipients (EOEditingContext ec, Preference aPreference,
		String addressesStr, NSArray helpdeskUsers)	{
	
		super();
		this._ec = ec;
		
		this.addRecipients(helpdeskUsers);
		this.addRecipients(_ec, aPreference, addressesStr);
	}
   
	public String clientSecondaryAddr ()
	{
		return this._clientSecondaryAddr;
	}
   
	public void setClientSecondaryAddr (String value)
	{
		this._clientSecondaryAddr = value;
	}
   
	/* Utilities we'll likely use outside of constructor, after initial setup. */
	public void addRecipients (NSArray helpdeskUsers)
	{
		_sortUsersAmongTechsAndClients(helpdeskUsers);
	}
	
	public void addRecipients (EOEditingContext ec, Preference aPreference,
		String addressesStr)
	{
		NSArray unsortedAddresses = null;
		
		// A null or empty string leaves every list unchanged.
		if (MDSUtils.isEmptyOrNullString(addressesStr)) return;
		
		unsortedAddresses = (MDSUtils.parseEmailAddressesFromDelimitedString(
			addressesStr));
		
		_sortEmailAddressesAmongTechsClientsAndUnrecognized(ec, aPreference,
			unsortedAddresses);
	}
   
	public void addTech (Tech aTech)
	{
		if ( _ec != null ) {
			aTech = (Tech) MDSUtils.localInstanceOfObject( _ec, aTech );
		}
		// The duplicate check uses containsObject, so adding the same tech twice stores it once.
		if ( ! _techs.containsObject(aTech) ) {
			_techs.addObject(aTech);
			
			/* Need to remove this Tech object from _clients by address */
			removeUsersWithAddressFromClients(aTech.email());
		}
	}
   
	public void addTechs (NSArray techs)
	{
		int i, max;
		for ( i = 0, max = techs.count(); i < max; i++ )
			addTech( (Tech) techs.objectAtIndex(i) );
	}
	
	public void addClient (Client aClient)
	{
		if ( _ec != null ) {
			aClient = (Client) MDSUtils.localInstanceOfObject( _ec, aClient );
		}
		// A client is skipped if a stored tech's primary email equals either the client's email or
		// its secondaryEmail string, compared without case.
		if ( ! _clients.containsObject(aClient) ) {
		
			/* Extra checking here; shouldn't be a Tech with same address. */
			if ( (userWithAddressFromTechArray(aClient.email()) == null)
				&& (userWithAddressFromTechArray(aClient.secondaryEmail())
					== null) )
			{
				_clients.addObject(aClient); 
			}
		}
	}
   
	public void addClients (NSArray clients)
	{
		int i, max;
		for ( i = 0, max = clients.count(); i < max; i++ ) {
			addClient( (Client) clients.objectAtIndex(i) );
		}
	}
	   
	public void addUnrecognizedAddress (InternetAddress anAddressToAdd) {
		if ( ! _unrecognizedAddresses.containsObject(anAddressToAdd) )
			_unrecognizedAddresses.addObject(anAddressToAdd);
	}
	
	/**
	 * A null user is ignored, and a user present in neither list leaves both lists unchanged.
	 */
	public void removeUser (HelpdeskUser user) {
		if ( user == null ) return;
		_techs.removeObject(user);
		_clients.removeObject(user);
	}
	
	/* Completely clears all recipient storage except _clientSecondaryAddr. */
	public void clearAllRecipients ()
	{
		// The arrays are replaced rather than emptied, so arrays handed out earlier by clients()
		// or unrecognizedAddresses() keep their old contents.
		this._techs = new NSMutableArray();
		this._clients = new NSMutableArray();
		this._unrecognizedAddresses = new NSMutableArray();
	}
	
	/* For each InternetAddress in internetAddresses, clear corresponding entries
	 * in clients, techs and unknowns, when addresses match (case in-sensitive
	 * since they're emails). */
	public void removeUsersWithAddresses (NSArray internetAddresses)
	{
		Enumeration addressEnum = internetAddresses.objectEnumerator();
		InternetAddress address;
		HelpdeskUser user;
				
		while ( addressEnum.hasMoreElements() ) {
		
			address = (InternetAddress) addressEnum.nextElement();
		
			// Each address is removed from all three groups: clients that match on primary or
			// secondary email, the first tech whose primary email matches, and an equal
			// InternetAddress in the unrecognized list.
			removeUsersWithAddressFromClients( address.getAddress() );
			
			if ( (user = userWithAddressFromTechArray(address.getAddress()))
					!= null )
				_techs.removeObject(user);
			
			_unrecognizedAddresses.removeObject(address);
		}
	}
	
	/* Convenience for the above method. */
	public void removeUsersWithAddressFromClients (String address)
	{
		Enumeration userEnum;
		Client client;
		
		if ( MDSUtils.isEmptyOrNullString(address) ) return;
		
		// The loop walks a snapshot because matching clients are removed from _clients inside it.
		userEnum = _clients.immutableClone().objectEnumerator();
		
		while ( userEnum.hasMoreElements() ) {
		
			client = (Client) userEnum.nextElement();
			
			// userHasEmail matches without case against the primary email or any entry in the
			// client's delimited secondaryEmail.
			if ( HelpdeskUserUtils.userHasEmail(client, address) )
				_clients.removeObject(client);
		}
	}
   
	public HelpdeskUser userWithAddressFromTechArray (String address)
	{
		Enumeration userEnum;
		Tech tech;
		
		// Returns the first tech whose primary email matches without case, skipping null entries;
		// secondary addresses are not checked here.
		if ( MDSUtils.isEmptyOrNullString(address) ) return null;
		
		userEnum = _techs.objectEnumerator();
		
		while ( userEnum.hasMoreElements() ) {
		
			tech = (Tech) userEnum.nextElement();
			
			if ( tech == null ) continue;
			if ( address.equalsIgnoreCase(tech.email()) )
				return tech;
		}
		
		return null;
	}
	
	private void _sortUsersAmongTechsAndClients (NSArray helpdeskUsers)
	{
		Enumeration objEnum;
		HelpdeskUser aUser = null;
		Object object;
		
		if ( helpdeskUsers == null ) return;
		
		objEnum = helpdeskUsers.objectEnumerator();
		
		while ( objEnum.hasMoreElements() ) {
		
			object = objEnum.nextElement();
			
			// An entry that is neither a Tech nor a Client, including null, is logged and skipped.
			if ( object instanceof Tech )
				addTech( (Tech) object );
			else if ( object instanceof Client )
				addClient( (Client) object );
			else
				_logger.error("HelpdeskEmailRecipients._sortUsersAmongTechsAndClients"
					+ "(): helpdeskUsers array includes object of unrecognized type "
					+ (object == null ? "null" : object.getClass().getName()) );
		}
	}
     
	private void _sortEmailAddressesAmongTechsClientsAndUnrecognized (
		EOEditingContext ec, Preference aPreference, NSArray unsortedAddresses)
	{
		if ( (unsortedAddresses == null) || (unsortedAddresses.count() == 0))
			return;
		
		Enumeration addrEnum = unsortedAddresses.objectEnumerator();
		String anAddress;
		HelpdeskUser aUser;
		
		while ( addrEnum.hasMoreElements() ) {
		
			anAddress = (String) addrEnum.nextElement();
			
			// The lookup uses at most the first 50 characters of the address, while an unmatched
			// address is stored uncropped.
			aUser = EmailUserLocator.helpdeskUserForEmailLooseMatch(ec,
				MDSUtils.cropStringToLength(anAddress, 50), aPreference);
		
			if ( aUser == null ) {
				try {
					addUnrecognizedAddress( new InternetAddress(anAddress) );
				}
				catch ( AddressException e ) {
					_logger.error("Could not create InternetAddress for "
						+ anAddress);
						// The exception aborts the whole call, and addresses handled before the
						// bad one stay added.
						throw new RuntimeException("'" + anAddress + "' is an invalid address.", e);
				}
			}
			else {
				// Any matched user that is not a Tech is treated as a Client.
				if ( aUser instanceof Tech )
					addTech( (Tech) aUser );
				else
					addClient( (Client) aUser );
			}
		}
	}
   
	/**
	 * Returns a new array on each call. For example, _techs(HTML_ONLY, TECH_ADDRESS) gives the
	 * internetAddress of each stored tech that wants HTML email, and a techType outside the three
	 * selectors gives an empty array.
	 */
	private NSMutableArray _techs(int techType, int listType)
	{
		NSMutableArray techsFilteredByType = new NSMutableArray();
		
		Enumeration techEnum = _techs.objectEnumerator();
		Tech aTech;
		
		while ( techEnum.hasMoreElements() ) {
			
			aTech = (Tech) techEnum.nextElement();
			
			switch (techType) {
				case ALL:
					_addTechToArrayGivenType(aTech, techsFilteredByType,
						listType);
					break;
				case HTML_ONLY:
					if ( aTech.useHTMLEmailBoolean() )
						_addTechToArrayGivenType(
							aTech, techsFilteredByType, listType);
					break;
				case PLAIN_TEXT_ONLY:
					if ( ! aTech.useHTMLEmailBoolean() )
						_addTechToArrayGivenType(
							aTech, techsFilteredByType, listType);
					break;
			}
		}
		return techsFilteredByType;
	}
   
	private static void _addTechToArrayGivenType(Tech aTech,
		NSMutableArray array, int listType)
	{
		// With TECH_SMS_ADDRESS each tech adds all of its SMS addresses, so one tech can add
		// several entries, or none.
		switch (listType) {
			case TECH_OBJECT:
				array.addObject(aTech);
				break;
			case TECH_ADDRESS:
				array.addObject( aTech.internetAddress() );
				break;
			case TECH_SMS_ADDRESS:
				array.addObjectsFromArray(
					aTech.smsInternetAddresses());
				break;
		}
	}
   
   /* Convenience accessors. */
   public NSArray<Tech> techs () {
      return _techs(ALL, TECH_OBJECT);
   }
   
   public NSArray techAddresses () {
      return _techs(ALL, TECH_ADDRESS);
   }
   
   public NSMutableArray htmlTechs () {
	   return _techs(HTML_ONLY, TECH_OBJECT);
   }
   
   public NSArray htmlTechAddresses () {
      return _techs(HTML_ONLY, TECH_ADDRESS);
   }
   
   public NSMutableArray plainTextTechs () {
	   return _techs(PLAIN_TEXT_ONLY, TECH_OBJECT);
   }
   
   public NSArray plainTextTechAddresses () {
      return _techs(PLAIN_TEXT_ONLY, TECH_ADDRESS);
   }
    
   /**
    * Arrays returned by this method may contain duplicates, so callers
    * should remove duplicates to be safe.
    */
   public NSArray techSmsAddresses () {
      return _techs(ALL, TECH_SMS_ADDRESS);
   }
   
   public NSArray<Client> clients () {
      // Returns the backing array itself, which later adds and removes update.
      return _clients;
   }
   
   /* Returned parts are InternetAddress object enhanced with Client name. */
   public NSArray clientAddresses () {
      return EmailUtils.internetAddressesForClientList(
         _clients, _clientSecondaryAddr);
   }
   
   public NSArray unrecognizedAddresses () {
      return _unrecognizedAddresses;
   }

   /**
    * The order is tech addresses, then client addresses, then unrecognized addresses, and nothing
    * removes duplicates across the groups.
    */
   public NSMutableArray allAddresses () {
      NSMutableArray allAddresses =
    	 techAddresses().mutableClone();
      allAddresses.addObjectsFromArray(clientAddresses());
      allAddresses.addObjectsFromArray(unrecognizedAddresses());
      return allAddresses;
   }
   
   @Override
   public String toString () {
      // Builds allAddresses() each time, so the text reflects the current recipients.
      return allAddresses().toString();
   }
}
