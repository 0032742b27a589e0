/*
 * Renders horizontal bar charts and pie charts to JPEG bytes with Java2D, and builds an HTML image
 * map with hover text for each bar or slice. Each generate method measures labels and values with
 * a graphics object from the default provider, then sizes the canvas, draws, and appends an AREA
 * tag per shape. It then stores the finished map in _mapHTML for getMapHTML and encodes the image.
 * Values are numeric strings parallel to the labels, and a count mismatch throws
 * IllegalArgumentException. getImageMapTag and the stored map use the same per-instance map name.
 */
package com.bravelin.widgets;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import javax.swing.ImageIcon;

public class Chart {
	/**
	 * Family used for both the label and title fonts of both chart types; setLabelFont changes
	 * both.
	 */
	protected String _labelFont = "Lucida Grande";
	protected String _titleFont = "Lucida Grande";
	/**
	 * Used for the title, value text, labels, bar axis, pie outline and pie delimiter lines.
	 */
	protected Color _labelColor = Color.black;
	protected Color _backgroundColor = Color.white;
        /**
         * Each successful generate call overwrites this, so getMapHTML returns the map of the
         * chart most recently drawn by this instance.
         */
        protected String _mapHTML = "";
	/**
	 * When non-empty and the image loads with a positive width and height, bars get a tiled
	 * texture instead of the gradient.
	 */
	protected String _progressBarGifFilename = "";
	protected int _mapInstanceNumber;
	/**
	 * Shared across instances; the constructor takes the next number from it for imageMapName.
	 */
	protected static int _mapInstanceCount = 0;
	
	public Chart() {
		// The counter wraps, so numbers stay in 0..999999: the instance that gets 999999 pushes
		// the counter to 1000000, which resets it to 0.
		_mapInstanceNumber = _mapInstanceCount++;
		if (_mapInstanceCount > 999999) {
			_mapInstanceCount = 0;
		}
	}

	public void setProgressBarGifFilename(String imageGif) {
		_progressBarGifFilename = imageGif;
	}

	public void setLabelFont(String fontName) {
		_labelFont = fontName;
	}

	public void setLabelColor(Color color) {
		_labelColor = color;
	}

	public void setBackgroundColor(Color color) {
		_backgroundColor = color;
	}

	public String imageMapTag() {
		return "";
	}

	/**
	 * Instance number 7 gives graphImageMap7, which both the MAP element and the useMap attribute
	 * use.
	 */
	public String imageMapName() {
		return "graphImageMap" + _mapInstanceNumber;
	}

	/**
	 * With no total, bars scale to the largest value and value labels show no percentages.
	 */
	public NSData generateBarChart(int imageWidth, int imageHeight, String title, NSArray labels, NSArray values, Color color1, Color color2) {
		return generateBarChartWithMinimumLabelWidth(imageWidth, imageHeight, 0, title, labels, values, color1, color2, null);
	}
	
	/**
	 * Escaping both quote kinds lets the result sit in the single-quoted ALT and the double-quoted
	 * TITLE attributes; for example Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
	 */
	private static String _attributeText(String text) {
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buffer.append("&amp;"); break;
				case '<': buffer.append("&lt;"); break;
				case '>': buffer.append("&gt;"); break;
				case '"': buffer.append("&quot;"); break;
				case '\'': buffer.append("&#39;"); break;
				default: buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Appends a percentage only when total is non-null and non-zero and the value is non-zero; for
	 * example "30" with total 40 gives "30 (75%)" in an English locale. Value must parse as a
	 * double.
	 */
	private static String _formattedValue(String value, Number total) {
		if (total != null && total.doubleValue() != 0) {
			double doubleValue = Double.valueOf(value).doubleValue();
			if (doubleValue != 0) {
				String percentString = NumberFormat.getPercentInstance().format(doubleValue / total.doubleValue());
				value = value + " (" + percentString  + ")";
			}
		}
		return value;
	}

        /**
         * A total of 0 is replaced by the sum of the values; any non-zero total scales bars
         * against it and adds percentages. A null total scales bars to the largest value. An
         * imageHeight of 0 makes the height grow with the label count.
         */
        public NSData generateBarChartWithMinimumLabelWidth(int imageWidth, int imageHeight, int minimumLabelWidth, String title, NSArray labels, NSArray values, Color color1, Color color2, Number total) {
            NSData imageData = null;
            // AREA tags are appended per bar and the element is closed and stored only after
            // drawing finishes.
            String imageMapHTML = "<MAP NAME='" + imageMapName() + "'>";

            // A null array or a count mismatch falls through to the IllegalArgumentException
            // below.
            if (labels != null && values != null && labels.count() == values.count()) {
                MDSGraphicsProvider graphicsProvider;
                Graphics2D graphics;
                String value;
                int maxValueWidth = 0;
                int labelCount = (labels == null) ? 0 : labels.count();
                FontMetrics fontMetrics;
                FontMetrics titleFontMetrics;
                Font labelFont = new Font(_labelFont, Font.PLAIN, 10);
                Font titleFont = new Font(_labelFont, Font.PLAIN, 12);
                double maxValue = 0;
                double sumOfValues = 0;
                if (title == null) {
                    title = "";
                }
                graphicsProvider = MDSGraphics.newDefaultGraphicsProvider();
                // This first graphics object serves only for font metrics; drawing uses the one
                // fetched after setCanvasSize.
                graphics = graphicsProvider.graphics();
                int titleHeight = 0;

                fontMetrics = graphics.getFontMetrics(labelFont);
                int maxLabelWidth = 0;
                labelCount = (labels == null) ? 0 : labels.count();
                // Each value must be a String that Double.valueOf can parse, or this loop throws.
                for (int i = 0; i < labelCount; i++) {
                    double doubleValue = Double.valueOf((String) values.objectAtIndex(i)).doubleValue();
                    sumOfValues += doubleValue;

                    if (doubleValue > maxValue) {
                        maxValue = doubleValue;
                    }
                }
                // Example: values 30 and 10 with total 0 give total 40, so bars scale against 40
                // and labels read "30 (75%)" and "10 (25%)".
                if (total != null && total.doubleValue() == 0.0) {
                    total = new Double(sumOfValues);
                }
                for (int i = 0; i < labelCount; i++) {
                    int labelWidth = fontMetrics.stringWidth((String) labels.objectAtIndex(i));
                    if (labelWidth > maxLabelWidth) {
                        maxLabelWidth = labelWidth;
                    }
                    // Measures the value text as it will be drawn, percentage included, so the
                    // value column fits the widest one.
                    labelWidth = fontMetrics.stringWidth(_formattedValue((String) values.objectAtIndex(i), total));
                    if (labelWidth > maxValueWidth) {
                        maxValueWidth = labelWidth;
                    }
                }
                // The minimum acts as a floor on the label column, never a cap.
                if (minimumLabelWidth > maxLabelWidth) {
                    maxLabelWidth = minimumLabelWidth;
                }
                if (total != null && total.doubleValue() != 0) {
                    // With a total, the value column is a fixed width sized for a six-digit value
                    // plus a percentage, whatever the measured widths were.
                    maxValueWidth = fontMetrics.stringWidth("000000 (100%)");
                }
                titleFontMetrics = graphics.getFontMetrics(titleFont);
                if (!"".equals(title)) {
                    titleHeight = titleFontMetrics.getMaxAscent() + titleFontMetrics.getMaxDescent();
                }
                int titleLengthInPixels = titleFontMetrics.stringWidth(title);
                // A title wider than the requested width widens the whole image.
                if (titleLengthInPixels > imageWidth) {
                    imageWidth = titleLengthInPixels;
                }
                // The title band is 20% taller than the title text; with an empty title it is 0.
                int valueRegionHeight = (int) (titleHeight * 1.2);
                int valueScaleHeight;

                valueScaleHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
                // The width of "X" is the gap unit: one gap after the label column and one before
                // the value text.
                int labelWidth = fontMetrics.stringWidth("X");
                int barAreaWidth = imageWidth - maxLabelWidth - maxValueWidth - labelWidth - labelWidth;
                int barAreaX = maxLabelWidth + labelWidth, barAreaY = 0, barHeight;
                int barY = 0;
                int barSpace;

				// Example of the automatic case: a text height of 12 gives barSpace 15, barHeight
				// 12 and height band + 15 per label. With a fixed height, each slot divides what
				// is left after the title band, and bars take 80% of it.
				if (imageHeight != 0) {
					barSpace = (imageHeight - valueRegionHeight) / labelCount;
					barHeight = (int) (barSpace * 0.8);                     
				} else {
					barSpace = (int) (valueScaleHeight * 1.25);
					barHeight = barSpace - (int) (valueScaleHeight * 0.25);                      
					imageHeight = valueRegionHeight + (labelCount * barSpace);
				}
                // The canvas gets its final size only now, after the loops above have settled the
                // width and height.
                graphicsProvider.setCanvasSize(new Dimension(imageWidth, imageHeight));
                graphics = graphicsProvider.graphics();
                graphics.setBackground(_backgroundColor);

                // draw title
                graphics.setFont(titleFont);
                graphics.setColor(_labelColor);
                if (!"".equals(title)) {
                    // Horizontally centered, with the baseline placed so the text is vertically
                    // centered in the title band.
                    graphics.drawString(title, (imageWidth - titleLengthInPixels) / 2, ((valueRegionHeight - titleHeight) / 2) + titleFontMetrics.getMaxAscent());
                }

                // load in an image for a texture fill use
                BufferedImage texturePattern = null;
                TexturePaint texturePaint = null;
                Image textureImage = null;
                int textureWidth = 0, textureHeight = 0;
                ImageIcon imageIcon;
                double textureTileSize = 0;

                boolean isTextureFill = false;
                if (!"".equals(_progressBarGifFilename)) {
                    textureImage = Toolkit.getDefaultToolkit().getImage(_progressBarGifFilename);
                    imageIcon = new ImageIcon(textureImage);
                    textureWidth = imageIcon.getIconWidth();
                    textureHeight = imageIcon.getIconHeight();
                    if (textureWidth > 0 && textureHeight > 0) {
                        // The tile scales so its height equals barHeight; for example a 4x20 image
                        // with barHeight 10 gives scale 0.5 and a 2x10 tile.
                        textureTileSize = barHeight / (double) textureHeight;
                        texturePattern = new BufferedImage(textureWidth, textureHeight, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g2d = texturePattern.createGraphics();
                        g2d.drawImage(textureImage, 0, 0, null);
                        isTextureFill = true;
                    }
                }

                for (int i = 0; i < labelCount; i++) {
                    value = (String) values.objectAtIndex(i);
                    double doubleValue = Double.valueOf(value).doubleValue();
                    // Both branches spread the same drawable width; for example with 200 pixels
                    // and total 40, value 30 gets 150 pixels. Against a maximum of 30, the same
                    // value gets all 200.
                    if (total != null && total.doubleValue() != 0) {
                        barAreaWidth = (int) (doubleValue * (imageWidth - maxLabelWidth - maxValueWidth - labelWidth - labelWidth) / total.doubleValue());
                    } else {
                        barAreaWidth = (int) (doubleValue * (imageWidth - maxLabelWidth - maxValueWidth - labelWidth - labelWidth) / maxValue);
                    }
                    // Centers the bar inside its slot of height barSpace.
                    barY = valueRegionHeight + (i * barSpace) + (barSpace - barHeight) / 2;
                    // Zero values draw no bar but still get an AREA of zero width below.
                    if (doubleValue != 0) {
                        barAreaY = barY;
                        Rectangle2D.Double rectangle
                                = new Rectangle2D.Double(barAreaX,
                                barAreaY,
                                barAreaWidth,
                                barHeight);
                        if (!isTextureFill) {
                            graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                            // Cyclic gradient running from color1 at 25% of the bar height to
                            // color2 at 90%, anchored to this bar's top.
                            GradientPaint gp = new GradientPaint(barAreaX,
                                    barAreaY + (int) (barHeight * .25),
                                    color1,
                                    barAreaX,
                                    barAreaY + (int) (barHeight * .9),
                                    color2,
                                    true);
                            graphics.setPaint(gp);
                            graphics.fill(rectangle);
                        } else {
                            // for texture use
                            texturePaint = new TexturePaint(
                                    texturePattern,
                                    new Rectangle(barAreaX, barAreaY, (int) (textureWidth * textureTileSize), (int) (textureHeight * textureTileSize)));
                            // The anchor rectangle starts at the bar's corner, so the pattern
                            // lines up with each bar.
                            graphics.setPaint(texturePaint);
                            graphics.fill(rectangle);
                        }

                    }
                    String label = (String) labels.objectAtIndex(i);
                    String hoverText = label + ": " + value;

                    // Example hover text with total 40: "a: 30/40 (75%)"; without a total it is
                    // just "a: 30".
                    if (total != null && total.doubleValue() != 0) {
                        String percentString = NumberFormat.getPercentInstance().format(doubleValue / total.doubleValue());
                        hoverText += "/" + NumberFormat.getIntegerInstance().format(total.doubleValue()) + " (" + percentString + ")";
                    }
                    // The rectangle coordinates are left, top, right, bottom of the drawn bar.
                    imageMapHTML += "<AREA NOHREF ALT='" + _attributeText(label) + "' TITLE=\"" + _attributeText(hoverText) + "\" SHAPE=RECT COORDS='";
                    imageMapHTML += barAreaX + "," + barY +
                            "," + (barAreaX + barAreaWidth) + "," + (barY + barHeight);
                    imageMapHTML += "'>";
                    graphics.setColor(_labelColor);
                    graphics.setFont(labelFont);
                    // Drawn one gap right of the bar's end and vertically centered in the slot.
                    graphics.drawString(_formattedValue(value, total),
				    	barAreaX + barAreaWidth + labelWidth,	// separate the numbers from the bars
				    	valueRegionHeight + (i * barSpace) + (barSpace / 2) - (valueScaleHeight / 2) + fontMetrics.getMaxAscent());
                }

                // draw axis
                graphics.setColor(_labelColor);
                // Vertical axis at the bars' left edge, running from below the title band to the
                // bottom of the image.
                graphics.drawLine(maxLabelWidth + labelWidth, valueRegionHeight, maxLabelWidth + labelWidth, imageHeight);

                // draw labels
                graphics.setColor(_labelColor);
                graphics.setFont(labelFont);
                for (int i = 0; i < labelCount; i++) {
                    String label = (String) labels.objectAtIndex(i);
                    // Right-aligned so every label ends at the edge of the label column.
                    graphics.drawString(label,
                            maxLabelWidth - fontMetrics.stringWidth(label),
                            valueRegionHeight + (i * barSpace) + (barSpace / 2) - (valueScaleHeight / 2) + fontMetrics.getMaxAscent());
                }

                imageMapHTML += "</map>";
                _mapHTML = imageMapHTML;

                imageData = new NSData();
                // If encoding fails, the exception is printed and an empty NSData is returned;
                // _mapHTML has already been updated.
                try {
                    imageData = new NSData(graphicsProvider.generateJpegImage());
                } catch (MDSGraphicsException e) {
                    System.out.println(e.toString());
                }
            } else {
                throw new IllegalArgumentException("ERROR: not same number of labels and values");
            }
            return imageData;
	}

	/**
	 * Yields the ismap flag plus a useMap attribute, for example ismap useMap='#graphImageMap7',
	 * for use inside an img tag.
	 */
	public String getImageMapTag() {
		return "i" + "smap useMap='#" + imageMapName() + "'";
	}

	public String getMapHTML() {
		return _mapHTML;
	}

	/**
	 * Pie chart with no minimum label width and no total.
	 */
	public NSData generatePieChart(int imageWidth, int imageHeight, String title, NSArray labels, NSArray values, NSArray colors, String noDataMessage) {
		return generatePieChart(imageWidth, imageHeight, title, 0, labels, values, colors, noDataMessage);
	}

	public NSData generatePieChart(int imageWidth, int imageHeight, String title, int minimumLabelWidth, NSArray labels, NSArray values, NSArray colors, String noDataMessage) {
		return generatePieChart(imageWidth, imageHeight, title, minimumLabelWidth, labels, values, colors, noDataMessage, null);
	}

	/**
	 * A null noDataMessage, title or colors gets a default. A non-zero total becomes the pie's
	 * whole, so values summing below it leave part of the circle empty. An imageHeight of 0 is
	 * derived from the legend and pie widths.
	 */
	public NSData generatePieChart(int imageWidth, int imageHeight, String title, int minimumLabelWidth, NSArray labels, NSArray values, NSArray colors, String noDataMessage, Number total) {
		NSData imageData = null;
                if (labels != null && values != null && labels.count() == values.count()) {
                    if (noDataMessage == null) {
                            noDataMessage = "All values are 0.";
                    }
                    if (title == null) {
                        title = "";
                    }
                    // Eight default colors; slices and legend swatches cycle through the palette
                    // by index, so a ninth value reuses the first color.
                    if (colors == null) {
                        Color defaultColors[] = {
                            new Color(174, 148, 225),   //#ae94e1
                            new Color(109, 148, 235),   //#6d94eb
                            new Color(182, 180, 176),   //#b6b4b0
                            new Color(142, 174, 198),   //#8eaec6
                            new Color(117, 176, 134),   //#75b086
                            new Color(113, 134, 178),   //#7186b2
                            new Color(143, 151, 100),   //#8f9764
                            new Color(224, 185, 214),   //#e0b9d6
                        };
                        colors = new NSArray(defaultColors);
                    }
                    String imageMapHTML = "<MAP NAME='" + imageMapName() + "'>";

                    MDSGraphicsProvider provider = MDSGraphics.newDefaultGraphicsProvider();
                    Graphics2D graphics = provider.graphics();
                    Font labelFont = new Font(_labelFont, Font.PLAIN, 11);
                    Font titleFont = new Font(_labelFont, Font.PLAIN, 13);
                    int maxLabelWidth = 0;
                    int maxValueWidth = 0;
                    int labelWidth;
                    int valueWidth;
                    FontMetrics fontMetrics = graphics.getFontMetrics(labelFont);
                    int labelCount = (labels == null) ? 0 : labels.count();
                    double sumOfValues = 0;
                    // The pie's whole is the given total when non-zero, otherwise the sum of the
                    // values.
                    if (total != null && total.doubleValue() != 0) {
                        sumOfValues = total.doubleValue();
                    } else {
                        for (int i = 0; i < labelCount; i++) {
                            String value = (String) values.objectAtIndex(i);
                            sumOfValues += Double.valueOf(value).doubleValue();
                        }
                    }
                    // True whenever no usable total is given; otherwise true only when the values
                    // add up exactly to the total.
                    boolean sumMatchesTotal = true;
                    if (total != null && total.doubleValue() != 0) {
                        double sumOfListedValues = 0;
                        for (int i = 0; i < labelCount; i++) {
                            sumOfListedValues += Double.valueOf((String) values.objectAtIndex(i)).doubleValue();
                        }
                        sumMatchesTotal = (sumOfListedValues == total.doubleValue());
                    }
                    for (int i = 0; i < labelCount; i++) {
                        labelWidth = fontMetrics.stringWidth((String) labels.objectAtIndex(i));
                        if (labelWidth > maxLabelWidth) {
                            maxLabelWidth = labelWidth;
                        }
                        valueWidth = fontMetrics.stringWidth((String) values.objectAtIndex(i));
                        if (valueWidth > maxValueWidth) {
                            maxValueWidth = valueWidth;
                        }
                    }
                    // Unlike the bar chart, a non-zero minimum replaces the measured label width
                    // outright, wider or narrower.
                    if (minimumLabelWidth != 0) {
                        maxLabelWidth = minimumLabelWidth;
                    }

                    // Wraps each legend label to the label column width.
                    LegendAttributes legendAttributes = new LegendAttributes(labels, maxLabelWidth, fontMetrics);
                    int radius, outsideRadius;
                    int labelHeight;
                    int textHeight;
                    int labelWidthInPixels = fontMetrics.stringWidth("X");

                    int barAreaWidth = imageWidth - maxLabelWidth - maxValueWidth - labelWidthInPixels - labelWidthInPixels;
                    labelHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();

                    FontMetrics titleFontMetrics = graphics.getFontMetrics(titleFont);
                    textHeight = 0;
                    if (!"".equals(title)) {
                        textHeight = titleFontMetrics.getMaxAscent() + titleFontMetrics.getMaxDescent();
                    }
                    int titleLengthInPixels = titleFontMetrics.stringWidth(title);

                    int titleHeight = textHeight;
                    int legendItemHeight = labelHeight;
                    int legendItemWidth = legendItemHeight;
                    // Legend column: gap, color swatch, gap, wrapped text, gap.
                    int legendWidth = labelWidthInPixels + legendItemWidth + labelWidthInPixels + legendAttributes.width + labelWidthInPixels;
                    int legendHeight = labelWidthInPixels + legendAttributes.height + labelWidthInPixels;

                    // The pie and its title occupy the area right of the legend.
                    int pieImageStartX = legendWidth;
                    int pieImageWidth = imageWidth - pieImageStartX;

                    int centerX = 0;
                    int centerY = 0;
                    double textAngleRadians;
                    if (imageHeight == 0) {
                        // Uses the pie area's width as height unless the title plus legend needs
                        // more, keeping the pie area at least square.
                        imageHeight = Math.max(titleHeight + legendHeight, pieImageWidth);
                    }
                    if (titleLengthInPixels > pieImageWidth) {
                        // Grows the whole image so the title fits over the pie area.
                        imageWidth += titleLengthInPixels - pieImageWidth;
                        pieImageWidth = imageWidth - pieImageStartX;
                    }
			provider.setCanvasSize(new Dimension(imageWidth, imageHeight));
			// Drawing uses this object on the sized canvas; the earlier one only measured text.
			graphics = provider.graphics();
			graphics.setBackground(_backgroundColor);
                        int y, x;
                        int startX;
                        int totalAngle;
                        int angle, startAngle;
                        boolean startAngleSet = false;
                        startAngle = -1;

                        // draw legend
                        x = 0;
                        // The legend starts below the title, pushed down by a fifth of the spare
                        // vertical space, plus one gap.
                        y = titleHeight + (int)(0.2 * (imageHeight - legendHeight));
                        y += labelWidthInPixels;
			startX = x + labelWidthInPixels;
			for (int i = 0; i < labelCount; i++) {
				// Same index modulo as the slices, so each swatch matches its slice color.
				graphics.setColor((Color) colors.objectAtIndex(i % colors.count()));
				// The swatch is centered on the first line of its label.
				graphics.fill3DRect(startX, y + (legendAttributes.textHeight / 2) - (legendItemHeight / 2), legendItemWidth, legendItemHeight, true);
				NSArray text = (NSArray) (legendAttributes.splitLabels.objectAtIndex(i));
				graphics.setColor(_labelColor);
                                graphics.setFont(labelFont);
                                int count = text.count();
				for (int j = 0; j < count; j++) {
					graphics.drawString((String) text.objectAtIndex(j), startX + labelWidthInPixels + legendItemWidth + labelWidthInPixels, y + fontMetrics.getMaxAscent());
					// Each wrapped line moves y down; a label spacing separates entries.
					y += legendAttributes.textHeight + legendAttributes.lineSpacing;
				}
				y += legendAttributes.labelSpacing;
			}

                // leave room around the pie for the widest slice label
                int sliceLabelWidth = fontMetrics.stringWidth(_formattedValue("" + sumOfValues, new Double(sumOfValues)));
                // Leaves room outside the circle for a gap and the widest possible slice label.
                outsideRadius = (Math.min(imageHeight - titleHeight, pieImageWidth) / 2) - (sliceLabelWidth + labelWidthInPixels);
                // Slice labels are centered on this radius, which lies a gap plus half a label
                // width beyond the pie's edge.
                radius = outsideRadius + labelWidthInPixels + (sliceLabelWidth / 2);

                centerX = pieImageStartX + (pieImageWidth / 2);
                // The pie sits at the top of its area just below the title, not vertically
                // centered.
                centerY = titleHeight + radius + labelWidthInPixels;

                graphics.setColor(_labelColor);
                if (!"".equals(title)) {
                    graphics.setFont(titleFont);
                    graphics.drawString(title, pieImageStartX + (pieImageWidth - titleLengthInPixels) / 2, ((titleHeight - textHeight) / 2) + titleFontMetrics.getMaxAscent());
                }
			totalAngle = 0;
			int singleSliceFillsPie = 1;
			int textStartX, textStartY;
			int textWidth;
                        int n;
			// Leaves n at the last non-zero value, or at 0 when all later ones are zero, so the
			// remainder angle below goes to a drawn slice.
			for (n = values.count() - 1; n > 0 && Double.valueOf((String) values.objectAtIndex(n)).doubleValue() == 0.0; n--) {
				; // skip trailing zero values
			}
			for (int i = 0; i <= n; i++) {
				String value = (String) values.objectAtIndex(i);
				double doubleValue = Double.valueOf(value).doubleValue();
                                String originalValueString;
                                originalValueString = value;
                                // The formatted text with a percentage is drawn on the pie; the
                                // raw string is kept for the hover text.
                                value = _formattedValue(value, new Double(sumOfValues));
				if (doubleValue == 0.0) {
					// Zero slices draw nothing, add no AREA, and leave totalAngle unchanged.
					angle = 0;
				} else {
					// singleSliceFillsPie stays 1 only when no slice is smaller than the sum, i.e.
					// one slice fills the pie. In that case the delimiter lines are left out.
					if (doubleValue < sumOfValues) {
						singleSliceFillsPie = 0;
					}
					// Truncation is absorbed by the last slice: values 2, 3, 2 give 102, 154 and
					// then 360 - 256 = 104, closing the circle. Without matching sums, each slice
					// is truncated and gaps can remain.
					angle = (i == n && sumMatchesTotal) ? (360 - totalAngle) : (int) (doubleValue * 360.0 / sumOfValues);
					if (!startAngleSet) {
						// Centers the first drawn slice on 135 degrees; for example a first angle
						// of 102 gives startAngle 84, so it spans 84 to 186.
						startAngle = 135 - (angle / 2);
						startAngleSet = true;
					}
					graphics.setColor((Color)colors.objectAtIndex(i % colors.count()));
					// Arc angles run counterclockwise from the positive x axis, offset by
					// startAngle.
					graphics.fillArc(centerX - outsideRadius, centerY - outsideRadius,
							 outsideRadius * 2, outsideRadius * 2,
							 totalAngle + startAngle, angle);
					textAngleRadians = Math.toRadians((double) (totalAngle + (angle / 2) + startAngle));
					textStartX = centerX + (int)(radius * Math.cos(textAngleRadians));
					// Screen y grows downward, so the sine term is subtracted.
					textStartY = centerY - (int)(radius * Math.sin(textAngleRadians));
					textWidth = fontMetrics.stringWidth(value);
					graphics.setColor(_labelColor);
					graphics.setFont(labelFont);
					graphics.drawString(value,
							    textStartX - (textWidth / 2),
							    textStartY - (labelHeight / 2) + fontMetrics.getMaxAscent());

                                        String label = (String) labels.objectAtIndex(i);
                                        String hoverText = label + ": " + originalValueString;

                                        // Hover text gains "/total (percent)", and a slice equal
                                        // to the total also counts as filling the pie.
                                        if (total != null && total.doubleValue() != 0) {
                                            String percentString = NumberFormat.getPercentInstance().format(doubleValue / total.doubleValue());
                                            if (doubleValue == total.doubleValue()) {
                                                singleSliceFillsPie = 1;
                                            }
                                            hoverText += "/" + NumberFormat.getIntegerInstance().format(total.doubleValue()) + " (" + percentString + ")";
                                        }
					// generate imagemap HTML
					imageMapHTML += "<AREA NOHREF ALT='" + _attributeText(label) + "' TITLE=\"" + _attributeText(hoverText) + "\" SHAPE=POLY COORDS='";
					// The polygon runs from the center along the arc in 5-degree steps, then to
					// the exact end edge. For example a 12-degree slice at 0 lists points at 0, 5,
					// 10 and 12 degrees.
					imageMapHTML += centerX + "," + centerY + ",";
					for (int j = totalAngle; j < totalAngle + angle; j+=5) {
						textAngleRadians = Math.toRadians((double) (j + startAngle));
						textStartX = centerX + (int)(outsideRadius * Math.cos(textAngleRadians));
						textStartY = centerY - (int)(outsideRadius * Math.sin(textAngleRadians));
						imageMapHTML += textStartX + "," + textStartY + ",";
					}
					textAngleRadians = Math.toRadians((double) (totalAngle + angle + startAngle));
					textStartX = centerX + (int)(outsideRadius * Math.cos(textAngleRadians));
					textStartY = centerY - (int)(outsideRadius * Math.sin(textAngleRadians));
					imageMapHTML += textStartX + "," + textStartY;

					imageMapHTML += "'>";
				}
				totalAngle += angle;
			}
			// draw delimiter lines unless a single slice fills the pie, or if the values do not add up to the total
			lastAngle = -1;
                        // lastAngle has just been reset so a line from an earlier call cannot
                        // suppress the first line here.
                        if (singleSliceFillsPie == 0 || !sumMatchesTotal) {
                            _drawLineAtAngle(graphics, centerX, centerY, startAngle, outsideRadius);
                            totalAngle = 0;
                            for (int i = 0; i <= n; i++) {
                                String value = (String) values.objectAtIndex(i);
                                double doubleValue = Double.valueOf(value).doubleValue();
                                // Must compute angles exactly as the drawing loop does, or the
                                // lines would not fall on slice borders.
                                angle = (i == n && sumMatchesTotal) ? (360 - totalAngle) : (int) (doubleValue * 360.0 / sumOfValues);
                                totalAngle += angle;
                                _drawLineAtAngle(graphics, centerX, centerY, totalAngle + startAngle, outsideRadius);
                            }
                        }
			graphics.setColor(_labelColor);
			// The outline is always drawn, so an empty or partial pie still shows its full circle.
			graphics.drawOval(centerX - outsideRadius, centerY - outsideRadius, outsideRadius * 2, outsideRadius * 2);

			// Happens when every value is zero and no non-zero total was given.
			if (sumOfValues == 0) {
				graphics.setColor(_labelColor);
				graphics.setFont(labelFont);
				graphics.drawString(noDataMessage,
									centerX - fontMetrics.stringWidth(noDataMessage) / 2,
									centerY - (labelHeight / 2) + fontMetrics.getMaxAscent());
			}
                        imageMapHTML += "</map>";
                        _mapHTML = imageMapHTML;
			imageData = new NSData();
			try {
				// On encoding failure the exception is printed and an empty NSData is returned.
				imageData = new NSData(provider.generateJpegImage());
			} catch (MDSGraphicsException e) {
				System.out.println(e.toString());
			}
		} else {
			throw new IllegalArgumentException("ERROR: Illegal arguments for labels and values");
		}
		return imageData;    
	}
        
        /**
         * Kept between calls of _drawLineAtAngle; generatePieChart resets it before drawing
         * delimiters.
         */
        private int lastAngle = -1;
        private Color _colors[] = {
            Color.RED,
            Color.ORANGE,
            Color.YELLOW,
            Color.BLUE,
            Color.GREEN
        };
        private int _colorIdx;
        
	/**
	 * Draws a radius from the center at the given angle in the label color. It skips an angle
	 * equal to the previous one, so zero-sized slices repeat no line.
	 */
	private void _drawLineAtAngle(Graphics2D graphics, int centerX, int centerY, int angle, int radius) {
            if (angle != lastAngle) { // don't redraw lines that would be drawn on top of each other.
                int lineStartX;
                int lineStartY;
                lineStartX = centerX + (int)(radius * Math.cos(Math.toRadians(angle)));
                lineStartY = centerY - (int)(radius * Math.sin(Math.toRadians(angle)));
                Color color = _colors[_colorIdx++%_colors.length];
                graphics.setColor(_labelColor);
                graphics.drawLine(centerX, centerY, lineStartX, lineStartY);
                lastAngle = angle;
            }
	}

	/**
	 * Word-wraps legend labels to a pixel width and totals the resulting height; splitLabels holds
	 * one array of lines per label, in label order.
	 */
	private class LegendAttributes {
		int width;
		int height;
		int numLines;
		NSArray labels;
		NSArray splitLabels;
		int labelSpacing;
		int lineSpacing;
		int textHeight;
		public LegendAttributes(NSArray labels, int imageWidth, FontMetrics fontMetrics) {
			textHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
			labelSpacing = textHeight / 2;
			lineSpacing = 0;
			// Width is the given limit, not the widest wrapped line.
			width = imageWidth;
			height = 0;
			NSMutableArray splitList = new NSMutableArray();
			for (int i = 0, n = labels.count(); i < n; i++) {
				String first = "";
				int lineNum = 0;
				int j;
				String buffer, str;
				str = (String) labels.objectAtIndex(i);
				NSMutableArray tempList = new NSMutableArray();
				int spaceIndex = 0;
				j = 0;
				// Scans forward until the prefix before j overflows, then breaks at the last space
				// seen or, failing that, with a hyphen.
				while (j < str.length()) {
					buffer = str.substring(0, j);
					if (fontMetrics.stringWidth(buffer) > imageWidth) {
						numLines++;
						if (spaceIndex == 0) {
							// Backs off until the piece plus a hyphen fits, keeping at least one
							// character so the loop advances.
							while (j > 1 && fontMetrics.stringWidth(str.substring(0, j) + "-") > imageWidth) {
								j--;
							}
							buffer = str.substring(0, j) + "-";
							tempList.addObject(buffer);
							str = str.substring(j);
							j = 0;
						} else {
							// Example: with a width that fits "alpha beta" but not "alpha beta g",
							// the line is "alpha beta" and scanning resumes at the same character
							// inside "gamma".
							buffer = str.substring(0, spaceIndex);
							tempList.addObject(buffer);
							str = str.substring(spaceIndex + 1);
							j = j - spaceIndex - 1;
							spaceIndex = 0;
						}
						height += textHeight + lineSpacing;
					}
					// A space at index 0 leaves spaceIndex 0, which the code treats as no space.
					if (str.charAt(j) == ' ') {
						spaceIndex = j;
					}
					j++;
				}
				// An empty label adds no line but still adds its label spacing.
				if (j > 0) {
					tempList.addObject(str);
					height += textHeight + lineSpacing;
				}
				splitList.addObject(tempList);
				height += labelSpacing;
			}
			this.labels = labels;
			splitLabels = new NSArray(splitList);
			int textHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
			// Removes the spacing added after the last label so the height ends at its last line.
			if (height > 0) {
				height -= labelSpacing + lineSpacing;
			}
		}
	}
}
