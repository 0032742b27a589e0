package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.ThreadTimer;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.IOException;
import java.util.Enumeration;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class HelpDeskLdapSynchronizer {
    protected static Logger _logger = LoggerUtils.getLogger(HelpDeskLdapSynchronizer.class);

    /**
     * Thrown only for a single bad record; the sync loop catches it and moves on.
     */
    public static class LdapSynchronizerException extends Exception {
        public LdapSynchronizerException(String msg) {
            super(msg);
        }
    }

    /**
     * Can be used to verify that the given password can be used to login the client whose 
     * relative distinguished name is given.
     * @param rdn The RDN. Must be the actual authentication attribute
     * @param password The password.
     * @param lc The LdapConnection to authenticate against.
     * @return True if the password is good, false otherwise. Returns false if the 
     * LDAP client could not authenticate the principal.
     */
    public static boolean isValidLdapPassword(String rdn, String password, LdapConnection lc) {
        boolean isValidPassword = false;

        // A null connection yields false rather than an exception.
        if (lc == null) {
            _logger.error("INTERNAL ERROR: HelpDeskDBLoader::isValidLdapPassword() given a NULL LdapConnection object. Returning false.");
            return false;
        }

        String securityPrincipal = rdn;

        // if we are not using custom authentication, then we need to construct a DN
        // which involves appending the baseDN to the user's relative DN
        if (MDSUtils.isEmptyOrNullString(lc.authenticationAttribute())) {
            // Without a custom authentication attribute the principal must be a full DN. For
            // example, rdn "uid=jsmith" with base DN "dc=example,dc=com" gives
            // "uid=jsmith,dc=example,dc=com".
            securityPrincipal = new StringBuffer().append(securityPrincipal).append(",").append(lc.baseDN()).toString();
        }

        MDSLdapClient ldapClient = null;

        // An empty password would be accepted as an anonymous bind, so it never counts as valid.
        if (MDSUtils.isEmptyOrNullString(password)) {
            return false;
        }

        try {
            ldapClient = lc.ldapClientForPrincipalAndPassword(securityPrincipal, password,
                                                              lc.clientAuthType());
            // Success is judged only by the client being created without an exception; no further
            // check is made.
            isValidPassword = true;
        } catch (MDSLdapClient.MDSLdapException _e) {
            _logger.warn(new StringBuffer().append("Unable to authenticate '").append(securityPrincipal).append("': ").append(_e).toString());
        } finally {
            // The client is closed on every path; a failure to close is logged and does not change
            // the result.
            if (ldapClient != null) {
                try {
                    ldapClient.close();
                } catch (Exception _e2) {
                    _logger.error(new StringBuffer().append("Error while closing ldap connection: ").append(_e2).toString(), _e2);
                }
            }
        }

        return isValidPassword;
    }

    /**
     * Contacts the given LdapConnection, downloads all its records and then synchronizes
     * the LdapConnection's known "synchronizedClients" array with them.
     * @param lc The LdapConnection to synchronize.
     * @param ec EOEditingContext passed in by the caller.
     * @param status Receives progress status updates.
     * @param stopFlagWrapper Holds Boolean.TRUE once the caller wants the sync stopped.
     */
    public static void refreshClientListWithLdapConnection(LdapConnection lc,
                                                           EOEditingContext ec,
                                                           MDSProgressStatus status,
                                                           ObjectWrapper stopFlagWrapper)
        throws MDSLdapClient.MDSLdapSchemaException, MDSLdapClient.MDSLdapConnectionException, NamingException, IOException {

        // Records are downloaded before the dictionary is built, because building it can flag
        // duplicate clients as deleted. If the download fails, the exception leaves before any
        // client has been touched.
        NSArray ldapRecords = _downloadRecordsFromLdapConnection(lc, status);
        NSMutableDictionary connectionClientsDict;
        connectionClientsDict = _createClientDictionaryForLdapConnection(lc, status);
        _syncClientsWithLdapRecords(connectionClientsDict, ldapRecords, lc, status, stopFlagWrapper);
    }


    /* ---------------------------------------------------------------------------------------------- */
    /* ---------------------------------- private inner class --------------------------------------- */
    /* ---------------------------------------------------------------------------------------------- */
    private static class _SyncDescriptor {
        /**
         * clientAttribute is a Client key used with key-value coding; ldapAttribute is the LDAP
         * attribute it is compared with.
         */
        public String clientAttribute;
        public String ldapAttribute;

        public _SyncDescriptor(String clientAttribute,
                               String ldapAttribute) {
            this.clientAttribute = clientAttribute;
            this.ldapAttribute = ldapAttribute;
        }

        public String toString() {
            return new StringBuffer().append("Client attribute: '").append(this.clientAttribute).
                append("' LDAP attribute: '").append(this.ldapAttribute).append("'").toString();
        }
    }

    
    /* ---------------------------------------------------------------------------------------------- */
    /* ------------------------------------ private methods ----------------------------------------- */
    /* ---------------------------------------------------------------------------------------------- */

    /**
     * @return An _SyncDescriptor object which can be used to descriptively relate the Client
     * attribute that the LdapConnection is using to synchronize with some corresponding LDAP
     * attribute.
     * @throws RuntimeException In the case that an unrecognized syncKey is set in the LDAP
     * connection.
     */
    private static _SyncDescriptor _syncDescriptorForLdapConnection(LdapConnection lc) {
        _SyncDescriptor descriptor = null;
        
        // 1 syncs on rdn, 2 on userName, 3 on email. Any other value throws, and a null syncKey
        // fails on intValue() with a NullPointerException.
        switch (lc.syncKey().intValue()) {
            case LdapConnection.SYNC_AUTH_ATTR:
                descriptor = new _SyncDescriptor("rdn", lc.actualAuthenticationAttribute());
                break;
            case LdapConnection.SYNC_USER_NAME:
                descriptor = new _SyncDescriptor("userName", lc.loginAttribute());
                break;
            case LdapConnection.SYNC_EMAIL:
                descriptor = new _SyncDescriptor("email", lc.emailAttribute());
                break;
            default:
                throw new RuntimeException(new StringBuffer().append("INTERNAL ERROR: Unrecognized syncKey: ").
                                           append(lc.syncKey()).toString());
        }

        return descriptor;
    }

    /**
     * Fetches all the LDAP records associated with the LdapConnection, after verifying that
     * the LdapConnection provides the attributes required for the fetch. The retrieval is
     * aborted once the connection's timeout expires.
     */
    private static NSArray _downloadRecordsFromLdapConnection(LdapConnection lc,
                                                              MDSProgressStatus status)
        throws MDSLdapClient.MDSLdapSchemaException, MDSLdapClient.MDSLdapConnectionException {
        NSArray ldapRecords = null;
            
        // Checked before any connection is opened, so a misconfigured connection fails without
        // contacting the server.
        lc.verifyRequiredAttributesProvided();

        _logger.info("Getting ldap objects...");

        lc.subscriber().preference();

        MDSLdapClient ldapClient = null;
        try {
            status.setStatus("Opening connection...");
            ldapClient = lc.ldapClient();

            status.setStatus("Retrieving LDAP records...");
            _logger.info("Opened connection; retrieving LDAP records...");
            
            try {
                // Anonymous classes can capture only final locals, hence these copies.
                final LdapConnection _lc = lc;
                final MDSLdapClient _ldapClient = ldapClient;
                // timeoutSeconds is converted to milliseconds, e.g. 30 becomes 30000.
                ThreadTimer timer =
                    new ThreadTimer(_lc.timeoutSeconds().intValue() * 1000,
                                    new ThreadTimer.Timeable() {
                                            public void executeUntilTimeout() throws Throwable {
                                                Object obj = _ldapClient.retrieveRecordsForSchemaName(_lc.schemaName(),
                                                                                                      _lc.attributesToRetrieve());

                                                // The timer returns a result only through a thrown
                                                // exception. The fetched records therefore leave
                                                // inside ObjectReturnException and are unpacked by
                                                // the matching catch below. If this call returned
                                                // normally instead, ldapRecords would stay null.
                                                throw new ThreadTimer.ObjectReturnException(obj);
                                            }
                                        });

                timer.execute();
            } catch (ThreadTimer.TimeExpiredException _te) {
                String msg = "Timed out while trying to retrieve LDAP records.";
                _logger.warn(msg);
                throw new MDSLdapClient.MDSLdapConnectionException(msg);
            } catch (ThreadTimer.ObjectReturnException _ore) {
                ldapRecords = (NSArray)_ore.object();
            } catch (Throwable _e) {
                String msg = new StringBuffer().append("Encountered error while attempting to retrieve LDAP records: ").
                    append(MDSUtils.beautifiedMessageForThrowable(_e)).toString();
                _logger.warn(msg, _e);
                throw new MDSLdapClient.MDSLdapConnectionException(msg);
            }
        } finally {
            if (ldapClient != null) {
                ldapClient.close();
            }
        }

        // E.g. "42 records retrieved."
        status.setStatus(new StringBuffer().append("").append(ldapRecords.count()).append(" records retrieved.").toString());
        _logger.info(new StringBuffer().append("Retrieved ").append(ldapRecords.count()).append(" LDAP client records.").toString());

        return ldapRecords;
    }

    /**
     * Keeps objects whose deleted flag is 0 or unset; a null flag counts as not deleted.
     */
    private static NSArray _undeletedObjects(NSArray objects) {
        objects = EOQualifier.filteredArrayWithQualifier(objects,
                                                         EOQualifier.
                                                         qualifierWithQualifierFormat("((deleted=0) or (deleted=nil))",
                                                                                      null));
        return objects;
    }

    /**
     * A null array counts as zero.
     */
    private static int _undeletedCount(NSArray objects) {
        int count = 0;

        if (objects != null) {
            count = _undeletedObjects(objects).count();
        }

        return count;
    }

    private static boolean _clientHasMoreUndeletedTicketsThanClient(Client clientA,
                                                                    Client clientB) {
        // Strict comparison: equal counts return false.
        return _undeletedCount(clientA.jobticketsClient()) > _undeletedCount(clientB.
                                                                             jobticketsClient());
    }


    /**
     * Creates a dictionary of the LdapConnection's known "synchronizedClients". The
     * dictionary keys are the values of the Client attribute the LdapConnection
     * synchronizes on, as per the sync key. The objects of the dictionary are the
     * Client objects that the given LdapConnection knows about.
     * NOTE: If several clients share the same key, a deleted client is replaced by the
     * later one; otherwise the client with the most tickets takes precedence for the
     * dictionary key, and the one it replaces is marked as deleted.
     */
    private static NSMutableDictionary _createClientDictionaryForLdapConnection(LdapConnection lc,
                                                                                MDSProgressStatus status) {
        NSMutableDictionary dict = new NSMutableDictionary();

        status.setStatus("Caching existing client records of the connection...");

        // Resolved before any client is examined, so an unknown syncKey throws before anything is
        // changed.
        _SyncDescriptor syncDescriptor = _syncDescriptorForLdapConnection(lc);
        NSArray clients = lc.synchronizedClients();

        for (Enumeration enumeration = clients.objectEnumerator();
             enumeration.hasMoreElements();) {
            Client aClient = (Client)enumeration.nextElement();
            
            // Clients with no value for the sync attribute never enter the dictionary, so the sync
            // never deletes them.
            Object key = aClient.valueForKey(syncDescriptor.clientAttribute);

            if (key != null) {
                Client conflictingClient = (Client)dict.objectForKey(key);
                
                if (conflictingClient != null) {
                    // A deleted entry always yields to the later client, even one that is itself
                    // deleted; the replaced client keeps its flag.
                    if (conflictingClient.isDeleted()) {
                        dict.setObjectForKey(aClient, key);
                    } else {
                        // Ties keep the earlier client. The later one is then left out of the
                        // dictionary unchanged, so this sync never deletes it.
                        if (_clientHasMoreUndeletedTicketsThanClient(aClient,
                                                                     conflictingClient)) {
                            dict.setObjectForKey(aClient, key);
                            // Only flagged here; the change is written by a later save in this
                            // sync.
                            conflictingClient.setDeleted(new Integer(1));
                        }
                    }
                } else {
                    dict.setObjectForKey(aClient, key);
                }
            }
        }

        return dict;
    }

    /**
     * Adds a new client to the context and sets its base DN, subscriber, 
     * and LDAP connection. NOTE: On return, you must save the EOEditingContext
     * in order to persist the data.
     */
    private static Client _createAndInsertEmptyClientForLdapConnection(LdapConnection lc) {
        // The client joins the connection's editing context, the one saved at the end of the sync;
        // nothing is saved here.
        Client client = new Client();
        
        client.setBaseDN(lc.normalizedBaseDN());

        client.setSubscriber(lc.subscriber());
        client.setLdapConnection(lc);

        lc.editingContext().insertObject(client);
        
        return client;
    }

    /** 
     * Validates that the given LDAP record is OK to be synched with as per the specified
     * LdapConnection.
     * <br/>Throws an LdapSynchronizerException if the record is no good.
     */
    private static void _verifyLdapRecordIsValid(NSDictionary aLdapRecord,
                                                 LdapConnection lc)
        throws LdapSynchronizerException {

        _SyncDescriptor syncDescriptor = _syncDescriptorForLdapConnection(lc);

        /* Make sure the record has an authentication key or we can't use it */
        String authAttr = (String)aLdapRecord.objectForKey(lc.actualAuthenticationAttribute());
        if (MDSUtils.isEmptyOrNullString(authAttr)) {
            throw new LdapSynchronizerException(new StringBuffer().
                                                append("LDAP record has no value for authentication attribute '").
                                                append(lc.actualAuthenticationAttribute()).append("' (").
                                                append(aLdapRecord).append(")").toString());
        }
        
        /* Make sure the record has a synchronization key or we can't use it */
        String syncValue = (String)aLdapRecord.objectForKey(syncDescriptor.ldapAttribute);
        // Required because this value keys the dictionary and the database search.
        if (MDSUtils.isEmptyOrNullString(syncValue)) {
            throw new LdapSynchronizerException(new StringBuffer().
                                                append("Encountered LDAP record with no value for sync attribute '").
                                                append(syncDescriptor.ldapAttribute).append("' (").
                                                append(aLdapRecord).append(")").toString());
        }
    }

    /**
     * This method is the core functionality of syncing the LDAP "Objects" to Client database
     * objects.
     * @param clientDictionary Maps sync values to the known Client objects of the connection.
     * Records that came up in the LDAP search but which are not found in the dictionary
     * will be looked up in the database or added as Clients. Any dictionary record whose
     * value is not a marker equal to Boolean.TRUE will be marked for deletion.
     * @param ldapRecords Is the list of LDAP records to insert/update to the DB.
     * @param lc The LDAP connection from which the ldapRecords were taken.
     * @param status Receives progress updates.
     */
    private static void _syncClientsWithLdapRecords(NSMutableDictionary clientDictionary,
                                                    NSArray ldapRecords,
                                                    LdapConnection lc,
                                                    MDSProgressStatus status,
                                                    ObjectWrapper stopFlagWrapper) {
        Boolean FOUND_IN_LDAP_MARKER = Boolean.TRUE;

        status.setStatus("Synchronizing clients with LDAP records...");
        // Progress runs from 0 to count-1, because the current count is reported before each
        // record is handled.
        status.setStatusStopCount(ldapRecords.count());

        boolean isNewClient;

        _SyncDescriptor syncDescriptor = _syncDescriptorForLdapConnection(lc);

        String syncValue;
        Client dbClient;
        Client matchingClient;

        int count = 0;
        
        for (Enumeration enumeration = ldapRecords.objectEnumerator(); 
             enumeration.hasMoreElements();) {

            status.setStatusCurrentCount(count++);
            // A stopped sync saves the records handled so far and deletes no client, since the
            // records not yet read might hold it.
            if (Boolean.TRUE.equals(stopFlagWrapper.object())) {
                lc.editingContext().saveChanges();
                status.setStatus("Stopped.");
                return;
            }

            NSDictionary aLdapRecord = (NSDictionary)enumeration.nextElement();
            
            /* Make sure the LDAP Record has everything it needs for our purposes */
            try {
                _verifyLdapRecordIsValid(aLdapRecord, lc);
            } catch (LdapSynchronizerException _lse) {
                _logger.warn(new StringBuffer().append(_lse).append(" Skipping record...").toString());
                // A record lacking the authentication or sync value is skipped. Its client, if one
                // is in the dictionary, keeps its Client entry and is therefore marked deleted at
                // the end.
                continue;
            }
            
            /* Find out which Client from the database, if any, this record matches with */
            syncValue = (String)aLdapRecord.objectForKey(syncDescriptor.ldapAttribute);
            // This lookup uses the LDAP value exactly as given, while the database search below
            // ignores case.
            Object matchingObject = clientDictionary.objectForKey(syncValue);

            if (FOUND_IN_LDAP_MARKER.equals(matchingObject)) {
                /* If we have already handled this particular record, don't do anything */
                _logger.warn(new StringBuffer().append("Duplicate LDAP record found for sync value ").
                             append(syncDescriptor.ldapAttribute).append(" = '").append(syncValue).append(": (").
                             append(aLdapRecord).append("). Skiping...").toString());
                continue;
            }

            isNewClient = false;

            matchingClient = (Client)matchingObject;

            // A deleted entry is treated like a missing one: an undeleted client found in the
            // database is preferred over reviving the deleted one.
            if ((matchingClient == null) || matchingClient.isDeleted()) {
                /* If we don't already know about this client, check in database */
                dbClient = _searchDatabaseForUndeletedClientMatchingSyncValue(lc.editingContext(),
                                                                              syncDescriptor,
                                                                              syncValue);

                if (dbClient != null) {
                    /* An undeleted client in the database matches the record, so use it */
                    _logger.info(new StringBuffer().append("Found matching client in database: ").
                                 append(syncDescriptor.clientAttribute).append(" = '").
                                 append(syncValue).append("'").toString());
                    // The database match is used instead of the dictionary entry. A deleted client
                    // held there stays deleted, since the marker below overwrites its entry.
                    matchingClient = dbClient;
                } else if (matchingClient != null) {
                    /* The client was deleted from the LDAP connection earlier, so we'll
                       undelete it here */
                    _logger.info(new StringBuffer().append("Found client previously deleted from this LDAP connection: ").
                                 append(syncDescriptor.clientAttribute).append(" = '").
                                 append(syncValue).append("'").toString());
                } else {
                    /* This client is not in our database, so a new record will be made
                       for this LDAP connection */
                    String authAttr = (String)aLdapRecord.objectForKey(lc.actualAuthenticationAttribute());
                    _logger.info(new StringBuffer().append("Adding client (").
                                 append(lc.actualAuthenticationAttribute()).append("='").
                                 append(authAttr).append("') to database . . .").toString());
                    // The new client holds only base DN, subscriber and connection until the
                    // attribute copy below fills it.
                    matchingClient = _createAndInsertEmptyClientForLdapConnection(lc); 
                    isNewClient = true;
                }
            } 
            
            // This also clears the deleted flag, which revives a previously deleted client taken
            // from the dictionary.
            _setClientAttributesFromLdapEntry(matchingClient, aLdapRecord, lc);
            
            /* Don't delete this one -- we came across it in our synch'ing */
            clientDictionary.setObjectForKey(FOUND_IN_LDAP_MARKER, syncValue);

            if (isNewClient) {
                // Sent only after the attributes are copied, so the message has the client's
                // address and name.
                _sendNewAccountEmailIfEnabled(matchingClient, lc);
            }
        }

        status.setStatus("Removing clients no longer included in the directory...");

        // Runs after the loop so every record has had the chance to mark its entry first.
        _deleteUnmarkedClients(lc.editingContext(), clientDictionary);

        status.setStatus("Saving changes...");
        // Set before saving so the sync date is written in the same save.
        lc.setLastSyncDate(new NSTimestamp());
        lc.editingContext().saveChanges();
        // Discards cached object state after the save, so later use refetches from the database.
        lc.editingContext().invalidateAllObjects();

        status.setStatus("Done.");
    }


    /**
     * Picks the client with the most undeleted job tickets.
     * @param clients An array of Clients.
     * @return The client with the most job tickets, or null if the array is null or empty.
     */
    private static Client _mostActiveClient(NSArray clients) {
        Client mostActiveClient = null;
        
        if ((clients != null) && (clients.count() > 0)) {
            // Starts from the first client. The loop compares it with itself harmlessly, and since
            // a strictly greater count is required, ties keep the earliest.
            mostActiveClient = (Client)clients.objectAtIndex(0);
            
            if (clients.count() > 1) {
                for (Enumeration enumeration = clients.objectEnumerator(); enumeration.hasMoreElements();) {
                    Client aClient = (Client)enumeration.nextElement();
                    
                    if (_clientHasMoreUndeletedTicketsThanClient(aClient, mostActiveClient)) {
                        mostActiveClient = aClient;
                    }
                }
            }
        }

        return mostActiveClient;
    }

    /**
     * Used by _syncClientsWithLdapRecords() above to see if there are any clients
     * in the DB that match the given sync value. This method is used since it's possible that 
     * the DB has records for a person before the LDAP server does, e.g. someone who has 
     * submitted a ticket and hasn't been added to the directory yet.
     * @param ec The EOEditingContext that will be used in the fetch.
     * @param syncDescriptor Describes the client attribute through which we will synchronize.
     * @param syncValue The value of the client attribute to use in the search.
     * @return The most active undeleted Client matching the sync value, or null if none does.
     */
    private static Client _searchDatabaseForUndeletedClientMatchingSyncValue(EOEditingContext ec,
                                                                             _SyncDescriptor syncDescriptor,
                                                                             String syncValue) {
        // Only undeleted clients are matched, compared case-insensitively. The search is not
        // limited to this connection, so a client created outside the directory can be adopted;
        // the attribute copy later assigns it this connection and subscriber.
        EOQualifier fetchQual = EOQualifier.qualifierWithQualifierFormat(new StringBuffer().
                                                                         append("(((deleted=0) or (deleted=nil)) and (").
                                                                         append(syncDescriptor.clientAttribute).
                                                                         append(" caseInsensitiveLike %@))").toString(),
                                                                         new NSArray(syncValue));
        EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQual, null);

        NSArray matchingClients = ec.objectsWithFetchSpecification(fetchSpec);
        
        return _mostActiveClient(matchingClients);
    }
    

    /**
     * Marks as deleted any and all clients remaining in the given dictionary, i.e.
     * those whose entry was not replaced by the found-in-LDAP marker.
     */
    private static void _deleteUnmarkedClients(EOEditingContext ec,
                                                NSDictionary clientDictionary) {
        Client aRemovedClient;

        for (Enumeration enumeration = clientDictionary.allKeys().objectEnumerator();
             enumeration.hasMoreElements();) {
            Object dictValue = clientDictionary.valueForKey((String)enumeration.nextElement());

            
            // Entries overwritten by the marker are Boolean and are skipped, so only clients not
            // seen in this sync remain.
            if ((dictValue != null) && (dictValue instanceof Client)) { 
                aRemovedClient = (Client)dictValue;

                // Flagged only; the client stays in the database and is persisted by the save that
                // ends the sync.
                aRemovedClient.setDeleted(new Integer(1));
                
                _logger.info(new StringBuffer().append("Deleting client no longer in LDAP Connection: ").
                             append(aRemovedClient.fullName()).append(" (Email: ").
                             append(aRemovedClient.email()).append(" Username: ").
                             append(aRemovedClient.userName()).append(")").toString());
            }
        }
    }

    private static void _sendNewAccountEmailIfEnabled(Client client, LdapConnection lc) {
        // In test mode no mail goes out, but the client is still created.
        if (!AppProperties.isTestMode()) {
            try {
                EmailMessages.sendNewClientMessageIfEnabled(lc.subscriber().preference(),
                                                            client,
                                                            client.translationDictionaryFromLastLogin());
            } catch (Exception e) {
                _logger.error(new StringBuffer().append("Created new client account for ").
                              append(client.email()).
                              append(" but could not send an email due to the following error:").toString(),
                              e);
            }
        } else {
            _logger.debug(new StringBuffer().append("Running in test mode; no account-creation e-mail will be sent to ").
                          append(client.email()).append(".").toString());
        }
    }

    /**
     * If ignoreBlankValuesBoolean() is set as yes for the given LdapConnection and
     * the value is blank, this method does nothing and returns. Otherwise, the value
     * is set for the given key in the given client.
     */
    private static void _setClientValueForKey(Client client,
                                              Object value,
                                              String key,
                                              LdapConnection lc) {
        // Only null and empty strings count as blank. With ignoring off, they overwrite the stored
        // value.
        if (lc.ignoreBlankValuesBoolean() && (value == null || (value instanceof String && MDSUtils.isEmptyOrNullString((String)value)))) {
            return;
        }

        try {
            client.takeValueForKey(value, key);
        } catch (NSKeyValueCoding.UnknownKeyException _uke) {
            String msg = new StringBuffer().append("INTERNAL ERROR: Could not set Client attribute '").
                append(key).append("': ").append(_uke).toString();
            _logger.error(msg, _uke);
            throw new RuntimeException(msg);
        } 
    }


    
    /**
     * Sets the attributes of a particular Client object, given a dictionary of 
     * attributes from the LDAP server.
     * @param client The client whose attributes will be set.
     * @param aLdapEntry An NSDictionary whose keys are all Strings, and whose values 
     * are Strings.
     * @param lc The LdapConnection that was used to retrieve the aLdapEntry. We need to 
     * know this as we may need to use custom attributes or other custom parameters in 
     * synching the values of particular Client fields. 
     */
    private static void _setClientAttributesFromLdapEntry(Client client,
                                                          NSDictionary aLdapEntry,
                                                          LdapConnection lc) {

        /* Set the basic synchronization fields. */
        client.setSubscriber(lc.subscriber());
        // Set on every sync, so a matched client is always undeleted and attached to this
        // connection and subscriber.
        client.setDeleted(new Integer(0));
        client.setLdapConnection(lc);

        /* Fill in values from the LDAP record */
        _setClientAttributeWithLdapAttribute(client, "rdn", aLdapEntry,
                                             lc.actualAuthenticationAttribute(), lc);
        _setClientAttributeWithLdapAttribute(client, "email", aLdapEntry, lc.emailAttribute(), lc);
        
        // Unmapped phone fields are cleared or left alone according to the connection's clearing
        // setting.
        _setClientAttributesOrClearIfUnmapped(client,
                                              new String[] { "phone", "phone2" },
                                              aLdapEntry, lc);
        
        /* Handle setting the name, depending on the type of ldap connection we are using */
        if (lc.useFullNameAttributeBoolean()) {
            // Only the full-name attribute is read here. The parsed first and last names are cut
            // to the model's column width before being set.
            MDSUtils.NameParser np = new MDSUtils.NameParser((String)aLdapEntry.objectForKey(lc.fullNameAttribute()));
            
            _setClientValueForKey(client,
                                  MDSDatabaseUtils.stringCutToModelWidth(client, "firstName",
                                                                         np.firstName(), "dbwhd"),
                                  "firstName", lc);
            _setClientValueForKey(client,
                                  MDSDatabaseUtils.stringCutToModelWidth(client, "lastName",
                                                                         np.lastName(), "dbwhd"),
                                  "lastName", lc);
        } else {
            _setClientAttributeWithLdapAttribute(client, "firstName", aLdapEntry, lc.firstNameAttribute(), lc);
            _setClientAttributeWithLdapAttribute(client, "lastName", aLdapEntry, lc.lastNameAttribute(), lc);
        }

        /* Set the username -- if we are using an active directory, the username 
           is called sAMAccountName and is retrieved completely differently */
        _setClientUserNameFromLdapRecord(client, aLdapEntry, lc);
        
        /* Set extra values that might warrant special handling */
        _setClientLocationFromLdapRecord(client, aLdapEntry, lc);
        // Must run after the location is set, because the room is looked up within
        // client.location() and is cleared when there is none.
        _setClientRoomFromLdapRecord(client, aLdapEntry, lc);
        _setClientDepartmentFromLdapRecord(client, aLdapEntry, lc);
        _setClientCustomFieldsFromLdapRecord(client, aLdapEntry, lc);
    }

    private static void _setClientAttributeWithLdapAttribute(Client client,
                                                             String clientAttr,
                                                             NSDictionary ldapEntry,
                                                             String ldapAttr,
                                                             LdapConnection lc) {
        Object clientValue = client.valueForKey(clientAttr); 

        // Written only when the stored value is null or differs from the LDAP value; the
        // comparison uses the uncut LDAP value.
        if ((clientValue == null) || !clientValue.equals(ldapEntry.objectForKey(ldapAttr))) {
            String ldapAttrValue = (String)ldapEntry.objectForKey(ldapAttr);
            String resizedValue = MDSDatabaseUtils.stringCutToModelWidth(client, clientAttr, ldapAttrValue, "dbwhd");
            _setClientValueForKey(client, resizedValue, clientAttr, lc);
        } 
    }
    
    /**
     * Synchronizes the given set of Client attributes with their values in the aLdapEntry
     * LDAP record. The names of the attributes in the LDAP record will be looked up
     * by appending "Attribute" to each of the Client attributes, e.g. for "phone", we will
     * look up LdapConnection.phoneAttribute() and retrieve the LDAP attribute name. If none
     * is set and the connection clears unmapped attributes, the Client attribute is cleared.
     * @param client The client whose attributes will be set.
     * @param attributes The Client attributes to synchronize.
     * @param aLdapEntry An NSDictionary whose keys are all Strings, and whose values 
     * are Strings.
     * @param lc The LdapConnection that was used to retrieve the aLdapEntry. We need to 
     * know this as we may need to use custom attributes or other custom parameters in 
     * synching the values of particular Client fields. 
     */
    private static void _setClientAttributesOrClearIfUnmapped(Client client,
                                                              String[] attributes, 
                                                              NSDictionary aLdapEntry,
                                                              LdapConnection lc) {
        String lcAttributeValue;
        for (int i = 0; i < attributes.length; i++) {
            // E.g. "phone" becomes "phoneAttribute", which is read from the connection by
            // key-value coding.
            String lcAttribute = new StringBuffer().append(attributes[i]).append("Attribute").toString();
            lcAttributeValue = (String)lc.valueForKey(lcAttribute);
            if (!MDSUtils.isEmptyOrNullString(lcAttributeValue)) {
                _setClientAttributeWithLdapAttribute(client, attributes[i],
                                                     aLdapEntry, lcAttributeValue, lc);
            } else if (lc.clearUnmappedAttributesBoolean()) {
                // Clears to an empty string directly, bypassing the blank-value setting.
                client.takeValueForKey("", attributes[i]);
            }
        }
    }


    private static void _setClientUserNameFromLdapRecord(Client client, NSDictionary aLdapEntry,
                                                         LdapConnection lc) {
        // Active Directory without a custom schema always reads sAMAccountName and ignores the
        // login attribute mapping.
        if (lc.isActiveDirectoryBoolean() && !lc.isCustomSchema()) {
            String userName = (String)aLdapEntry.objectForKey("sAMAccountName");
            
            if (MDSUtils.isEmptyOrNullString(userName)) {
                // Falls back to the account part of the mail attribute when sAMAccountName is
                // missing or empty.
                userName = MDSUtils.emailUserName((String)aLdapEntry.objectForKey("mail"));
                _logger.warn(new StringBuffer().append("Could not get sAMAccountName attribute for client '").
                             append(client.lastFirst()).append("'.").
                             append(" Using account part of e-mail address instead: ").
                             append(userName).toString());
            }
            
            // Set directly, so neither the blank-value setting nor the column-width cut applies.
            client.setUserName(userName);
        } else {
            _setClientAttributeWithLdapAttribute(client, "userName", aLdapEntry, lc.loginAttribute(), lc);
        }
    }

    /**
     * Sets the locationName and Location attributes of the given client based on its value
     * in the given aLdapEntry LDAP record, if the given LdapConnection has a locationAttribute.
     * If the location name is empty, the Location is set to null. If the location name could not
     * be found among the subscriber's known locations, then either a new Location will be created
     * for the subscriber, or, the Location will be set to null.
     * If the LdapConnection has no locationAttribute and clears unmapped attributes, the
     * location is cleared.
     * @param client The client whose location will be set.
     * @param aLdapEntry An NSDictionary whose keys are all Strings, and whose values 
     * are Strings.
     * @param lc The LdapConnection that was used to retrieve the aLdapEntry. We need to 
     * know this as we may need to use custom attributes or other custom parameters in 
     * synching the values of particular Client fields. 
     */
    private static void _setClientLocationFromLdapRecord(Client client,
                                                         NSDictionary aLdapEntry,
                                                         LdapConnection lc) {
        EOEditingContext ec = lc.editingContext();
        
        if (!MDSUtils.isEmptyOrNullString(lc.locationAttribute())) {
            
            // Returning here leaves both locationName and Location as they were.
            if (lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)aLdapEntry.objectForKey(lc.locationAttribute()))) {
                return;
            } else {
                _setClientAttributeWithLdapAttribute(client, "locationName", aLdapEntry, lc.locationAttribute(), lc);
                
                if (MDSUtils.isEmptyOrNullString(client.locationName())) {
                    client.setLocation(null);
                } else {
                    Location loc = null;
                    
                    NSMutableDictionary locationDict = new NSMutableDictionary();
                    locationDict.setObjectForKey(client.locationName(), "locationName");
                    // The lookup is scoped to the subscriber; when several locations match, the
                    // first is used.
                    locationDict.setObjectForKey(lc.subscriberId(), "subscriberId");
                    
                    try {
                        NSArray locs = MDSDatabaseUtils.
                            objectsWithFetchSpecificationAndBindings(ec, "Location", 
                                                                     "Locations",
                                                                     locationDict);
                        if (locs.count() > 0) {
                            loc = (Location)locs.objectAtIndex(0);
                        } else if (lc.syncLocationsBoolean()) {
                            /* We couldn't find the location and are commanded to add a new
                               one to our list. */
                            _logger.warn(new StringBuffer().append("While syncing LDAP, could not find Location object for location '").
                                         append(client.locationName()).append("'. Adding...").toString());
                            loc = new Location();
                            ec.insertObject(loc);
                            loc.setLocationName(client.locationName());
                            loc.setSubscriberId(lc.subscriberId());
                            loc.setDeleted(new Integer(0));
                            // saveChanges commits everything pending in the editing context, not
                            // just the new Location. Clients already updated earlier in this sync,
                            // and duplicates flagged deleted while the dictionary was built, are
                            // written here too, before the final save.
                            ec.saveChanges();
                        } else {
                            _logger.warn(new StringBuffer().append("While syncing LDAP, could not find Location object for location '").
                                         append(client.locationName()).append("'.").toString());
                        }
                    } catch (Exception _e) {
                        _logger.error(new StringBuffer().append("ERROR occurred while fetching location '").
                                      append(client.locationName()).append("': ").append(_e).toString(),
                                      _e);
                    }
                    client.setLocation(loc);
                }
            }
        } else if (lc.clearUnmappedAttributesBoolean()) {
            // Location name and Location are cleared together so they never disagree.
            client.setLocationName("");
            client.setLocation(null);
        }
    }

    /**
     * Sets the roomName and Room attributes of the given client based on its value
     * in the given aLdapEntry LDAP record, if the given LdapConnection has a roomAttribute 
     * and the preference associated with the LdapConnection uses rooms.
     * If the room name is empty or the client has no location, the Room is set to null.
     * If the room name could not be found among the location's known rooms, then either a
     * new Room will be created for the subscriber, or the Room will be set to null.
     * Otherwise, if the LdapConnection clears unmapped attributes, the room is cleared.
     * @param client The client whose room will be set.
     * @param aLdapEntry An NSDictionary whose keys are all Strings, and whose values 
     * are Strings.
     * @param lc The LdapConnection that was used to retrieve the aLdapEntry. We need to 
     * know this as we may need to use custom attributes or other custom parameters in 
     * synching the values of particular Client fields. 
     */
    private static void _setClientRoomFromLdapRecord(Client client,
                                                     NSDictionary aLdapEntry,
                                                     LdapConnection lc) {
        Preference aPreference = lc.preference();
        EOEditingContext ec = lc.editingContext();

        
        if (!MDSUtils.isEmptyOrNullString(lc.roomAttribute()) && aPreference.useRoomsBoolean()) {
            if (lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)aLdapEntry.objectForKey(lc.roomAttribute()))) {
                return;
            } else {
                _setClientAttributeWithLdapAttribute(client, "roomName", aLdapEntry, lc.roomAttribute(), lc);

                if (MDSUtils.isEmptyOrNullString(client.roomName())) {
                    client.setRoom(null);
                } else if (client.location() == null) {
                    client.setRoom(null);
                } else {
                    Room room = null;

                    NSMutableDictionary roomDict = new NSMutableDictionary();

                    // Rooms are looked up within the client's location rather than across the
                    // subscriber.
                    roomDict.setObjectForKey(client.location(), "location");
                    roomDict.setObjectForKey(client.roomName(), "roomName");

                    try {
                        NSArray rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Room", "Rooms", roomDict);

                        if (rooms.count() > 0) {
                            room = (Room)rooms.objectAtIndex(0);
                        } else if (lc.syncRoomsBoolean()) {
                            _logger.warn(new StringBuffer().append("While syncing LDAP, could not find Room object for room '").
                                         append(client.roomName()).append("' in location '").append(client.locationName()).
                                         append("'. Adding...").toString());
                            room = new Room();
                            ec.insertObject(room);

                            room.setRoomName(client.roomName());
                            room.setSubscriberId(lc.subscriberId());
                            room.setLocation(client.location());
                            room.setDeleted(new Integer(0));
                            // As in the Location case, this saves every pending change in the
                            // editing context, not only the new Room.
                            ec.saveChanges();
                        } else {
                            _logger.warn(new StringBuffer().append("While syncing LDAP, could not find Room object for room '").
                                         append(client.roomName()).append("' in location '").append(client.locationName()).
                                         append("'.").toString());
                        }
                    } catch (Exception _re) {
                        _logger.error(new StringBuffer().
                                      append("Error occured while syncing room '").
                                      append(client.roomName()).append("': ").append(_re).toString(), _re);
                    }

                    client.setRoom(room);
                }
            }
        } else if (lc.clearUnmappedAttributesBoolean()) {
            // Reached both when no room attribute is mapped and when the preference does not use
            // rooms. With clearing enabled, rooms are emptied even on connections that do map one.
            client.setRoomName("");
            client.setRoom(null);
        }
    }
    
    /**
     * Sets the departmentName and Department attributes of the given client based on its value
     * in the given aLdapEntry LDAP record, if the given LdapConnection has a departmentAttribute 
     * and the subscriber's preference uses departments.
     * If the department name is empty, the Department is set to null. If the department name could
     * not be found among the subscriber's known departments, then either a new Department will be
     * created for the subscriber, or, the Department will be set to null.
     * Otherwise, if the LdapConnection clears unmapped attributes, the department is cleared.
     * @param client The client whose departmentName will be set.
     * @param aLdapEntry An NSDictionary whose keys are all Strings, and whose values 
     * are Strings.
     * @param lc The LdapConnection that was used to retrieve the aLdapEntry. We need to 
     * know this as we may need to use custom attributes or other custom parameters in 
     * synching the values of particular Client fields. 
     */
    private static void _setClientDepartmentFromLdapRecord(Client client,
                                                           NSDictionary aLdapEntry,
                                                           LdapConnection lc) {
        Preference aPreference = lc.subscriber().preference();
        EOEditingContext ec = lc.editingContext();

        if (!MDSUtils.isEmptyOrNullString(lc.departmentAttribute()) && aPreference.useDepartmentsBoolean()) {
            if (lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)aLdapEntry.objectForKey(lc.departmentAttribute()))) {
                return;
            } else {
                _setClientAttributeWithLdapAttribute(client, "departmentName", aLdapEntry, lc.departmentAttribute(), lc);

                // Logged at info level for every record that reaches this point.
                _logger.info(new StringBuffer().append("   Set department to '").append(client.departmentName()).append("'").toString());

                if (MDSUtils.isEmptyOrNullString(client.departmentName())) {
                    client.setDepartment(null);
                } else {
                    Department dept = null;

                    NSMutableDictionary deptDict = new NSMutableDictionary();
                    
                    deptDict.setObjectForKey(client.departmentName(), "name");
                    deptDict.setObjectForKey(lc.subscriberId(), "subscriberId");
                    
                    try {
                        NSArray depts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Department",
                                                                                                  "Departments",
                                                                                                  deptDict);
                        if (depts.count() > 0) {
                            dept = (Department)depts.objectAtIndex(0);
                        } else if (lc.syncDepartmentsBoolean()) {
                            /* We couldn't find the department and are commanded to add a new
                               one to our list. */
                            _logger.warn(new StringBuffer().
                                         append("While syncing LDAP, could not find Department object for department '").
                                         append(client.departmentName()).append("'. Adding...").toString());
                            dept = new Department();
                            ec.insertObject(dept);
                            dept.setName(client.departmentName());
                            dept.setSubscriberId(lc.subscriberId());
                            dept.setDeleted(new Integer(0));
                            // As in the Location case, this saves every pending change in the
                            // editing context, not only the new Department.
                            ec.saveChanges();
                        } else {
                            _logger.warn(new StringBuffer().
                                         append("While syncing LDAP, could not find Department object for department '").
                                         append(client.departmentName()).append("'.").toString());
                        }
                    } catch (Exception _re) {
                        _logger.error(new StringBuffer().
                                      append("Error occured while syncing department '").
                                      append(client.departmentName()).append("': ").append(_re).toString(), _re);
                                                        
                    }
                    
                    client.setDepartment(dept);
                }
            }
        } else if (lc.clearUnmappedAttributesBoolean()) {
            // Reached both when no department attribute is mapped and when the preference does not
            // use departments. With clearing enabled, departments are emptied even when one is
            // mapped.
            client.setDepartmentName("");
            client.setDepartment(null);
        }

    }

    private static void _setClientCustomFieldsFromLdapRecord(Client client, NSDictionary aLdapEntry,
                                                             LdapConnection lc) {
        NSDictionary customFieldMappings = lc.filteredCustomFieldAttributes();


        NSArray customFields = client.customFieldHandler().customFieldsPaddedHeavy();
        for (Enumeration enumeration = customFields.objectEnumerator();
             enumeration.hasMoreElements();) {
            CustomField field = (CustomField)enumeration.nextElement();
            // Mappings are keyed by the custom field definition's id as a string.
            String mapping = (String)customFieldMappings.objectForKey(field.definition().id().toString());
            
            if (!MDSUtils.isEmptyOrNullString(mapping)) {
                Object value = aLdapEntry.objectForKey(mapping);
                // A blank mapped value leaves the field unchanged.
                if (lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)value)) {
                    // blank values are ignored
                } else {
                    field.setValue(value);
                }
            } else if (lc.clearUnmappedAttributesBoolean()) {
                // Unmapped custom fields are cleared to null, unlike the empty strings used for
                // plain attributes.
                field.setValue(null);
            }
        }
    }
}
