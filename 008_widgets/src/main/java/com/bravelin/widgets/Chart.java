/*
 * Draws horizontal bar charts and pie charts into an image whose encoded bytes come back as
 * NSData, and builds matching HTML client-side image map markup with one AREA per drawn bar or
 * slice. Each generate call rebuilds the map and stores it in _mapHTML, so getMapHTML reflects
 * only the most recent chart and is empty before any chart is drawn. imageMapName ties the MAP
 * element to the useMap attribute from getImageMapTag through a per-instance number taken from a
 * static counter. The pie chart's legend is laid out by the inner LegendAttributes class, which
 * wraps labels to a width before any drawing starts. Setters change fonts, colors and bar texture
 * for later renders only.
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

/**
 * Holds drawing settings plus the map HTML from the last render, so one instance should render one
 * chart at a time if its map is to be read back.
 */
public class Chart {

    /**
     * Font family for both the label font and the title font in both chart methods; the sizes are
     * fixed per chart type.
     */
    protected String _labelFont = "Lucida Grande";
    protected String _titleFont = "Lucida Grande";
    protected Color _labelColor = Color.black;
    protected Color _backgroundColor = Color.white;
    /**
     * Map markup from the most recent generate call, replaced on each call; empty until a chart
     * has been generated.
     */
    protected String _mapHTML = "";
    /**
     * Path of an image used to tile the bars of the bar chart; an empty string selects gradient
     * bars instead.
     */
    protected String _progressBarGifFilename = "";

    /**
     * Suffix for imageMapName, so maps from different instances on one page get distinct names.
     */
    protected int _mapInstanceNumber;

    /**
     * Shared by every instance; it holds the next map number to hand out.
     */
    protected static int _mapInstanceCount = 0;

    //-----------------------------------------------------------------------------

    private int _colorIdx;

    //-----------------------------------------------------------------------------

    public Chart() {
    	// Takes the current count, then advances it, wrapping to 0 once it passes 999999, so
    	// instance numbers stay in 0..999999. For example, the instance that gets 999999 leaves
    	// the counter at 1000000, which is reset to 0.
    	_mapInstanceNumber = _mapInstanceCount++;
        if(_mapInstanceCount > 999999)
            _mapInstanceCount = 0;
    }

    public void setProgressBarGifFilename(String filename) {
        _progressBarGifFilename = filename;
    }

    public void setLabelFont(String font) {
        _labelFont = font;
    }

    public void setLabelColor(Color color) {
        _labelColor = color;
    }

    public void setBackgroundColor(Color color) {
        _backgroundColor = color;
    }

    // Image Map Methods
    //-----------------------------------------------------------------------------

    public String imageMapTag() {
        return "";
    }

    /**
     * The same name goes into the NAME of the generated MAP element and into the useMap reference
     * from getImageMapTag, which is what links the image to its areas.
     */
    public String imageMapName() {
        return "graphImageMap" + _mapInstanceNumber;
    }

    // Escapes text for use inside an HTML attribute of the image map
    private static String _escapeHTML(String text) {
        // String.valueOf turns a null argument into the text "null", so null never reaches the
        // loop. Each of & < > " and ' is replaced by its entity, which keeps label text from
        // ending the single-quoted ALT or double-quoted TITLE attribute early.
        String str = String.valueOf(text);
        StringBuffer escaped = new StringBuffer(str.length());
        for(int idx = 0; idx < str.length(); idx++) {
            char ch = str.charAt(idx);
            switch(ch) {
                case '&':  escaped.append("&amp;");  break;
                case '<':  escaped.append("&lt;");   break;
                case '>':  escaped.append("&gt;");   break;
                case '"':  escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;");  break;
                default:   escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    // Legend Class
    //-----------------------------------------------------------------------------

    private class LegendAttributes {
        /**
         * Final legend width and total height in pixels, with height built from per-line and
         * per-label spacing in the constructor.
         */
        int width;
        int height;
        int numLines;
        NSArray labels;
        /**
         * One NSArray of wrapped line strings per input label, in label order, which
         * generatePieChart draws line by line.
         */
        NSArray splitLabels;
        int labelSpacing;
        int	lineSpacing;
        int textHeight;

        /**
         * Wraps each label to legendWidth pixels by measuring ever longer prefixes with
         * fontMetrics, breaking at the last space seen or hyphenating when no space has been seen,
         * and sums the height of the resulting lines.
         */
        public LegendAttributes(NSArray labels, int legendWidth, FontMetrics fontMetrics) {
            textHeight = fontMetrics.getMaxAscent() +
                         fontMetrics.getMaxDescent();

            // Gap between labels is half a text line, integer-truncated; for a 14-pixel text
            // height that is 7.
            labelSpacing = (int) (textHeight / 2);
            lineSpacing  = 0;

            width = legendWidth;
            height = 0;

            int i, curIdx;
            int count;
            String curLine;
            int curLineWidth;
            String label;
            int breakIdx;
            String splitLabelLine;
            char curChar;

            NSMutableArray splitLabels = new NSMutableArray();
            NSMutableArray splitLabelLines;

            count = labels.count();

            for(i = 0; i < count; i++) {
                curLine	= "";
                curLineWidth = 0;
                breakIdx = 0;
                curIdx = 0;
                label = (String) labels.objectAtIndex(i);
                splitLabelLines = new NSMutableArray();

                // curIdx walks the remaining label; after a break it restarts relative to the
                // shortened label, so prefixes are always measured from the start of the current
                // line.
                for(; curIdx < label.length(); curIdx++) {
                    // The prefix excludes the character at curIdx, so the check fires one
                    // character after the text first overflows.
                    curLine = label.substring(0, curIdx);
                    curLineWidth = fontMetrics.stringWidth(curLine);

                    // An overflow ends the current line, either at the last space or with a
                    // hyphen.
                    if (curLineWidth > legendWidth) {
                        numLines++;

                        // breakIdx of 0 means no usable space on this line, so the word itself
                        // must be split.
                        if (breakIdx == 0) {
                            // Backs off one character at a time until the prefix plus a hyphen
                            // fits, stopping at one character so at least one character is always
                            // taken and the loop cannot stall on a very narrow width.
                            while (curIdx > 1 &&
                                   fontMetrics.stringWidth(label.substring(0, curIdx) + "-") > legendWidth)
                                curIdx--;
                            splitLabelLine = label.substring(0, curIdx) + "-";
                            splitLabelLines.addObject(splitLabelLine);

                            label = label.substring(curIdx);
                            curIdx = 0;
                        } else {
                            // Breaks before the last space; the space itself is dropped from both
                            // lines.
                            splitLabelLine = label.substring(0, breakIdx);
                            splitLabelLines.addObject(splitLabelLine);

                            // The remaining text starts just after the space.
                            label = label.substring(breakIdx + 1);

                            // Keeps curIdx on the same character it was on, now counted in the
                            // shortened label. For example, with a space at 5 and overflow at 9,
                            // the rest starts at old index 6, so curIdx becomes 3.
                            curIdx = curIdx - breakIdx - 1;
                            breakIdx = 0;
                        }

                        height += textHeight + lineSpacing;
                    }

                    // Remembers the position of the latest space as the next break point; a space
                    // at index 0 counts as no break point.
                    curChar = label.charAt(curIdx);
                    if(curChar == ' ')
                        breakIdx = curIdx;
                }

                // Emits whatever is left as the last line; an empty label leaves curIdx at 0 and
                // so contributes no lines and no height.
                if(curIdx > 0) {
                    splitLabelLine = label;
                    splitLabelLines.addObject(splitLabelLine);
                    height += textHeight + lineSpacing;
                }

                splitLabels.addObject(splitLabelLines);

                // This is added regardless, but only really counts
                // on second-and-subsequent labels
                height += labelSpacing;
            }

            this.labels = labels;
            this.splitLabels = new NSArray(splitLabels);

            i = fontMetrics.getMaxAscent() +
                fontMetrics.getMaxDescent();

            // Removes the spacing added after the last label so the block has no trailing gap. Two
            // one-line labels with textHeight 14 and labelSpacing 7 give 14+7+14+7 = 42, trimmed
            // to 35.
            if(height > 0)
                height -= (labelSpacing + lineSpacing);
        }
    }

    // Bar Chart Methods
    //-----------------------------------------------------------------------------

    public NSData generateBarChart(int width,
                                   int height,
                                   String title,
                                   NSArray labels,
                                   NSArray values,
                                   Color color1,
                                   Color color2) {

        // No minimum label width and no percentages, so bars are scaled against the largest value.
        return generateBarChartWithMinimumLabelWidth(width, height, 0, title, labels,
                                            values, color1, color2, null);
    }

    /**
     * Adds a percentage of totalForPercentages to a value string, formatted with the default
     * locale's percent format. In an English locale "50" against 200 gives "50 (25%)".
     */
    private static String _formattedValue(String valueStr, Number totalForPercentages) {
        String percentageStr;
        double value;

        // A missing or zero total, or a zero value, leaves the string unchanged, so no division by
        // zero reaches the formatter.
        if(totalForPercentages == null || totalForPercentages.doubleValue() == 0)
            return valueStr;

        // Double.valueOf throws NumberFormatException for text that is not a number, and that
        // propagates to the chart method.
        value = Double.valueOf(valueStr).doubleValue();
        if(value == 0)
            return valueStr;

        percentageStr = NumberFormat.getPercentInstance().format(value / totalForPercentages.doubleValue());
        return valueStr + " (" + percentageStr + ")";
    }

    /**
     * Lays out a label column, a bar area and a value column across the width, one row per label,
     * then draws bars, values, an axis line and right-aligned labels, and records one rectangular
     * map area per row. A null totalForPercentages scales bars to the largest value, a zero total
     * means percentages of the values' sum, and any other total scales bars and percentages
     * against that total.
     */
    public NSData generateBarChartWithMinimumLabelWidth(int width,
                                           int height,
                                           int minLabelWidth,
                                           String title,
                                           NSArray labels,
                                           NSArray values,
                                           Color color1,
                                           Color color2,
                                           Number totalForPercentages) {

        Graphics2D	graphics;
        Font labelFont, titleFont;
        FontMetrics	fontMetrics, titleFontMetrics;
        MDSGraphicsProvider mdsGraphics;
        int	i;
        int	numLabels;
        String label;
        String valueStr, mapTitle, percentStr;
        int labelLength, titleFontWidth, titleFontHeight;
        int valueLength, labelLeft;
        int textHeight, spacerWidth, chartOriginY, labelHeight, gridWidth;
        int barTop;
        int barLeft, barWidth, barHeight;
        double value, totalValue, maxValue;
        Image img;
        BufferedImage textureImage;
        ImageIcon imgIcon;
        int imgWidth, imgHeight;
        boolean usingGif;
        double magnify;
        TexturePaint texturePaint;
        NSData data;
        
        String map = "<MAP NAME='" + imageMapName() + "'>";
        
        // Labels and values are paired by index, so the counts must match; values must be numeric
        // strings.
        if(labels == null || values == null || labels.count() != values.count())
            throw new IllegalArgumentException("ERROR: not same number of labels and values");

        if(title == null) title = "";
        
        // This first graphics object serves only to measure text before the canvas size is known.
        mdsGraphics = MDSGraphics.newDefaultGraphicsProvider();
        graphics = mdsGraphics.graphics();
        labelFont = new Font(_labelFont, Font.PLAIN, 10);
        titleFont = new Font(_labelFont, Font.PLAIN, 12);

        labelLeft = 0;
        valueLength = 0;
        totalValue = 0;
        maxValue = 0.0;

        fontMetrics = graphics.getFontMetrics(labelFont);
        numLabels = labels == null ? 0 : labels.count();

        for(i = 0; i < numLabels; i++) {
            // The sum and the largest value drive bar scaling; if no value is positive, maxValue
            // stays 0.
            value = Double.valueOf((String) values.objectAtIndex(i)).doubleValue();

            totalValue += value;
            if(value > maxValue)
                maxValue = value;
        }
        // A zero total is turned into the sum of the values, so percentages are taken of the data
        // itself.
        if(totalForPercentages != null && totalForPercentages.doubleValue() == 0)
            totalForPercentages = new Double(totalValue);

        for(i = 0; i < numLabels; i++) {
            label = (String) labels.objectAtIndex(i);
            labelLength = fontMetrics.stringWidth(label);
            if(labelLength > labelLeft)
                labelLeft = labelLength;

            // The value column is as wide as the widest formatted value, percentage included.
            labelLength = fontMetrics.stringWidth(_formattedValue((String) values.objectAtIndex(i),
                                                                  totalForPercentages));
            if(labelLength > valueLength)
                valueLength = labelLength;
        }

        // minLabelWidth can only widen the label column, never narrow it.
        if(minLabelWidth > labelLeft) labelLeft = minLabelWidth;

        // With percentages the column gets a fixed width sized for a six-digit value with 100%,
        // replacing the measured width.
        if(totalForPercentages != null && totalForPercentages.doubleValue() != 0) {
            // Need to make room to print the percentages as well as just the values
            valueLength = fontMetrics.stringWidth("000000 (100%)");
        }

        titleFontMetrics = graphics.getFontMetrics(titleFont);
        titleFontHeight = 0;
        if(!"".equals(title))
            titleFontHeight = titleFontMetrics.getMaxAscent() + titleFontMetrics.getMaxDescent();
        titleFontWidth = titleFontMetrics.stringWidth(title);
        // A title wider than the requested width widens the whole image so the title is not
        // clipped.
        if(titleFontWidth > width) width = titleFontWidth;

        // The chart starts 20% below the title's height, leaving a margin; with no title it starts
        // at 0.
        chartOriginY = (int) (titleFontHeight * 1.2);
        textHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
        spacerWidth = fontMetrics.stringWidth("X");

        // Pixels left for bars between the two text columns and two spacers. For example, width
        // 400, labelLeft 80, valueLength 60 and spacer 7 give 246.
        gridWidth = width -
                    labelLeft -
                    valueLength -
                    spacerWidth * 2;

        labelHeight = 0;
        
        // A nonzero height is split evenly into rows, with each bar 80% of its row.
        if(height != 0) {
            // Integer division by numLabels, so an empty label array with a nonzero height throws
            // ArithmeticException.
            labelHeight = (height - chartOriginY) / numLabels;
            barHeight = (int) (labelHeight * 0.8);
        } else {
            // With height 0 each row is 1.25 text lines and the image grows to fit. For textHeight
            // 12 that is a 15-pixel row and a bar of 15 - 3 = 12.
            labelHeight = (int) (1.25 * textHeight);
            height = chartOriginY + (numLabels * labelHeight);
            barHeight = labelHeight - (int)(0.25 * textHeight);
        }

        // Bars start one spacer right of the label column, on the axis line.
        barLeft = labelLeft + spacerWidth;

        // The graphics object is fetched again after sizing the canvas, and all drawing below uses
        // this second one.
        mdsGraphics.setCanvasSize(new Dimension(width, height));
        graphics = mdsGraphics.graphics();

        graphics.setBackground(_backgroundColor);
        graphics.setFont(titleFont);
        graphics.setColor(_labelColor);
        
        // Title is centered horizontally and centered vertically in the band above chartOriginY.
        if(!"".equals(title))
            graphics.drawString(title,
                                (width - titleFontWidth) / 2,
                                ((chartOriginY - titleFontHeight) / 2) + titleFontMetrics.getMaxAscent());

        img = null;
        imgIcon = null;
        imgWidth = 0;
        imgHeight = 0;
        magnify = 0f;
        textureImage = null;
        usingGif = false;

        // A named texture file replaces the gradient only if it loads with positive dimensions;
        // otherwise usingGif stays false.
        if(!"".equals(_progressBarGifFilename)) {
            img = Toolkit.getDefaultToolkit().getImage(_progressBarGifFilename);
            
            imgIcon = new ImageIcon(img);
            
            // ImageIcon waits for the image to load; a file that cannot be read gives nonpositive
            // sizes, which the next test rejects.
            imgWidth = imgIcon.getIconWidth();
            imgHeight = imgIcon.getIconHeight();

            if(imgWidth > 0 && imgHeight > 0) {
                // Scale factor so one texture tile is exactly one bar tall. A 10x20 image with
                // 12-pixel bars gives 0.6, so 6x12 tiles.
                magnify = (double) barHeight / imgHeight;

                textureImage =
                    new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);

                // Copies the loaded image into a BufferedImage because TexturePaint needs one.
                textureImage.createGraphics().drawImage(img, 0, 0, null);
                
                usingGif = true;
            }
        }

       for(i = 0; i < numLabels; i++) {
           valueStr = (String) values.objectAtIndex(i);
           value = Double.valueOf(valueStr).doubleValue();

           // Widths are proportional to the given total when percentages are on, else to the
           // largest value. Value 50 with gridWidth 246 and maxValue 100 gives 123.
           if(totalForPercentages != null && totalForPercentages.doubleValue() != 0)
               barWidth = (int) ((value * gridWidth) / totalForPercentages.doubleValue());
           else
               barWidth = (int) ((value * gridWidth) / maxValue);
           
           // Centers the bar vertically within its row.
           barTop = (chartOriginY + i * labelHeight) + (labelHeight - barHeight) / 2;

           // Zero values draw no bar but still get a zero-width map area and a value label below.
           if (value != 0) {
               Rectangle2D rect = new Rectangle2D.Double(barLeft,barTop,barWidth,barHeight);
               
               if(!usingGif) {
               
                   graphics.setRenderingHint(RenderingHints.KEY_DITHERING,
                       RenderingHints.VALUE_DITHER_ENABLE);
                   
                   // The cyclic gradient runs from color1 at a quarter of the bar's height to
                   // color2 at 90%, then repeats in reverse above and below.
                   GradientPaint gp = new GradientPaint(barLeft,
                                                        barTop + (int)(barHeight * 0.25),
                                                        color1,
                                                        barLeft,
                                                        barTop + (int)(barHeight * 0.9),
                                                        color2,
                                                        true);

                   graphics.setPaint(gp);
                   graphics.fill(rect);   
               
               } else {  

                   // The tile rectangle is anchored at the bar's top-left corner so the pattern
                   // lines up with each bar.
                   texturePaint = new TexturePaint(textureImage,
                       new Rectangle(barLeft,
                                     barTop,
                                     (int)(imgWidth * magnify),
                                     (int)(imgHeight * magnify)));
               
                   graphics.setPaint(texturePaint);
                   graphics.fill(rect);   
               
               }
           }

           label = (String) labels.objectAtIndex(i);
           // With percentages the tooltip reads like "Apples: 50/200 (25%)", with the total
           // formatted as an integer.
           mapTitle = label + ": " + valueStr;
           if(totalForPercentages != null && 
                totalForPercentages.doubleValue() != 0) {
               
               percentStr = NumberFormat.getPercentInstance().format(value/totalForPercentages.doubleValue());
               mapTitle += "/" + NumberFormat.getIntegerInstance().format(totalForPercentages.doubleValue()) +
                    " (" + percentStr + ")";
           }
           // ALT and TITLE are escaped so label text cannot break out of the attributes; the area
           // has no link.
           map += "<AREA " +
                  "NOHREF " +
                  "ALT='" + _escapeHTML(label) + "' " +
                  "TITLE=\"" + _escapeHTML(mapTitle) + "\" " +
                  "SHAPE=RECT " +
                  "COORDS='";

           // Rectangle coordinates match the drawn bar: left, top, right, bottom.
           map += barLeft + "," +
                  barTop + "," +
                  (barLeft + barWidth) + "," +
                  (barTop + barHeight);

           map += "'>";

           graphics.setColor(_labelColor);
           graphics.setFont(labelFont);
           // The value text sits one spacer right of the bar's end, vertically centered in its row
           // via the ascent-based baseline.
           graphics.drawString(_formattedValue(valueStr, totalForPercentages),
                               barLeft + barWidth + spacerWidth,
                               chartOriginY +
                               i * labelHeight +
                               (labelHeight / 2) -
                               (textHeight / 2) + fontMetrics.getMaxAscent());
       }

       graphics.setColor(_labelColor);
       // Axis line from the top of the first row to the bottom of the image, at the left edge of
       // the bars.
       graphics.drawLine(labelLeft + spacerWidth,
                         chartOriginY,
                         labelLeft + spacerWidth,
                         height);

       graphics.setColor(_labelColor);
       graphics.setFont(labelFont);

       // Labels are drawn right-aligned so each ends at labelLeft, just before the spacer and
       // axis.
       for(i = 0; i < numLabels; i++) {
           label = (String) labels.objectAtIndex(i);
           labelLength = fontMetrics.stringWidth(label);
           graphics.drawString(label,
                               labelLeft - labelLength,
                               chartOriginY +
                               i * labelHeight +
                               (labelHeight / 2) -
                               (textHeight / 2)+ fontMetrics.getMaxAscent());
       }

       // The map is stored only after every area is added, so getMapHTML reflects the whole chart.
       map += "</map>";

       _mapHTML = map;

       // Finally, convert the Graphics-object to image-data
       data = new NSData();
       // If encoding fails, the exception is printed and the empty NSData created above is
       // returned instead.
       try {
    	   data = new NSData(mdsGraphics.generateJpegImage());
       }
       catch (MDSGraphicsException e) {
    	   System.out.println(e.toString());
       }
       return data;
    }

    /**
     * Attribute text to place in an img tag; its reference matches the NAME written into _mapHTML.
     */
    public String getImageMapTag() {
        return "ismap useMap='#" + imageMapName() + "'";
    }

    /**
     * Valid only after a generate call; each call replaces it.
     */
    public String getMapHTML() {
        return _mapHTML;
    }

    public NSData generatePieChart(int width,
                                   int height,
                                   String title,
                                   NSArray labels,
                                   NSArray values,
                                   NSArray colors,
                                   String emptyMsg) {

        // Uses no legend width override.
        return generatePieChart(width, height, title, 0, labels, values, colors, emptyMsg);
    }

    public NSData generatePieChart(int width,
                                   int height,
                                   String title,
                                   int maxLabelWidth,  
                                   NSArray labels,
                                   NSArray values,
                                   NSArray colors,
                                   String emptyMsg) {

        // Passes a null total, so slices are shares of the values' own sum.
        return generatePieChart(width, height, title, maxLabelWidth, labels, values,
                                colors, emptyMsg, null);
    }

    /**
     * Draws a wrapped legend of color chips and labels on the left and a pie on the right, with
     * percentage labels in a ring around the pie and separator lines between slices. Each nonzero
     * value gets one polygon map area that traces its slice. A nonzero totalForPercentages
     * replaces the sum of the values as the full circle, which can leave part of the pie empty.
     */
    public NSData generatePieChart(int width,
                                   int height,
                                   String title,
                                   int maxLabelWidth,  
                                   NSArray labels,
                                   NSArray values,
                                   NSArray colors,
                                   String emptyMsg,
                                   Number totalForPercentages) {
        boolean valuesTotalEqualsPercentageTotal;
        double totalValue;
        Graphics2D graphics;
        Color chipColor;
        String map, label, labelLine, valueStr, rawValueStr;
        String mapTitle, percentStr;
        Font labelFont, titleFont;
        MDSGraphicsProvider mdsGraphics;
        FontMetrics fontMetrics, titleFontMetrics;
        LegendAttributes legendAttrs;
        double value;
        int indexOfLastNonZeroValue;
        int i, j, k;
        NSArray  labelLines;
        int numLabels;
        int labelLength, valueLength, labelLeft, gridWidth, mapPerimeterX, mapPerimeterY;
        int valueCenterX, valueCenterY, valueRadius, valueAngle;
        int legendWidth, legendHeight, legendOriginX, legendOriginY;
        int chartOriginY, colorChipHeight, colorChipWidth;
        int spacerWidth, pieLeft, pieRight, pieWidth, pieHeight;
        int pieRadius, pieCenterX, pieCenterY, pieAngle, lastAngle;
        int textHeight, titleFontWidth, titleFontHeight;
        int curLineHeight, initialAngleOffset;
        boolean onlySlice, offsetSet;
        NSData data;

        if(labels == null || values == null || labels.count() != values.count())
            throw new IllegalArgumentException("ERROR: Illegal arguments for labels and values");

        if(emptyMsg == null)     emptyMsg = "All values are 0.";
        if(title == null)        title = "";

        // Without colors an eight-color palette is used; colors are reused in order when there are
        // more values than colors.
        if(colors == null) {
            Color[] colorArr = {
                new Color(174,148,225)  // 0xAE94E1 mauve
                ,   new Color(109,148,235)  // 0x6D94EB blue
            ,   new Color(182,180,176)  // 0xB6B4B0 grey
            ,   new Color(142,174,198)  // 0x8EAEC6 slate
            ,   new Color(117,176,134)  // 0x75B086 turquoise
            ,   new Color(113,134,178)  // 0x7186B2 slate
            ,   new Color(143,151,100)  // 0x8F9764 olive
            ,   new Color(224,185,214)  // 0xE0B9D6 pink
        };
            colors = new NSArray(colorArr);
        }
        map = "<MAP NAME='" + imageMapName() + "'>";
        
        mdsGraphics = MDSGraphics.newDefaultGraphicsProvider();
        graphics = mdsGraphics.graphics();
        labelFont = new Font(_labelFont, Font.PLAIN, 11);
        titleFont = new Font(_labelFont, Font.PLAIN, 13);

        labelLeft = 0;
        valueLength = 0;
        totalValue = 0;

        fontMetrics = graphics.getFontMetrics(labelFont);
        numLabels = labels == null ? 0 : labels.count();

        // totalValue is what the full 360 degrees stands for, used for angles and percentage text
        // alike.
        if(totalForPercentages != null && totalForPercentages.doubleValue() != 0) {
            totalValue = totalForPercentages.doubleValue();
        } else {
            for(i = 0; i < numLabels; i++) {
                value = Double.valueOf((String) values.objectAtIndex(i)).doubleValue();

                totalValue += value;
            }
        }
        valuesTotalEqualsPercentageTotal = true;

        // totalValue was taken from totalForPercentages above, so this compares it with the sum
        // of the values. When false, the last slice is not stretched to close the circle.
        if(totalForPercentages != null && totalForPercentages.doubleValue() != 0) {
            value = 0;
            for(i = 0; i < numLabels; i++)
                value += Double.valueOf((String) values.objectAtIndex(i)).doubleValue();
            // Exact double comparison, so sums that differ only by rounding count as unequal.
            valuesTotalEqualsPercentageTotal = (value == totalValue);
        }

        for(i = 0; i < numLabels; i++) {
            label = (String) labels.objectAtIndex(i);
            labelLength = fontMetrics.stringWidth(label);
            if(labelLength > labelLeft)
                labelLeft = labelLength;

            labelLength = fontMetrics.stringWidth((String) values.objectAtIndex(i));
            if(labelLength > valueLength)
                valueLength = labelLength;
        }

        // A nonzero maxLabelWidth replaces the measured widest label, and the legend wraps to that
        // width.
        if(maxLabelWidth != 0)
            labelLeft = maxLabelWidth;

        // Built before any drawing, since its height decides the default image height.
        legendAttrs = new LegendAttributes(labels, labelLeft, fontMetrics);

        spacerWidth = fontMetrics.stringWidth("X");
        gridWidth = width - labelLeft - valueLength - spacerWidth * 2;
        textHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();

        titleFontMetrics = graphics.getFontMetrics(titleFont);
        titleFontHeight = 0;
        if(!"".equals(title))
            titleFontHeight = titleFontMetrics.getMaxAscent() + titleFontMetrics.getMaxDescent();
        titleFontWidth = titleFontMetrics.stringWidth(title);
        chartOriginY = titleFontHeight;

        // Size and place the legend
        colorChipHeight = textHeight;
        colorChipWidth = colorChipHeight;
        // Spacer, chip, spacer, wrapped text, spacer, left to right.
        legendWidth = spacerWidth +
                      colorChipWidth +
                      spacerWidth +
                      legendAttrs.width + spacerWidth;
        legendHeight = spacerWidth + legendAttrs.height + spacerWidth;

        // The pie uses everything to the right of the legend.
        pieLeft = legendWidth;
        pieRight = width;
        pieWidth = pieRight - pieLeft;

        // Height 0 picks the taller of the legend block and a square pie area. For example, width
        // 400 with legendWidth 150 gives pieWidth 250; a 200-pixel legend under a 16-pixel title
        // needs 216, so the height becomes 250.
        if(height == 0)
            height = (chartOriginY + legendHeight) > pieWidth ?
                (chartOriginY + legendHeight) : pieWidth;

        // Widens the image and the pie area for a long title.
        if(titleFontWidth > pieWidth) {
            // Widening happens after the height is chosen, so a long title never changes the
            // height.
            width += titleFontWidth - pieWidth;
            pieRight = width;
            pieWidth = pieRight - pieLeft;
        }

        mdsGraphics.setCanvasSize(new Dimension(width, height));
        graphics = mdsGraphics.graphics();
        graphics.setBackground(_backgroundColor);

        // Draw the legend

        legendOriginY = chartOriginY + (int) (0.2 * (height - legendHeight));
        // The legend sits at the left edge, 20% of the way down the vertical space it does not
        // fill.
        legendOriginX = 0;

        // Draw the color chips and their labels
        curLineHeight = legendOriginY + spacerWidth;

        // curLineHeight advances in the same steps LegendAttributes used to measure height, so the
        // drawn legend matches legendHeight.
        for(i = 0; i < numLabels; i++) {
            chipColor = (Color) colors.objectAtIndex(i % colors.count());
            graphics.setColor(chipColor);
            // Each chip is centered on the first text line of its label.
            graphics.fill3DRect(legendOriginX + spacerWidth,
                                curLineHeight +
                                legendAttrs.textHeight / 2 -
                                colorChipHeight / 2,
                                colorChipWidth,
                                colorChipHeight,
                                true);
            labelLines = (NSArray) legendAttrs.splitLabels.objectAtIndex(i);
            graphics.setColor(_labelColor);
            graphics.setFont(labelFont);

            for(j = 0, k = labelLines.count(); j < k; j++) {
                labelLine = (String) labelLines.objectAtIndex(j);
                graphics.drawString(labelLine,
                                    legendOriginX + spacerWidth + colorChipWidth + spacerWidth,
                                    curLineHeight + fontMetrics.getMaxAscent());
                curLineHeight += legendAttrs.textHeight + legendAttrs.lineSpacing;
            }
            // Gap before the next label, matching the spacing added during measurement.
            curLineHeight += legendAttrs.labelSpacing;
        }

        pieHeight = height - chartOriginY;
        // Half of the smaller side of the pie area, then less the room for the percentage ring.
        pieRadius = (pieHeight < pieWidth ? pieHeight : pieWidth) / 2;
        // Leaves a ring as wide as the text "100%" plus a spacer around the pie for slice labels.
        pieRadius -= fontMetrics.stringWidth("100%") + spacerWidth;
        // Percentage labels are centered in the middle of that ring. For example, a half-side of
        // 117 with "100%" 28 wide and spacer 7 gives pieRadius 82 and valueRadius 103.
        valueRadius = pieRadius + spacerWidth + fontMetrics.stringWidth("100%") / 2;
        pieCenterX = pieLeft + pieWidth / 2;
        // The pie is placed so the top of the label ring sits one spacer below the title.
        pieCenterY = chartOriginY + valueRadius + spacerWidth;

        graphics.setColor(_labelColor);

        if(!"".equals(title)) {
            graphics.setFont(titleFont);

            graphics.drawString(title,
                                pieLeft + (pieRight - pieLeft - titleFontWidth) / 2,
                                ((chartOriginY - titleFontHeight) / 2) + titleFontMetrics.getMaxAscent());
        }

        // offsetSet marks whether a slice has set the starting angle yet.
        initialAngleOffset = -1;
        // initialAngleOffset stays -1 only if every value is zero.
        offsetSet = false;
        lastAngle = 0;
        pieAngle = 0;
        onlySlice = true;

        // Correction factor must be added to last non-0 value
        for(indexOfLastNonZeroValue = values.count() - 1;
            indexOfLastNonZeroValue > 0;
            indexOfLastNonZeroValue--) {
            value = Double.valueOf((String) values.objectAtIndex(indexOfLastNonZeroValue)).doubleValue();

            if(value != 0)
                break;
        }
        // The backward scan stops at index 1, so index 0 is chosen when no later value is nonzero,
        // and an empty values array gives -1, which skips this loop.
        for(i = 0; i <= indexOfLastNonZeroValue; i++) {
            rawValueStr = (String) values.objectAtIndex(i);
            value = Double.valueOf(rawValueStr).doubleValue();
            // Percentages here are of totalValue, which may be the given total rather than the
            // sum.
            valueStr = NumberFormat.getPercentInstance().format(value / totalValue);

            // Zero slices add no angle and get no arc, label or map area.
            if(value == 0) {
                pieAngle = 0;
            } else {

                // A value smaller than the total proves there are at least two slices; a lone
                // value equal to the total leaves onlySlice true.
                if(value < totalValue) {
                    onlySlice = false;
                }

                // When values add up to the total, the last nonzero slice takes whatever angle
                // remains, so truncation errors close up. For values 2, 2 and 3, the slices are
                // 102, 102 and 360 - 204 = 156 degrees.
                pieAngle = (i == indexOfLastNonZeroValue && valuesTotalEqualsPercentageTotal) ?
                           (360 - lastAngle) :
                           (int) (value * 360 / totalValue);

                // The first nonzero slice is centered at 135 degrees, upper left. A first slice of
                // 102 degrees gives an offset of 84, so it spans 84 to 186.
                if(!offsetSet) {
                    initialAngleOffset = 135 - pieAngle / 2;		/* starting position */
                    offsetSet = true;
                }

                graphics.setColor((Color)colors.objectAtIndex(i % colors.count()));
                // fillArc angles are in degrees counterclockwise from three o'clock, so lastAngle
                // plus the offset is where this slice starts.
                graphics.fillArc(pieCenterX - pieRadius,
                                 pieCenterY - pieRadius,
                                 pieRadius * 2,
                                 pieRadius * 2,
                                 lastAngle + initialAngleOffset,
                                 pieAngle);

                // Half the slice's angle past its start, where its percentage label goes.
                valueAngle = lastAngle + initialAngleOffset +
                             (int) (pieAngle / 2);

                // Screen y grows downward, so the sine term is subtracted to move up for positive
                // angles.
                valueCenterX = pieCenterX +
                               (int) (valueRadius * Math.cos(Math.toRadians(valueAngle)));
                valueCenterY = pieCenterY -
                               (int) (valueRadius * Math.sin(Math.toRadians(valueAngle)));

                labelLength = fontMetrics.stringWidth(valueStr);

                graphics.setColor(_labelColor);
                graphics.setFont(labelFont);
                graphics.drawString(valueStr,
                                    valueCenterX - labelLength / 2,
                                    valueCenterY - textHeight / 2 + fontMetrics.getMaxAscent());

                label = (String) labels.objectAtIndex(i);
                mapTitle = label + ": " + rawValueStr;

                if(totalForPercentages != null &&
                    totalForPercentages.doubleValue() != 0) {
                    percentStr = NumberFormat.getPercentInstance().format(value/totalForPercentages.doubleValue());
                    mapTitle += "/" + NumberFormat.getIntegerInstance().format(totalForPercentages.doubleValue()) +
                        " (" + percentStr + ")";
                }

                // Each slice's area is a polygon traced along the arc.
                map += "<AREA " +
                       "NOHREF " +
                       "ALT='" + _escapeHTML(label) + "' " +
                       "TITLE=\"" + _escapeHTML(mapTitle) + "\" " +
                       "SHAPE=POLY " +
                       "COORDS='";

                // start at the center
                map += pieCenterX + "," + pieCenterY + ",";

                // A perimeter point every 5 degrees from the slice's start. A slice covering 0 to
                // 12 gets points at 0, 5 and 10, then the exact end point below.
                for(k = lastAngle; k < lastAngle + pieAngle; k += 5) {
                    mapPerimeterX = pieCenterX +
                                    (int) (pieRadius * Math.cos(Math.toRadians(k + initialAngleOffset)));
                    mapPerimeterY = pieCenterY -
                                    (int) (pieRadius * Math.sin(Math.toRadians(k + initialAngleOffset)));
                    map += mapPerimeterX + "," + mapPerimeterY + ",";
                }

                // The exact end point closes the polygon at the slice boundary even when the angle
                // is not a multiple of 5.
                mapPerimeterX = pieCenterX +
                                (int) (pieRadius * Math.cos(Math.toRadians(lastAngle + pieAngle + initialAngleOffset)));
                mapPerimeterY = pieCenterY -
                                (int) (pieRadius * Math.sin(Math.toRadians(lastAngle + pieAngle + initialAngleOffset)));
                map += mapPerimeterX + "," + mapPerimeterY;

                map += "'>";
            }

            // Cumulative angle in the same units as the arcs, which the separator loop below
            // recomputes the same way.
            lastAngle += pieAngle;
        }

        // Clears the last-drawn angle left by an earlier call, so the first separator is not
        // skipped by mistake.
        _lastAngle = -1;

        // A single slice that fills the whole circle gets no separator lines; otherwise a line is
        // drawn at the start angle and after each slice.
        if(!(onlySlice && valuesTotalEqualsPercentageTotal)) {
            _drawLineAtAngle(graphics,
                             pieCenterX,
                             pieCenterY,
                             initialAngleOffset,
                             pieRadius);
            // Reused here as the running cumulative angle, with the same rounding rule as the
            // drawing loop so lines fall on the slice edges.
            pieAngle = 0;

            for(i = 0; i <= indexOfLastNonZeroValue; i++) {
                valueStr = (String) values.objectAtIndex(i);
                value = Double.valueOf(valueStr).doubleValue();

                // Zero values repeat the previous angle, and _drawLineAtAngle skips repeated
                // angles so no line is drawn twice.
                pieAngle += (i == indexOfLastNonZeroValue && valuesTotalEqualsPercentageTotal) ?
                            (360 - pieAngle) :
                            (int) (value * 360 / totalValue);
                _drawLineAtAngle(graphics,
                                 pieCenterX,
                                 pieCenterY,
                                 pieAngle + initialAngleOffset,
                                 pieRadius);
            }
        }

        graphics.setColor(_labelColor);
        // Outline drawn last so it sits over the slice edges.
        graphics.drawOval(pieCenterX - pieRadius,
                          pieCenterY - pieRadius,
                          pieRadius * 2,
                          pieRadius * 2);

        // With nothing to show, the message is centered where the pie would be, inside the empty
        // outline.
        if(totalValue == 0) {
            graphics.setColor(_labelColor);
            graphics.setFont(labelFont);
            graphics.drawString(emptyMsg,
                                pieCenterX - fontMetrics.stringWidth(emptyMsg) / 2,
                                pieCenterY - textHeight / 2 + fontMetrics.getMaxAscent());

        }

        map += "</map>";
        _mapHTML = map;

        // Finally, convert the Graphics-object to image-data
        data = new NSData();
        // Same as the bar chart: an encoding failure is printed and empty NSData is returned.
        try {
     	   data = new NSData(mdsGraphics.generateJpegImage());
        }
        catch (MDSGraphicsException e) {
     	   System.out.println(e.toString());
        }
        return data;
    }

    /**
     * Last angle _drawLineAtAngle drew; it carries over between calls on an instance until
     * generatePieChart resets it.
     */
    private int _lastAngle = -1;
    private Color[] _colors =
        {Color.RED, Color.ORANGE, Color.YELLOW, Color.BLUE, Color.GREEN};

    /**
     * Draws a radius from the pie center to the perimeter at the given angle in degrees, measured
     * counterclockwise from three o'clock, in the label color.
     */
    private void _drawLineAtAngle(Graphics2D graphics,
                                  int pieCenterX,
                                  int pieCenterY,
                                  int pieAngle,
                                  int pieRadius) {
        int perimeterX;
        int perimeterY;
        Color color;
        // A repeat of the previous angle is skipped, which is how consecutive zero-valued slices
        // avoid duplicate lines.
        if(pieAngle != _lastAngle){
            // Same angle-to-point math as the slice labels, with y flipped for screen coordinates.
            perimeterX = pieCenterX + (int) (pieRadius * Math.cos(Math.toRadians(pieAngle)));
            perimeterY = pieCenterY - (int) (pieRadius * Math.sin(Math.toRadians(pieAngle)));
    
            color = _colors[_colorIdx++ % _colors.length];
            graphics.setColor(_labelColor);
            graphics.drawLine(pieCenterX,
                              pieCenterY,
                              perimeterX,
                              perimeterY);
            _lastAngle = pieAngle;
        }
    }
}
