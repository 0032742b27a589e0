package com.bravelin.util;

import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.AuthenticationNotSupportedException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <code>MDSLdapClient</code> is a class which abstracts LDAP access for
 * MDS tools.
 */
public class MDSLdapClient {

    ////////////////////////////////////////
    //  Class Level Constants and Methods //
    ////////////////////////////////////////

    protected static Logger _logger = LoggerUtils.getLogger(MDSLdapClient.class);

    /**
     * This is the default number of records which will be fetched at once
     * when using the <code>retrieveRecordsForSchemaName</code> method.
     */
    public static final int LDAP_PAGE_SIZE = 500;

    /**
     * Debug flag for the paging functionality of the
     * <code>retrieveRecordsForSchemaName</code> method; currently unused.
     */
    public static final boolean SHOW_PAGING_DEBUG_STATEMENTS = false;

    /**
     * For a given schema name, if an "ou_dn" key is included in the list
     * of attributes to be returned (see
     * <code>retrieveRecordsForSchemaName</code>) MDSLdapClient will
     * attempt to parse the dn of the record for the ou mapping.
     */
    public static final String OU_FROM_DN_ATTRIBUTE = "ou_dn";

    //////////////////////////////
    //  Member Level Variables  //
    //////////////////////////////

    private Hashtable _env;
    private String _userId;
    private String _password;
    private String _url;
    private LdapContext _ctx;
    private String _host;
    private int _port;
    private boolean _useSsl = false;
    private String _authType;

    /**
     * This variable contains the search filter to use when fetching
     * records in addition to the objectClass filter. *DO NOT* include
     * the enclosing "()".
     */
    private String _searchFilter = null;

    /**
     * This boolean is set to true if the server is an Active Directory
     * server; <code>sAMAccountName</code> is then added to the attribute
     * names. Defaults to <code>false</code>.
     */
    private boolean _isActiveDirectory = false;



    //////////////////////////////
    //  Constructor and Methods //
    //////////////////////////////

    /**
     * Constructs a <code>MDSLdapClient</code> instance.
     * @param userId LDAP bind account user id
     * @param password LDAP bind account password
     * @param url LDAP server location
     * @param host the host name to use with this server
     * @param port the port to use with this server; if passed <code>null</code>,
     * will default to port <code>389</code>
     * @param searchFilter the string to use as a search filter when fetching records
     * @param useSsl <code>true</code> if the port is an SSL port
     * @param authType the authentication type to use when opening a connection
     * @param isActiveDirectory <code>true</code> if the server is an Active
     * Directory server
     * @throws MDSLdapConnectionException if anything went wrong while attempting
     * to open a connection to the server
     */
    public MDSLdapClient (String userId, String password, String url, String host, Number port, String searchFilter, boolean useSsl, String authType, boolean isActiveDirectory) throws MDSLdapConnectionException {
        _userId = userId;
        _password = password;
        _url = url;
        _host = host;

        // 389 is used only when port is null. The connection itself is opened from _url, so _host
        // and _port only feed the supported-control lookup and the log messages.
        _port = 389;
        if ( port != null ) {
            _port = port.intValue();
        }

        _useSsl = useSsl;
        _authType = authType;

        _searchFilter = searchFilter;
        _isActiveDirectory = isActiveDirectory;

        try {
            // do this in a separate thread so that we don't wedge the app if opening the context hangs
            new ThreadTimer (10000, new ThreadTimer.Timeable() {
                public void executeUntilTimeout() throws Throwable {
                    Object obj = openInitialContext();
                    throw new ThreadTimer.ObjectReturnException (obj);
                }
            }).execute();
        } catch (ThreadTimer.TimeExpiredException tee) {
            final String msg = "Timed out while trying to open initial ldap context on " + _host + ":" + _port + ".";
            _logger.warn (msg);
            throw new MDSLdapConnectionException (msg);
        } catch (ThreadTimer.ObjectReturnException ore) {
            _ctx = (LdapContext) ore.object();
        } catch (Throwable t) {
            final String msg = "Encountered error while attempting to open initial ldap context on " + _host + ":" + _port + ": " + MDSUtils.beautifiedMessageForThrowable (t);
            _logger.warn (msg, t);
            throw new MDSLdapConnectionException (msg);
        }
    } // end constructor



    /**
     * Opens an <code>LdapContext</code> via the configuration established
     * in the constructor.
     * @return an open <code>LdapContext</code>
     * @throws MDSLdapConnectionException if anything went wrong while opening the context
     */
    private LdapContext openInitialContext() throws MDSLdapConnectionException {
        return openInitialContext (_url, _userId, _password, _useSsl, _authType);
    } // end openInitialContext()



    /**
     * If the requested authentication type is not supported and SSL is on, this retries once with
     * "simple" on the same environment. If the retry also fails, the reported message carries the first
     * exception, not the retry's.
     */
    private static LdapContext openInitialContext (String url, String userId, String password, boolean useSsl, String authType) throws MDSLdapConnectionException {
        // Hashtable for environmental information
        Hashtable env = new Hashtable();

        env.put (javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put (javax.naming.Context.PROVIDER_URL, url);
        env.put (javax.naming.Context.SECURITY_AUTHENTICATION, authType); // examples: "none", "simple", "strong"...
        env.put (javax.naming.Context.SECURITY_PRINCIPAL, userId);
        env.put (javax.naming.Context.SECURITY_CREDENTIALS, password);
        env.put (javax.naming.Context.REFERRAL, "follow");

        LdapContext ctx = null;
        if ( useSsl ) {
            // SSL is requested through the security protocol property. The port actually used is
            // whatever _url specifies.
            env.put(javax.naming.Context.SECURITY_PROTOCOL, "ssl");
        }

        try {
            ctx = new InitialLdapContext (env, null);
        } catch (AuthenticationNotSupportedException authe) {
            if ( ! useSsl ) {
                throw new MDSLdapConnectionException ("Unable to open LDAP connection: " + authe);
            }
            try { // Try again with "Simple" authentication, if that doesn't work, then report error:
                if ( ctx != null ) {
                    try {
                        ctx.close();
                    } catch (Exception ex) {
                        _logger.warn (ex);
                    }
                }

                // This is to allow connecting with an insecure 'simple' mechanism.
                env.put (javax.naming.Context.SECURITY_AUTHENTICATION, "simple");

                ctx = new InitialLdapContext (env, null);
            } catch (NamingException ne) {
                throw new MDSLdapConnectionException ("Unable to open LDAP connection: " + authe);
            }
        } catch (NamingException e) {
            throw new MDSLdapConnectionException ("Unable to open LDAP connection: " + e);
        }

        return ctx;
    } // end openInitialContext() static



    /**
     * Closes the <code>LdapContext</code> for this class.
     */
    public void close() {
        try {
            // Failures are logged rather than thrown, so closing never propagates an error to the
            // caller.
            _ctx.close();
        } catch (Exception e) {
            _logger.warn (e, e);
        }
    } // end close()



    public void assertConnection() throws MDSLdapConnectionException {
        throw new MDSLdapConnectionException();
    }


    /**
     * Retrieves all available schema names from the LDAP server.
     * @return <code>NSArray</code> of schema name <code>String</code>s
     */
    public NSArray retrieveAvailableSchemaNames() throws MDSLdapSchemaException {
        NSMutableArray schemaNames = new NSMutableArray();
        try {
            // Retrieve schema tree root
            DirContext schemaContext = _ctx.getSchema ("");

            // Returns just the name of the class definitions
            NamingEnumeration schemaNameClassPairEnum = schemaContext.list ("ClassDefinition");
            // Each listed name under "ClassDefinition" is an object class name from the server's
            // schema.
            while ( schemaNameClassPairEnum.hasMore() ) {
                NameClassPair schemaNameClassPair = (NameClassPair)schemaNameClassPairEnum.next();
                schemaNames.addObject (schemaNameClassPair.getName());
            }
        } catch (NamingException e) {
            throw new MDSLdapSchemaException ("Error retrieving schema names: " + e);
        }

        // Return the sorted array
        EOSortOrdering alphaSortOrdering = new EOSortOrdering ("toString", EOSortOrdering.CompareCaseInsensitiveAscending);
        // Sorts by toString ignoring case, e.g. ["person", "Account"] becomes ["Account",
        // "person"].
        EOSortOrdering.sortArrayUsingKeyOrderArray (schemaNames, new NSArray (alphaSortOrdering));

        return schemaNames;
    } // end retrieveAvailableSchemaNames



    public NSArray retrieveAvailableSchemaNamesWithTimeout (int seconds) throws MDSLdapConnectionException, NamingException {
        // We need a new context to avoid the situation where the timeouter times out, independent of the timeout of the ldap connection (which is a funciton of when the client times out, etc.) We need a disposable connection.
        LdapContext ctx = openInitialContext();

        // Let the TimeoutController handle the threading of this. The thread receives the context via init().
        LdapSchemaRetrievalThread thread = new LdapSchemaRetrievalThread();
        NSArray schemaNames = null;

        try {
            thread.init (ctx);
            // The timeout is given in milliseconds, e.g. 30 seconds becomes 30000.
            com.bravelin.util.TimeoutController.execute (thread, (seconds * 1000));
            schemaNames = thread.schemaNames();
        } catch (TimeoutController.TimeoutException e) {
            _logger.warn ("Timed out while attempting to retrieve schema names.");
        } finally {
            // dispose context
            ctx.close();
        }
        // Null when the retrieval timed out. The disposable context is closed on both paths.
        return schemaNames;
    } // end retrieveAvailableSchemaNamesWithTimeout()

    /**
     * Returns a copy of names with sAMAccountName added for Active Directory and ou_dn always
     * appended. The input array is left unchanged, and null in gives null out.
     */
    public NSArray _modifiedAttributeNames (NSArray names) {
        if ( names == null ) return null; // nothing to do

        NSMutableArray modifiedNames = names.mutableClone();

        if ( _isActiveDirectory ) {
            // Add sAMAccountName, if the names don't already include it
            boolean found = false;

            Enumeration enumeration = modifiedNames.objectEnumerator();
            while ( ! found && enumeration.hasMoreElements() ) {
                String name = (String) enumeration.nextElement();
                // The comparison ignores case, so "SAMACCOUNTNAME" already present prevents a
                // second entry.
                if ( name != null && name.toLowerCase().equals ("samaccountname") ) {
                            found = true;
                }
            }

            if ( ! found ) {
                modifiedNames.addObject ("sAMAccountName");
            }
        }

        // Here we add our special 'ou_dn' field which is parsed from the
        // record's dn and can be used to supply an ou when a user only
        // has ou_dn but needs ou.
        modifiedNames.addObject (OU_FROM_DN_ATTRIBUTE);
        return modifiedNames;
    } // end _modifiedAttributeNames()

    /**
     * For the given schema name, retrieves all available attribute names. If, for example,
     * an LDAP class might have been <code>inetOrgPerson</code>, the available attributes
     * might be <code>uid, cn, sn, objectClass, telephoneNumber</code>, etc.
     * @param schemaName the LDAP class for which attributes will be retrieved
     * @return <code>NSArray</code> of <code>String</code> attribute names or
     * <code>null</code> on timeout
     */
    public NSArray retrieveAttributeNamesForSchemaNameWithTimeout (String schemaName, int seconds) throws MDSLdapConnectionException, NamingException {
        // We need a new context to avoid the situation where the timeouter times out, independent of the timeout of the ldap connection (which is a funciton of when the client times out, etc.) We need a disposable connection.
        LdapContext ctx = openInitialContext();

        // Let the TimeoutController handle the threading of this. The thread receives the context via init().
        LdapAttributesRetrievalThread thread = new LdapAttributesRetrievalThread();

        NSArray names = null;
        try {
            thread.init (ctx, schemaName);
            com.bravelin.util.TimeoutController.execute (thread, (seconds * 1000));
            // The names pass through _modifiedAttributeNames, so the returned list includes ou_dn,
            // plus sAMAccountName for Active Directory.
            names = _modifiedAttributeNames (thread.attributeNames());
        } catch (TimeoutController.TimeoutException e) {
            _logger.warn ("Timed out while attempting to retrieve attribute names for schema '" + schemaName + "'");
        } finally {
            // dispose context
            ctx.close();
        }
        // Null when the retrieval timed out.
        return names;
    } // end retrieveAttributeNamesForSchemaNameWithTimeout



    /**
     * Returns an array of objects (could be <code>String</code>'s, could be
     * something else) which are the values of the given attribute. For attributes
     * which have a single value, this will return an array containing a single
     * object.
     * @param attr the <code>Attribute</code> whose values should be returned
     * @return an <code>NSArray</code> of objects containing the values of the given
     * attribute. Works for single-valued and multi-valued attributes.
     */
    private NSArray arrayOfValuesOfAttribute (Attribute attr) throws NamingException {
        NSMutableArray values = new NSMutableArray(); // unknown type, for now...
        // A null attribute yields an empty array, and null values are skipped, so the result never
        // contains null.
        if ( attr != null ) {
            NamingEnumeration valuesEnum = attr.getAll();
            while ( valuesEnum.hasMore() ) {
                Object value = valuesEnum.next();
                if ( value != null ) {
                    values.addObject (value);
                }
            }
        }
        return values;
    } // end arrayOfValuesOfAttribute



    private boolean supportsPagedResults() throws NamingException {
        Attributes attrs = _ctx.getAttributes ("ldap://" + _host + ":" + _port, new String[]{ "supportedcontrol" });

        // spin through all the supportedcontrol values in search of PagedResultsControl (1.2.840.113556.1.4.319):
        _logger.debug ("Looking for PagedResultsControl (1.2.840.113556.1.4.319)...");
        NamingEnumeration all = attrs.getAll();

        boolean foundPagedResultsControl = false;
        while (all.hasMore()) { // loop through attribute types
            Attribute attr = (Attribute)all.next();

            NamingEnumeration valuesEnum = attr.getAll();
            while ( valuesEnum.hasMore() ) {
                String value = (String)valuesEnum.next();
                _logger.debug ("  Found supportedcontrol: " + value);
                if ( value.equals ("1.2.840.113556.1.4.319") ) {
                    foundPagedResultsControl = true;
                    return true;
                }
            }
        }
        return foundPagedResultsControl;
    } // end supportsPagedResults()



    /**
     * Fetches all records for the given schema name (e.g., inetOrgPerson), limiting
     * the set of attributes to return to those which are listed in the attributes
     * <code>NSArray</code>. If the set of attributes to return is limited, some
     * LDAP servers will return truncated sets of records. This method implements
     * paged LDAP fetches to circumvent the truncation.
     * @param schemaName the LDAP class for which records will be retrieved from the
     * server
     * @param attributeNames <code>NSArray</code> of <code>String</code> attribute names
     * to retrieve with each record; typically retrieved using the
     * <code>retrieveAttributeNamesForSchemaNameWithTimeout( String, int )</code>
     * method.
     * @return <code>NSArray</code> of <code>NSDictionary</code> records; each
     * dictionary object using attribute names as keys and the first value of
     * each attribute as values; the set of records for the given schema name
     * @throws NamingException if anything goes wrong while contacting the LDAP server
     * @throws IOException if anything goes wrong reading socket bytes from the
     * LDAP server
     */
    public NSArray retrieveRecordsForSchemaName( final String schemaName, final NSArray attributeNames ) throws NamingException, IOException {
        final int pageSize = LDAP_PAGE_SIZE;
        final boolean supportsPagedResults = supportsPagedResults();

        if ( supportsPagedResults ) {
            // Request controls set here stay on the shared _ctx and apply to the searches below.
            // The paging loop keeps replacing them with a cookie-carrying control while pages
            // remain.
            _ctx.setRequestControls (new Control[]{ new PagedResultsControl (pageSize, Control.CRITICAL) });
        }

        NSMutableArray records = new NSMutableArray();
        // Every element of attributeNames must be a String or the cast below fails. The array
        // order follows the NSArray order.
        String[] attrNames = new String[attributeNames.count()];

        Enumeration enumeration = attributeNames.objectEnumerator();
        int i = 0;
        while (enumeration.hasMoreElements()) {
            attrNames[i] = (String) enumeration.nextElement();
            i++;
        }
        // Searches the whole subtree below the context. A count limit of 0 and a time limit of 0
        // mean no entry limit and no time limit, so one large page can take arbitrarily long.
        SearchControls ctls = new SearchControls (SearchControls.SUBTREE_SCOPE, 0, 0, attrNames, true, true);

        String baseDN = _ctx.getNameInNamespace();
        // indexOfObject is an exact, case-sensitive match, so only the spellings "ou" and "ou_dn"
        // switch on the ou handling below.
        boolean attributesIncludeOu = attributeNames.indexOfObject ("ou") != -1;
        boolean attributesIncludeOuFromDn = attributeNames.indexOfObject (MDSLdapClient.OU_FROM_DN_ATTRIBUTE) != -1;

        int pageCounter = 0;
        byte[] resultsCookie = null; // this will contain the latest returned cookie value
        do {
            // Example: with no filter set, schema inetOrgPerson gives "objectClass=inetOrgPerson".
            // With the filter "department=Sales" it gives
            // "(&(objectClass=inetOrgPerson)(department=Sales))".
            String searchFilter = _searchFilter;
            if ( MDSUtils.isEmptyOrNullString (searchFilter) ) {
                searchFilter = "objectClass=" + schemaName;
            } else {
                searchFilter = "(&(objectClass=" + schemaName + ")(" + searchFilter + "))";
            }

            // Search the directory using the filter
            _logger.debug ("Using search filter: " + searchFilter);
                NamingEnumeration results = _ctx.search ("", searchFilter, ctls);

            if ( results != null ) {
                int subcounter = 0;
                while ( results.hasMore() ) {
                        SearchResult result = (SearchResult)results.next();
                        NSMutableDictionary record = new NSMutableDictionary();

                        // The schema names don't reveal if the 'name' is a single attribute or is composed
                        // for a relative distinguished name, like, for instance, 'uid=foobar'.
                        // The 'Dn' (relative distinguished name) can really be a CSV string, but mostly isn't.
                        // Assume a scalar for now:
                        final String rdn = result.getName();
                        // Builds the full dn from the name relative to the context's base.
                        // Example: "uid=jdoe,ou=Staff" plus "dc=example,dc=com" gives
                        // "uid=jdoe,ou=Staff,dc=example,dc=com".
                        final String dn = rdn + "," + baseDN;

                        _logger.debug ("Retrieving ldap entry '" + dn + "'...");

                        record.setObjectForKey (rdn, "relativeDistinguishedName");

                        Attributes attrs = result.getAttributes();

                        NamingEnumeration attrEnum = attrs.getAll();

                        NSMutableArray ouAttrs = new NSMutableArray();
                        while (attrEnum.hasMore()) { // loop through attribute types
                            Attribute attr = (Attribute)attrEnum.next();

                            // Only the first value of each attribute is kept.
                            record.setObjectForKey (attr.get(), attr.getID());
                            // The match ignores case, so an attribute returned as "OU" is also
                            // collected for the ou choice below.
                            if ( "ou".equalsIgnoreCase (attr.getID()) ) {
                                ouAttrs.addObject (attr.get());
                            }
                        }

                        // If 'ou' is requested, prefer the ou value that equals the ou parsed from the dn,
                        // otherwise use the first ou value.
                        // If 'ou_dn' is requested, store the parsed ou as the value of the ou_dn key.
                        if ( attributesIncludeOu || attributesIncludeOuFromDn ) {
                            String ouFromDN = ouFromDN (dn);
                            if ( attributesIncludeOu ) {
                                _logger.debug ("Attributes include ou. ou from dn = " + ouFromDN);
                                _logger.debug ("ou attrs found for record: " + ouAttrs);
                                String ou = null;
                                if ( ouAttrs.count() > 0 ) {
                                    // Example: if the entry's ou values are [Staff, Admin] and the
                                    // dn contains ou=Admin, the result is Admin. If the dn has no
                                    // ou, or one not among the values, the result is Staff.
                                    if ( ouFromDN == null || ! ouAttrs.containsObject (ouFromDN) ) {
                                        ou = (String) ouAttrs.objectAtIndex (0);
                                    } else {
                                        ou = ouFromDN;
                                    }
                                }
                                _logger.debug ("Setting ou = " + ou);
                                if ( ou != null ) {
                                    record.setObjectForKey (ou, "ou");
                                }
                            } else {
                                _logger.debug ("No 'ou' in attributes.");
                            }
                            // ou_dn never comes from the entry's attributes. It is filled only
                            // from the parsed dn, and the key is left unset when the dn has no ou.
                            if ( attributesIncludeOuFromDn ) {
                                _logger.debug ("Attributes include ou_dn. ou from dn = " + ouFromDN);
                                String ou = null;
                                if ( ouFromDN != null ) {
                                    ou = ouFromDN;
                                }
                                _logger.debug ("Setting ou_dn = " + ou);
                                if ( ou != null ) {
                                    record.setObjectForKey (ou, MDSLdapClient.OU_FROM_DN_ATTRIBUTE);
                                }
                            } else {
                                _logger.debug ("No 'ou_dn' in attributes.");
                            }
                        }

                        records.addObject (record);
                }
            } else {
                _logger.warn ("No values were returned from LDAP search.");
            }

            // Calculate the next cookie from the response controls from the server.
            if ( supportsPagedResults ) {
                boolean foundPagedResultsControl = false;
                Control[] controls = _ctx.getResponseControls();
                // Only an effective level of exactly DEBUG turns on this listing.
                if ( _logger.getEffectiveLevel().equals (Level.DEBUG) ) {
                    for ( int controlIdx = 0; controlIdx < controls.length; controlIdx++ ) {
                        _logger.debug ("Found control in response: " + controls[controlIdx] + " (" + controls[controlIdx].getID() + ")");
                        _logger.debug ("  Control class = " + controls[controlIdx].getClass().getName());
                    }
                }
                for ( int controlIdx = 0; controlIdx < controls.length; controlIdx++ ) {
                    // The first paged-results response control wins. Its cookie decides whether
                    // another page is requested.
                    if ( controls[controlIdx] instanceof PagedResultsResponseControl ) {
                        foundPagedResultsControl = true;
                        resultsCookie = ((PagedResultsResponseControl)controls[controlIdx]).getCookie();
                        break;
                    }
                }
                if ( ! foundPagedResultsControl ) {
                    // This should never happen if 'supportsPagedResults' returns true
                    _logger.error ("ERROR: Couldn't get PagedResultsResponseControl from LdapContext, even though "
                                   + " the server claims it is supported.");

                    // If for some reason this should happen, we should make sure we don't set the cookie to
                    // the first cookie returned. We'll just log the error and set the cookie to null,
                    // which ends the paging loop.
                    resultsCookie = null;
                }

                // Re-activate paged results
                if ( resultsCookie != null ) {
                    _logger.info ("Retrieving next page of " + pageSize + " LDAP records...");
                        // Each later page repeats the same search with the cookie from the
                        // previous response. The filter is rebuilt the same way on every pass, so
                        // every page sends an identical search. These controls stay set on the
                        // shared context until the paging loop ends.
                        _ctx.setRequestControls (new Control[]{ new PagedResultsControl (pageSize, resultsCookie, true) });
                }
            }
        } while ( resultsCookie != null );

        if ( supportsPagedResults ) {
            _ctx.setRequestControls (null);
        }

        return records;
    } // end retrieveRecordsForSchemaName



    /**
     * Returns the text after the first "ou=" up to the next comma, trimmed. For
     * "uid=jdoe,ou=Staff,dc=example,dc=com" this gives "Staff". The match is case-sensitive, so
     * "OU=Staff" yields null.
     */
    public static String ouFromDN (String dn) {
        String ou = "";
        int ouStartIdx = dn.indexOf ("ou=");

        if ( ouStartIdx != -1 ) {
            ouStartIdx += "ou=".length();

            int ouEndIdx;

            // check for starting double or single quote
            if ( (dn.charAt (ouStartIdx) == '"' || dn.charAt (ouStartIdx) == '\'') ) {
                final char quoteChar = dn.charAt (ouStartIdx);
                ouStartIdx++;
                ouEndIdx = dn.indexOf (quoteChar, ouStartIdx);
            } else {
                ouEndIdx = dn.indexOf (",", ouStartIdx);
            }
            // With no closing comma or quote, the value runs to the end of the dn. "ou=Staff"
            // yields "Staff", and "ou=,dc=x" yields an empty string.
            if ( ouEndIdx == -1 ) {
                ouEndIdx = dn.length();
            }


            try {
                ou = dn.substring (ouStartIdx, ouEndIdx).trim();
            } catch (Exception e) {
                _logger.warn ("Error parsing ou from dn, using ou directly instead (dn: " + dn + "): " + e);
                ou = null;
            }
        } else {
            // No "ou=" in the dn gives null, and callers skip setting the key.
            ou = null;
        }

        return ou;
    }



    protected void finalize() throws Throwable {
        try {
            _ctx.close();
        } finally {
            super.finalize();
        }
    }



    /**
     * Common base for the connection and schema exceptions, so callers can catch either with one
     * clause.
     */
    public static class MDSLdapException extends Exception {
        public MDSLdapException() {
            super();
        }

        public MDSLdapException(String message) {
            super(message);
        }

    }

    public static class MDSLdapConnectionException extends MDSLdapException {
        public MDSLdapConnectionException() {
            super();
        }

        public MDSLdapConnectionException(String message) {
            super(message);
        }

    }

    public static class MDSLdapSchemaException extends MDSLdapException {
        public MDSLdapSchemaException() {
            super();
        }

        public MDSLdapSchemaException(String message) {
            super(message);
        }

    }



}
