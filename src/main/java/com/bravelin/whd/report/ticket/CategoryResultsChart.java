/*
 * Turns a nested tree of category result containers into one or more JFreeChart bar or pie charts
 * and renders each one as PNG or SVG bytes wrapped in NSData. The tree nests four levels deep:
 * repeat, group, major, then minor. generateImages walks each repeat-level container and fills a
 * DefaultCategoryDataset for each chart, starting a new bar chart once too many major items pile
 * up. Each dataset is turned into a styled chart through _jFreeChartInfoForValues and
 * _createChartForDataset. Once every chart exists, _normalizeAxes gives all bar charts the same
 * value range and domain label width, and only then is each chart sized and drawn. The four
 * CategoryProvider slots, read through _ChartInfo, decide which dataset layout and chart style is
 * used.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSChartFactory;
import com.bravelin.util.MDSFixedWidthCategoryAxis;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.KeyToGroupMap;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.util.Rotation;
import org.jfree.util.TableOrder;

public class CategoryResultsChart {
    private static Logger _logger = LoggerUtils.getLogger(CategoryResultsChart.class);
    /**
     * Fraction of the sub-category axis left as gaps between categories; it is used only by the
     * SubCategoryAxis built for grouped bar charts.
     */
    private static final float _CATEGORY_MARGIN = 0.20f;
    /**
     * In minor-category charts the limit shrinks as the number of minor titles grows, down to a
     * floor of 4; pie charts are never split.
     */
    private static final int _MAX_MAJOR_LABELS_PER_CHART = 18; // past this point, we're going to split into multiple charts for better legibility
    /**
     * Per-bar pixel term in the height formula of _dimensionForJFreeChart; for example, 12 columns
     * give (12 + 1) * 32 = 416 px.
     */
    private static final int _BAR_WIDTH = 32; // Fixed so that axes with more columns get taller instead

    private CategoryResultsContainer _resultsContainer;
    private CategoryProvider[] _categories;
    /**
     * Answers which of the four category slots are filled; nearly every layout and styling choice
     * below branches on it.
     */
    private _ChartInfo _chartInfo;
    private boolean _isPieChart;
    private Report _report;

    /**
     * _ChartInfo reads slot 3 as repeat, 2 as group, 1 as major and 0 as minor, so callers must
     * fill the slots in that index order and leave unused ones null. The length check runs only
     * after _ChartInfo has been built.
     */
    public CategoryResultsChart(Report rep, CategoryResultsContainer crc, CategoryProvider[] cats, boolean isPieChart) {
        _report = rep;
        _resultsContainer = crc;
        _categories = cats;
        _chartInfo = new _ChartInfo(crc, cats);
        _isPieChart = isPieChart;
        // A null array, or an array of any other length, throws a RuntimeException, so no usable
        // instance exists with a malformed slot array.
        if (cats != null && cats.length == 4)
            return;
        else
            throw new RuntimeException("INTERNAL ERROR: Invalid CategoryProviders array; must contain four elements (repeat, group, major, minor).");
    }

    /**
     * generateImages()
     * 
     * Renders the chart(s) for the container passed to the constructor and returns their PNG image data
     * as an NSArray of NSData objects, in the order they should be shown.
     */
    public NSArray generateImages() {
        // Delegates with forSVGRendering false, so each element holds PNG bytes.
        return generateImages(false);
    }
    
    /**
     * Must run after every chart has been built, because each chart's range and label width come
     * from maxima taken across the whole array. The argument holds JFreeChart objects, not
     * JFreeChartInfo wrappers.
     */
    private void _normalizeAxes(NSArray jFreeChartInfoObjects, NumberFormat valueFormat)
    //
    // Given an array of JFreeChart objects, normalize their axes (i.e. make sure the ranges are the same) in order
    // to make the charts easier to visually compare.  See listing of special exceptions below.
    {
        // As a special exception, don't bother trying to normalize pie charts, since they have
        // no axes to worry about:
        if (_isPieChart)
            return;
        
        // First, get the largest axis range (by upper bound value), and the longest category name:
        double largestRangeUpperBound = 0;
        // Both maxima are gathered in a first pass because the second pass needs their final
        // values for every chart.
        String longestLabel = "";
        for (Enumeration jFreeChartInfoEnum = jFreeChartInfoObjects.objectEnumerator(); jFreeChartInfoEnum.hasMoreElements();) {
            // getCategoryPlot casts the chart's plot to CategoryPlot, which is why pie charts are
            // excluded above.
            CategoryPlot plot = ((JFreeChart)jFreeChartInfoEnum.nextElement()).getCategoryPlot();
            NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
            double ubound = yAxis.getRange().getUpperBound();
            if (ubound > largestRangeUpperBound)
                largestRangeUpperBound = ubound;
            
            // Labels are compared by character count of their toString value, not by drawn width;
            // on a tie the first label found is kept.
            List category_list = plot.getCategories();
            ListIterator category_list_iter = category_list.listIterator();
            while (category_list_iter.hasNext()) {
                String catLabel = category_list_iter.next().toString();
                if (catLabel.length() > longestLabel.length())
                    longestLabel = catLabel;
            }
        }
        
        // Now set upper bounds of all charts' range axes:
        for (Enumeration jFreeChartInfoEnum = jFreeChartInfoObjects.objectEnumerator(); jFreeChartInfoEnum.hasMoreElements();) {
            CategoryPlot plot = ((JFreeChart)jFreeChartInfoEnum.nextElement()).getCategoryPlot();
            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        	// Every range starts at 0 and ends at the largest upper bound, but never below 10.
        	// Bounds of 7 and 42 give 0..42 on both charts, while bounds of 3 and 7 give 0..10.
        	rangeAxis.setRange(0.0, Math.max(10, largestRangeUpperBound));
        	// Receives the raw largest bound, not the floored one, so tick spacing follows the
        	// real data maximum. It also replaces the item label generator set in
        	// _createChartForDataset.
        	_setValueItemFormatForBarRenderingPlot(largestRangeUpperBound, valueFormat, plot);
            CategoryAxis list_domain_axis = plot.getDomainAxis();
            // Each chart's domain axis, unless it is a sub-category axis, receives the longest
            // label found across all charts, not just its own.
            CategoryAxis new_domain_axis = new MDSFixedWidthCategoryAxis(list_domain_axis.getLabel(), longestLabel);
            // Lets a long category label wrap onto a second line instead of being cut short.
            new_domain_axis.setMaximumCategoryLabelLines(2);
            // Grouped charts keep the SubCategoryAxis built in _createChartForDataset; replacing
            // it would drop the per-series labels drawn under each group.
            if (!(list_domain_axis instanceof SubCategoryAxis))
                plot.setDomainAxis(new_domain_axis);
        }
    }
    
    /**
     * Renders each JFreeChartInfo in order. A failed render returns empty NSData and is left out,
     * so the result can be shorter than the input and positions need not line up.
     */
    public NSArray _generateImagesFromJFreeChartInfoObjects(NSArray chart_info_list, boolean forSVGRendering) {
        NSMutableArray images = new NSMutableArray();
        for (Enumeration chart_info_enum = chart_info_list.objectEnumerator(); chart_info_enum.hasMoreElements();) {
            JFreeChartInfo chart_info = (JFreeChartInfo) chart_info_enum.nextElement();
            NSData image_data = forSVGRendering ? _svgDataForJFreeChart(chart_info) : _imageDataForJFreeChart(chart_info);
            if (image_data.length() > 0)
                images.addObject(image_data);
        }
        return images;
    }
    
    /**
     * Expects the constructor's container to be a CategoryResultsSubcategoryContainer whose
     * children are the repeat-level containers; otherwise the cast below fails.
     */
    public NSArray generateImages(boolean forSVGRendering) {

        NSMutableArray jFreeChartInfoObjects = new NSMutableArray();
        
        CategoryResultsSubcategoryContainer top_cat_cont = (CategoryResultsSubcategoryContainer) _resultsContainer;
        
        // Each repeat container yields at least one chart, plus further charts when its bar data
        // is split.
        for (Enumeration repeat_enum = top_cat_cont.subCategoryContainers().objectEnumerator(); repeat_enum.hasMoreElements();) {
            CategoryResultsSubcategoryContainer repeat_cat_cont = (CategoryResultsSubcategoryContainer) repeat_enum.nextElement();
            jFreeChartInfoObjects.addObjectsFromArray(_generateJFreeChartInfoObjectsForRepeatCatContainer(repeat_cat_cont));
        }

        // valueForKey gathers the chart field of every JFreeChartInfo into a new array. The value
        // format comes from the top container's statistics, so all charts share one tick format.
        if (jFreeChartInfoObjects.count() > 0)
            _normalizeAxes((NSArray) jFreeChartInfoObjects.valueForKey("chart"), top_cat_cont.statistics().valueFormatForChart());

        return _generateImagesFromJFreeChartInfoObjects(jFreeChartInfoObjects, forSVGRendering);
        
    }
    
    
    @SuppressWarnings("boxing")
    private void _addData(DefaultCategoryDataset dataset, Number value, Comparable rowKey, Comparable columnKey) {
    		dataset.addValue(value, rowKey, columnKey);
    	    _logger.debug("Added value "+value+" to series '"+rowKey+"', cat '"+columnKey+"'");
    }
    /**
     * Flattens one repeat container into datasets: its children are group containers, theirs are
     * major containers, and those hold minor containers. dataset, groupMap and splitCharts carry
     * across groups, while series_labels and the per-chart item count restart with each group. One
     * final chart is always emitted, even when nothing was split.
     */
    public NSArray _generateJFreeChartInfoObjectsForRepeatCatContainer(CategoryResultsSubcategoryContainer rcc) {
        NSMutableArray jFreeChartInfoObjects = new NSMutableArray();
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        KeyToGroupMap groupMap = null;
        // Once set, this stays true, so every later chart from this container, the final one
        // included, is marked as split.
        boolean splitCharts = false;
        NSMutableArray series_labels = null;


        CategoryResultsSubcategoryContainer groupCatCont; // a group category container of the repeat category container
        
        for (Enumeration groupCatEnum = rcc.subCategoryContainers().objectEnumerator(); groupCatEnum.hasMoreElements();) {
            groupCatCont = (CategoryResultsSubcategoryContainer) groupCatEnum.nextElement();
            // A missing category item becomes an empty label rather than a null key.
            String groupCatLabel = (groupCatCont.categoryItem() == null)  ? "" : groupCatCont.categoryItem().label();
            series_labels = new NSMutableArray();
            
            int currentChartCount = 0;
            int maxItemsPerChart = _MAX_MAJOR_LABELS_PER_CHART;
            if (_chartInfo.isMinorCatChart()){
                // Minor charts stack more series, so fewer major items fit. With 20 minor titles,
                // (20 - 8) / 2 = 6 and the limit is 12. With 9 or fewer titles, integer division
                // gives 0 and the limit stays 18. With 50 titles the result would be -3 and is
                // raised to 4.
                maxItemsPerChart = Math.max(4,maxItemsPerChart-Math.max(0,(_chartInfo.accessor().minorTitles().count()-8)/2));
            }
            for (Enumeration majorCatEnum = groupCatCont.subCategoryContainers().objectEnumerator(); majorCatEnum.hasMoreElements();) {

                CategoryResultsSubcategoryContainer majorCatCont = (CategoryResultsSubcategoryContainer) majorCatEnum.nextElement();
                String majorCatLabel = majorCatCont.categoryItem() == null ? "" : majorCatCont.categoryItem().label();

                currentChartCount += 1;
                // With a limit of 18, the 19th major item triggers the split and becomes the first
                // item of the next chart.
                if (!_isPieChart && currentChartCount > maxItemsPerChart) {
                    // We've hit the limit of data items per bar chart, so split into multiple charts
                    // Add the current data series/label collection as a separate chart.
                    splitCharts = true;
                    // Reset to 1, not 0, because the current major item goes into the new dataset.
                    currentChartCount = 1;
                    // The groupMap is not reset here, so keys mapped so far carry into the charts
                    // that follow.
                    jFreeChartInfoObjects.addObject(_jFreeChartInfoForValues(rcc, series_labels, dataset, groupMap, splitCharts));
                    
                    // And create new collections to use from now on until next split
                    series_labels = new NSMutableArray();
                    dataset = new DefaultCategoryDataset();
                }
                series_labels.addObject(majorCatLabel);

				Object showMedian = null;
				Object showHourlyAverage = null;
				Object showDailyAverage = null;

                // The first major label seen becomes the map's default group, which KeyToGroupMap
                // returns for any series key never mapped explicitly.
                if (groupMap == null && _chartInfo.isGroupChart())
                    groupMap = new KeyToGroupMap(majorCatLabel);

                // Pie charts take this branch even when a minor slot is set, so such a pie charts
                // major totals only. The minor branch below runs for bar charts and for minor-only
                // pies.
                if (_chartInfo.isMajorCatChart() && (_isPieChart || !_chartInfo.isMinorCatChart())) {

                    // First case: major categories only, or major/group:
                    
                    Number itemValue = majorCatCont.statistics().valueForChart();
                    
                    // Without a group, the row key is the major category's name, so the dataset
                    // holds a single series with one column per major label.
                    if (!_chartInfo.isGroupChart()) {
		        // Major categories only
			_addData(dataset, itemValue, _chartInfo.majorCategory().name(), majorCatLabel);
                    } else {
                        // Major/group
                        // Pie charts swap series and column labels.
                        String seriesLabel = majorCatLabel, rowLabel = groupCatLabel;
                        // A multiple-pie chart built BY_ROW draws one pie per row. The swap
                        // therefore makes each group label a pie sliced by major label, while bar
                        // charts keep one series per major label with group labels as columns.
                        if (_isPieChart) { // hack
                            seriesLabel = rowLabel;
                            rowLabel = majorCatLabel;
                        }
                        _addData(dataset, itemValue, seriesLabel, rowLabel);
                        // Registers the series key in the group named by its major label; the
                        // grouped bar renderer stacks series that share a group.
                        groupMap.mapKeyToGroup(seriesLabel, majorCatLabel);
                        _logger.debug("Added key '"+seriesLabel+"' to group '"+majorCatLabel);
                    } 
                    
                } else if (_chartInfo.isMinorCatChart()) {

                    // Second case: minor categories, with or without major/group

                    // Without group, each minor category is a data series with the major cat label (or minor category name) as column.
                    // With group, the series label is the major cat label concatenated with the minor cat label.
                    for (Enumeration minorCatEnum = majorCatCont.subCategoryContainers().objectEnumerator(); minorCatEnum.hasMoreElements();) {
                        // Children at this level are cast to CategoryResultsObjectContainer, not
                        // to the subcategory type used for the upper levels.
                        CategoryResultsObjectContainer minorCatCont = (CategoryResultsObjectContainer) minorCatEnum.nextElement();
			String minorCatLabel = minorCatCont.categoryItem() == null ? "" : minorCatCont.categoryItem().label();
                        Number itemValue = minorCatCont.statistics().valueForChart();
                        if (!_chartInfo.isGroupChart()) {
                            if (_chartInfo.isMajorCatChart()) {
                                // For example, major "A" with minor "x" stores the value at series
                                // "x" and column "A", so each bar stacks the minor values of one
                                // major item.
                                _addData(dataset, itemValue, minorCatLabel, majorCatLabel);
                            } else {
                                // Minor-only charts have a single column named after the minor
                                // category, with one series per minor label.
                                _addData(dataset, itemValue, minorCatLabel, _chartInfo.minorCategory().name());
                            }
                        } else {
                            // With a major slot, both labels are joined with a space, so "A" and
                            // "x" give "A x". This keeps the same minor label distinct across
                            // major items.
                            String seriesLabel = (_chartInfo.isMajorCatChart() ? (majorCatLabel + " ") : "") + minorCatLabel;
                            _addData(dataset, itemValue, seriesLabel, groupCatLabel);
                            groupMap.mapKeyToGroup(seriesLabel, majorCatLabel);
                            _logger.debug("Added key '"+seriesLabel+"' to group '"+majorCatLabel+"'");
                        }
                    }
                } 

            }
        }
        // Emits the remaining data as the last chart. series_labels here is the list begun in the
        // last group or at the last split, not a list covering every group.
        jFreeChartInfoObjects.addObject(_jFreeChartInfoForValues(rcc, series_labels, dataset, groupMap, splitCharts));

    	return jFreeChartInfoObjects;
    }
    
    
    private JFreeChartInfo _jFreeChartInfoForValues(CategoryResultsSubcategoryContainer rcc, NSArray series_labels, DefaultCategoryDataset dataset, KeyToGroupMap groupMap, boolean splitCharts) {
        // The axis label prefers the major name, then the minor name. A group prefixes it, so
        // group "G" with major "M" gives "G / M".
        String axisLabel = (_chartInfo.isMajorCatChart() ? _chartInfo.majorCategory().name() : (_chartInfo.isMinorCatChart() ? _chartInfo.minorCategory().name() : ""));
        if (_chartInfo.isGroupChart())
            axisLabel = _chartInfo.groupCategory().name() + " / " + axisLabel;
        String valueLabel = rcc.statistics().valueLabelForChart();
        NumberFormat valueFormat = rcc.statistics().valueFormatForChart();
        // Only repeat charts read rcc.categoryItem(); they prefix the repeat item's label to the
        // value label.
        String chartTitle =_chartInfo.isRepeatChart() ? rcc.categoryItem().label() + " " + valueLabel : valueLabel;
        JFreeChart new_chart = _createChartForDataset(chartTitle, axisLabel, valueLabel, valueFormat, dataset, groupMap, series_labels);
        JFreeChartInfo chartInfo = new JFreeChartInfo();
        chartInfo.isSplitChart = splitCharts;
        chartInfo.chart = new_chart;
        chartInfo.dataset = dataset;
        chartInfo.groupMap = groupMap;
        return chartInfo;
    }

    /**
     * Returns the tallest stacked column: for each column key it sums every row's value as a float
     * and keeps the largest total. For example, columns holding (2, 3) and (4, 0) give 5; an empty
     * dataset gives 0.
     */
    private double _getMaxColumnTotal(CategoryDataset cd) {
        List rowKeys = cd.getRowKeys();
        List columnKeys = cd.getColumnKeys();
        double maxTotal = 0;
        for (ListIterator col_iter = columnKeys.listIterator(); col_iter.hasNext();) {
            Comparable column = (Comparable) col_iter.next();
            double total = 0;
            for (ListIterator row_iter = rowKeys.listIterator(); row_iter.hasNext();) {
                Comparable row = (Comparable) row_iter.next();
                total += cd.getValue(row, column).floatValue();
            }
                
            if (total > maxTotal)
                maxTotal = total;
        }
        return maxTotal;
    }
    

    /**
     * Chooses the pixel size used when drawing: the width is always 600 and the height grows with
     * the number of bars or pies.
     */
    private Dimension _dimensionForJFreeChart(JFreeChartInfo chart_info) {
    	Dimension chart_dimension = new Dimension(0, 0);
		float numColumns = chart_info.dataset.getColumnCount();
		
		if (_chartInfo.isGroupChart()) {
			// A grouped chart without a map yields 0 x 0. On the PNG path, creating a zero-size
			// image throws inside the try, which logs the error and returns empty data that the
			// caller drops.
			if (chart_info.groupMap == null)
				return chart_dimension;
			
			// Each group gets a block of columns plus one spacer slot, so 3 columns and 2 groups
			// count as (3 + 1) * 2 = 8.
			numColumns = (numColumns + 1.0f) * chart_info.groupMap.getGroupCount();
		}
		
		int numRows = chart_info.dataset.getRowKeys().size();
		
		// Legend height, for bar charts that show a minor category legend
		int legendHeight = 0;
		// Only bar charts with a minor slot show a legend, so only they reserve legend height,
		// counted across every legend source.
		if (!_isPieChart && _chartInfo.isMinorCatChart()) {
			LegendItemSource[] item_sources = chart_info.chart.getLegend().getSources();
			int itemCount = 0;
			for (int j = 0; j < item_sources.length; j++) {
				itemCount += item_sources[j].getLegendItems().getItemCount(); 
			}
			// 15 px per legend item, so 6 items add 90 px.
			legendHeight = itemCount * 15;
			
			_logger.debug("  chart.getLegend().getItemContainer().getHeight() = "+(int)chart_info.chart.getLegend().getItemContainer().getHeight());
		}
		
		_logger.debug("CategoryResultsChart._imageDataForJFreeChart(): legendHeight: "+legendHeight+" numRows: "+numRows+" numColumns: "+numColumns);
		_logger.debug("   CategoryDataset.getColumnCount() = "+chart_info.dataset.getColumnCount());
		_logger.debug("   KeyToGroupMap.getGroupCount() = "+(chart_info.groupMap == null ? "N/A" : chart_info.groupMap.getGroupCount()+""));
		
		// Pies are laid out two per row: 5 dataset rows need ceil(5 / 2) = 3 pie rows, or 900 px.
		// Pie charts never add legend height.
		int numPieRows = (int) Math.ceil(numRows / 2.0);
		_logger.debug("   numRows = "+numRows+" numPieRows = "+numPieRows);
		      
		int imageWidth = 600;
		// Bar height is (columns + 1) times the per-bar size, with 5 px extra per bar only up to
		// 10 columns, and never under 100 px. So 4 columns give 5 * 37 = 185, 12 columns give 13 *
		// 32 = 416, and 1 column gives 74, raised to 100.
		int imageHeight = _isPieChart
			? numPieRows * (300) + legendHeight
			// TODO tweak bar height so that it doesn't get too small/wide.  Also does it make sense to have more bars than items in list?
			: Math.max(100, (int)((numColumns + 1) * ((numColumns > 10 ? 0 : 5) + _BAR_WIDTH))) + legendHeight;
		return new Dimension(imageWidth, imageHeight);
    }
    
    /**
     * Draws the chart into an in-memory SVG document sized by _dimensionForJFreeChart. Any
     * exception is logged and leaves the result as empty NSData, which
     * _generateImagesFromJFreeChartInfoObjects drops.
     */
    private NSData _svgDataForJFreeChart(JFreeChartInfo chart_info) {
		ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
		NSData svgImageData = new NSData();
		Dimension chart_dimension = _dimensionForJFreeChart(chart_info);
	
		try {

			Properties props = new Properties();
		
			VectorGraphics svgGraphics = new SVGGraphics2D(output_stream, chart_dimension);
			// The draw call must sit between startExport and endExport, which open and close the
			// SVG document in the stream.
			svgGraphics.startExport();
			chart_info.chart.draw( svgGraphics, 
		            new Rectangle2D.Double(
		                    0,
		                    0,
		                    chart_dimension.getWidth(),
		                    chart_dimension.getHeight()),
		            null);
	        svgGraphics.endExport();
	        // Strip the <desc> element from the SVG output
	        String svgData = output_stream.toString();
	        // Removes the first desc element. If the output contains no "<desc", indexOf returns
	        // -1, the substring call throws, and the catch returns empty data.
	        int descIndexStart = svgData.indexOf("<desc");
	        int descIndexEnd = svgData.indexOf("</desc>") + "</desc>".length();
	        svgData = svgData.substring(0, descIndexStart) + svgData.substring(descIndexEnd, svgData.length());
	        
	        // Both toString above and getBytes here use the platform default charset.
	        svgImageData = new NSData(svgData.getBytes());
		} catch (Exception e) {
			_logger.error("ERROR: "+e, e);
		} finally {
			try {
				if (output_stream != null)
					output_stream.close();
			} catch (Exception ex) {
				_logger.error("ERROR while closing output stream: "+ex, ex);
			}
		}
		return svgImageData;
    }
    
    /**
     * Same flow as the SVG path but through ChartUtilities.writeChartAsPNG; any exception is
     * logged and leaves empty NSData.
     */
    private NSData _imageDataForJFreeChart(JFreeChartInfo chart_info) {
    	
		ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
		NSData imageData = new NSData();
		Dimension chart_dimension = _dimensionForJFreeChart(chart_info);
	
		try {

			ChartUtilities.writeChartAsPNG(
				output_stream,
				chart_info.chart,
				(int)chart_dimension.getWidth(), (int)chart_dimension.getHeight()
			);
		
			imageData = new NSData(output_stream.toByteArray());
		} catch (Exception e) {
			_logger.error("ERROR: "+e, e);
		} finally {
			try {
				if (output_stream != null)
					output_stream.close();
			} catch (Exception ex) {
				_logger.error("ERROR while closing output stream: "+ex, ex);
			}
		}
		return imageData;
    }


    private static Color _colorForItemIndex(int itemIndex) {
        // Fixed palette, cycled by item index
        Color[] cv = { new Color(0x6d94eb), new Color(0xae94e1), new Color(0xb6b4b0), new Color(0x8eaec6), new Color(0x75b086), new Color(0x7186b2), new Color(0x8f9764)
                , new Color(0xe0b9d6)
        };
        // Index modulo 8, so index 9 reuses the colour of index 1. Pie sections, bar series and
        // legend entries all take their colours from here, which keeps them in step.
        return cv[itemIndex % cv.length];
    }

	/**
	 * Called from _normalizeAxes with the shared data maximum. Without a format it restores
	 * default item labels and leaves tick spacing alone. With a format it sets ticks in whole
	 * multiples of 60 near one eighth of the maximum.
	 */
	private static void _setValueItemFormatForBarRenderingPlot(double maxValue, NumberFormat valueFormat, CategoryPlot catPlot) {
            
		// Both bar renderers built in _createChartForDataset extend BarRenderer, so this cast
		// holds for every bar chart made here.
		BarRenderer barRenderer = (BarRenderer) catPlot.getRenderer();
		barRenderer.setItemLabelGenerator(
			valueFormat == null
			? new StandardCategoryItemLabelGenerator() 
			: new StandardCategoryItemLabelGenerator("{2}", valueFormat)
		);
		NumberAxis yAxis = (NumberAxis) catPlot.getRangeAxis();
		yAxis.setNumberFormatOverride(valueFormat);
		
		if (valueFormat != null) {
			// A maximum of 1000 gives 125, which rounds up to 3 * 60 = 180. A maximum of 100 gives
			// 12, and a maximum of 0 gives 0; both end up at one unit of 60.
			int tickUnit = (int)(maxValue / 8.0);
			_logger.debug("CategoryResultsChart: tickUnit before aligning to hour: "+tickUnit);
			// The floor of 1 keeps the tick unit from becoming 0 when the maximum is below 8.
			int num_of_full_hours = Math.max(1, (int) Math.ceil(tickUnit / 60.0f));
			tickUnit = 60 * num_of_full_hours;
			_logger.debug("CategoryResultsChart: tickUnit after aligning to hour: "+tickUnit);
			NumberTickUnit numTickUnit = new NumberTickUnit(tickUnit, valueFormat);
			yAxis.setTickUnit(numTickUnit);
		}
	}

    /**
     * Builds an untitled chart in one of three styles. Pie requests get 3D pies; bar charts
     * without a group get a horizontal stacked 3D bar chart; bar charts with a group get a
     * horizontal grouped stacked bar chart with a sub-category axis. All three then get the same
     * subtitles and, for minor bar charts, a styled legend.
     */
    private JFreeChart _createChartForDataset(String chartTitle, String axisLabel, String valueLabel, NumberFormat valueFormat, CategoryDataset dataset, KeyToGroupMap groupMap, NSArray series_labels) {

		// Legends appear only on bar charts with a minor slot; pies label their sections directly.
		boolean showLegend = _chartInfo.isMinorCatChart() && !_isPieChart;
		JFreeChart chart = null;
        if (_isPieChart) {

        // Create pie chart
			Plot chartPlot = null;
			PiePlot plot = null;
			PiePlot3D pplot3d = null;
        	if (_chartInfo.isGroupChart()) {
                // TableOrder.BY_ROW makes one pie for each dataset row.
                chart = MDSChartFactory.createMultiplePieChart3D(null, dataset, TableOrder.BY_ROW, showLegend, true, false);
                MultiplePiePlot mpplot = (MultiplePiePlot) chart.getPlot(); // 3D
                chartPlot = mpplot;
                // The template pie is the chart the multiple-pie plot uses to draw each pie, so
                // the styling below applies to all of them.
                plot = (PiePlot) mpplot.getPieChart().getPlot();
			} else {

				// With a major category, row 0 becomes the pie. For a major-only chart that row is the single series
				// named after the major category. A minor-only chart takes column 0, whose rows are the minor categories.
				CategoryToPieDataset piedataset = new CategoryToPieDataset(dataset, _chartInfo.isMajorCatChart() ? TableOrder.BY_ROW : TableOrder.BY_COLUMN, 0);
				// Consolidation happens only when at least 3 sections fall under the threshold.
				// Values 50, 45, 2, 2, 1 merge the last three into "Other" = 5, while 90, 6, 2, 2
				// keep every section.
				PieDataset other_piedataset = DatasetUtilities.createConsolidatedPieDataset(piedataset, "Other", 0.05 /* Consolidate all segments less than 5% of total size */, 3);
				chart = ChartFactory.createPieChart3D(null, other_piedataset, showLegend, true, false);
				plot = (PiePlot) chart.getPlot(); // 3D
				chartPlot = plot;
			}

			// Alpha and outline go on the outer plot, which for grouped pies is the
			// MultiplePiePlot rather than the template pie.
			chartPlot.setForegroundAlpha(0.6f);
			chartPlot.setOutlinePaint(null);
			plot.setCircular(true);
		    // TODO Figure out what the default toolTipGenerator and urlGenerator mean.
			plot.setLabelGenerator(
		    		valueFormat == null
		    		? new StandardPieSectionLabelGenerator("{0}: {1} ({2})")
		    		: new StandardPieSectionLabelGenerator("{0}:\n{1} ({2})", valueFormat, NumberFormat.getPercentInstance())
		    );
			plot.setLabelOutlinePaint(null);
			plot.setLabelBackgroundPaint(null);
			plot.setLabelShadowPaint(null);
			plot.setShadowXOffset(5);
			plot.setShadowYOffset(3);
		    plot.setLabelPaint(new Color(0.0f, 0.0f, 0.0f, 0.5f));
		    plot.setLabelLinkPaint(new Color(0.0f, 0.0f, 0.0f, 0.5f));
		    // Grouped pies use a 30% interior gap, single pies 5%.
		    plot.setInteriorGap(_chartInfo.isGroupChart() ? 0.3 : 0.05);
		    plot.setLabelGap(0.01);
		    
		    // Skip null and zero values:
		    plot.setIgnoreNullValues(true);
		    plot.setIgnoreZeroValues(true);
		    // Don't draw sections with very small arcs:
		    plot.setMinimumArcAngleToDraw(0.01);
		    // Reduce bottom/top insets to shift pie chart up: 
		    plot.setInsets(new RectangleInsets(20, 10, 10, 10));
		    if (!_chartInfo.isGroupChart())
		    	plot.setOutlinePaint(null);
			plot.setStartAngle(290);
			plot.setDirection(Rotation.CLOCKWISE);
		    plot.setForegroundAlpha(0.5f);
		    if (plot instanceof PiePlot3D) {
		    	pplot3d = (PiePlot3D) plot;
		    	pplot3d.setDepthFactor(0.035);
		    }
            plot.setNoDataMessage("None.");
		    
		    // Colours are assigned by index to as many sections as there are rows in minor charts,
		    // or columns otherwise, cycling the palette past eight.
		    int sectionCount = _chartInfo.isMinorCatChart()
		    	? dataset.getRowKeys().size()
		    	: dataset.getColumnKeys().size();
		    for (int i = 0; i < sectionCount; i++)
				plot.setSectionPaint(i, _colorForItemIndex(i));
	
	    } else if (!_chartInfo.isGroupChart()) {

	    	// Major and/or minor dimension(s) with no group
	    	chart = ChartFactory.createStackedBarChart3D(
					null /* Chart Title */,
	    			axisLabel /* Category axis label */,
					null /* Y Axis label */,
					dataset, PlotOrientation.HORIZONTAL, showLegend, true, false);
	    	CategoryPlot plot = chart.getCategoryPlot();
	        plot.setBackgroundPaint(Color.white);
	        plot.setDomainGridlinesVisible(false);
	        plot.setRangeGridlinesVisible(true);
	        plot.setRangeGridlinePaint(Color.lightGray);
	        plot.setForegroundAlpha(0.6f);
	
	        // Offsets 5 and 3 set the 3D depth in x and y. Item labels are drawn as bold white
	        // text centred in each bar segment.
	        BarRenderer3D renderer = new StackedBarRenderer3D(5, 3);
	        renderer.setDrawBarOutline(true);
	        renderer.setMaximumBarWidth(0.67);
	        renderer.setItemLabelsVisible(true);
	        renderer.setWallPaint(new Color(0.9f,0.9f,0.9f,0.5f));
	        renderer.setOutlinePaint(new Color(0.2f, 0.2f, 0.2f, 0.2f));
	        renderer.setItemLabelGenerator(
	        		valueFormat == null
	        		? new StandardCategoryItemLabelGenerator() 
	        		: new StandardCategoryItemLabelGenerator("{2}", valueFormat)
	        );
	        renderer.setItemLabelsVisible(true);
	        renderer.setItemLabelPaint(Color.white);
	        renderer.setItemLabelFont(new Font(
	        		BarRenderer3D.DEFAULT_VALUE_LABEL_FONT.getName(),
	        		Font.BOLD,
				BarRenderer3D.DEFAULT_VALUE_LABEL_FONT.getSize()
	        ));
		    renderer.setPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER));
	        int seriesCount = dataset.getRowKeys().size();
	        int sectionCount = _chartInfo.isMinorCatChart()
	        	? dataset.getRowKeys().size()
	        	: dataset.getColumnKeys().size();
	        for (int i = 0; i < sectionCount; i++)
		        renderer.setSeriesPaint(i, _colorForItemIndex(i));

	        plot.setRenderer(renderer);
	        
	        
	        NumberAxis yAxis =(NumberAxis)plot.getRangeAxis();
	        // These integer tick units may later be replaced by
	        // _setValueItemFormatForBarRenderingPlot when a value format is present.
	        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        } else {

        	// Major or minor dimension with grouping
	    	chart = ChartFactory.createStackedBarChart(
	    			null /* Chart Title */,
	    			axisLabel /* Category axis label */,
	    			null /* Y Axis label */,
	    			dataset,
	    			PlotOrientation.HORIZONTAL,
	    			showLegend, true, false
	    		);
	    	CategoryPlot plot = chart.getCategoryPlot();
	        plot.setBackgroundPaint(Color.white);
	        plot.setDomainGridlinesVisible(false);
	        plot.setRangeGridlinesVisible(true);
	    	plot.setRangeGridlinePaint(Color.lightGray);
	        plot.setForegroundAlpha(0.6f);
	
	        // Stacks series that share a group in groupMap and places different groups side by
	        // side within each category.
	        GroupedStackedBarRenderer renderer = new GroupedStackedBarRenderer();
	        renderer.setSeriesToGroupMap(groupMap);
	        renderer.setDrawBarOutline(true);
	        renderer.setItemLabelsVisible(true);
	        renderer.setOutlinePaint(new Color(0.2f, 0.2f, 0.2f, 0.2f));
	        renderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
	        renderer.setItemLabelsVisible(true);
	        renderer.setItemLabelPaint(Color.white);
	        renderer.setItemLabelFont(new Font(
	        		GroupedStackedBarRenderer.DEFAULT_VALUE_LABEL_FONT.getName(),
	        		Font.BOLD,
				GroupedStackedBarRenderer.DEFAULT_VALUE_LABEL_FONT.getSize()
	        		));
		    renderer.setPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER));
	        // Series paint index j * minor_series + i takes the colour of minor position i, so
	        // each minor title keeps one colour in every major group. With 3 minor and 2 major
	        // titles, series 4 (j = 1, i = 1) gets colour 1.
	        int major_series = _chartInfo.isMajorCatChart() ? _chartInfo.accessor().majorTitles().count() : 1;
	        int minor_series = _chartInfo.isMinorCatChart() ? _chartInfo.accessor().minorTitles().count() : 1;
	        for (int i = 0; i < minor_series; i++) {
	        	for (int j = 0; j < major_series; j++) {
        			renderer.setSeriesPaint(j * minor_series + i, _colorForItemIndex(i));
	        	}
	        }

	        plot.setRenderer(renderer);
	        
	        
	        NumberAxis yAxis =(NumberAxis)plot.getRangeAxis();
	        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	        
	        // Sub-category axis showing the series labels under each category:
	        SubCategoryAxis subaxis = new SubCategoryAxis(axisLabel);
	        subaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
	    	subaxis.setCategoryMargin(_CATEGORY_MARGIN);
	        // Each series label, padded with two trailing spaces, becomes a sub-category tick
	        // drawn rotated 90 degrees under the categories.
	        for (Enumeration subaxis_label_enum = series_labels.objectEnumerator(); subaxis_label_enum.hasMoreElements();) {
	        	String subaxis_label = (String) subaxis_label_enum.nextElement();
	        	_logger.debug("CategoryResultsChart._createChartForDataset(): Adding subcategory '"+subaxis_label+"'...");
	        	subaxis.addSubCategory(subaxis_label+"  ");
	        }
	        // _normalizeAxes leaves this axis in place because it is a SubCategoryAxis.
	        plot.setDomainAxis(subaxis);
		    if (showLegend)
		        plot.setFixedLegendItems(_createGroupChartLegendItems(_chartInfo.accessor().minorTitles()));
        }

        
        // Set subtitle
        chart.addSubtitle(new TextTitle(chartTitle+" by "+axisLabel));
        // A blank second subtitle adds space between the first subtitle and the plot.
        chart.addSubtitle(new TextTitle(" "));
        chart.setBackgroundPaint(Color.white);
        
        // Legends exist only when showLegend is true; they are drawn without a border, with a 7 px
        // top margin and padding around each item label.
        if (showLegend){
            LegendTitle legend = chart.getLegend();
            legend.setBorder(BlockBorder.NONE);
            legend.setMargin(7, 0, 0, 0);
            legend.setItemLabelPadding(new RectangleInsets(0, 3, 0, 8));
        }

        return chart;
       
    }
    
    /**
     * Builds one square legend entry per name, coloured by the palette entry of its index so it
     * matches the series paints; description, tooltip and URL are left null.
     */
    private LegendItemCollection _createGroupChartLegendItems(NSArray seriesNames) {
        LegendItemCollection legendItems = new LegendItemCollection();
        for (int i = 0; i < seriesNames.count(); i++) {
            String seriesName = (String) seriesNames.objectAtIndex(i);
            legendItems.add(new LegendItem(seriesName, null, null, null, Plot.DEFAULT_LEGEND_ITEM_BOX, _colorForItemIndex(i)));
        }
        return legendItems;
    }
    
    /**
     * A slot counts as present when it is non-null; index 3 is repeat, 2 group, 1 major and 0
     * minor.
     */
    private static class _ChartInfo {
        private CategoryProvider[] _categories;
        private CategoryResultsContainer _resultsContainer;
        private CategoryResultsCategoryAccessor _accessor;
        public _ChartInfo(CategoryResultsContainer cr, CategoryProvider[] cats) {
            _resultsContainer = cr;
            _categories = cats;
            // The accessor covers the whole results container, so title counts such as minorTitles
            // span every repeat, not just one chart.
            _accessor = new CategoryResultsCategoryAccessor(cr);
        }
        public CategoryResultsCategoryAccessor accessor() { return _accessor; }
        public boolean isRepeatChart() { return _categories[3] != null; }
        public boolean isGroupChart() { return _categories[2] != null; }

        public boolean isMajorCatChart() { return _categories[1] != null; }
        public boolean isMinorCatChart() { return _categories[0] != null; }

        public CategoryProvider repeatCategory() { return _categories[3]; }
        public CategoryProvider groupCategory() { return _categories[2]; }
        public CategoryProvider majorCategory() { return _categories[1]; }
        public CategoryProvider minorCategory() { return _categories[0]; }
        
    }
    
	/**
	 * Ties a built chart to the dataset and group map it came from. _dimensionForJFreeChart reads
	 * them to size the image, and generateImages pulls the chart field out through key-value
	 * coding.
	 */
	public static class JFreeChartInfo {
		public JFreeChart chart;
		public boolean isSplitChart;
		public CategoryDataset dataset;
		public KeyToGroupMap groupMap;
	}

}
