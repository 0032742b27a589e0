/*
 * Draws through Batik's SVGGraphics2D, which records each Graphics2D call into an SVG DOM
 * document, and turns that drawing into JPEG bytes. Callers draw on graphics(), set the canvas
 * size, then call generateJpegImage. That method writes the SVG at the canvas size to UTF-8 text
 * and transcodes the text to a JPEG at full quality. Any failure is printed and rethrown as
 * MDSGraphicsException.
 */
package com.bravelin.widgets;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MDSBatikGraphics implements MDSGraphicsProvider {

	private SVGGraphics2D graphics;
	/**
	 * DOM document the SVG generator builds into; its root element is filled by getRoot during
	 * image generation.
	 */
	private Document document = GenericDOMImplementation.getDOMImplementation()
	.createDocument(null, "svg", null);
	
	private Dimension canvasDimension;
	
	public MDSBatikGraphics() {
		graphics = new SVGGraphics2D(document );
		
	}
	
	public Graphics2D graphics() {
		return graphics;
	}
	
	public void setCanvasSize(Dimension canvasDimension) {
		this.canvasDimension = canvasDimension;
	}
	
	public byte[] generateJpegImage()
	throws MDSGraphicsException {

		ByteArrayOutputStream svgOutputStream = new ByteArrayOutputStream(8*1024);
		ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream(8*1024);

		byte[] jpegBytes = null;
		
		try {
			// Stream out the SVGGraphics2D to the svgOutputStream.
			OutputStreamWriter writer = new OutputStreamWriter(svgOutputStream, "UTF-8");
			boolean useCSS = true;

			// Use setSVGCanvasSize() to reset the cavas dimensions
			this.graphics.setSVGCanvasSize(this.canvasDimension);

			// With useCSS true, styling is written as CSS style attributes rather than separate
			// presentation attributes.
			this.graphics.stream(writer, useCSS);

			// Convert SVG to JPeg with Batik Transcoder.
			Element rootElement = this.document.getDocumentElement();
			// Copies the drawn content into the document's root element; the transcoder below
			// reads the streamed text, not this document.
			this.graphics.getRoot(rootElement);

			// Batik's default JPEG writer needs the removed com.sun.image.codec.jpeg; use its ImageIO one.
			org.apache.batik.ext.awt.image.spi.ImageWriterRegistry.getInstance().register(new org.apache.batik.ext.awt.image.codec.imageio.ImageIOJPEGImageWriter());
			ImageTranscoder jpegTranscoder = new JPEGTranscoder();

			// Set the transcoding hints.
			jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,
					new Float(1.0f));

			// Decodes with the same UTF-8 encoding the writer used.
			StringReader reader = new StringReader(svgOutputStream.toString("UTF-8"));
			// Create the transcoder input.
			TranscoderInput input = new TranscoderInput(reader);

			// Create the transcoder output.

			TranscoderOutput output = new TranscoderOutput(jpegOutputStream);

			// Save the image.
			jpegTranscoder.transcode(input, output);
			jpegBytes = jpegOutputStream.toByteArray();
		} catch (Exception e) {
			// Wrap exception and throw.
			e.printStackTrace();
			// Only the message text of the cause is kept, since this exception class takes no
			// cause.
			throw new MDSGraphicsException("ERROR generating graphics image: "+e);
		} finally {
			try {
				svgOutputStream.close();
				jpegOutputStream.close();
			} catch(Exception ex) {
				throw new MDSGraphicsException("ERROR closing graphics stream: "+ex);
			}
		}
		
		return jpegBytes;
	}
}
