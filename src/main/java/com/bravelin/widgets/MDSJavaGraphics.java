/*
 * Draws on an in-memory RGB image and encodes it as JPEG. It starts with a 100×100 white,
 * antialiased image. setCanvasSize swaps in a new image of the requested size that keeps the old
 * pixels in its top-left corner and creates a fresh Graphics2D, so callers must call graphics()
 * again after resizing. generateJpegImage encodes whatever the current image holds at full quality
 * and wraps any failure in MDSGraphicsException.
 */
package com.bravelin.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class  MDSJavaGraphics implements MDSGraphicsProvider {

	private Graphics2D _graphics;
	private Dimension _canvasDimension;
	private BufferedImage _img;

	/**
	 * Size of the initial image, used until setCanvasSize is called.
	 */
	private final int DEFAULT_WIDTH = 100;
	private final int DEFAULT_HEIGHT = 100;

	public MDSJavaGraphics() {
		_img = new BufferedImage(DEFAULT_WIDTH,DEFAULT_HEIGHT,BufferedImage.TYPE_INT_RGB);
		_graphics  = _img.createGraphics();
		_graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		_graphics.setBackground(Color.WHITE);
		_graphics.clearRect(0,0,_img.getWidth(),_img.getHeight());
	}

	public Graphics2D graphics() {
		return _graphics;
	}

	public void setCanvasSize(Dimension canvasDimension) {

		// Replace a zero width or height with 1.
		if(canvasDimension.width == 0 || canvasDimension.height == 0) {
			canvasDimension = new Dimension(canvasDimension.width == 0 ? 1 : canvasDimension.width, canvasDimension.height == 0 ? 1 : canvasDimension.height);
		}
		
		this._canvasDimension = canvasDimension;

		// Takes a detached copy of all current pixels before the old image is replaced.
		WritableRaster raster = _img.getSubimage(0,0,_img.getWidth(),_img.getHeight()).copyData(null);

		BufferedImage newDrawSpace = new BufferedImage(canvasDimension.width, canvasDimension.height, BufferedImage.TYPE_INT_RGB);

		// The old Graphics2D is disposed; any font, colour or paint set on it is lost, and the new
		// one only gets antialiasing and a white background.
		if(_graphics != null) {
			_graphics.dispose();
		}
		
		_graphics = newDrawSpace.createGraphics();
		_graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		_graphics.setBackground(Color.WHITE);
		_graphics.clearRect(0,0,newDrawSpace.getWidth(),newDrawSpace.getHeight());

		// Pastes the old pixels at the origin, clipped to the new bounds; growing from 100×100 to
		// 300×200 leaves everything outside the top-left 100×100 white.
		newDrawSpace.setData(raster);

		_img = newDrawSpace;
	}

	private byte[] _encodeBufferedImageAsJpeg(BufferedImage bi)
	throws java.io.IOException {

		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(8*1024);

		// Uses the first registered JPEG writer; explicit compression mode is needed for the
		// quality setting to take effect.
		ImageWriter enc = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = enc.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(1f); // JPEG quality 100%
		ImageOutputStream imageOS = ImageIO.createImageOutputStream(byteArrayOS);
		enc.setOutput(imageOS);
		enc.write(null, new IIOImage(bi, null, null), param);
		// Closing the image stream flushes its buffered bytes into byteArrayOS before they are
		// read.
		imageOS.close();
		enc.dispose();


		return byteArrayOS.toByteArray();
	}

	public byte[] generateJpegImage()
	throws MDSGraphicsException {

		try {
			return _encodeBufferedImageAsJpeg(this._img);
		} catch (Exception e) {
			// Wrap exception and throw.
			e.printStackTrace();
			throw new MDSGraphicsException("ERROR generating graphics image: "+e);
		}
	}
}
