/*
 * Records one part used on a job ticket and works out its prices. Customer cost, markup rate and
 * tax rate read as zero when unset. Markup is applied to the customer cost, tax is then taken on
 * that marked-up cost, and the line totals multiply these per-unit amounts by the item count less
 * the DOA count. The rates are stored on this line, so the prices read only values kept here and
 * not live values from the part.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;

public class JobTicketPart extends MDSGenericRecord
{
    public NSTimestamp addDate() {
        return (NSTimestamp)storedValueForKey("addDate");
    }

    public void setAddDate(NSTimestamp value) {
        takeStoredValueForKey(value, "addDate");
    }

    public BigDecimal ourCost() {
        return (BigDecimal)storedValueForKey("ourCost");
    }

    public void setOurCost(BigDecimal value) {
        takeStoredValueForKey(value, "ourCost");
    }

    public BigDecimal customerCost(){
        // A missing cost reads as zero with scale 0, so every price derived below is zero for a
        // part with no price.
        return (BigDecimal)storedValueForKey("customerCost") == null ? new BigDecimal(0.0) : (BigDecimal)storedValueForKey("customerCost");
    }

    public void setCustomerCost(BigDecimal value) {
        takeStoredValueForKey(value, "customerCost");
    }

    public BigDecimal partTax(){
        // Tax is taken on the marked-up cost. ROUND_HALF_UP is a rounding mode, not a
        // scale, so the result keeps the product's scale. For example, 10.00 × 8.25 = 82.5000, and
        // / 100 gives 0.8250. A tax-free part carries no tax.
        if (new Integer(1).equals(storedValueForKey("isTaxFree"))) return new BigDecimal(0);
        return  customerCostWithMarkup().multiply( partTaxRate() ).divide( new BigDecimal( 100.0), BigDecimal.ROUND_HALF_UP );
    }

    /** Copied from the part: 1 when it is sold without tax. */
    public void setIsTaxFree(Number value) {
        takeStoredValueForKey(value, "isTaxFree");
    }

    public BigDecimal customerCostWithTax(){
        // Per-unit price with tax. For example, 10.00 at a 25 percent markup and 8.25 percent tax
        // gives 12.5000 plus 1.031250, which is 13.531250.
        return customerCostWithMarkup().add( partTax() );
    }
    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    public Part part() {
        return (Part)storedValueForKey("part");
    }

    public void setPart(Part value) {
        takeStoredValueForKey(value, "part");
    }

    public JobTicket jobTicket() {
        return (JobTicket)storedValueForKey("jobTicket");
    }

    public void setJobTicket(JobTicket value) {
        takeStoredValueForKey(value, "jobTicket");
    }
    public PartLocationPart partLocationPart() {
        return (PartLocationPart)storedValueForKey ("partLocationPart");
    }

    public void setPartLocationPart(PartLocationPart value) {
        takeStoredValueForKey(value, "partLocationPart");
    }
    public BigDecimal partTaxRate(){
        return (BigDecimal)storedValueForKey("partTaxRate") == null ? new BigDecimal(0.0) : (BigDecimal)storedValueForKey("partTaxRate");
    }

    public void setPartTaxRate(BigDecimal value) {
        takeStoredValueForKey(value, "partTaxRate");
    }

    public BigDecimal partMarkupRate(){
        return (BigDecimal)storedValueForKey("partMarkupRate") == null ? new BigDecimal(0.0) : (BigDecimal)storedValueForKey("partMarkupRate");
    }

    public void setPartMarkupRate(BigDecimal value) {
        takeStoredValueForKey(value, "partMarkupRate");
    }

    public BigDecimal partMarkup(){
        // The rate is a percentage. movePointLeft(2) turns 25 into 0.25, so a 10.00 cost gets
        // 2.5000 of markup; a zero or unset rate gives no markup.
        return customerCost().multiply(partMarkupRate().movePointLeft(2));
    }

    public BigDecimal customerCostWithMarkup(){
        return customerCost().add(partMarkup());
    }

    public Number itemCount ()  {
        // An unset count means one item, while the DOA and previous counts default to zero
        // instead.
        return (Number)storedValueForKey("itemCount") == null ? new Integer(1) : (Number)storedValueForKey("itemCount");
    }

    public void setItemCount(Number value){
        takeStoredValueForKey( value, "itemCount" );
    }
        public Number previousCount ()  {
        return (Number)storedValueForKey("previousCount") == null ? new Integer(0) : (Number)storedValueForKey("previousCount");
    }

    public void setPreviousCount(Number value){
        takeStoredValueForKey( value, "previousCount" );
    
    }

    public Number doaCount () {
        return (Number)storedValueForKey("doaCount") == null ? new Integer(0)
        : (Number)storedValueForKey("doaCount");
    }
    public void setDoaCount(Number value){
        takeStoredValueForKey( value, "doaCount" );
    }

    public BigDecimal lineItemTotalWithTax() {
        // Count times the taxed unit price, which equals customerLineItemExtension plus
        // lineItemTax; the int count passes through double, which is exact for whole numbers.
        return new BigDecimal((double)lineItemCount().intValue() ).multiply( customerCostWithTax() );
    }

    public BigDecimal customerLineItemExtension() {
        return new BigDecimal((double)lineItemCount().intValue() ).multiply( customerCostWithMarkup() );
    }

    public BigDecimal ourLineItemExtension() {
        // Uses ourCost as stored, with no markup and no tax.
        return new BigDecimal((double)lineItemCount().intValue() ).multiply( ourCost() );
    }

    public Integer lineItemCount() {
        // Items counted as DOA are left out of every line total: 5 items with 2 DOA bill as 3.
        return new Integer(itemCount().intValue() - doaCount().intValue() );
    }

    public BigDecimal lineItemTax() {
        return new BigDecimal((double)lineItemCount().intValue() ).multiply( partTax() );
    }

}
