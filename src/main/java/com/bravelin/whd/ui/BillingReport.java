/*
 * Builds a billing report of closed job tickets in a date range, grouped by technician, location,
 * department, problem type, tech group or location group. setReportType picks the grouping and
 * fills reportDG with the subscriber's candidate subjects. createReport runs generateReport, which
 * builds fetch bindings, fetches closed tickets, turns them into BillingReportItem rows through
 * per-grouping TechNoteReportItem labor totals, and sums DOA parts into PartSummaryItem rows. The
 * spreadsheet actions pass those arrays on to TSV pages, so they show nothing useful until
 * generateReport has run. reportType, selectedItem, bindings and jobTickets are shared state
 * between these steps.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Part;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechNote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class BillingReport extends WOComponent {

	/** logging support */
	protected static Logger _logger = LoggerUtils.getLogger(BillingReport.class);

	/**
	 * Key path for technician grouping; generateReport also filters rows by comparing grouping
	 * with the selected tech's lastFirst, so both must stay the same value.
	 */
	private static String TECH_ATTRIBUTE_PATH = "clientTech.lastFirst";
	
    /**
     * One summary row per distinct Part, with count holding the total DOA quantity over all
     * matching job ticket parts.
     */
    public static class PartSummaryItem {
        public Part part;
        public int count;
        
        public PartSummaryItem(Part part, int initCount) {
            this.part = part;
            this.count = initCount;
        }
        
        /**
         * Multiplies the part's ourCost by count; for example a cost of 12.50 and a count of 3
         * gives 37.50.
         */
        public BigDecimal totalOurCost() {
            return part.ourCost().multiply(new BigDecimal(count));
        }
    }
    
	/**
	 * All fetches in this component go through this editing context, taken from the session when
	 * the component is built.
	 */
	public EOEditingContext ec = session().defaultEditingContext();
	public WODisplayGroup reportDG = new WODisplayGroup();
	public boolean showGraph;
	public NSData graphImage;
	public boolean defaultAction;
    public String openTotal;
	public String pendingTotal;
	public String techName;
	public NSTimestamp fromDate;
	public String closedTotal;
	public String cancelledTotal;
	public String subjectName;
	public Number openMinutes;
	public int jobTotal;
	public String openTime;
	/**
	 * Fetch bindings reused across runs; generateReport clears them first so a subject chosen in
	 * an earlier run cannot carry over.
	 */
	public NSMutableDictionary bindings = new NSMutableDictionary();
	public NSTimestamp toDate;
	/**
	 * Read once when the component is built; supplies the time zone, tax rates, travel tax flag
	 * and closed status type.
	 */
	public Preference aPreference = ((Session)session()).aPreference();
    public JobTicket aJobTicket;
    public String title;
    public Tech aClient;
    public Department aDepartment;
    public ProblemType aProblemType;
    public TechGroup aTechGroup;
    public LocationGroup aLocationGroup;
    public Object selectedItem;
    public Location aLocation;
    // 1 technician, 2 location, 3 department, 4 problem type, 5 tech group, 6 location group
    public int reportType;
    /**
     * Recomputed on every render in appendToResponse before the template reads it.
     */
    public int columnCount;
    public NSArray techNotes;
    public NSArray closedTickets;
    public Object dgItem;
    public String dgDisplay;
    
    /**
     * Starts from 10 columns and drops one when a single subject is selected and one when travel
     * tax is not applied; for example a chosen technician with travel tax off gives 8. It is set
     * before super so the template renders with the current value.
     */
    public void appendToResponse(WOResponse response, WOContext context) {
    	columnCount = 10;
    	if (selectedItem != null)
    		columnCount--;
    	if (aPreference.applyTravelTax().intValue() != 1) {
    		columnCount--;
    	}
    	    	
    	super.appendToResponse(response, context);
    }
    
    /**
     * Rows built by generateReport, sorted ascending by grouping; null until the first run.
     */
    public NSArray billingReportItems;    
    public BillingReportItem aBillingReportItem;
    public NSArray doaPartSummaryItems;
    public PartSummaryItem aPartSummaryItem;
    
    public MDSUtils.BrowserInfo browserInfo;
    
    /**
     * Default range runs from the first day of the current month at 00:00 to now, both worked out
     * in the preference's time zone; only day, hour and minute are reset on the start date.
     */
    public BillingReport(WOContext context) {
        super(context);
        
        Calendar myCalendar = new GregorianCalendar(TimeZone.getTimeZone(aPreference.timeZoneObject().getID()));
        myCalendar.setTime(new Date());
        myCalendar.set(Calendar.DAY_OF_MONTH,1);
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        fromDate = new NSTimestamp(myCalendar.getTime());
        
        Calendar toCalendar = new GregorianCalendar(TimeZone.getTimeZone(aPreference.timeZoneObject().getID()));
        toCalendar.setTime(new Date());
        toDate = new NSTimestamp(toCalendar.getTime());        
    }
    
	public void awake() {
		super.awake();
	}

	/**
	 * Browser details are captured from the request before the form values are pushed into the
	 * component.
	 */
	public void takeValuesFromRequest (WORequest req, WOContext c) {
		this.browserInfo = MDSUtils.browserInfo(req);

		super.takeValuesFromRequest(req, c);
	}
	

    /**
     * Hands the current rows, heading and title to the TSV page; they are null or empty if no
     * report has been generated yet.
     */
    public WOComponent makeSpreadsheet() {
    	BillingReportTSV nextPage = (BillingReportTSV)pageWithName("BillingReportTSV");
    	nextPage.billingReportItems = billingReportItems;
        nextPage.groupHeadingString = groupHeading();
    	nextPage.title = title;
    	return nextPage;
    }
    
    /**
     * Same hand-off as makeSpreadsheet, but for the DOA parts summary rows.
     */
    public WOComponent makeDoaPartsSpreadsheet() {
        DOAPartsSummaryTSV nextPage = (DOAPartsSummaryTSV)pageWithName("DOAPartsSummaryTSV");
        nextPage.doaPartSummaryItems = doaPartSummaryItems;
        nextPage.title = title;
        return nextPage;
    }

    /**
     * Column header built from the labor tax rate, for example a rate of 8.25 gives "8.25% Tax".
     */
    public String laborTaxHeaderString() {
    	return aPreference.laborTaxRate()+"% Tax";
    }
    
    public String partsTaxHeaderString() {
    	return aPreference.partsTaxRate()+"% Tax";
    }
    
    /**
     * Label used when no single subject is selected; any report type not listed gives an empty
     * string.
     */
    public String allTypesString() {
    	String label = "";
    	
    	switch (reportType) {
    	case ReportContainer.TECHNICIAN_REPORT:
    		label = "All Technicians";
    		break;
    	case ReportContainer.LOCATION_REPORT:
    		label = "All Locations";
    		break;
    	case ReportContainer.DEPARTMENT_REPORT:
    		label = "All Departments";
    		break;
    	case ReportContainer.PROBLEM_TYPE_REPORT:
    		label = "All Problem Types";
    		break;
    	case ReportContainer.TECH_GROUP_REPORT:
    		label = "All Tech Groups";
    		break;
    	case ReportContainer.LOCATION_GROUP_REPORT:
    		label = "All Location Groups";
    		break;
    	}
    	return label;
    }
    
    /**
     * A null fromDate becomes now. A null toDate becomes now with no extension; otherwise endDate
     * is toDate plus 23:59:59, so a toDate at 00:00 on the 15th covers tickets up to 23:59:59 that
     * day.
     */
    public void generateReport() {
        
        if (fromDate == null)
            fromDate = new NSTimestamp();

        NSTimestamp endDate;
        if (toDate == null)
            endDate = toDate = new NSTimestamp();
        else
        	endDate = toDate.timestampByAddingGregorianUnits(0, 0,0,23,59,59);

        // The title shows endDate, not toDate, so the displayed end matches the range actually
        // fetched.
        NSTimestampFormatter formatter = ((Session)session()).dateFormat;
        String fromDateString = formatter.format(fromDate);
        String toDateString = formatter.format(endDate);
        
        bindings.removeAllObjects();
        title = "";
        
        // Each branch sets subjectName and, only when a subject is selected, adds that object
        // under its binding key; with no selection no key is added for it and the "All ..." label
        // is used.
        switch (reportType()) {
        case ReportContainer.TECHNICIAN_REPORT:
            Tech reportClient = (Tech)selectedItem;
            if (reportClient != null) {
                subjectName = reportClient.lastFirst();
                bindings.setObjectForKey(reportClient, "tech");
            } else {
                subjectName = allTypesString();
            }
            title = "Billing Report for " + subjectName + " from " + fromDateString + " to " + toDateString;
            break;
        case ReportContainer.PROBLEM_TYPE_REPORT:
            ProblemType reportProblemType = (ProblemType)selectedItem;
            
            if (reportProblemType != null) {
            	subjectName = "Problem Type "+reportProblemType.detailDisplayName();
                bindings.setObjectForKey(reportProblemType, "problemType");
            } else {
                subjectName = allTypesString();                
            }
            title = "Billing Report for " + subjectName + " from " + fromDateString + " to " + toDateString;
            break;
        case ReportContainer.LOCATION_REPORT:
            Location reportLocation = (Location)selectedItem;
            
            if (reportLocation != null) {
            	subjectName = "Location "+reportLocation.locationName();
                bindings.setObjectForKey(reportLocation, "location");
            } else {
                subjectName = allTypesString();
            }
            title = "Billing Report for " + subjectName + " from " + fromDateString + " to " + toDateString;
            break;
        case ReportContainer.DEPARTMENT_REPORT:
            Department reportDepartment = (Department)selectedItem;
            if (reportDepartment != null) {
            	subjectName = "Department "+reportDepartment.name();
                bindings.setObjectForKey(reportDepartment, "department");
            } else {
                subjectName = allTypesString();
            }
            title = "Billing Report for " + subjectName + " from " + fromDateString + " to " + toDateString;
            break;
        case ReportContainer.LOCATION_GROUP_REPORT:
            LocationGroup reportLocationGroup = (LocationGroup)selectedItem;
            if (reportLocationGroup != null) {
            	subjectName = "Location Group "+reportLocationGroup.name();
            	bindings.setObjectForKey(reportLocationGroup, "locationGroup");
            } else {
                subjectName = allTypesString();
            }
            title = "Billing Report for " + subjectName + " from " + fromDateString + " to " + toDateString;
            break;
        case ReportContainer.TECH_GROUP_REPORT:
            TechGroup reportTechGroup = (TechGroup)selectedItem;
            if (reportTechGroup != null) {
            	subjectName = "Tech Group "+reportTechGroup.name();
                bindings.setObjectForKey(reportTechGroup, "techGroup");
            } else {
                subjectName = allTypesString();
            }
            title = "Billing Report for " + subjectName + " from " + fromDateString + " to " + toDateString;
            break;
        }
        // Limits the fetch to the session's subscriber.
        bindings.setObjectForKey(((Session)session()).subscriber().id(),"subscriberId");

        if (fromDate != null)
            bindings.setObjectForKey(fromDate,"fromDate");
            
        if (toDate != null)
            bindings.setObjectForKey(endDate,"toDate");
        
        MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType","StatusTypes",new NSDictionary(aPreference.subscriberId(),"subscriberId"));
        // Only tickets with the preference's closed status type are fetched.
        bindings.setObjectForKey(aPreference.statusTypeClosed().statusTypeId(), "statusType");
        
        // The technician case fetches without the tech binding and filters in memory, because the
        // technician is matched through the ticket's billed tech notes rather than through a field
        // on the ticket.
        switch (reportType) {
        case ReportContainer.TECHNICIAN_REPORT:
        	_logger.info("In TECHNICIAN_REPORT");
            NSMutableArray techTickets = new NSMutableArray();
            // Works on a copy so the tech entry stays in bindings, where the loop below reads it
            // to pick matching notes.
            NSMutableDictionary techBindings = new NSMutableDictionary(bindings);
            techBindings.removeObjectForKey("tech");
            jobTickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket","IndividualReportOfClosedTickets",techBindings);
            _logger.debug("Fetch found " + jobTickets.count() + " tickets.");
            Enumeration ticketEnum = jobTickets.objectEnumerator();
            while (ticketEnum.hasMoreElements()) {
            	JobTicket aTicket = (JobTicket)ticketEnum.nextElement();
            	_logger.debug("Checking ticket " + aTicket.jobTicketId());
            	Enumeration techNoteEnum = aTicket.techNotesWithBillingTime().objectEnumerator();
            	while (techNoteEnum.hasMoreElements()) {
            		TechNote aTechNote = (TechNote)techNoteEnum.nextElement();
                	// With no tech selected, any ticket with at least one billed tech note is
                	// kept; tickets with no billed notes are dropped either way. The break stops a
                	// ticket from being added twice when several of its notes match.
                	if (aTechNote.clientTech() == bindings.objectForKey("tech") || bindings.objectForKey("tech") == null) {
                		_logger.debug("Added ticket " + aTicket.jobTicketId() + " to techTickets array");
                		techTickets.addObject(aTicket);
                		break;
                	}
            	}
            }
            _logger.debug("Tech is: " + bindings.objectForKey("tech"));
            jobTickets = techTickets;
            // A kept ticket can carry notes from other technicians, so grouping by note technician
            // can produce rows for them too.
            billingReportItems = BillingReportItem.itemsForJobTicketsGroupedByAttribute(jobTickets, groupingAttribute());
            // Keeps only the row whose grouping equals the selected technician's name, dropping
            // rows for the other technicians on the same tickets.
            if (selectedItem != null) {
                billingReportItems = EOQualifier.filteredArrayWithQualifier(billingReportItems, EOQualifier.qualifierWithQualifierFormat("grouping = %@", new NSArray(((Tech)selectedItem).lastFirst())));
            }
			break;
        default:
            // Other report types rely on the subject binding set above to narrow the fetch.
            jobTickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket","IndividualReportOfClosedTickets",bindings);
            billingReportItems = BillingReportItem.itemsForJobTicketsGroupedByAttribute(jobTickets, groupingAttribute());
			break;
        }
        
        // The DOA summary uses the final ticket list, so for technician reports it covers only the
        // tickets kept by the filter.
        doaPartSummaryItems = partSummaryItemsFromJobTicketParts(doaPartsInJobTickets(jobTickets));        
    }

    /**
     * Gathers every ticket's parts, skipping tickets whose parts array is null, then keeps only
     * the parts with a doaCount above zero.
     */
    public NSArray doaPartsInJobTickets(NSArray jobTickets) {
        NSMutableArray allParts = new NSMutableArray();
        Enumeration enumeration = jobTickets.objectEnumerator();
        while (enumeration.hasMoreElements()) {
            JobTicket aJobTicket = (JobTicket)enumeration.nextElement();
            NSArray parts = aJobTicket.parts();
            if (parts != null)
                allParts.addObjectsFromArray(parts);
        }        
        EOQualifier doaQual = EOQualifier.qualifierWithQualifierFormat("doaCount > 0", null);
        return EOQualifier.filteredArrayWithQualifier(allParts, doaQual);
    }
    
    /**
     * Merges job ticket parts by their Part, summing doaCount; for example two entries for one
     * part with counts 2 and 1 give one row with count 3. The rows come back sorted ascending on
     * the key number.
     */
    public NSArray partSummaryItemsFromJobTicketParts(NSArray jobTicketParts) {
        NSMutableDictionary partItemsDict = new NSMutableDictionary();
        Enumeration enumeration = jobTicketParts.objectEnumerator();
        while (enumeration.hasMoreElements()) {
            JobTicketPart aJobTicketPart = (JobTicketPart)enumeration.nextElement();
            PartSummaryItem aPartSummaryItem = (PartSummaryItem)partItemsDict.objectForKey(aJobTicketPart.part());
            if (aPartSummaryItem == null) {
                partItemsDict.setObjectForKey(new PartSummaryItem(aJobTicketPart.part(), aJobTicketPart.doaCount().intValue()), aJobTicketPart.part());
            } else {
                aPartSummaryItem.count += aJobTicketPart.doaCount().intValue();
            }
        }
        
        EOSortOrdering sortOrdering = new EOSortOrdering("number", EOSortOrdering.CompareAscending);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(partItemsDict.allValues(), new NSArray(sortOrdering));
    }

    /**
     * Column heading for the grouping column; an unknown report type gives an empty string.
     */
    public String groupHeading() {
        String label = "";
        
        switch (reportType) {
        case ReportContainer.DEPARTMENT_REPORT:
            label = "Department";
            break;
        case ReportContainer.LOCATION_REPORT:
        	label = "Location";
            break;
        case ReportContainer.PROBLEM_TYPE_REPORT:
        	label = "Problem Type";
            break;
        case ReportContainer.TECH_GROUP_REPORT:
        	label = "Tech Group";
            break;
        case ReportContainer.LOCATION_GROUP_REPORT:
        	label = "Location Group";
            break;
        case ReportContainer.TECHNICIAN_REPORT:
        	label = "Technician";
            break;
        }
        
        return label;
    }
    
    /**
     * Key path that both tech notes and tickets are grouped by. Tech notes try it on the note
     * first and fall back to the note's job ticket; tickets read it directly.
     */
    public String groupingAttribute() {
        String label = "";
        
        switch (reportType) {
        case ReportContainer.DEPARTMENT_REPORT:
            label = "department.name";
            break;
        case ReportContainer.LOCATION_REPORT:
        	label = "location.locationName";
            break;
        case ReportContainer.PROBLEM_TYPE_REPORT:
        	label = "problemtype.detailDisplayName";
            break;
        case ReportContainer.TECH_GROUP_REPORT:
        	label = "problemtype.techgroup.name";
            break;
        case ReportContainer.LOCATION_GROUP_REPORT:
        	label = "location.locationgroup.name";
            break;
        case ReportContainer.TECHNICIAN_REPORT:
        	label = TECH_ATTRIBUTE_PATH;
            break;
        }
        
        return label;
    }

    /**
     * Returning null re-renders this same page with the new report and the graph turned on.
     */
    public WOComponent createReport() {
    	showGraph = true;
        generateReport();

        return null;
    }

    public boolean defaultAction () {
         return defaultAction;
    }
    
    /**
     * Setting true hides the graph and then resets the flag through a second call, which takes the
     * false branch and stops, so defaultAction is always false afterwards.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
        	showGraph = false;
            setDefaultAction(false);
        }
    }

    /**
     * Values over 60 are shown in hours with one decimal, otherwise in minutes; for example 90
     * gives "1.5 hours", 60 gives "60.0 minutes" and 45 gives "45.0 minutes".
     */
    public void setOpenTime(Number avgMinutes) {
        String time=null;
        Float hours;
        Float minutes;
        NSNumberFormatter formatter = new NSNumberFormatter();
        formatter.setPattern("0.0");
        
        if (avgMinutes.intValue() > 60) {
            hours = new Float(avgMinutes.floatValue() / 60);
            time = formatter.stringForObjectValue(hours);
            time = time+" hours";
        } else {
            minutes = new Float(avgMinutes.floatValue());
            time = formatter.stringForObjectValue(minutes);
            time = time+" minutes";
        }
        
        openTime = time;
    }
    
    public String openTime() {
        return openTime;
    }

	/**
	 * Labor totals (billed minutes, cost, tax) for one grouping, built from tech notes.
	 */
	public static class TechNoteReportItem {
    
		public int time;
		public BigDecimal laborCost;
		public BigDecimal laborTax;
		public String grouping;
		
		/**
		 * Missing minutes, cost or tax on the first note count as zero.
		 */
		public TechNoteReportItem(TechNote note, String grouping) {
			this.time = (note.billingMinutes() == null) ? 0 : note.billingMinutes().intValue();
			this.laborCost = (note.noteCost() == null) ? new BigDecimal(0) : note.noteCost();
			this.laborTax = (note.tax() == null) ? new BigDecimal(0) : note.tax();
			this.grouping = grouping;
		}
    
		/**
		 * Zero-valued item used by BillingReportItem when a grouping has no billed tech notes.
		 */
		public TechNoteReportItem() {
			this.time = 0;
			this.laborCost = new BigDecimal(0);
			this.laborTax = new BigDecimal(0);
			this.grouping = "";
		}
    
		public String toString() {
			return "time: "+time+"laborCost: "+laborCost+"laborTax: "+laborTax;
		}
    
		/**
		 * Adds the note's minutes, cost and tax to the running totals; here the values are used as
		 * given, with no zero default as in the constructor.
		 */
		public void addTechNote(TechNote aTechNote) {
			time += (aTechNote.billingMinutes().intValue());
			laborCost = laborCost.add(aTechNote.noteCost());
			laborTax = laborTax.add(aTechNote.tax());
		}
    
		/**
		 * Returns a dictionary from grouping string to item. The key path is tried on the note,
		 * and an UnknownKeyException makes it use the note's job ticket instead; notes whose
		 * grouping is null are skipped. For example two notes in department "IT" give one "IT"
		 * item with both notes summed.
		 */
		public static NSDictionary itemsForTechNotesGroupedByAttribute(NSArray techNotes, String attribute) {
			NSMutableDictionary groupedTechNoteItemsDict = new NSMutableDictionary();
			String grouping;
			Enumeration enumeration = techNotes.objectEnumerator();
	    
			while(enumeration.hasMoreElements()) {
			TechNote aTechNote = (TechNote)enumeration.nextElement();
	    
				try {
					grouping = (String)aTechNote.valueForKeyPath(attribute);
				} catch (NSKeyValueCoding.UnknownKeyException e) {
					//assume that the jobticket has the relationship in question
					grouping = (String)aTechNote.jobticket().valueForKeyPath(attribute);
				}
				if (grouping != null) {
					TechNoteReportItem storedTechNoteReportItem = (TechNoteReportItem)groupedTechNoteItemsDict.objectForKey(grouping);
					if (storedTechNoteReportItem == null) {
						TechNoteReportItem item = new TechNoteReportItem(aTechNote, grouping);
						groupedTechNoteItemsDict.setObjectForKey(item, grouping);
					} else {
						storedTechNoteReportItem.addTechNote(aTechNote);
					}
				}
			}
			return groupedTechNoteItemsDict;
		}
	}

	/**
	 * One report row per grouping, combining that grouping's labor totals with the summed parts
	 * cost, parts tax, shipping and discount of its tickets.
	 */
	public static class BillingReportItem {
    
		public String grouping;
		public TechNoteReportItem noteItem;
		public int jobCount;
		public BigDecimal partsCost = new BigDecimal(0.00);
		public BigDecimal partsTax = new BigDecimal(0.00);
		public BigDecimal laborMarkup;
		public BigDecimal totalCost;
		public BigDecimal shipping = new BigDecimal(0.00);
		public BigDecimal discount = new BigDecimal(0.00);
		public BigDecimal netTotal;
    
		/**
		 * Labor-only row with no tickets yet: jobCount is 0 and, since the parts, shipping and
		 * discount fields start at zero, netTotal is just labor cost plus labor tax.
		 */
		public BillingReportItem(String grouping, TechNoteReportItem noteItem) {
			this.noteItem = (noteItem == null) ? new TechNoteReportItem() : noteItem;
			this.grouping = grouping;
			jobCount = 0;
	
			//only the labor values get set initially
			netTotal = (this.noteItem.laborCost.add(this.noteItem.laborTax).add(partsCost).add(partsTax).add(shipping)).subtract(discount);
		}
    
		/**
		 * Row started from a ticket whose grouping had no seeded labor row; noteItem is null in
		 * that case, so the labor part is zero and jobCount starts at 1.
		 */
		public BillingReportItem(JobTicket aJobTicket, String grouping, TechNoteReportItem noteItem) {
			partsCost = aJobTicket.__computePartsCost();
			partsTax = aJobTicket.__computePartsTax();
			shipping = aJobTicket.shipping();
			discount = aJobTicket.discount();
			this.noteItem = (noteItem == null) ? new TechNoteReportItem() : noteItem;
			this.grouping = grouping;
			jobCount = 1;
			netTotal = (this.noteItem.laborCost.add(this.noteItem.laborTax).add(partsCost).add(partsTax).add(shipping)).subtract(discount);
		}
    
		/**
		 * Adds the ticket's parts figures to the totals and recomputes netTotal from the group's
		 * labor item plus the accumulated amounts; labor is not added again per ticket. For
		 * example labor 100 and tax 8 seeded with net 108, then a ticket with parts 20, parts tax
		 * 1.60, shipping 5 and no discount gives net 134.60 and jobCount 1.
		 */
		public void addJobTicket(JobTicket aJobTicket, TechNoteReportItem noteItem) {
			noteItem = (noteItem == null) ? new TechNoteReportItem() : noteItem;
			partsCost = partsCost.add(aJobTicket.__computePartsCost());
			partsTax = partsTax.add(aJobTicket.__computePartsTax());
			shipping = shipping.add(aJobTicket.shipping());
			discount = discount.add(aJobTicket.discount());
			netTotal = (noteItem.laborCost.add(noteItem.laborTax).add(partsCost).add(partsTax).add(shipping)).subtract(discount);
			jobCount++;
		}
    
		/**
		 * Flattens the billed tech notes of all the given tickets into one array.
		 */
		private static NSArray techNotesForJobTickets(NSArray jobTickets) {
			NSMutableArray techNotes = new NSMutableArray();
			Enumeration ticketEnum = jobTickets.objectEnumerator();

			while (ticketEnum.hasMoreElements()) {
				JobTicket aTicket = (JobTicket)ticketEnum.nextElement();
				techNotes.addObjectsFromArray(aTicket.techNotesWithBillingTime());
			}
			return techNotes;
		}
    
		/**
		 * Two passes: first one labor-seeded row for each grouping that has billed notes, then
		 * each ticket's parts figures are added under its own grouping, creating a row when none
		 * exists. Tickets with a null grouping add nothing. Rows are returned sorted ascending by
		 * grouping.
		 */
		public static NSArray itemsForJobTicketsGroupedByAttribute(NSArray jobTickets, String attribute) {
			NSDictionary groupedTechNoteItemsDict = TechNoteReportItem.itemsForTechNotesGroupedByAttribute(techNotesForJobTickets(jobTickets), attribute);

			//seed one billing item per grouping that has billed tech notes
			NSMutableDictionary groupedBillingReportItemsDict = new NSMutableDictionary();
    
			Enumeration noteItemKeysEnum = groupedTechNoteItemsDict.allKeys().objectEnumerator();
    
			while (noteItemKeysEnum.hasMoreElements()) {
				String aGrouping = (String)noteItemKeysEnum.nextElement();
				TechNoteReportItem aNoteItem = (TechNoteReportItem)groupedTechNoteItemsDict.objectForKey(aGrouping);
				BillingReportItem aBillingReportItem = new BillingReportItem(aGrouping, aNoteItem);
				groupedBillingReportItemsDict.setObjectForKey(aBillingReportItem, aGrouping);
			}
    
			Enumeration enumeration = jobTickets.objectEnumerator();
			while (enumeration.hasMoreElements()) {
				JobTicket aJobTicket = (JobTicket)enumeration.nextElement();
				// Ticket grouping is read straight from the ticket, with no fallback as for tech
				// notes.
				String grouping = (String)aJobTicket.valueForKeyPath(attribute);
				if (grouping != null) {
					TechNoteReportItem noteItem = (TechNoteReportItem)groupedTechNoteItemsDict.objectForKey(grouping);
					BillingReportItem storedBillingReportItem = (BillingReportItem)groupedBillingReportItemsDict.objectForKey(grouping);
					if (storedBillingReportItem == null) {
						BillingReportItem item = new BillingReportItem(aJobTicket, grouping, noteItem);
						groupedBillingReportItemsDict.setObjectForKey(item, grouping);
					} else {
						storedBillingReportItem.addJobTicket(aJobTicket, noteItem);
					}
				}
			}
			NSArray billingReportItems = groupedBillingReportItemsDict.allValues();
			EOSortOrdering ordering = new EOSortOrdering("grouping", EOSortOrdering.CompareAscending);
			return EOSortOrdering.sortedArrayUsingKeyOrderArray(billingReportItems,new NSArray(ordering));
		}
	}

    public int reportType() {
        return reportType;
    }

    /**
     * Sets dgItem from the a... field matching the new type and reloads the subject list;
     * reportType must be assigned first because setDgItem casts dgItem according to it.
     */
    public void setReportType(int newReportType) {
        reportType = newReportType;
        switch (reportType) {
            case ReportContainer.TECHNICIAN_REPORT:
                setDgItem(aClient);
                break;
            case ReportContainer.LOCATION_REPORT:
                setDgItem(aLocation);
                break;
            case ReportContainer.DEPARTMENT_REPORT:
                setDgItem(aDepartment);
                break;
            case ReportContainer.PROBLEM_TYPE_REPORT:
                setDgItem(aProblemType);
                break;
            case ReportContainer.TECH_GROUP_REPORT:
                setDgItem(aTechGroup);
                break;
            case ReportContainer.LOCATION_GROUP_REPORT:
                setDgItem(aLocationGroup);
                break;
        }
        
        fillDisplayGroup();
    }

    /**
     * Fetches the subscriber's subjects for the current report type into reportDG; problem types
     * come from a ProblemType helper, and an unknown type leaves the group with an empty array.
     */
    public void fillDisplayGroup() {
        NSArray reportArray = new NSArray();
        
        NSDictionary dgBindings = new NSDictionary(((Session)session()).subscriber().id(),"subscriberId");
        
        switch (reportType()) {
        case ReportContainer.TECHNICIAN_REPORT:
            reportArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech","Technicians",dgBindings);
            break;
        case ReportContainer.LOCATION_REPORT:
            reportArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Location","Locations",dgBindings);
            break;
        case ReportContainer.DEPARTMENT_REPORT:
            reportArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Department","Departments",dgBindings);
            break;
        case ReportContainer.PROBLEM_TYPE_REPORT:
            reportArray = ProblemType.problemTypeArrayForSubscriberId(ec, ((Session)session()).subscriber().id(), false, true, null);
            break;
        case ReportContainer.TECH_GROUP_REPORT:
            reportArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TechGroup","TechGroups",dgBindings);
            break;
        case ReportContainer.LOCATION_GROUP_REPORT:
            reportArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "LocationGroup","LocationGroups",dgBindings);
            break;
        }
        
        reportDG.setObjectArray(reportArray);
    }

    /**
     * Tickets from the last generateReport run, after the technician filter when it applies; null
     * before the first run.
     */
    public NSArray jobTickets = null;
    
    public Object dgItem() {
        return dgItem;
    }

    /**
     * The cast follows reportType, so the object must match the current report type; a null item
     * leaves dgDisplay as it was.
     */
    public void setDgItem(Object newDgItem) {
        dgItem = newDgItem;
        
        if (dgItem != null) {
            switch (reportType()) {
                case ReportContainer.TECHNICIAN_REPORT:
                    dgDisplay = ((Tech)dgItem).lastFirst();
                    break;
                case ReportContainer.LOCATION_REPORT:
                    dgDisplay = ((Location)dgItem).locationName();
                    break;
                case ReportContainer.DEPARTMENT_REPORT:
                    dgDisplay = ((Department)dgItem).name();
                    break;
                case ReportContainer.PROBLEM_TYPE_REPORT:
                    dgDisplay = ((ProblemType)dgItem).detailDisplayName();
                    break;
                case ReportContainer.TECH_GROUP_REPORT:
                    dgDisplay = ((TechGroup)dgItem).name();
                    break;
                case ReportContainer.LOCATION_GROUP_REPORT:
                    dgDisplay = ((LocationGroup)dgItem).name();
                    break;
            }
        }
    }

    public TechGroup aTechGroup() {
        return aTechGroup;
    }

    public LocationGroup aLocationGroup() {
        return aLocationGroup;
    }
}
