/*
 * Sorts the recipients of a helpdesk email into three lists: techs, clients, and addresses that
 * match neither. Helpdesk user objects are split by whether they are Tech instances. Address
 * strings are looked up in the database for one subscriber, first as a tech email and then as a
 * client email. The getters read these lists back. They filter techs by their HTML email setting
 * and return them as objects, email addresses or SMS addresses, and allAddresses joins tech,
 * client and unrecognized addresses in that order.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class HelpdeskEmailRecipients {
    protected static Logger _logger = LoggerUtils.getLogger(HelpdeskEmailRecipients.class);
    
    /**
     * Values for the techType argument of _techs: every tech, only techs whose
     * useHTMLEmailBoolean() is true, or only those where it is false. They share the numbers 0 to
     * 2 with the list-type constants below, so only the argument position tells them apart.
     */
    public static final int ALL = 0;
    public static final int HTML_ONLY = 1;
    public static final int PLAIN_TEXT_ONLY = 2;

    /**
     * Values for the listType argument: add the Tech itself, its internetAddress(), or its
     * smsInternetAddress().
     */
    public static final int TECH_OBJECT = 0;
    public static final int TECH_ADDRESS = 1;
    public static final int TECH_SMS_ADDRESS = 2;

    /**
     * One shared instance built with empty lists; callers such as ccRecipientsForTicket return
     * this same object.
     */
    public static final HelpdeskEmailRecipients EMPTY_RECIPIENTS = new HelpdeskEmailRecipients();

    //  Instance Variables

    private NSMutableArray _techs;
    private NSMutableArray _clients;
    private NSMutableArray _unrecognizedAddresses;

    //  Constructors

    public HelpdeskEmailRecipients() {
        _techs = new NSMutableArray();
        _clients = new NSMutableArray();
        _unrecognizedAddresses = new NSMutableArray();
    }

    public HelpdeskEmailRecipients(EOEditingContext ec,
            Number subscriberId,
            String addressesStr,
            NSArray helpdeskUsers) {
        // Users are added before the address string is parsed, so techs and clients passed as
        // objects come first in their lists. When addressesStr is null or empty the database is
        // not queried, so ec and subscriberId may then be null.
        this();
        addRecipients(helpdeskUsers);
        addRecipients(ec, subscriberId, addressesStr);
    }

    //  Public API

    public void addRecipients(NSArray helpdeskUsers) {
        _sortUsersAmongTechsAndClients(helpdeskUsers);
    }

    public void addRecipients(EOEditingContext ec,
            Number subscriberId,
            String addressesStr) {
        if (!MDSUtils.isEmptyOrNullString(addressesStr)) {
            NSArray unsortedAddresses = MDSUtils.parseEmailAddressesFromDelimitedString(addressesStr);
            _sortEmailAddressesAmongTechsClientsAndUnrecognized(ec, subscriberId, unsortedAddresses);
        }
    } 

    public void addTech(Tech aTech) {
        _techs.addObject(aTech);
    }

    /**
     * Replaces the lists rather than emptying them, so arrays earlier handed out by clients() or
     * unrecognizedAddresses() keep their old contents.
     */
    public void clearAllRecipients() {
        _techs = new NSMutableArray();
        _clients = new NSMutableArray();
        _unrecognizedAddresses = new NSMutableArray();
    }

    private void _sortUsersAmongTechsAndClients(NSArray helpdeskUsers) {
        if (helpdeskUsers != null) {
            Enumeration enumeration = helpdeskUsers.objectEnumerator();
            HelpdeskUser aUser = null;
            Object object;

            while (enumeration.hasMoreElements()) {
                object = enumeration.nextElement();
                // An element that is not a HelpdeskUser, such as an InternetAddress, is logged and
                // skipped.
                try {
                    aUser = (HelpdeskUser)object;
                } catch (ClassCastException e) {
                    _logger.error("Class cast exception while attempting to cast "+object+" to a Helpdesk user (object instanceof Address = "+(object instanceof InternetAddress)+")", e);
                }
                if (aUser != null) {
                    if (aUser instanceof Tech) {
                        _techs.addObject(aUser);
                    } else {
                        _clients.addObject(aUser);
                    }
                }
                // Reset on each pass so that a failed cast leaves aUser null and does not add the
                // previous user a second time.
                aUser = null;
            }
        }
    }

    private void _sortEmailAddressesAmongTechsClientsAndUnrecognized(EOEditingContext ec,
            Number subscriberId,
            NSArray unsortedAddresses) {
        if (unsortedAddresses != null &&
                unsortedAddresses.count() != 0) {
            Enumeration addrEnum = unsortedAddresses.objectEnumerator();
            String anAddress;
            // One bindings dictionary is reused: subscriberId is set once and the email key is
            // overwritten for each address.
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(subscriberId, "subscriberId");
            NSArray techs;
            NSArray clients;
            while (addrEnum.hasMoreElements()) {
                anAddress = (String)addrEnum.nextElement();
                // The lookup uses at most the first 50 characters of the address, while an
                // unrecognized address is kept in full below.
                bindings.setObjectForKey(MDSUtils.cropStringToLength(anAddress,50), "email");
                
                //  Check if we were passed the address of a tech...
                techs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
                if (techs != null &&
                        techs.count() > 0) {
                    // Tech is checked before Client, so an address that matches both is filed only
                    // as a tech, and only the first fetched match is kept. The same address listed
                    // twice is added twice.
                    _techs.addObject(techs.objectAtIndex(0));
                } else {
                    //  ...if not, check if we were passed the address of a client...
                    clients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "EmailSearch", bindings);
                    if (clients != null &&
                            clients.count() > 0) {
                        _clients.addObject(clients.objectAtIndex(0));
                    } else {
                        //  ...if not, just add the address to our unrecognized
                        //  address list.
                        try {
                            // An address the mail library cannot parse is logged and dropped, so
                            // it appears in none of the three lists.
                            _unrecognizedAddresses.addObject(new InternetAddress(anAddress));
                        } catch (AddressException e) {
                            _logger.warn("Could not create InternetAddress for "+anAddress);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new array on each call by walking _techs in insertion order. For example, with tech
     * A using HTML and tech B not, HTML_ONLY with TECH_ADDRESS yields [A's internetAddress()],
     * while PLAIN_TEXT_ONLY with TECH_OBJECT yields [B]. A techType outside the three constants
     * gives an empty array.
     */
    private NSMutableArray _techs(int techType, int listType) {
        NSMutableArray techsFilteredByType = new NSMutableArray();

        Enumeration techEnum = _techs.objectEnumerator();
        Tech aTech;
        while (techEnum.hasMoreElements()) {
            aTech = (Tech)techEnum.nextElement();
            switch (techType) {
                case HelpdeskEmailRecipients.ALL :
                    _addTechToArrayGivenType(aTech, techsFilteredByType, listType);
                    break;
                case HelpdeskEmailRecipients.HTML_ONLY :
                    if (aTech.useHTMLEmailBoolean()) {
                        _addTechToArrayGivenType(aTech, techsFilteredByType, listType);
                    }
                    break;
                case HelpdeskEmailRecipients.PLAIN_TEXT_ONLY :
                    if (!aTech.useHTMLEmailBoolean()) {
                        _addTechToArrayGivenType(aTech, techsFilteredByType, listType);
                    }
            }
        }

        return techsFilteredByType;
    }

    /**
     * A listType outside the three constants adds nothing.
     */
    private void _addTechToArrayGivenType(Tech aTech, NSMutableArray array, int listType) {
        switch (listType) {
            case HelpdeskEmailRecipients.TECH_OBJECT :
                array.addObject(aTech);
                break;
            case HelpdeskEmailRecipients.TECH_ADDRESS :
                array.addObject(aTech.internetAddress());
                break;
            case HelpdeskEmailRecipients.TECH_SMS_ADDRESS :
                array.addObject(aTech.smsInternetAddress());
        }
    }

    public NSArray techs() {
        return _techs(HelpdeskEmailRecipients.ALL, HelpdeskEmailRecipients.TECH_OBJECT);
    }

    public NSArray techAddresses() {
        return _techs(HelpdeskEmailRecipients.ALL, HelpdeskEmailRecipients.TECH_ADDRESS);
    }
    
    public NSMutableArray htmlTechs() {
        return _techs(HelpdeskEmailRecipients.HTML_ONLY, HelpdeskEmailRecipients.TECH_OBJECT);
    }

    public NSArray htmlTechAddresses() {
        return _techs(HelpdeskEmailRecipients.HTML_ONLY, HelpdeskEmailRecipients.TECH_ADDRESS);
    }

    public NSMutableArray plainTextTechs() {
        return _techs(HelpdeskEmailRecipients.PLAIN_TEXT_ONLY, HelpdeskEmailRecipients.TECH_OBJECT);
    }

    public NSArray plainTextTechAddresses() {
        return _techs(HelpdeskEmailRecipients.PLAIN_TEXT_ONLY, HelpdeskEmailRecipients.TECH_ADDRESS);
    }

    public NSArray techSmsAddresses() {
        return _techs(HelpdeskEmailRecipients.ALL, HelpdeskEmailRecipients.TECH_SMS_ADDRESS);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public NSArray clients() {
        return _clients;
    }

    public NSArray clientAddresses() {
        NSMutableArray clientAddresses = new NSMutableArray();
        Enumeration clientEnum = _clients.objectEnumerator();
        Client aClient;

        while (clientEnum.hasMoreElements()) {
            aClient = (Client)clientEnum.nextElement();
            clientAddresses.addObject(aClient.internetAddress());
        }

        return clientAddresses;
    }

    /**
     * Also the internal list; it holds InternetAddress objects built from the unmatched strings.
     */
    public NSArray unrecognizedAddresses() {
        return _unrecognizedAddresses;
    }

    /**
     * The order is tech addresses, then client addresses, then unrecognized ones; an address
     * reached through more than one list is not merged.
     */
    public NSArray allAddresses() {
        NSMutableArray allAddresses = techAddresses().mutableClone();
        allAddresses.addObjectsFromArray(clientAddresses());
        allAddresses.addObjectsFromArray(unrecognizedAddresses());
        return allAddresses;
    }

}
