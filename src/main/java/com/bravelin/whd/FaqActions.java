package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.ui.DownloadErrorPage;
import com.bravelin.whd.ui.FaqDirectActionView;
import com.bravelin.whd.ui.FaqPopupPage;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimestamp;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class that provides HTML pages and attachments associated with FAQ items.
 * DirectAction class is used rather than a component action so the FAQs can
 * stand alone, outside _of_ the context of a session.  This allows the FAQ to
 * be embedded in client web pages or used as standalone public pages by clients.
 */
public class FaqActions extends WODirectAction {

    /** Local instance of logger. */
    private static Logger _logger = LoggerUtils.getLogger(FaqActions.class);

    //============================================================================================
    // Constructors
    //============================================================================================

    /** Default constructor. */
    public FaqActions( WORequest aRequest ) {
        super( aRequest );
    }


    //============================================================================================
    // Request Handlers
    //============================================================================================

    /**
     * Default action; simply calls viewAllAction().
     * @return Results of calling viewAllAction()
     */
    public WOActionResults defaultAction() {
        return viewAllAction();
    }

    /** 
     * Generates an page showing all FAQs.
     * @return Page ready for display.
     */
    public WOActionResults viewAllAction() {
        WOActionResults results = null;
        // Get editing context; we must unlock it at the end!
        EOEditingContext ec        = new MDSConflictResolvingEditingContext();
        // The lock is taken before the try, so the finally block only ever unlocks a context this
        // method has locked. Every path, including failures, must reach that unlock.
        ec.lock();
        String errorMessage = null;
        try {
            // get the corresponding subscriber from the request
            Subscriber subscriber   = _subscriberFromRequest( ec, this.request() );
            FaqDirectActionView faqViewer  = (FaqDirectActionView)pageWithName( "FaqDirectActionView" );
            // Initialize the faq viewer with the preference for the subscriber associated with this request:
            faqViewer.init( subscriber.preference() );
            results = faqViewer;
        }
        catch ( Exception e ) {
            // Any failure, including a missing or unknown subscriber id, ends up on the error page
            // with the message text rather than being thrown to the caller.
            errorMessage = "Error while generating FAQ page: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error( errorMessage, e );
            DownloadErrorPage nextPage = (DownloadErrorPage)pageWithName( "DownloadErrorPage" );
            nextPage.headingMessage = "Unable to generate FAQ page";
            nextPage.errorMessage = errorMessage;
            results = nextPage;
        }
        finally {
            // Always unlock the editing context!
            if(ec != null) {
               try { ec.unlock(); }
               catch (Throwable t) {_logger.warn("Exception while attempting to unlock editing context: " + t, t); }
            }
        }
        return results;
    }
    
    /**
     * Generates a popup page showing a single FAQ item.
     * @return Page ready for display.
     */
    public WOActionResults viewAction()
    {
        WOActionResults page = null;
        
        // Get editing context; we must unlock it at the end!
        EOEditingContext ec        = new MDSConflictResolvingEditingContext();
        ec.lock();
        try {
            // take the license name from the host header
            String licenseName = request().headerForKey("host");
            // The host header is the default license name and is replaced below only when an id
            // parameter is present.
            _logger.debug("Host from request header = " + licenseName);
            
            // an explicit id parameter overrides the host
            String subscriberIdStr = (String)request().formValueForKey("id");
            // A non-numeric id throws NumberFormatException here, which the generic catch turns
            // into the invalid-link page.
            if (subscriberIdStr != null) {
                Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue( ec,
                                                                                "Subscriber", "id",
                                                                                   new Integer(subscriberIdStr) );
                licenseName = subscriber.preference().licenseName();
                _logger.debug("Host overwritten by id parameter: " + licenseName);
            }
            _logger.debug("Getting action key for data: " + request().formValueForKey("action") +
                                          " (" + licenseName + ")" + " subscriber: " + subscriberIdStr);
            // The action string is decoded together with licenseName, so whether the host or the
            // id was used decides which name the key is read against.
            TypeEntitySubscriberActionKey actionKey = new TypeEntitySubscriberActionKey( 0, 
                                                                          (String)request().formValueForKey("action"), 
                                                                                                  licenseName );
            int pk             = actionKey.entityId();
            int typeId         = actionKey.typeId();
            int akSubscriberId = actionKey.subscriberId();
            _logger.debug("Action Key: entityId = " + pk +
                          ", typeId = " + typeId + ", subscriberId = " + akSubscriberId);
            // verify the action key corresponds to the given subscriber's:
            if ((subscriberIdStr != null ) && (new Integer(subscriberIdStr).intValue() != akSubscriberId)) {
                throw new RuntimeException("Error: subscriber ID in action doesn't match id value.");
            }
            FAQ faq = (FAQ)EOUtilities.objectWithPrimaryKeyValue( ec,
                                        "FAQ", new Integer(pk) );
            // The FAQ is fetched into ec while it is still locked, before the finally block
            // releases it.
            page = new FaqPopupPage( this.context(), faq, LocalizationUtils.translationDictForRequest(request()) );
        } 
        catch ( InvalidKeyException ike ) {
            _logger.error( "Attempt by " + MDSUtils.senderOfRequest(this.request()) + " to retrieve ticket" +
                                     " attachment using invalid action key.", ike );
            page = null;
        }
        catch ( Exception e ) {
            _logger.error( "Exception in downloadAction: " + e, e );
            page = null;
        }
        finally {
            // Always unlock the editing context!
            if(ec != null) {
               try { ec.unlock(); }
               catch (Throwable t) {_logger.warn("Exception while attempting to unlock editing context: " + t, t); }
            }
        }
      
        // If we didn't find the object, serve an error message
        if ( page == null ) {
            // Unlike the other actions, no error detail reaches this page. Both catch blocks leave
            // page null, and the exception goes only to the log.
            DownloadErrorPage nextPage = (DownloadErrorPage)pageWithName( "DownloadErrorPage" );
            nextPage.headingMessage = "Invalid FAQ link";
            nextPage.errorMessage = "We're sorry, this FAQ link is invalid.";
            page = nextPage;
        }
      
        return page;
    }
    
    
    /** 
     * Generates an RSS feed for the public, approved FAQs.
     * @return Feed ready for display.
     */
    public WOActionResults rssAction() {
        WOActionResults results = null;

        // Get editing context; we must unlock it at the end!
        EOEditingContext ec        = new MDSConflictResolvingEditingContext();
        ec.lock();
        String errorMessage = null;
        try {
            SyndFeed feed = _faqFeed( ec );
            String type = request().stringFormValueForKey("type");
            // A missing type means Atom 0.3. Any value other than "atom", including unknown ones,
            // yields RSS 0.94.
            if( type == null ) type = "atom";
            feed.setFeedType( "atom".equals( type ) ? "atom_0.3" : "rss_0.94" );
            // Create the feed XML:
            SyndFeedOutput out = new SyndFeedOutput();
            String feedStr = out.outputString( feed );
            // Create the XML response.
            WOResponse response = new WOResponse();
            // WOResponse.setHeader takes the value first and the header name second.
            response.setHeader( "application/xml; charset=UTF-8", "content-type" );
            response.disableClientCaching();
            response.removeHeadersForKey( "cache-control" );
            response.removeHeadersForKey( "pragma" );
            response.setHeader( "private", "cache-control" );
            response.setContent( feedStr );
            results = response;
        }
        catch ( Exception e ) {
            errorMessage = "Error while generating FAQ RSS feed: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error( errorMessage, e );
            DownloadErrorPage nextPage = (DownloadErrorPage)pageWithName( "DownloadErrorPage" );
            nextPage.headingMessage = "Unable to generate RSS feed";
            nextPage.errorMessage = errorMessage;
            results = nextPage;
        }
        finally {
            // Always unlock the editing context!
            if(ec != null) {
               try { ec.unlock(); }
               catch (Throwable t) {_logger.warn("Exception while attempting to unlock editing context: " + t, t); }
            }
        }
        return results;
    }
    
    /** Builds the feed of public, approved FAQs for the subscriber of this request. */
    private SyndFeed _faqFeed( EOEditingContext ec ) {
        // Get the corresponding subscriber from the request
        Subscriber subscriber = _subscriberFromRequest( ec, this.request() );
        Preference preference = subscriber.preference();
        SyndFeed feed = new SyndFeedImpl();
        feed.setTitle( preference.defaultPageTitle() + " FAQs" );
        feed.setLink( preference.appUrl() );
        feed.setDescription( "Public FAQs from " + preference.defaultPageTitle() );
        // Retrieve the faqs for the subscriber of this request:
        NSArray faqs = _publicApprovedFaqs( ec, subscriber, this.request() );
        List entries = new ArrayList();
        // For each FAQ create an entry:
        for( Enumeration faqEnum = faqs.objectEnumerator(); faqEnum.hasMoreElements(); ) {
            FAQ aFaq = (FAQ)faqEnum.nextElement();
            SyndEntry entry;
            SyndContent description;
            entry = new SyndEntryImpl();
            entry.setTitle( aFaq.question() );
            entry.setLink( aFaq.faqBookmarkableLink() );
            entry.setPublishedDate( aFaq.date() );
            description = new SyndContentImpl();
            description.setType( "text/html" );
            description.setValue( aFaq.faqFormattedAnswer() );
            entry.setDescription( description );
            entries.add( entry );
        }
        feed.setEntries( entries );
        return feed;
    }

    /**
     * Returns the hosted account owner for the given request.
     */
    private Subscriber _subscriberFromRequest( EOEditingContext ec, WORequest request ) {
        // The "#" pattern accepts whole numbers only. A missing id gives null.
        Number subscriberId = request.numericFormValueForKey( "id", new NSNumberFormatter("#") );
        if( subscriberId == null ) {
            // Hosted mode requires an explicit id. Otherwise subscriber 1 is used.
            if( AppProperties.isHosted() ) {
                throw new IllegalArgumentException( "ERROR: No 'id' parameter provide to specify the hosted account number." );
            } else {
               subscriberId = new Integer(1);
            }
        }
        Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue( ec, "Subscriber", 
                                                                                                        "id", subscriberId );
        if( subscriber == null ) {
            throw new IllegalArgumentException( "Unable to locate subscriber for id '" + subscriberId + "'." );
        }
        return subscriber;
    }
    
    /**
     * Convenience method to return a filtered list of faqs currently associated with the
     * given subscriber.
     */
    private NSArray _publicApprovedFaqs( EOEditingContext ec, Subscriber subscriber, WORequest request )
                                                                                throws IllegalArgumentException {
        NSMutableArray andQuals;
        andQuals = new NSMutableArray();
        // All conditions are ANDed. Nil counts as 0 for deleted, isPrivate and the specific*
        // flags, but approved and problemtype.showClient must equal 1 exactly. Expiry is compared
        // with the time of this call.
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat( 
                                                                    "subscriberId = %@", new NSArray( subscriber.id() ) ) );
        // Exclude deleted items:
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat( "(deleted = 0) or (deleted = nil)", null ) );
        // Exclude nonapproved items:
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat( "approved = 1", null ) );
        // Exclude expired items items:
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat( "(expirationDate = nil) or (expirationDate > %@)",
                                                                  new NSArray( new NSTimestamp() ) ) );
        // Exclude private items
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat( "(isPrivate = 0) or (isPrivate = nil)", null ) );
        // Exclude items from issue type templates that aren't shown to clients:
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat( 
                                                    "problemtype.showClient = 1",
                                                    null ) );
        // Finally, exclude any items that are set to be restricted to client and/or department.
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat( 
                                                                "(specificLocations = 0) or (specificLocations = nil)",
                                                                null ) );
        andQuals.addObject( EOQualifier.qualifierWithQualifierFormat(
                                    "(specificDepartments = 0) or (specificDepartments = nil)", null ) );
        // Create a descending sort ordering on the date:
        EOSortOrdering   sortOrdering  = new EOSortOrdering( "date", EOSortOrdering.CompareDescending );
        EOFetchSpecification fetchSpec;
        fetchSpec = new EOFetchSpecification( "FAQ", new EOAndQualifier(andQuals), new NSArray(sortOrdering) );
        // Refetched FAQs overwrite cached snapshots, so edits made since the last fetch show up.
        // Results are newest first by date.
        fetchSpec.setRefreshesRefetchedObjects( true );
        return ec.objectsWithFetchSpecification( fetchSpec );
    }

}
