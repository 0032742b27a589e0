/*
 * Builds a chart image for a page from bound labels and values. appendToResponse copies the
 * bindings into fields and calls _generateChart. _generateChart formats each value as text and
 * asks Chart for either a pie chart or a bar chart, keeping the image bytes and image map that the
 * template reads through imageData, imageMapTag and imageMapHTML. chartItems pairs the same labels
 * and values for the optional table. The fields are only filled during appendToResponse, so the
 * accessors depend on that call having run.
 */
package com.bravelin.whd.ui;

import com.bravelin.widgets.Chart;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNumberFormatter;

import java.awt.Color;

/** Renders the given values/labels as a pie chart or a bar chart image.
	If showTable = true then a table representation of the
	chart values will be displayed. */

public class GraphChart extends WOComponent {

	private String _title, _subTitle;
	private Boolean _isPieChart;
	private Number _legendTextWidth;
	private NSArray _labels;
	private NSArray _values;
	// above fields are set upon appendToResponse
	
	private String _imageMapTag, _imageMapHTML;
	private NSData _imageData;
	
	protected ChartItem aChartItem;
	
    public GraphChart(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding sync, so each accessor below pulls its value
     * with valueForBinding on every call.
     */
    public boolean synchronizesVariablesWithBindings()
    	{
    	return false;
    	}// synchronizesVariablesWithBindings
            
    public boolean showTable() {
    	return Boolean.TRUE.equals(valueForBinding("showTable"));
    	}
    
   /**
    * An unbound width gives 0, as do height and minLabelWidth below.
    */
   public int width()
   	{
   	int width = 0;
   	Number widthBinding = (Number)valueForBinding ("width");
	if (widthBinding != null)
		width = widthBinding.intValue();
	return width;
	}// width

    public int height()
    	{
    	int height = 0;
    	Number binding = (Number)valueForBinding("height");
    	if (binding != null)
    		height = binding.intValue();
    	return height;
    	}// height
    
	public int minLabelWidth()
		{
	   	int width = 0;
	   	Number widthBinding = (Number)valueForBinding ("minLabelWidth");
		if (widthBinding != null)
			width = widthBinding.intValue();
		return width;
		}// minLabelWidth

			
    /**
     * The bindings are read and the chart generated before super.appendToResponse, so the image
     * data and map are ready when the template asks for them; an unbound isPieChart falls back to
     * false and an unbound legendTextWidth to 0.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    	{
		_title = (String)valueForBinding("title");    	
		_subTitle = (String)valueForBinding("subTitle");    	
    	_isPieChart = (Boolean)valueForBinding("isPieChart");
    	if (_isPieChart == null)
    		_isPieChart = new Boolean(false);
    	_legendTextWidth = (Number)valueForBinding("legendTextWidth");
    	if (_legendTextWidth == null)
    		_legendTextWidth = new Integer(0);
    	_labels = (NSArray)valueForBinding("labels");
    	_values = (NSArray)valueForBinding("values");
		_generateChart();
		super.appendToResponse(aResponse,aContext);
    	}// appendToResponse
    
   protected class ChartItem {
    	String label;
    	float value;
    	}// ChartItem
    
   /**
    * Labels and values are paired by index, so values needs at least as many entries as labels and
    * each one must be a Float; a new list is built on each call.
    */
   public NSArray chartItems()
   	{
   	NSMutableArray chartItems = new NSMutableArray();
   	for (int i = 0; i < _labels.count(); i++)
   		{
   		ChartItem aChartItem = new ChartItem();
   		aChartItem.label = (String)_labels.objectAtIndex(i);
   		aChartItem.value = ((Float)_values.objectAtIndex(i)).floatValue();
   		chartItems.addObject(aChartItem);
   		}// for (int i = 0; i < labels.count(); i++)
   	return chartItems;
   	}// chartItems
   
   public String subTitle()
   	{
   	return _subTitle;
   	}// subTitle

   public String title()
    	{
    	return _title;
    	}// title
    
    public NSData imageData()
    	{
    	return _imageData;
    	}// imageData
    
   public String imageMapTag()
	{
	return _imageMapTag;
	}// imageMapTag
   
   public String imageMapHTML()
   	{
   	return _imageMapHTML;
   	}// imageMapHTML

	/**
	 * Handed unchanged to Chart for either chart type and may be null when unbound.
	 */
	public Number totalForPercentages()
		{
		return (Number)valueForBinding("totalForPercentages");
		}// totalForPercentages
	
	private void _generateChart()
		{
		NSMutableArray stringValues = new NSMutableArray();
		// Each value becomes text before charting, so 4.0 is passed as "4".
		NSNumberFormatter valueFormatter = new NSNumberFormatter("0.#");// One decimal place but without trailing zeros.

		for (int i = 0; i < _values.count(); i++)
			{
			String stringValue = valueFormatter.stringForObjectValue((Number)_values.objectAtIndex(i));
			stringValues.addObject(stringValue);
			}// for (int i = 0; i < values.count(); i++)

		// Never null here because appendToResponse supplies a default; the pie branch uses the
		// legend width and the colors list, while the bar branch uses minLabelWidth and two fixed
		// colors instead.
		if (_isPieChart)
			{
			Chart chart = new Chart();
			_imageData = chart.generatePieChart(width(),height(),_title,_legendTextWidth.intValue(),_labels, stringValues, colors,null,totalForPercentages());
			// The map HTML and tag are taken from the same Chart instance right after it draws, so
			// they match the image just produced.
			_imageMapHTML = chart.getMapHTML();
			_imageMapTag = chart.getImageMapTag();
			}// if (_isPieChart)
		else
			{
			Chart chart = new Chart();				
			_imageData = chart.generateBarChartWithMinimumLabelWidth(width(), height(), minLabelWidth(), _title, _labels, stringValues,new Color(0x1778d9), new Color(0x6bb0f6), totalForPercentages());
			_imageMapHTML = chart.getMapHTML();
			_imageMapTag = chart.getImageMapTag();
			}// else IF (!_isPieChart)
		}// _generateChart

	/** Colors used for the pie chart slices, in order. */

	private NSArray colors = new NSArray(new Color[] {new Color(0xae94e1), new Color(0x6d94eb), new Color(0xb6b4b0), new Color(0x8eaec6), new Color(0x75b086), new Color(0x7186b2), new Color(0x8f9764), new Color(0xe0b9d6)});
	

	}// GraphChart
