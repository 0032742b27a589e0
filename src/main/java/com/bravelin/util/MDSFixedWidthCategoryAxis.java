package com.bravelin.util;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.plot.Plot;
import org.jfree.text.TextBlock;
import org.jfree.ui.RectangleEdge;

/**
 * A category axis that, on the left or right of a plot, reserves the width of a given label, the
 * longest of a set of charts, instead of the width of its own labels, so that the plot areas of
 * those charts line up.
 */
public class MDSFixedWidthCategoryAxis extends CategoryAxis
{
	private String _longestCategoryLabel;

	public MDSFixedWidthCategoryAxis(String label, String longestCategoryLabel)
	{
		super(label);
		_longestCategoryLabel = longestCategoryLabel;
	}

	public AxisSpace reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea, RectangleEdge edge, AxisSpace space)
	{
		if (RectangleEdge.isTopOrBottom(edge))
			return super.reserveSpace(g2, plot, plotArea, edge, space);
		if (space == null)
			space = new AxisSpace();
		if (!isVisible())
			return space;

		double tickLabelWidth = 0.0;
		if (isTickLabelsVisible())
		{
			g2.setFont(getTickLabelFont());
			CategoryLabelPosition position = getCategoryLabelPositions().getLabelPosition(edge);
			float ratio = getMaximumCategoryLabelWidthRatio();
			if (ratio <= 0.0f)
				ratio = position.getWidthRatio();
			TextBlock block = createLabel(_longestCategoryLabel, (float) (ratio * plotArea.getWidth()), edge, g2);
			tickLabelWidth = calculateTextBlockWidth(block, position, g2);
		}
		double labelWidth = getLabelEnclosure(g2, edge).getWidth();
		space.add(labelWidth + tickLabelWidth + getCategoryLabelPositionOffset(), edge);
		return space;
	}
}
