package com.bravelin.whd.ui;

import com.bravelin.util.CookieListHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * FAQ viewing page.
 *
 */
public class FaqViewer extends ListComponent {

	private static Logger _logger = LoggerUtils.getLogger(FaqViewer.class);

	// Variables
	/** loop variable for the repetition */
	public ProblemType aProblemType;

	/** loop variable for the repetition */
	public FAQ aFAQ;

	/** loop variable for the repetition */
	public FAQAttachment aFAQAttachment;

	/** property used for the text field that can filter the list */
	public String searchText;

	/** loop variable for the repetition */
	public Model aModel;

	/** property for the selected model in the combo box */
	public Model selectedModel;
	
    /** property for the FAQ number search box in the list components header */
    public Integer faqNumber;
    
   /** placeholder for the cookieListHandler  */
    private CookieListHandler _cookieListHandler;

	
	// Dicts and arrays

    /** Cache of the translation dictionary */
    private NSDictionary _translationDict;

    public FaqViewer(WOContext context) {
        super(context);
        
        // Shading alternates every 4 rows, and the first group of rows is shaded.
        rowColorGenerator.setNumberOfRowsBetweenColorChanges(4);
        rowColorGenerator.setStartRowShaded(true);
    }


    
    /**
     * This method prints the following into the head tag of the resulting page:
     * 
     * - A link tag for atom and rss feeds.
     */
    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        // The translation cache is cleared on every render, so each page picks up the session's
        // current dictionary.
        _translationDict = null;
        super.appendToResponse(response, context);
        
        // The feed links are inserted after the page is generated, right after the first <head>
        // tag, matched case-insensitively. Without a head tag, the content is unchanged.
        response.setContent(response.contentString().replaceFirst("(?i)<head>", 
                "<head>\n" + _feedLinkString()));
    }

    // Accessors //////////////////////

    /**
     * Returns a cookie list handler for nonauthenticated users, 
     * creating one if needed.
     */
	public CookieListHandler cookieListHandler() {
		if (_cookieListHandler == null)
			_cookieListHandler = new CookieListHandler("faqRatings",
                context().request());
		return _cookieListHandler;
	}


    /** Returns a cache of the session's translation dictionary. */
    public NSDictionary translationDict() {
       if (_translationDict == null)
           _translationDict = ((Session)session()).translationDict();
       return _translationDict;
    }

    /** returns false to disable automatic synchronization of bindings */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
   
    /**
     * Accessor for the client binding. 
     * 
     * @return the client object bound to this component. 
     */
    public Client aClient() {
    		return (Client)valueForBinding("aClient");
    }

    /**
     * Returns an array of FAQs that are approved and public
     *
     * @return NSArray the array of FAQs filtered by the fetch spec qualifier
     */
    private NSArray _publicApprovedFaqs=null;
    public NSArray publicApprovedFaqs() {
    		// The result is cached for the component's lifetime. Only filterFAQs clears it. The
    		// fetch gets all component bindings plus "today" set to the current time.
    		if (_publicApprovedFaqs==null) {
    			//fetch the FAQs from the database using the FetchSpec and the component's bindings
    			NSMutableDictionary faqBindings=new NSMutableDictionary(bindings());  
    			//add the today binding to the dictionary
    			faqBindings.setObjectForKey(new NSTimestamp(), "today");
    			_publicApprovedFaqs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),
    				"FAQ", "PublicApprovedFAQs", faqBindings); 
    		}
        return _publicApprovedFaqs; 
    }

	
    /**
     * This method filters the list of FAQs shown in the list area of the page.
     *
     */
    public WOComponent filterFAQs() {
    	
        WODisplayGroup faqs = new WODisplayGroup();
        // A batch size of 0 turns off batching, so displayedObjects holds every FAQ, not just one
        // page.
        faqs.setNumberOfObjectsPerBatch(0);
		NSMutableArray filteredFaqs=new NSMutableArray();
		//initialize the public approved faq list
        try {
        		//get the list of public and approved faq's according to the fetchspec and binding qualifiers
        		//the dgObjects in the listarea will be pulled from filteredfaqs this way if there are no other filter criteria supplied in the header
        		//reset publicApprovedFaqs to null in order not to use the cached version
        		_publicApprovedFaqs=null;
        		filteredFaqs=publicApprovedFaqs().mutableClone();
        }
        catch (Exception ex) {
        		// If the fetch fails, the error is logged and filtering continues on an empty
        		// list.
        		_logger.error(ex,ex);
        }
		
        // limit the number of FAQs displayed by Model
        if (selectedModel != null) {
          	NSMutableArray modelFaqs=new NSMutableArray();
           	Enumeration enumerator = selectedModel.faqs().objectEnumerator();
            while (enumerator.hasMoreElements()) {
            		FAQ aFAQ=(FAQ)enumerator.nextElement();
            		if (aFAQ.models().containsObject(selectedModel)&& aFAQ.availableToPublic())
                	modelFaqs.addObject(aFAQ);
            }
            	filteredFaqs=modelFaqs;
        }

         //filter by Location
        // faqs specific to none or multiple locations
       Enumeration locationFaqEnum = filteredFaqs.immutableClone().objectEnumerator();
        while (locationFaqEnum.hasMoreElements()) {
            FAQ aFAQ = (FAQ)locationFaqEnum.nextElement();
            // Only FAQs whose specificLocations equals 1 are restricted. A null or other value
            // leaves the FAQ listed. A restricted FAQ stays only if at least one client location
            // is among its locations. It is removed when there is no client, the client has no
            // locations, or the FAQ has none.
            if ((new Integer(1)).equals(aFAQ.specificLocations())) {
                if (aClient() != null && aClient().hasLocations() ) {
                		int locationMatch=0;
                    Enumeration locationEnum = aClient().locations().objectEnumerator();
                    //iterate through each location chosen and see if it appears in the faq's location list
                    while (locationEnum.hasMoreElements()){
                    		Location aLocation = (Location)locationEnum.nextElement();
                    		if (MDSUtils.eoArrayContainsEo(aFAQ.locations(),aLocation))
                    			locationMatch++;
                    		//remove faq if no locations match. display only locations associated with client are displayed
                    		//empty location list will remove faq
                     }
                    if (locationMatch==0)
                    		filteredFaqs.removeObject(aFAQ);
                } else {
                    // Client has no locations, so don't display this FAQ
                    filteredFaqs.removeObject(aFAQ);
                }
            }
        }

        //filter by Department
        //faq specific to none or multiple
        Enumeration departmentFaqEnum = filteredFaqs.immutableClone().objectEnumerator();
        while (departmentFaqEnum.hasMoreElements()) {
            FAQ aFAQ = (FAQ)departmentFaqEnum.nextElement();
            // The department rule mirrors the location rule: only specificDepartments equal to 1
            // restricts, and one shared department is enough to keep the FAQ.
            if ((new Integer(1)).equals(aFAQ.specificDepartments())) {
                if (aClient() != null && aClient().hasDepartments()) {
                    //client the display is generated for has departments
                    int departmentMatch=0;
                    Enumeration departmentEnum = aClient().departments().objectEnumerator();
                    //iterate through the client's dept list and see if it appears in the faq's dept list
                    while (departmentEnum.hasMoreElements()){
                    		Department aDepartment = (Department)departmentEnum.nextElement();
                    		if (MDSUtils.eoArrayContainsEo(aFAQ.departments(),aDepartment))
                    			departmentMatch++;  
                    		//remove faq if no dept matches. display only departments associated with client are displayed
                    }
                    if (departmentMatch==0)
                    	filteredFaqs.removeObject(aFAQ);
                } else {
                    // Client has no departments, so don't display this FAQ
                    filteredFaqs.removeObject(aFAQ);
                }
            }
        }

        //no problem type selected, filter by problem type visibility
        if (aProblemType==null) {
            // filter the problem type using the Problem Type's visibility rules
            Enumeration problemFaqEnum = filteredFaqs.immutableClone().objectEnumerator();
            while (problemFaqEnum.hasMoreElements()) {
                FAQ aFAQ = (FAQ)problemFaqEnum.nextElement();
                if (aFAQ != null) {
                    // This requires every FAQ to have a problem type. A null aClient() is passed
                    // on to visibleToClient as is.
                    if (!aFAQ.problemtype().visibleToClient(aClient()))
                        filteredFaqs.removeObject(aFAQ);
                }
            }
        }

        faqs.setObjectArray(filteredFaqs);
        // With an empty query, qualifyDisplayGroup displays all objects, so this sets
        // displayedObjects for the steps below.
        faqs.qualifyDisplayGroup();


        //filter by PROBLEM TYPE
        if (aProblemType != null) {
            WODisplayGroup problemTypeResults = new WODisplayGroup();
            problemTypeResults.setObjectArray(faqs.displayedObjects());
            // This matches FAQs whose "problemtype" is the chosen type or any of its children.
            problemTypeResults.setQualifier(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
            problemTypeResults.updateDisplayedObjects();
            faqs.setObjectArray(problemTypeResults.displayedObjects());
        }

		
		//User enters search text to search the FAQ's
		if (searchText != null) {
		        // Search Questions
		        WODisplayGroup questionResults = new WODisplayGroup();
		        questionResults.setObjectArray(faqs.displayedObjects());
		        // A question match takes priority. The answer search below runs only on the FAQs
		        // that did not match, so an FAQ matching both appears once, with question matches
		        // listed first.
		        questionResults.queryOperator().setObjectForKey("contains", "question");
		        questionResults.queryMatch().setObjectForKey(searchText, "question");
		        questionResults.qualifyDisplayGroup();
		
		        // Search Answers, but don't search the ones we already found in the questions query
		        WODisplayGroup answerResults = new WODisplayGroup();
		        NSMutableArray answerSearch = new NSMutableArray(faqs.displayedObjects());
		        answerSearch.removeObjectsInArray(questionResults.displayedObjects());
		        answerResults.setObjectArray(answerSearch);
		        answerResults.queryOperator().setObjectForKey("contains", "answer");
		        answerResults.queryMatch().setObjectForKey(searchText, "answer");
		        answerResults.qualifyDisplayGroup();
		
		        // Combine Results
		        NSMutableArray combinedSearch  = new NSMutableArray(questionResults.displayedObjects());
		        combinedSearch.addObjectsFromArray(answerResults.displayedObjects());
		        faqs.setObjectArray(combinedSearch);
		    }

        //User enters FAQ number in the header area to search for faq
		if (faqNumber != null) {
            // The FAQ number is an exact match on faqId. It is applied after any text search, so
            // both must match.
            faqs.queryMatch().setObjectForKey(faqNumber, "faqId");
            faqs.qualifyDisplayGroup();
		}

        // Pass the resulting faqs list to the listDG display group to be displayed
        listDG.setObjectArray(faqs.displayedObjects());
        // The final list is shown 10 FAQs per page.
        listDG.setNumberOfObjectsPerBatch(10);
       
        //Return null to stay on page
        return null;
    }




    private Integer _modelCount = null;
    /**
     * Establish if the models combo box is shown.
     * The combo box is only shown if any public approved FAQ has models.
     */
    public boolean showModelPopup() {
    		// _modelCount only records that a FAQ with models was found. Once set, later calls
    		// return true without scanning. If none is found it stays null, and every call scans
    		// publicApprovedFaqs again.
    		boolean showModelPopup=false;
    		if (_modelCount==null) {
            Enumeration enumerator = publicApprovedFaqs().objectEnumerator();
            FAQ aFaq;
            while (enumerator.hasMoreElements()) {
            		aFaq = (FAQ)enumerator.nextElement();
            		if (aFaq.models()!=null &&aFaq.models().count()>0) {
            			_modelCount= new Integer(1);
            			showModelPopup=true;
            			break;
            		} 
            	}
  			}
    		else
    			showModelPopup=true;
        return showModelPopup;
    }



	/**
	 * Constructs the <link> tags for the current page.
	 */
	private String _feedLinkString() {
		// Both links carry the title "RSS"; only their type and URL differ.
		return "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" "
				+ "href=\"" + _feedUrl("rss") + "\" />" +
		       "\n<link rel=\"alternate\" type=\"application/atom+xml\" title=\"RSS\" "
				+ "href=\"" + _feedUrl("atom") + "\" />";
	}

	/**
	 * Constructs an RSS/Atom url for the current page.
	 * 
	 * @param type Either "atom" or "rss". Defaults to "atom" if null.
	 */
   private String _feedUrl(String type) {
	    // The URL targets FaqActions/rss with the feed type and the subscriber id as query
	    // parameters.
	    return MDSUtils.directActionURLForActionNamed("feed:" + aPreference.httpProtocolStringForNonLoginPage(),
            aPreference.hostAddressAndPortForLinks(), aPreference.appUrl(),
            "FaqActions/rss" + "?type=" + (type == null ? "atom" : type) + 
            "&id=" + aPreference.subscriberId(), null);
    }
      
}
