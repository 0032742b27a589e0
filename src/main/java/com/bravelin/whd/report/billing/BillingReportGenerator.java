/*
 * Builds the data for a billing report from ticket-report category results: per-grouping totals of
 * labor, travel, parts, shipping, discounts and taxes, a summary of parts with a DOA count, and
 * tax totals across all groupings. The constructor first fetches the subscriber's tax rates and
 * then eagerly builds both item lists. The inner BillingReportItem and TechNoteReportItem classes
 * read those rates and the report, so the rates must be loaded before any item is built.
 * TechNoteReportItem sums tech-note labor and travel lines, and BillingReportItem folds those sums
 * together with per-ticket parts, shipping and discount values. Tax totals are summed lazily from
 * the finished billing items.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.InvoiceLineItem;
import com.bravelin.whd.InvoiceLineItemFactory;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Part;
import com.bravelin.whd.TaxRate;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.report.ticket.CategoryResultsCategoryAccessor;
import com.bravelin.whd.report.ticket.CategoryResultsContainer;
import com.bravelin.whd.report.ticket.CategoryResultsSubcategoryContainer;
import com.bravelin.whd.report.ticket.TicketReport;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Results are computed once in the constructor and then read through the accessors; nothing in
 * this class rebuilds them later.
 */
public class BillingReportGenerator {
    private static Logger _logger = LoggerUtils.getLogger(BillingReportGenerator.class);

    private TicketReport                    _ticketReport;
    /**
     * Tax rates whose providers bound every filtered tax value in the inner item classes.
     */
    private NSArray                         _currentTaxRates;
    /**
     * Reads the report's category containers: the first major container holds all tickets, and the
     * first group container holds the selected groupings.
     */
    private CategoryResultsCategoryAccessor _catAccessor;
    private NSArray                         _billingReportItems;
    private NSArray                         _doaPartSummaryItems;

    /**
     * Key path from a ticket, or a tech note, to the tech's full name; it serves both as the
     * grouping key and in the ticket qualifiers.
     */
    private static String _TECH_ATTRIBUTE_PATH = "clientTech.fullName";

    /**
     * Label given to tickets and notes whose tech name is null; it is also matched against
     * category labels to build a nil test.
     */
    private static String _UNASSIGNED_GROUPING = "Unassigned";

    /**
     * Lazily built by taxTotals() and cached after the first call.
     */
    private NSArray                         _taxTotals;

    /**
     * Fields are set in a fixed order: the tax rates and the accessor must exist before the item
     * lists are built, because the item constructors filter taxes against _currentTaxRates and
     * read groupings through _catAccessor.
     */
    public BillingReportGenerator(TicketReport aTicketReport, CategoryResultsContainer aResultsContainer) {
        _ticketReport        = aTicketReport;
        // Rates are fetched in the report's editing context for the report subscriber's id.
        _currentTaxRates     = TaxRate.fetchTaxRatesForSubscriberId(_ticketReport.report().editingContext(),
                                                                    _ticketReport.report().subscriber().preference().subscriberId());
        _catAccessor         = new CategoryResultsCategoryAccessor(aResultsContainer);
        _billingReportItems  = _constructBillingReportItems();
        _doaPartSummaryItems = _constructDoaPartSummaryItems();
    }
//  --------------------------------------------------------------------------------------------------

    private NSArray _constructBillingReportItems() {
        // Starts as a mutable array so the non-tech branch can append to it; the tech branch
        // replaces it with the filtered result.
        NSArray                                      billingReportItems    = new NSMutableArray();
        CategoryResultsSubcategoryContainer          groupingCatContainer  = _catAccessor.firstGroupContainer();

        // A tech major category groups by technician across all tickets, instead of using the
        // category containers' own split of tickets.
        if (_ticketReport.majorCategory() instanceof BillingReportTechCategory) {
            _logger.debug("Generating Technician billing report...");

            // All tickets of the major container are grouped, not just those for selected techs;
            // the filter then drops unselected techs and adds zero rows for selected techs that
            // have nothing.
            NSArray                                      jobTickets = _catAccessor.firstMajorContainer().objects();

            // A bare BillingReportItem only serves as the receiver of the factory method; its own
            // fields are not read.
            billingReportItems = _billingReportItemsFilteredForSelectedTechs(new BillingReportItem().itemsForJobTicketsGroupedByAttribute(jobTickets,
                                                                                                      _TECH_ATTRIBUTE_PATH));
        } else {
            Enumeration primaryGroupingContainerEnum = groupingCatContainer.subCategoryContainers().objectEnumerator();

            while (primaryGroupingContainerEnum.hasMoreElements()) {
                CategoryResultsSubcategoryContainer container       = (CategoryResultsSubcategoryContainer)primaryGroupingContainerEnum.nextElement();
                NSArray                             jobTicketArray  = container.objects();
                // A container without a category item is labeled with an empty grouping rather
                // than skipped.
                String                              grouping        = (container.categoryItem() == null ? "" : container.categoryItem().label());

                ((NSMutableArray)billingReportItems).addObject(new BillingReportItem().itemForJobTicketsAndGrouping(jobTicketArray, grouping));
            }
        }
        return billingReportItems;
    }
//  --------------------------------------------------------------------------------------------------

    private boolean _billingReportItemsContainsGrouping(NSArray billingReportItems, String groupingValue) {
        // Matches on each item's grouping key. Example: items grouped "Ann" and "Unassigned" give
        // true for "Ann" and false for "Bob".
        return EOQualifier.filteredArrayWithQualifier(billingReportItems,
                                                      EOQualifier.qualifierWithQualifierFormat("grouping = %@",
                                                                                               new NSArray(groupingValue))).count() > 0;
    }
//  --------------------------------------------------------------------------------------------------

    private NSArray _billingReportItemsFilteredForSelectedTechs(NSArray billingReportItems) {
        // Cloned so that zero-value items can be appended without changing the caller's array.
        NSMutableArray                               filteredItems         = billingReportItems.mutableClone();
        CategoryResultsSubcategoryContainer          groupingCatContainer  = _catAccessor.firstGroupContainer();
        NSMutableArray                               groupingQuals         = new NSMutableArray();

        Enumeration primaryGroupingContainerEnum = groupingCatContainer.subCategoryContainers().objectEnumerator();

        while (primaryGroupingContainerEnum.hasMoreElements()) {
            CategoryResultsSubcategoryContainer container       = (CategoryResultsSubcategoryContainer)primaryGroupingContainerEnum.nextElement();
            String                              grouping        = (container.categoryItem() == null ? "" : container.categoryItem().label());

            // Each selected grouping adds one equality test; the tests are OR'd below, so an item
            // survives if it matches any selected label.
            groupingQuals.addObject(EOQualifier.qualifierWithQualifierFormat("grouping = %@", new NSArray(grouping)));

            // A selected tech with no tickets or notes still gets a row, built from an empty
            // ticket array with zero totals. Example: items for Ann and Bob with Ann and Cy
            // selected yield Ann and then an empty Cy, while Bob is dropped.
            if (!_billingReportItemsContainsGrouping(filteredItems, grouping)) filteredItems.addObject(new BillingReportItem().itemForJobTicketsAndGrouping(NSArray.EmptyArray, grouping));
        }
        return EOQualifier.filteredArrayWithQualifier(filteredItems, new EOOrQualifier(groupingQuals));
    }
//  ---------------------------------------------------------------------------------------------------

    private NSArray _ticketsFilteredForSelectedTechs(NSArray jobTickets) {
        // Follows the same selection as _billingReportItemsFilteredForSelectedTechs but tests each
        // ticket's tech name directly, so the part summary covers the same techs as the billing
        // rows.
        CategoryResultsSubcategoryContainer          groupingCatContainer  = _catAccessor.firstGroupContainer();
        NSMutableArray                               groupingQuals         = new NSMutableArray();

        Enumeration primaryGroupingContainerEnum = groupingCatContainer.subCategoryContainers().objectEnumerator();

        while (primaryGroupingContainerEnum.hasMoreElements()) {
            CategoryResultsSubcategoryContainer container       = (CategoryResultsSubcategoryContainer)primaryGroupingContainerEnum.nextElement();
            String                              grouping        = (container.categoryItem() == null ? "" : container.categoryItem().label());

            // The Unassigned label stands for tickets with no tech name, the same label
            // itemsForJobTicketsGroupedByAttribute gives them, so it becomes a nil test instead of
            // an equality test.
            if (_UNASSIGNED_GROUPING.equals(grouping)) groupingQuals.addObject(EOQualifier.qualifierWithQualifierFormat(_TECH_ATTRIBUTE_PATH + " = nil", null));
            else groupingQuals.addObject(EOQualifier.qualifierWithQualifierFormat(_TECH_ATTRIBUTE_PATH + " = %@", new NSArray(grouping)));
        }
        return EOQualifier.filteredArrayWithQualifier(jobTickets, new EOOrQualifier(groupingQuals));
    }
//  ---------------------------------------------------------------------------------------------------

    public NSArray _constructDoaPartSummaryItems() {
        NSArray                  jobTickets;

        // For the tech report the major container's tickets are trimmed to the selected techs;
        // otherwise the first group container's tickets are used as they are.
        if (_ticketReport.majorCategory() instanceof BillingReportTechCategory) jobTickets = _ticketsFilteredForSelectedTechs(_catAccessor.firstMajorContainer().objects());
        else {
            jobTickets = _catAccessor.firstGroupContainer().objects();
        }
        return PartSummaryItem.doaPartSummaryItemsFromJobTickets(jobTickets);
    }
//  --------------------------------------------------------------------------------------------------

    public NSArray billingReportItems() {
        return _billingReportItems;
    }
//  --------------------------------------------------------------------------------------------------

    public NSArray doaPartSummaryItems() {
        return _doaPartSummaryItems;
    }
//  --------------------------------------------------------------------------------------------------

    public NSArray taxTotals() {
        // Computed on the first call and cached; later calls return the same array.
        if (_taxTotals == null) {
            // Starts from empty tax values built from the current rates; each item's values are
            // then added into the entries that have the same tax provider.
            _taxTotals = InvoiceTaxValue.emptyInvoiceTaxValuesForTaxRateProviders(_currentTaxRates);

            for (Enumeration e = billingReportItems().objectEnumerator(); e.hasMoreElements();) {
                BillingReportItem item = (BillingReportItem)e.nextElement();

                _taxTotals = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(_taxTotals, item.taxValues);
            }
        }
        return _taxTotals;
    }
//  --------------------------------------------------------------------------------------------------

    public NSArray currentTaxRates() {
        return _currentTaxRates;
    }
//  ---------------------------------------------------------------------------------------------------

    public static class PartSummaryItem {
        /**
         * The summed DOA count for the part across all given ticket lines, not the number of
         * ticket lines.
         */
        public int  count;
        public Part part;

        public PartSummaryItem(Part part, int count) {
            this.part = part;
            this.count = count;
        }
    //  -------------------------------------------------------------------------------------------

        public BigDecimal totalOurCost() {
            // Example: an ourCost of 12.50 with a count of 3 gives 37.50.
            return part.ourCost().multiply(new BigDecimal(count));
        }
    //  -------------------------------------------------------------------------------------------

        private static NSArray _doaPartsInJobTickets(NSArray jobTickets) {
            // Ticket parts are collected from each ticket, skipping tickets whose parts are null;
            // only lines with a DOA count above zero are kept.
            NSMutableArray       doaParts  = new NSMutableArray();

            for (Enumeration e = jobTickets.objectEnumerator(); e.hasMoreElements();) {
                JobTicket  ticket = (JobTicket)e.nextElement();
                NSArray   parts = ticket.parts();

                if (parts != null) doaParts.addObjectsFromArray(parts);
            }
            return EOQualifier.filteredArrayWithQualifier(doaParts, EOQualifier.qualifierWithQualifierFormat("doaCount > 0", null));
        }
    //  -------------------------------------------------------------------------------------------

        private static NSArray _partSummaryItemsFromJobTicketParts(NSArray jobTicketParts) {
            // Keyed by Part, so lines for the same part on different tickets merge into one
            // summary item.
            NSMutableDictionary  partSummaryItemDict  = new NSMutableDictionary();

            for (Enumeration e = jobTicketParts.objectEnumerator(); e.hasMoreElements();) {
                JobTicketPart  jobTicketPart = (JobTicketPart)e.nextElement();
                PartSummaryItem  summaryItem = (PartSummaryItem)partSummaryItemDict.objectForKey(jobTicketPart.part());

                // The first line for a part creates its item, and later lines add their doaCount.
                // Example: lines with doaCount 2 and 1 for one part give a single item with count
                // 3.
                if (summaryItem == null) partSummaryItemDict.setObjectForKey(new PartSummaryItem(jobTicketPart.part(), jobTicketPart.doaCount().intValue()), jobTicketPart.part());
                else summaryItem.count += jobTicketPart.doaCount().intValue();
            }
            // Sorts ascending by count, so the parts with the fewest DOA units come first.
            EOSortOrdering       countSort           = new EOSortOrdering("count", EOSortOrdering.CompareAscending);
            NSArray               summaryItems = partSummaryItemDict.allValues();

            return EOSortOrdering.sortedArrayUsingKeyOrderArray(summaryItems, new NSArray(countSort));
        }
    //  ----------------------------------------------------------------------------------

        public static NSArray doaPartSummaryItemsFromJobTickets(NSArray jobTickets) {
            // Collects the DOA lines first and then merges them per part.
            return _partSummaryItemsFromJobTicketParts(_doaPartsInJobTickets(jobTickets));
        }
    }
//  ---------------------------------------------------------------------------------------------------

    public class BillingReportItem {
        public String     grouping;
        /**
         * Number of tickets folded in; it is 0 for an item built only from notes or from no
         * tickets.
         */
        public int         jobCount;
        public TechNoteReportItem   noteItem;
        public InvoiceLineItem   partsLineItem;
        /**
         * Note taxes and parts taxes combined per provider, restricted to the current rate
         * providers.
         */
        public NSArray     taxValues;
        public BigDecimal   shippingWithTax;
        public BigDecimal   effectiveAfterTaxDiscount;
        /**
         * Sum of labor, travel and parts line discounts plus the ticket-level discounts.
         */
        public BigDecimal   discount;
        /**
         * Sum of the tickets' own discount values; netTotal subtracts only this amount.
         */
        public BigDecimal   ticketDiscountTotal;
        /**
         * A set, so a ticket reached through both its notes and its own parts is listed once.
         */
        public NSMutableSet contributingTickets = new NSMutableSet();

        /**
         * Adds the labor, travel and parts totals and the shipping, then subtracts only
         * ticketDiscountTotal. Example: labor 100, travel 20, parts 50, shipping 10 and a ticket
         * discount of 5 give 175. noteItem and its line items must be set, as both field-setting
         * constructors ensure.
         */
        public BigDecimal netTotal() {
            _logger.debug("BillingReportItem.netTotal:");
            _logger.debug("noteItem = " + noteItem);
            _logger.debug("noteItem.laborLineItem = " + noteItem.laborLineItem);
            _logger.debug("noteItem.laborLineItem.total = " + noteItem.laborLineItem.total);
            _logger.debug("noteItem.travelLineItem = " + noteItem.travelLineItem);
            _logger.debug("noteItem.travelLineItem.total = " + noteItem.travelLineItem.total);
            _logger.debug("partsLineItem = " + partsLineItem);
            _logger.debug("partsLineItem = " + partsLineItem);
            _logger.debug("shippingWithTax = " + shippingWithTax);
            _logger.debug("effectiveAfterTaxDiscount = " + effectiveAfterTaxDiscount);
            return noteItem.laborLineItem.total.add(noteItem.travelLineItem.total).add(partsLineItem.total).add(shippingWithTax).subtract(ticketDiscountTotal);
        }
    //  --------------------------------------------------------------------------------------

        public String toString() {
            // Calls netTotal, so it needs the same fields to be set.
            return "grouping: " + grouping + " jobCount: " + jobCount + " shipping: " + shippingWithTax + " discount: " + effectiveAfterTaxDiscount + " netTotal: "
                   + netTotal() + " noteItem: " + noteItem;
        }
    //  --------------------------------------------------------------------------------------

        private BillingReportItem() {}
    //  --------------------------------------------------------------------------------------

        private BillingReportItem(String aGrouping, TechNoteReportItem aNoteItem) {
            // Builds an item with no tickets: parts, shipping and ticket discount start at zero,
            // and labor, travel and their taxes come from the note item, or from an empty note
            // item when none is given.
            grouping                    = aGrouping;
            jobCount                    = 0;
            noteItem                    = ((aNoteItem == null) ? new TechNoteReportItem() : aNoteItem);
            partsLineItem               = InvoiceLineItem.createEmptyLineItem();
            // Parts taxes are filtered to the current rate providers and then merged per provider
            // with the note's taxes.
            taxValues                   = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(noteItem.taxValues,
                                                                                                                InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(partsLineItem.taxes, _currentTaxRates));
            ticketDiscountTotal         = new BigDecimal(0);
            shippingWithTax             = new BigDecimal(0);
            // Only labor and travel add to the effective discount here, because no ticket parts or
            // ticket discount are included yet.
            effectiveAfterTaxDiscount   = noteItem.laborLineItem.effectiveAfterTaxDiscount.add(noteItem.travelLineItem.effectiveAfterTaxDiscount);
            discount                    = noteItem.laborLineItem.discount.add(noteItem.travelLineItem.discount);
            // Tickets are copied only from a real note item; the empty placeholder has none.
            if (aNoteItem != null) contributingTickets.unionSet(aNoteItem.contributingTickets);
        }
    //  --------------------------------------------------------------------------------------

        private BillingReportItem(JobTicket aTicket, String aGrouping, TechNoteReportItem aNoteItem) {
            // The factory for this ticket supplies both its parts total line and its shipping
            // line.
            InvoiceLineItemFactory  lineItemFactory = new InvoiceLineItemFactory(aTicket);

            grouping                   = aGrouping;
            // Each item built from one ticket counts that single ticket.
            jobCount                   = 1;
            noteItem                   = (aNoteItem == null ? new TechNoteReportItem() : aNoteItem);
            partsLineItem              = lineItemFactory.createPartTotalLineItem();
            taxValues                  = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(noteItem.taxValues,
                                                                                                               InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(partsLineItem.taxes, _currentTaxRates));
            shippingWithTax            = lineItemFactory.createShippingLineItem().total;
            ticketDiscountTotal        = aTicket.discount();
            // The ticket's own discount is added on top of the labor, travel and parts line
            // discounts.
            discount                   = noteItem.laborLineItem.discount.add(noteItem.travelLineItem.discount).add(partsLineItem.discount).add(ticketDiscountTotal);
            effectiveAfterTaxDiscount  = aTicket.discount().add(noteItem.laborLineItem.effectiveAfterTaxDiscount).add(noteItem.travelLineItem.effectiveAfterTaxDiscount).add(partsLineItem.effectiveAfterTaxDiscount);

            // The ticket counts as contributing even when it has no notes.
            contributingTickets.addObject(aTicket);

            if (aNoteItem != null) contributingTickets.unionSet(aNoteItem.contributingTickets);
        }
    //  --------------------------------------------------------------------------------------

        private void _addJobTicket(JobTicket aTicket, TechNoteReportItem theNoteItem) {
            // Builds a single-ticket item and adds each of its fields into this one, so a running
            // total follows the same rules as one ticket. A null note item adds the ticket's
            // parts, shipping and discount without any labor or travel.
            BillingReportItem  billingReportItem = new BillingReportItem(aTicket, grouping, theNoteItem);

            // Rises by one for each added ticket, on top of whatever count the item started with.
            jobCount++;
            // add returns a new TechNoteReportItem holding the sum; a null-note ticket contributes
            // an empty note item.
            noteItem                    = noteItem.add(billingReportItem.noteItem);
            partsLineItem               = partsLineItem.add(billingReportItem.partsLineItem);
            taxValues                   = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(taxValues, billingReportItem.taxValues);
            shippingWithTax             = shippingWithTax.add(billingReportItem.shippingWithTax);
            ticketDiscountTotal         = ticketDiscountTotal.add(billingReportItem.ticketDiscountTotal);
            discount                    = discount.add(billingReportItem.discount);
            effectiveAfterTaxDiscount   = effectiveAfterTaxDiscount.add(billingReportItem.effectiveAfterTaxDiscount);

            contributingTickets.addObject(aTicket);
            contributingTickets.unionSet(billingReportItem.contributingTickets);
        }
    //  --------------------------------------------------------------------------------------

        private NSArray _techNotesForJobTickets(NSArray aJobTicketArray) {
            NSMutableArray    techNotes   = new NSMutableArray();
            Enumeration       ticketEnum  = aJobTicketArray.objectEnumerator();
            // Built once from the report's start and end dates and reused for every ticket's
            // notes.
            EOQualifier       dateQual    = MDSUtils.dateRangeQualifier("date", _ticketReport.report().startDate(), _ticketReport.report().endDate());

            while (ticketEnum.hasMoreElements()) {
                JobTicket ticket = (JobTicket)ticketEnum.nextElement();

                // date attribute 4 limits the notes to the report's date range
                if (_ticketReport.attributeForDates().intValue() == TicketReport.DATE_UPDATED) techNotes.addObjectsFromArray(EOQualifier.filteredArrayWithQualifier(ticket.techNotesWithBillingTime(), dateQual));
                else techNotes.addObjectsFromArray(ticket.techNotesWithBillingTime());
            }
            _logger.debug("BillingReportGenerator._techNotesForJobTickets(): Found " + techNotes.count() + " qualifying tech notes");
            return techNotes;
        }
    //  --------------------------------------------------------------------------------------

        public BillingReportItem itemForJobTicketsAndGrouping(NSArray aJobTicketArray, String aGrouping) {
            // Starts from an item with no tickets, so an empty ticket array yields a grouping row
            // with zero totals.
            BillingReportItem item = new BillingReportItem(aGrouping, null);

            // The two-argument constructor already sets jobCount to 0; _addJobTicket then counts
            // each ticket.
            item.jobCount = 0;

            _logger.debug("Creating billing report items for grouping \"" + aGrouping + "\"...");

            Enumeration ticketEnum = aJobTicketArray.objectEnumerator();

            while (ticketEnum.hasMoreElements()) {
                JobTicket                  ticket         = (JobTicket)ticketEnum.nextElement();
                // Notes are fetched per ticket so each ticket's labor is added along with that
                // ticket. A ticket with no qualifying notes gets a null note item from
                // itemForTechNotes and adds only parts, shipping and discount.
                NSArray                   techNoteArray  = _techNotesForJobTickets(new NSArray(ticket));
                TechNoteReportItem theNoteItem    = new TechNoteReportItem().itemForTechNotes(techNoteArray, aGrouping);
                item._addJobTicket(ticket, theNoteItem);
                _logger.debug("    Note item = " + new TechNoteReportItem().itemForTechNotes(techNoteArray, aGrouping));
            }
            _logger.debug("  BillingReportItem = " + item);
            return item;
        }
    //  --------------------------------------------------------------------------------------

        public NSArray itemsForJobTicketsGroupedByAttribute(NSArray jobTickets, String attributePath) {
            _logger.debug("Getting report items grouped by " + attributePath + " for " + jobTickets.count() + " tickets...");

            // All notes are grouped first; each note finds its grouping through the attribute path
            // on the note or, failing that, on its ticket.
            NSDictionary groupingToTechNoteReportItemDict = new TechNoteReportItem().itemsForTechNotesGroupedByAttribute(_techNotesForJobTickets(jobTickets), attributePath);
            NSMutableDictionary groupingToReportItemDict = new NSMutableDictionary();

            _logger.debug("grouped tech note items = " + groupingToTechNoteReportItemDict);

            for (Enumeration e = groupingToTechNoteReportItemDict.allKeys().objectEnumerator(); e.hasMoreElements(); ) {
                String grouping = (String)e.nextElement();
                TechNoteReportItem noteItem = (TechNoteReportItem)groupingToTechNoteReportItemDict.objectForKey(grouping);
                // Each note grouping gets an item with no tickets that carries its labor and
                // travel; jobCount stays 0 until tickets are added.
                BillingReportItem billingReportItem = new BillingReportItem(grouping, noteItem);

                _logger.debug(" creating report item: " + billingReportItem + " from note item: " + noteItem);
                groupingToReportItemDict.setObjectForKey(billingReportItem, grouping);
            }
            for (Enumeration e = jobTickets.objectEnumerator(); e.hasMoreElements(); ) {
                JobTicket ticket = (JobTicket)e.nextElement();
                // The path must yield a String; a null value is mapped to Unassigned, just as in
                // the note grouping.
                String value = (String)ticket.valueForKeyPath(attributePath);

                if (value == null) value = _UNASSIGNED_GROUPING;

                BillingReportItem billingReportItem = (BillingReportItem)groupingToReportItemDict.objectForKey(value);

                // A grouping that has tickets but no notes is created from the ticket itself, with
                // jobCount 1.
                if (billingReportItem == null) {
                    billingReportItem = new BillingReportItem(ticket, value, null);
                    groupingToReportItemDict.setObjectForKey(billingReportItem, value);
                    _logger.debug("creating report item for grouping \"" + value + "\" from ticket " + ticket.jobTicketId() + ": " + billingReportItem);
                } else {
                    _logger.debug("Adding to grouping \"" + value + "\" ticket " + ticket.jobTicketId());
                    _logger.debug("Item before adding ticket: " + billingReportItem);
                    // The note item is null because this ticket's notes are already in the item
                    // from the note grouping, so only parts, shipping and discount are added.
                    // Example: Ann's notes from two tickets give an item with jobCount 0, and
                    // adding both tickets brings it to 2.
                    billingReportItem._addJobTicket(ticket, null);
                    _logger.debug("Item after adding ticket: " + billingReportItem);
                }
            }
            // Groupings found only in notes stay in the result with jobCount 0.
            NSArray noteItems = groupingToReportItemDict.allValues();
            EOSortOrdering groupingSort = new EOSortOrdering("grouping", EOSortOrdering.CompareAscending);
            // Sorted ascending by grouping label.
            return EOSortOrdering.sortedArrayUsingKeyOrderArray(noteItems, new NSArray(groupingSort));
        }

    }
//  ---------------------------------------------------------------------------------------------------

    public class TechNoteReportItem {
        /**
         * Summed billing minutes, with a null billingMinutes counted as 0.
         */
        public int        time;
        public NSArray     taxValues;
        public String      grouping;
        public InvoiceLineItem laborLineItem;
        public InvoiceLineItem travelLineItem;
        /**
         * A set, so several notes on one ticket list that ticket once.
         */
        public NSMutableSet contributingTickets = new NSMutableSet();

        /**
        * Creates an empty item that provides a "zero value" for doing totals (see {@link #add(TechNoteReportItem)})
        */
        private TechNoteReportItem() {
            time         = 0;
            grouping     = "";
            laborLineItem     = InvoiceLineItem.createEmptyLineItem();
            travelLineItem     = InvoiceLineItem.createEmptyLineItem();
            // Tax values come from an empty list passed through the same rate filter that real
            // notes use.
            taxValues    = InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(NSArray.EmptyArray, _currentTaxRates);
        }
    //  --------------------------------------------------------------------------------------

        private TechNoteReportItem(TechNote note, String aGrouping) {
            InvoiceLineItemFactory lineItemFactory = new InvoiceLineItemFactory(note.jobticket());
            // A note with null billing minutes contributes 0 minutes.
            time = note.billingMinutes() == null ? 0 : note.billingMinutes().intValue();
            grouping   = aGrouping;
            InvoiceLineItem theLineItem = lineItemFactory.createLaborLineItem(note);
            // The line type decides the slot: a TRAVEL line fills travelLineItem and leaves labor
            // empty, and any other type is counted as labor.
            if (theLineItem.lineType == InvoiceLineItem.TRAVEL) {
                laborLineItem = InvoiceLineItem.createEmptyLineItem();
                travelLineItem = theLineItem;
            } else {
                laborLineItem = theLineItem;
                travelLineItem = InvoiceLineItem.createEmptyLineItem();
            }
            _logger.debug("TechNoteReportItem(): lineItem.taxes = " + theLineItem.taxes);
            // Only taxes for the current rate providers are kept.
            taxValues = InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(theLineItem.taxes, _currentTaxRates);
            contributingTickets.addObject(note.jobticket());
        }
    //  --------------------------------------------------------------------------------------

        public String toString() {
            return "time: " + time + " taxes: " + taxValues + " grouping: " + grouping + " laborLineItem: " + laborLineItem + " travelLineItem: " + travelLineItem;
        }
    //  --------------------------------------------------------------------------------------

        public void addTechNote(TechNote note) {
            InvoiceLineItemFactory lineItemFactory = new InvoiceLineItemFactory(note.jobticket());
            InvoiceLineItem        theLineItem     = lineItemFactory.createLaborLineItem(note);

            time += note.billingMinutes() == null ? 0 : note.billingMinutes().intValue();
            // The same rule as the constructor: travel lines add to travel, and all other lines
            // add to labor.
            if (theLineItem.lineType == InvoiceLineItem.TRAVEL) travelLineItem = travelLineItem.add(theLineItem);
            else laborLineItem = laborLineItem.add(theLineItem);

            // The note's filtered taxes are merged per provider into the running tax values.
            taxValues = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(taxValues, InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(theLineItem.taxes, _currentTaxRates));
            _logger.debug("BillingReportGenerator.addTechNote(): new taxes: " + taxValues);
            contributingTickets.addObject(note.jobticket());
        }
    //  --------------------------------------------------------------------------------------

        /**
        * Sums the given item with the receiver, and returns a new TechNoteReportItem with the sum
        * @param  noteItem another item to get summed with the receiver; may be null
        *  @return a TechNoteReportItem with the sum
        */
        private TechNoteReportItem add(TechNoteReportItem noteItem) {
            // The sum keeps the receiver's grouping. With a null argument it is a copy that refers
            // to the receiver's line items and tax array.
            TechNoteReportItem  sumItem = new TechNoteReportItem();

            sumItem.time         = time;
            sumItem.grouping     = grouping;
            sumItem.laborLineItem     = laborLineItem;
            sumItem.travelLineItem     = travelLineItem;
            sumItem.taxValues    = taxValues;
            // The sum gets its own set, filled from both items, so later additions to it do not
            // touch the receiver's set.
            sumItem.contributingTickets.unionSet(contributingTickets);

            if (noteItem != null) {
                sumItem.time += noteItem.time;
                sumItem.laborLineItem = sumItem.laborLineItem.add(noteItem.laborLineItem);
                sumItem.travelLineItem = sumItem.travelLineItem.add(noteItem.travelLineItem);
                sumItem.taxValues = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(taxValues, noteItem.taxValues);
                sumItem.contributingTickets.unionSet(noteItem.contributingTickets);
            }
            return sumItem;
        }
    //  --------------------------------------------------------------------------------------

        public TechNoteReportItem itemForTechNotes(NSArray techNotes, String aGrouping) {
            TechNoteReportItem item   = null;

            // Returns null for a null or empty list; BillingReportItem handles this by
            // substituting an empty note item.
            if (techNotes == null || techNotes.count() <= 0) return null;
            item = new TechNoteReportItem((TechNote)techNotes.objectAtIndex(0), aGrouping);
            if (techNotes.count() > 1) {
                // Example: with three notes, the item is built from note 0, and notes 1 and 2 are
                // then added in order.
                for (int index = 1; index < techNotes.count(); index++) item.addTechNote((TechNote)techNotes.objectAtIndex(index));
            }
            return item;
        }
    //  --------------------------------------------------------------------------------------

        public NSDictionary itemsForTechNotesGroupedByAttribute(NSArray techNotes, String attributePath) {
            NSMutableDictionary groupingToNoteItemDict = new NSMutableDictionary();

            for (Enumeration e = techNotes.objectEnumerator(); e.hasMoreElements();) {
                TechNote        techNote = (TechNote)e.nextElement();
                String          value;

                // The path is tried on the note first; if TechNote has no such key, key-value
                // coding throws and the path is read from the note's ticket instead.
                try {
                    value = (String)techNote.valueForKeyPath(attributePath);
                } catch (NSKeyValueCoding.UnknownKeyException ex) {
                    value = (String)techNote.jobticket().valueForKeyPath(attributePath);
                }

                if (value == null) value = _UNASSIGNED_GROUPING;

                if (value == null) continue;

                TechNoteReportItem  item = (TechNoteReportItem)groupingToNoteItemDict.objectForKey(value);

                // The first note of a grouping creates its item, and later notes are added to it.
                // Example: notes for Ann, Bob and Ann give two entries, with Ann holding two
                // notes.
                if (item == null) groupingToNoteItemDict.setObjectForKey(new TechNoteReportItem(techNote, value), value);
                else item.addTechNote(techNote);
            }
            return groupingToNoteItemDict;
        }

    }
//  ---------------------------------------------------------------------------------------------------

};
