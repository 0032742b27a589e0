/*
 * Draws a vertical bar chart as a JPEG and builds a matching HTML image map with one area per bar.
 * generateChart measures labels, values and header with fonts from _labelFont. It lays out the
 * chart in the given width or, for width 0, in a width grown from the font size and header. It
 * then sizes the provider's canvas and draws the header, bars, value texts, an axis line and
 * labels rotated by _labelAngle. Bar heights scale against the largest value. The map markup is
 * stored in _mapHTML, so it always matches the most recent chart.
 */
package com.bravelin.widgets;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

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
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class VerticalBarChart extends Chart {

	/**
	 * Label rotation in degrees; it drives both the layout sines and cosines and the rotated label
	 * font, so the two stay in step.
	 */
	protected double _labelAngle = 45.0;


	public VerticalBarChart() {
	}


	// TODO: finish writing this function, maybe.
	public NSArray generateCharts(int width, int height, String header, NSArray labels, NSArray values, Color gradientColor1, Color gradientColor2, int chartsInRow) {
		
		int iHighestNumChars = labels.count();
		while(iHighestNumChars > 0) {
			iHighestNumChars--;
			
		}
		
		
		return new NSArray();
	}
	
	public NSData generateChart(int width, int height, String header, NSArray labels, NSArray values, Color gradientColor1, Color gradientColor2) {


	    // Text w wide and h tall, rotated by this angle, spans w·cos+h·sin across and w·sin+h·cos
	    // down; at 45° both factors are about 0.707.
	    double radSin = Math.sin(Math.toRadians(_labelAngle));
	    double radCos = Math.cos(Math.toRadians(_labelAngle));
	    
		// This string stores the image map of chart
		String imageMapHTML = "<MAP NAME='" + this.imageMapName() + "'>";

		// Each label pairs with the value at the same index.
		if (labels == null || values == null || labels.count() != values.count()) {
			throw new IllegalArgumentException("ERROR: not same number of labels and values");
		}

		if(header == null) {
			header = "";
		}

		int max = 0;

		MDSGraphicsProvider gp = MDSGraphics.newDefaultGraphicsProvider();
		Graphics2D graphics = gp.graphics();
		Font defaultFont = new Font(_labelFont, Font.PLAIN, 11);
		Font headerFont = new Font(_labelFont, Font.PLAIN, 13);
		int labelWidth = 0;
		int valueWidth = 0;
		double maxValue = 0;

		FontMetrics fm = graphics.getFontMetrics(defaultFont);

		// pre gen labels / values below it (so we can num divisons, max values / etc)
		int numTicks = labels == null ? 0 : labels.count();
		for(int i=0; i<numTicks; i++) {
		    String label = (String)labels.objectAtIndex(i);
			int strWidth = fm.stringWidth(label);
			if(strWidth > labelWidth) {
				labelWidth = strWidth;
			}

		    String value = (String)values.objectAtIndex(i);
		    // Values arrive as numeric strings, and a non-numeric one throws
		    // NumberFormatException; maxValue starts at 0, so it stays 0 when no value is
		    // positive.
		    Double valueD = Double.valueOf(value);
		    if(valueD > maxValue) {
		    	maxValue = valueD;
		    }

		    strWidth = fm.stringWidth( (String)values.objectAtIndex(i));
			if(strWidth > valueWidth) {
				valueWidth = strWidth;
			}
		}

		FontMetrics headerFm = graphics.getFontMetrics(headerFont);

		int headerHeight = headerFm.getMaxAscent() + headerFm.getMaxDescent();
		int headerWidth = headerFm.stringWidth(header);
		
		// The header band is 20% taller than the header text.
		int headerY = (int) (headerHeight * 1.2);

		max = fm.getMaxAscent() + fm.getMaxDescent();

		int maxX = fm.stringWidth("X");

		// Example: widest label 60 and line height 14 at 45° give (int)(42.4+9.9)=52 for both
		// labelAreaWidth and areaHeight.
		int labelAreaWidth = (int)(labelWidth*radCos+max*radSin);
		int labelAreaOffsetX = labelAreaWidth;
		int areaHeight = (int)(labelWidth*radSin+max*radCos);
		// Labels take areaHeight plus an X-width gap at the bottom; bars get what remains below
		// the header, less one line and one gap for the value text above the tallest bar.
		int labelY = height - areaHeight - maxX;
		int barsHeight = labelY - headerY - max - maxX;
		int barWidth = 0;

		int barSpacing = 0;
		int headerX = 0;
		
		int barsY = labelY;
		int barsX = 0;
		// With a given width, slots split the width right of the label area evenly and each bar
		// fills 80% of its slot: width 400, barsX 52 and 4 bars give spacing 87 and bar width 69.
		if(width != 0) {
			barsX = labelAreaOffsetX;
			barSpacing = (width - barsX) / numTicks;
			barWidth = ((int) (barSpacing * .80));
			headerX = barsX + ((width-barsX) - headerWidth) / 2;
		} else {
			barsX = labelAreaWidth;
			
			// Auto width: a slot is two line heights, widened to the widest value text; with line
			// height 14, bars are 28-4=24 wide.
			barSpacing = (2*max);
			if(barSpacing < valueWidth) {
				barSpacing = valueWidth;
			}
					
			barWidth = (2*max) - ((int)(max*.33));
			
			barsY = labelY;
	    	barsX = labelAreaWidth; // auto gen bar width from height of labels

	    	int barsWidth = numTicks * barSpacing;
	    	headerX = labelAreaWidth-((headerWidth - barsWidth)/2);
	    	
	    	// A negative headerX means the header is wider than the label area plus the centred
	    	// bars. The chart then takes the header's width, widens the slots by at most double,
	    	// and centres the bars. Example: headerWidth 300, labelAreaWidth 52, 3 slots of 28
	    	// give headerX=52-108=-56, leftOfBars=98 and 196/3=65 in integer division. The factor
	    	// 65/28≈2.32 is capped to 2, so spacing becomes 56 and barsX=(300-168)/2=66.
	    	if(headerX < 0) {
	    		width = headerWidth;

	    		headerX = 0;
	    		
	    		int headerHalfWidth = headerWidth/2;
	    		int leftOfBars = headerHalfWidth-labelAreaWidth;
	    		
	    		double factor = ((double)((leftOfBars*2)/numTicks)) / barSpacing;
	    		
	    		barSpacing = (int)(barSpacing * Math.min(factor,2));
	    		
	    		barsWidth = numTicks * barSpacing;
	    	
	    		barsX = (width - barsWidth)/2;
	    	} else {
	    		width = labelAreaWidth + (barsWidth / 2) + (Math.max(barsWidth, headerWidth)) / 2;
	    	}
			
			
		}

		// Keeps the canvas at least as wide as the header in either branch.
		if(headerWidth > width)  {
			width += headerWidth - width;
			
		}
		
		// The provider may replace its Graphics2D on resize, so drawing uses the one fetched
		// afterwards.
		gp.setCanvasSize(new Dimension(width, height));
		Graphics2D canvasGraphics = gp.graphics();


		// // Set background
		canvasGraphics.setBackground(this._backgroundColor);

		// // Draw head
		canvasGraphics.setColor(this._labelColor);
		canvasGraphics.setFont(headerFont);
		// This baseline centres the header text vertically in its band.
		canvasGraphics.drawString(header, headerX, (headerY-headerHeight)/2  +headerFm.getMaxAscent());


		int gifWidth = 0;
		int gifHeight = 0;
		double gifWidthRatio = 0f;
		
		BufferedImage squareCanvas = null;
		BufferedImage canvas = null;
		boolean useGif = false;
		// An empty file name skips the texture, and an image that reports a non-positive size also
		// falls back to gradient bars.
		if(!"".equals(_progressBarGifFilename)) {

			Image img = Toolkit.getDefaultToolkit().getImage(_progressBarGifFilename);
			ImageIcon imageIcon = new ImageIcon(img);
			gifWidth = imageIcon.getIconWidth();
			gifHeight = imageIcon.getIconHeight();

			if(gifWidth > 0 && gifHeight > 0) {
				useGif = true;

				// Scale that maps the image's height onto the bar width.
				gifWidthRatio = ((double)barWidth)/((double)gifHeight);

				int largestDimension = Math.max(gifWidth, gifHeight);

				squareCanvas = new BufferedImage(largestDimension,largestDimension,BufferedImage.TYPE_INT_RGB);

				Graphics2D gc = squareCanvas.createGraphics();
				gc.drawImage(img, 0, 0, null);


				AffineTransform transform1 = new AffineTransform();

				// Scales, shifts and turns the image a quarter turn about the square's centre,
				// into an output canvas whose width and height are swapped.
				transform1.scale(
						largestDimension/((double)gifHeight),
						largestDimension/((double)gifWidth));

				transform1.translate(-(largestDimension-gifHeight)/2,-(largestDimension-gifWidth)/2);

				transform1.rotate(-Math.PI/2, largestDimension/2, largestDimension/2);


				canvas = new BufferedImage(gifHeight, gifWidth, squareCanvas.getType());

				AffineTransformOp op = new AffineTransformOp(transform1, AffineTransformOp.TYPE_BILINEAR);

				op.filter(squareCanvas, canvas);
			}
		}

		for (int i=0; i<numTicks; i++) {
		    String value = (String)values.objectAtIndex(i);
			double dataValue = Double.valueOf(value);
		    // Height is proportional to the largest value: barsHeight 200, maxValue 50 and value
		    // 20 give 80.
		    int barDataHeight = (int)((dataValue * barsHeight) / maxValue);
		    int yDraw = barsY - barDataHeight;
		    // Centres the bar in its slot.
		    int xDraw = barsX+(i)*barSpacing + (barSpacing - barWidth) / 2; // primary draw of bar...

		    // A zero value draws no bar but still gets an image map area and value text.
		    if(dataValue != 0) {
		    	Rectangle2D.Double bar = new Rectangle2D.Double(xDraw, yDraw, barWidth, barDataHeight);

		    	if(!useGif) {
		    		canvasGraphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

		    		// Cyclic horizontal gradient between 25% and 90% of the bar width.
		    		canvasGraphics.setPaint(
	    					new GradientPaint(
	    							xDraw+(int)(barWidth*.25),
	    							yDraw,
	    							gradientColor1,
	    							xDraw+(int)(barWidth*.90),
	    							yDraw,
	    							gradientColor2,
	    							true));

		    		canvasGraphics.fill(bar);
		    	} else {

		    		// Tiles the rotated image from the bar's top-left corner in squares about
		    		// barWidth on a side.
		    		canvasGraphics.setPaint(
		    				new TexturePaint(canvas, new Rectangle(xDraw,yDraw, barWidth, (int) (gifHeight*gifWidthRatio))));

		    		canvasGraphics.fill(bar);
		    	}
		    }

			// ALT text for HTML image map
			String altText =  (String)labels.objectAtIndex(i);

			// Build the HTML image map string
			imageMapHTML += "<AREA NOHREF ALT='" + _escapeAttribute(altText) + "' TITLE=\"" + _escapeAttribute(altText) + ": " + _escapeAttribute(value) + "\" SHAPE=RECT COORDS='";
			// Area coordinates are left, top, right and bottom of the bar in image pixels.
			imageMapHTML += xDraw + "," + yDraw + "," + (xDraw + barWidth) + "," + (yDraw + barDataHeight);

			// Close the area tag
			imageMapHTML += "'>";

			// bar value
			canvasGraphics.setColor(this._labelColor);
			canvasGraphics.setFont(defaultFont);
			// Value text is centred on the slot, with its bottom an X-width above the bar top.
			canvasGraphics.drawString(value, barsX+(i)*barSpacing + (barSpacing-fm.stringWidth(value)) / 2, yDraw-maxX-max+fm.getMaxAscent());
		}

		canvasGraphics.setColor(this._labelColor);
		// The axis line spans every slot at the bars' baseline.
		canvasGraphics.drawLine(barsX, barsY, barsX+(numTicks)*barSpacing, barsY);

	   	// Draw labels at an angle
		Font angledFont = defaultFont.deriveFont(AffineTransform.getRotateInstance(Math.toRadians(-_labelAngle)));

	   	canvasGraphics.setFont(angledFont);
		canvasGraphics.setColor(this._labelColor);

	    for (int i=0; i<numTicks; i++) {
			String label = (String)labels.objectAtIndex(i);
	    	int yDraw = barsY+fm.getMaxAscent();
	    	int labelWidth2 = fm.stringWidth(label);

	    	int xAdjusment = (int)(labelWidth2*radCos+fm.getMaxAscent()*radSin);
	    	int yAdjustment = (int)(labelWidth2*radSin+fm.getMaxDescent()*radCos);
	    	// Each label is shifted left and down by its rotated extent, so it rises from the
	    	// lower left and its end lands near the slot centre just under the axis.
	    	canvasGraphics.drawString(label, barsX+(i)*barSpacing+(barSpacing/2)+(int)(fm.getMaxAscent()*radSin)-xAdjusment, yDraw-(int)(fm.getMaxDescent()*radCos)+yAdjustment);
	    }

	    // Close the image map string
		imageMapHTML += "</map>";

		// Set the HTML image map string
		this._mapHTML = imageMapHTML;

		//----------- image
		NSData image = new NSData();

	    try {
			// On encoding failure the error is printed and empty data is returned, while _mapHTML
			// has already been set.
			image = new NSData(gp.generateJpegImage());
		} catch (MDSGraphicsException e) {
			System.out.println(e.toString());
		}
		return image;
	}

	/**
	 * Escapes the five HTML-special characters so label and value text can't end the quoted ALT
	 * and TITLE attributes, and a null turns into the text null. Example: A<B & C's becomes A&lt;B
	 * &amp; C&#39;s.
	 */
	private static String _escapeAttribute(String text) {
		String str = String.valueOf(text);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
