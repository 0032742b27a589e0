package com.bravelin.widgets;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A drawing surface for the charts: draw through graphics(), then read the picture back as JPEG.
 */
public interface MDSGraphicsProvider {

	/**
	 * A provider may replace its Graphics2D in setCanvasSize, so fetch it again after resizing.
	 */
	public Graphics2D graphics();

	public void setCanvasSize(Dimension canvasDimension);

	public byte[] generateJpegImage()
	throws MDSGraphicsException;
}
