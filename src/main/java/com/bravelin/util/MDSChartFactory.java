package com.bravelin.util;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.TableOrder;

/**
 * Chart factory methods with the program's own defaults.
 */
public class MDSChartFactory
{
	/**
	 * Like ChartFactory.createMultiplePieChart3D, but as with the program's single pie charts,
	 * the sections under 5 % of a pie's total are shown together as one "Other" section.
	 */
	public static JFreeChart createMultiplePieChart3D(String title, CategoryDataset dataset, TableOrder order,
		boolean legend, boolean tooltips, boolean urls)
	{
		JFreeChart chart = ChartFactory.createMultiplePieChart3D(title, dataset, order, legend, tooltips, urls);
		((MultiplePiePlot) chart.getPlot()).setLimit(0.05);
		return chart;
	}
}
