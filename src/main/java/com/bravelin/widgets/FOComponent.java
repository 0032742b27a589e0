package com.bravelin.widgets;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;

/** 
 * Generates PDF documents using XSL-FO. Parses the FO code using Apache FOP, and uses the 
 * resulting PDF code to configure the WOComponent response as a PDF.
*/

public abstract class FOComponent extends WOComponent {

	private static final Logger _logger = Logger.getLogger(FOComponent.class);
	
	/**
	 * The default returns the raw FO markup. Only an exact "application/pdf" turns the response
	 * into a PDF.
	 */
	private String _contentType = "text/fo-xml";
	private String _fileName = "Report";
	
	private static String _fontsFolderPath = "";
	
	// Default FOP config filename
	private static String FOP_CONFIG_FILE = "config.xml";
	
	// Name of the Unicode TrueType font to use.
	private static String FOP_UNICODE_FONT_FILE = "arialuni.ttf";
	
	// The PDF factory for Apache FoP
	private static FopFactory _fopFactory = FopFactory.newInstance();
	
	/**
	 * Shared by every instance. The first initialization fixes the font folder for the whole
	 * process.
	 */
	static boolean _isInitialized = false;
	
	
	/**
	 * Creates a new FO component with the given context and the given path to the Required
	 * FOP font folder, which contains the configuration file and Unicode font.
	 * 
	 * @param context The context for the component.
	 * @param fontsFolder A path to the folder containing the font resources for FOP.
	 */
	public FOComponent(WOContext context, String fontsFolder) {
		super(context);
		initializeFop(fontsFolder);
	}
	
	/**
	 * Initializes FO Component by configuring the Apache FOP font settings.
	 * You should call this function before generating FO-derived PDF.
	 * 
	 * @param fontsFolder The path to the font folder, usually at 
	 * 	<code>WOApplication.application().resourceManager().pathForResourceNamed("fonts", null, null);</code>.
	 */
	public static void initializeFop(String fontsFolder) {
		// Only the first call has any effect, so the folder passed by later callers is ignored.
		if(!_isInitialized) {
		
			_fontsFolderPath = fontsFolder;
	
			// Setup font configuration options
			_getUnicodeFont(_fontsFolderPath);
			
			// Enforce XML validation
			_fopFactory.setStrictValidation(true);
			
			// Set even when the font or config was not found, because _getUnicodeFont logs those
			// failures and swallows them. No later call retries.
			_isInitialized = true;
		}
	}


	/**
	 * Sets the type of content this component will handle.  For an FOComponent, this
	 * should be "application/pdf" if you would like the resulting response to be
	 * a PDF or "text/fo-xml" if you simply want the markup result of your FO tags.
	 * 
	 * @param contentType The type of content this component will output.
	 */
	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	/**
	 * Returns the type of content this component will handle.
	 * 
	 * @return Returns the type of content this component will handle.
	 */
	public String contentType() {
		return _contentType;
	}

	/**
	 * Sets the filename which will be attached to the generated document if its
	 * <code>contentType</code> is "application/pdf."  You do not need to include
	 * an extension in the filename because it is automatically included of the content
	 * type is of a known type (i.e. "application/pdf" uses the ".pdf" extension).
	 * 
	 * @param fileName The filename for the document content without an extension.
	 */
	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	/**
	 * Returns the filename which will be attached to the generated document excluding
	 * any extension.
	 * 
	 * @return Returns the fileName.
	 */
	public String fileName() {
		return _fileName;
	}
	

	/**
	 * Renders the template first, then replaces the body with a PDF built from that output. The
	 * content-type comparison is exact and case-sensitive.
	 */
	public void appendToResponse(WOResponse response, WOContext context) {
		//  	assumes XML response
				
		super.appendToResponse(response, context);
		
		if(contentType().equals("application/pdf")) {

			// contentString reads back the FO the template just wrote, so super.appendToResponse
			// must run before this.
			setResponseWithPDF(response, pdfFromFopString(response.contentString()), this.fileName());
		}

	}

	
	/**
	 * Returns a PDF object generated from the given FO XML.
	 * 
	 * @param contentString The FO XML used to generate the PDF.
	 * @return A PDF using FO XML.
	 */
	public static NSData pdfFromFopString(String contentString) {
		
		// Static callers must have called initializeFop, or this throws.
		if(!_isInitialized) { throw new RuntimeException("FOComponent must be initialized before generating a pdf."); }
		
		// On failure the result is a PDF describing the exception. It is null only if that error
		// PDF also fails.
		NSData pdfData = null;
		try {
			pdfData = _pdfFromFopString(contentString);
			
		} catch (Exception e) {
			System.out.println("\n\n Exception in FOComponent.pdfFromFopString(): "+e+"\n\n");		
			e.printStackTrace();
			System.out.println("FO Code:\n"+contentString);
			
			// Generate PDF for the error message.
			WOContext errorContext = new WOContext(new WORequest("GET","/", "HTTP/1.0",null,null,null));
			FOErrorMessagePDF errRpt = new FOErrorMessagePDF(errorContext);
			errRpt.setThrowableObject(e);
			String errorFoString = errRpt.generateResponse().contentString();
			
			// We use a try-block in case there is something wrong with the error-generation PDF
			try {
				pdfData = _pdfFromFopString(errorFoString);
			} catch (Exception e2) {
				System.out.println("\n\n Exception in FOComponent.pdfFromFopString() while attempting to generate error-mesage PDF: "+e2+"\n\n");			
				e2.printStackTrace();
			}
		}
		
		return pdfData;
	}

	
	/**
	 * The identity transform turns the FO text into SAX events that FOP consumes directly, writing
	 * PDF bytes into pdfBytes.
	 */
	private static NSData _pdfFromFopString(String contentString)
		throws Exception {
	
		OutputStream out = null;
		ByteArrayOutputStream pdfBytes = new ByteArrayOutputStream();
		try {
			out = pdfBytes;

			Fop fop = _fopFactory.newFop("application/pdf", out);

			// Setup JAXP using identity transformer
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(); // identity transformer

			// Setup input stream
			Source src = new StreamSource(new ByteArrayInputStream(contentString.getBytes("UTF-8")));

			// Resulting SAX events (the generated FO) must be piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			// Start XSLT transformation and FOP processing
			transformer.transform(src, res);

			return new NSData(pdfBytes.toByteArray());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					System.out.println(
						"FOCompnoent.appendToResponse(): ERROR while closing output stream: " + e);
				}
			}
		}
		
	}

	
	/**
	 * Set the response with the specified PDF object and 
	 * using the given fileName as the default filename
	 * for saving.
	 */
	public static void setResponseWithPDF(WOResponse response, NSData pdf, String fileName) {

		// A null PDF gives an empty body with content-length 0 rather than failing.
		if(pdf==null) {
			pdf = new NSData();
		}
		
		
		// Construct the response
		response.setContent(pdf);
		// WOResponse.setHeader takes the value first and the header name second.
		response.setHeader("application/pdf; charset=ISO-8859-1; name=\""+fileName+".pdf\"", "content-type");
		response.setHeader("inline;filename=\"" + fileName + ".pdf" + "\"", "content-disposition");
		response.disableClientCaching();
		
		response.removeHeadersForKey("cache-control");
		response.removeHeadersForKey("pragma");
		response.setHeader("private", "cache-control");
		
		// Must match the bytes set as content above.
		response.setHeader(""+pdf.length(),"content-length");
		
	}

	/**
	 * The config and font base URL are applied only if the Unicode font file exists. Every error
	 * is logged, never thrown, so startup continues without Unicode support.
	 */
	private static void _getUnicodeFont(String fontFolderPath) {

		try {
			boolean foundUnicodeFont = false;
			File fontFile = new File(fontFolderPath+File.separator+FOP_UNICODE_FONT_FILE);
			if(fontFile.exists()) {
				foundUnicodeFont = true;
			}

			if(foundUnicodeFont) {
				_logger.warn("Found "+fontFile.getCanonicalPath()+". PDFs will support Unicode.");	
				
				// Initialize the font configuration and set it, now that we know we have a unicode font.
				try {
					_fopFactory.setUserConfig(new File(fontFolderPath+File.separator+FOP_CONFIG_FILE));
					// Font paths in the config resolve against the folder holding the font file.
					_fopFactory.setFontBaseURL(fontFile.getParentFile().toURL().toString());
				} catch (Exception e) {
					_logger.error("ERROR: Unable to process FOP config file: "+e,e);
				}
					
			} else {
				_logger.warn("Could not find Unicode font file at "+fontFile.getCanonicalPath()+". PDFs will NOT support Unicode.");
			}
		} catch (Exception e) {
			_logger.error("INTERNAL ERROR while initializing FOComponent: "+e,e);
		}
	}
	
	/**
	 *Initialize the internal FontFactory if it is not already initialized. 
	 *
	 */
	private static void _initializeFontFactory() {
		// Shares the flag with initializeFop, so whichever runs first decides validation. This
		// path turns strict validation off and sets 300 dpi.
		if(!_isInitialized) {

			_getUnicodeFont(_fontsFolderPath);

			_fopFactory.setStrictValidation(false);
			_fopFactory.setSourceResolution(300);

			_isInitialized = true;
		}
	}
	
	
}// FOComponent
